package com.melvotro.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * @description
 *              Log를 읽는 Thread.
 *              File을 읽은 후에 Decoding한 내용을 Handler로 전달한다.
 */
public class MelvotroLogReadThread extends Thread {
	Handler handler;
	volatile Boolean bRun;
	File file;
	
	/**
	 * <pre>
	 * </pre>
	 * @param handler
	 * @description
	 * 						MelvotroLogReadThread 초기화
	 */
	public MelvotroLogReadThread(Handler handler) {
		this.handler = handler;
		this.bRun = true;
		this.file = MelvotroLog.getFile();
	}
	/**
	 * <pre>
	 * </pre>
	 * @param 
	 * @return void
	 * @description
	 * 						Thread Start하는 함수
	 */ 
	@Override
	public void run() {
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file)));
			String inputString;
			while(bRun) {
				inputString = reader.readLine();
				if(inputString == null) {
					Thread.sleep(1000);
					continue;
				}
				inputString = new String (new BASE64Decoder().decodeBuffer(inputString));
				
				Message msg = Message.obtain(this.handler, 0, inputString);
				this.handler.sendMessage(msg);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param 
	 * @return void
	 * @description
	 * 						LogRead Thread 종료
	 */
	public void onTerminate() {
		this.bRun = false;
	}
}
