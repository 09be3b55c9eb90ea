/*
 * Runs a daemon ConnectAliveThread for the gateway session described by the start intent, and
 * stops it when the service is destroyed. onStartCommand builds the alive message from the user id
 * and hands it, with host, port, token and the service itself, to the thread. onDestroy sets the
 * thread's quit flag and interrupts it.
 */
package com.melvotro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.melvotro.conn.alive.ConnectAliveThread;
import com.melvotro.util.MelvotroLog;

/**
 * @description
 *              게이트웨이에 세션이 살아 있음을 알리는 Alive Check Service (ConnectAliveThread 실행)
 */
public class AliveService extends Service {
	ConnectAliveThread cat = null;

	public Handler mHandler = new Handler() {
		public void handleMessage(Message m) {
			// Message 0 shows a long toast saying the gateway session has ended and the user
			// should connect again.
			if (m.what == 0) {
				Toast.makeText(AliveService.this, "게이트웨이와의 세션이 종료되었습니다.\n다시 접속해 주십시오.", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String token = intent.getStringExtra("token");
		String userid = intent.getStringExtra("userid");
		// Falls back to 8000 when the intent has no port extra; for userid "u1" the message
		// becomes "alive|u1|".
		int port = intent.getIntExtra("port", 8000);
		String host = intent.getStringExtra("host");
		String tmpData = "alive|" + userid + "|";

		MelvotroLog.write("----- AliveService Start : " + host + ":" + port + " -----");

		cat = new ConnectAliveThread(host, port, false, tmpData, token, this);
		cat.setDaemon(true);
		cat.start();

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (cat != null) {
			cat.setMquit(true);
			cat.interrupt();
		}
		MelvotroLog.write("----- AliveService Stop -----");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
