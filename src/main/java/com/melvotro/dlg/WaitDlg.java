/*
 * Shows a non-cancelable progress dialog on the main thread for as long as this thread runs. run
 * posts the dialog's creation, blocks on this object's monitor until stop sets bStop, then posts
 * the dismissal. Both posts go to the main looper in that order, so the dismissal runs after the
 * show.
 */
package com.melvotro.dlg;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * @description
 *              대기 다이얼로그. 쓰레드가 살아 있는 동안 UI 쓰레드에 다이얼로그를 띄우고, stop()이 불리면 닫는다.
 *              UI 쓰레드와 작업 쓰레드 어느 쪽에서도 사용할 수 있다.
 */
public class WaitDlg extends Thread {
	Context context;
	int theme = 0;
	String title = null;
	String message = null;
	ProgressDialog dialog = null;
	boolean bStop = false;
	Handler handler = new Handler(Looper.getMainLooper());

	public WaitDlg(Context context, int theme) {
		this.context = context;
		this.theme = theme;
	}

	public WaitDlg(Context context, String title, String message) {
		this.context = context;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run() {
		handler.post(new Runnable() {
			public void run() {
				dialog = new ProgressDialog(context, theme);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setCancelable(false);
				dialog.show();
			}
		});

		synchronized (this) {
			// bStop is checked in a loop under the same lock that stop uses, so a stop made before
			// this thread reaches wait still ends it; an interrupt also ends the wait.
			while (!bStop) {
				try {
					wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		handler.post(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	public static void stop(WaitDlg dlg) {
		synchronized (dlg) {
			dlg.bStop = true;
			dlg.notifyAll();
		}
	}
}
