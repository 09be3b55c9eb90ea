/*
 * Shows log lines read by a background daemon thread. The thread posts each line to the Handler
 * with what 0, and the Handler appends it to the TextView. The thread is asked to stop when the
 * screen is destroyed.
 */
package com.melvotro.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.melvotro.R;
import com.melvotro.util.MelvotroLogReadThread;
import com.melvotro.util.MelvotroUtil;

public class LogViewActivity extends Activity{
	TextView logview;
	NotificationManager mNotiManager;
	MelvotroLogReadThread tlrt = null;
	final int NAPNOTI=2;

	public LogViewActivity() {
		tlrt = new MelvotroLogReadThread(handler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logview);
		String title=getTitle().toString();
		title=title+"(V"+MelvotroUtil.getVersionName(this)+")";
		System.out.println("title : " +title);
		super.setTitle(title);
		System.out.println("LOGVIEW onCreaet()");
		logview = (TextView) findViewById(R.id.textview);
		tlrt = new MelvotroLogReadThread(handler);
		tlrt.setDaemon(true);
		tlrt.start();
	}
	
	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the activity, so
	 * the appends run on the UI thread; any other what code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				logview.append(msg.obj.toString() + "\n");
			}
		}
	};
	
	/**
	 * Only a thread that is still alive is asked to stop.
	 */
	public void onTerminate(){
		if(tlrt != null && tlrt.isAlive()){
			tlrt.onTerminate();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		onTerminate();		// 화면이 닫히면 로그 읽기 쓰레드도 끝낸다
	}
	
}
