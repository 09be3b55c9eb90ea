package com.melvotro.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * @package com.melvotro.util
 * @description
 * 						로그를 남기기 위한 class
 *              기본적으로 log는 1MB 단위로 파일을 생성
 *              log파일명 : 생성년월일시분초_melvotro.log
 *              log파일 위치 : SD카드/SECUREWORKS/Logs/
 */
public class MelvotroLog {
	private static String logFolderPath = "";
	private static SimpleDateFormat currentFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat formater  = new SimpleDateFormat("yyyyMMddHHmmss");
	private static File file;
	private static Context context;
	private static Charset charset = null;
	private static CharsetDecoder decoder = null;
	
	/**
	 * <pre>
	 * 로그 초기화, 각 컴포넌트에서 로그를 남기고자 할 때는 먼저 해당 함수를 호출하여야 한다.
	 * 또한 로그 파일이 11개 이상 존재하는 경우 정렬된 목록의 마지막 파일을 삭제한다.
	 * </pre>
	 * @param context
	 * @return void
	 * @description
	 * 						작성한 MelvotroLog의 초기화(log 파일 최대 갯수 초기화도 처리한다)
	 */
	public static synchronized void initialize(Context context) {
		charset = Charset.forName("EUC-KR");
		decoder = charset.newDecoder();
		
		MelvotroLog.context = context;
		
		Calendar calendar = Calendar.getInstance();
		logFolderPath = MelvotroUtil.makeMelvotroDir( "/Logs" );
		
		file = new File(logFolderPath + "/" + formater.format(calendar.getTime()) +"_melvotro.log");
		write("----- " +file.getName() + " -----");
		write("----- MelvoTro LOG START !!! -----");
		
		if( logFolderPath == null ) {
			return;		// SD카드가 없으면 로그 폴더도 없다
		}
		File[] files = new File(logFolderPath).listFiles(); 
		Arrays.sort(files, new ModifiedDate());
		
		int nSize = files.length;
		if( nSize >= 11 ) {
			files[nSize-1].delete();
			write("File Count : " + nSize);
			write("Delete File : " + files[nSize-1].getName() );
		}		
	}
	
	/**
	 * @param strMessage
	 * 						기록할 메시지. 현재 시각과 함께 Base64 Encoding하여 한 줄로 기록한다.
	 * @return void
	 * @description
	 *						Log를 File에 쓴다.
	 */
	public static synchronized void write(String strMessage) {
		if(file.length() >= 1000000) {
			initialize(context);
		}
		
		if(strMessage == null || strMessage.length() == 0) {
			return;
		}
		String messageString = 
				new BASE64Encoder().encode((
						currentFormater.format(Calendar.getInstance().getTime()) + " " + strMessage).getBytes());
		
		PrintWriter writer = null;
		
		try {
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true))), true);
			if(writer != null) {
				writer.println(messageString);
				writer.flush();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(writer != null) {
					writer.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @return File
	 * @description
	 *            로그 파일을 반환한다.
	 */
	public static File getFile() {
		return file;
	}
}
