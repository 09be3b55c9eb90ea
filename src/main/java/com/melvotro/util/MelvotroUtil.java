package com.melvotro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.Properties;

/**
 * @description
 *              각종 Util
 */
public class MelvotroUtil {
	
	private final static char[] HEXDIGITS = "0123456789abcdef".toCharArray();
	
	/**
	 * <pre>
	 * </pre>
	 * @param bytes
	 * @return String
	 * @description
	 * 						byte Hex String 생성을 위한  Method
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for(int b : bytes) {
			b &= 0xff;
			sb.append(HEXDIGITS[b >> 4]);
			sb.append(HEXDIGITS[b & 15]);
			sb.append(' ');
		}
		return sb.toString();
	}
	
	/**
	 * <pre>
	 *            문자의 ASCII 값의 Hex String(예: 02 79 ) 생성을 위한 Method
	 * </pre>
	 * @param s
	 * @return String
	 * @description
	 * 						String Hex String Method
	 */
	public static String stringToHex(String s) {
	   String result = "";
	   for (int i=0; i < s.length(); i++) {
	     result += String.format("%02X ", (int) s.charAt(i));
	     
	   }
	   return result;
	}
	
	/**
	 * <pre>
	 *            문자의 ASCII 값의 Hex String(예: 0x02 0x79 ) 생성을 위한 Method 
	 * </pre>
	 * @param s
	 * @return String
	 * @description
	 * 						String 0x - 0xHex String Method
	 */
	public static String stringToHex0x(String s) {
	   String result = "";
	   for (int i=0; i < s.length(); i++) {
	     result += String.format("0x%02X ", (int) s.charAt(i));
	   }
	   return result;
	}
	
	/**
	 * <pre>
	 *            문자열(예:abc=222) 값 중에 첫 번째 '=' 다음 값을 반환
	 * </pre>
	 * 
	 * @param str
	 * @return String
	 * @description
	 */
	public static String getData(String str) {
		String strArray[] = str.split("=");
		return strArray[1];
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param str
	 * @param separatorChar
	 * @return String[]
	 * @description
	 * 						문자열(예:abc=222&cc=333...)을 separatorChar(정규식) 단위로 분할하여 배열을 반환
	 */
	public static String[] getData(String str, String separatorChar) {
		String strArray[] = str.split(separatorChar);
		return strArray;
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param src
	 * @param oldStr
	 * @param newStr
	 * @return String
	 * @description
	 * 						src 안의 모든 oldStr을 찾아서 newStr로 교체하는 함수
	 */
	public static String replaceStr (String src, String oldStr, String newStr) {
		
		StringBuffer result = new StringBuffer();
		int idx = 0;
		int curIdx = src.indexOf (oldStr, idx);
		
		while (curIdx >= 0) {
			
			result.append(src.substring (idx, curIdx));
			result.append (newStr);
			idx = curIdx + oldStr.length ();
			curIdx = src.indexOf (oldStr, idx);
		}
		
		if (idx <= src.length ()) {
			result.append (src.substring (idx, src.length ()));
		}
		
		return result.toString ();
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param reader
	 * @return String
	 * @description
	 * 						Reader를 String으로 바꿔주기 위한 Method
	 */
	public static String readerToString(Reader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        char[] ch = new char[0x2000];

        int read = 0;
        while((read = reader.read(ch)) > 0) {
            sb.append(ch, 0, read);
        }

        return sb.toString();
    }
	
	/**
	 * <pre>
	 * </pre>
	 * @param pasvCmdReturn
	 * @return int
	 * @description
	 * 						Passive Mode 지원하기 위해 Passive Command의 응답값에서 데이터 통신 Port 추출하는 Method
	 */
	public static int getPassivePort(String pasvCmdReturn) {
		int passivePort = 20;
		
		try {
			int startIndex = pasvCmdReturn.indexOf("(");		// '('을 찾기 위해서
			int endIndex = pasvCmdReturn.indexOf(")");		// ')'을 찾기 위해서
			
			String result = pasvCmdReturn.substring(startIndex + 1, endIndex);
			System.out.println("result : " + result );
			// {10,0,2,4,4,152}, result 배열에 저장
			String[] strArr = result.split("\\,");			// 문자형 배열에 저장
			
			if( strArr != null && strArr.length == 6 ) {
				passivePort = Integer.parseInt(strArr[4]) * 256 + Integer.parseInt(strArr[5]);
				System.out.println("passivePort : " + passivePort);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return passivePort;	//정상적이지 않는 경우 기본 Port값 20 리턴
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param 
	 * @return String
	 * @description
	 * 						SDCard Path 반환하기 위한 함수 
	 */
	public static String getSdCardPath() {
		String mSdPath = "";

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} 
		else {
			mSdPath = "unmounted";	// 마운트되지 않은 경우
		}
		
		System.out.println( "mSdPath : " + mSdPath );
		return mSdPath;
	}

	
	/**
	 * <pre>
	 * </pre>
	 * @param dir
	 * @return String
	 * @description
	 * 						SECUREWORKS 아래에 dir 폴더가 없으면 만들고 그 경로를 반환하는 함수 
	 */
	public static String makeMelvotroDir(String dir) {
		String melvotroDirPath = null;

		String sdPath = getSdCardPath();
		if( !sdPath.equals("unmounted") ) {
			File melvotroDir = new File(sdPath + "/SECUREWORKS");
			File certsDir = null;
			
			if( !melvotroDir.exists() ) {
				melvotroDir.mkdir();
			}
			else {
				if( !melvotroDir.isDirectory() ) {
					melvotroDir.mkdir();
				}
			}
			certsDir = new File(melvotroDir + dir);
			if( !certsDir.exists() ) {
				certsDir.mkdir();
			}
			else {
				if( !certsDir.isDirectory() ) {
					certsDir.mkdir();
				}
			}		
			
			melvotroDirPath = certsDir + "/";	// path SD Card에 저장되는 폴더명
		}
		System.out.println( "melvotroDirPath : " + melvotroDirPath );
		
		return melvotroDirPath;
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param 
	 * @return Properties
	 * @description
	 * 						melvotro.properties를 읽기위한 함수 (없으면 빈 값으로 생성)
	 */
	public static Properties readMelvotroProperties() {
		Properties props = null;
		
		String sdPath = getSdCardPath();
		if( !sdPath.equals("unmounted") ) {
			File melvotroDir = new File(sdPath + "/SECUREWORKS");
			
			if( !melvotroDir.exists() ) {
				melvotroDir.mkdir();
			}
			else {
				if( !melvotroDir.isDirectory() ) {
					melvotroDir.mkdir();
				}
			}
			
			File acubeProperties = new File(melvotroDir + "/melvotro.properties");

			if( !acubeProperties.exists() ) {
				FileOutputStream out = null;
				
				try {
					props = new Properties();
					
					props.put("host", "");
					props.setProperty("userid", "");
					props.setProperty("userpass", "");
					props.setProperty("certpass", "");
		           	out = new FileOutputStream(acubeProperties);
		           	props.store(out, "MELVOTRO Config Setting"); 		                   	
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
		           	try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				FileInputStream in = null;
				
				try {
					props = new Properties();  
		           	in = new FileInputStream(acubeProperties);
		            
					props.load(in);
					System.out.println("melvotro.properties : " + props.keySet());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
		           	try {
		            	if (in != null) {
		            		in.close();
		            	}
					} 
		           	catch (IOException e) {
						e.printStackTrace();
					}       
				}
			}
		}
		
		return props;
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param props
	 * @return void
	 * @description
	 * 						melvotro.properties에 환경 설정값을 저장하는 함수 
	 */
	public static void writeMelvotroProperties(Properties props) {
		String sdPath = getSdCardPath();
		if( !sdPath.equals("unmounted") ) {
			File melvotroDir = new File(sdPath + "/SECUREWORKS");
			
			if( !melvotroDir.exists() ) {
				melvotroDir.mkdir();
			}
			else {
				if( !melvotroDir.isDirectory() ) {
					melvotroDir.mkdir();
				}
			}
			
			File acubeProperties = new File(melvotroDir + "/melvotro.properties");
			FileOutputStream out = null;			
			
			try {
	           	out = new FileOutputStream(acubeProperties);
	           	props.store(out, "MELVOTRO Config Setting"); 		                   	
	           	System.out.println("melvotro.properties : " + props.keySet());
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
	           	try {
					if( out != null ) {
						out.close();
					}
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param 
	 * @return String
	 * @description
	 * 						기기의 SDK Platform Level을 리턴한다.
	 */
	public static String getPlatformAPILevel() {
		String level = null;
		
		try {
			level = Build.VERSION.SDK;
		} catch (Exception e) {
			
		}
		
		return level;
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param context
	 * @return int
	 * @description
	 * 						애플리케이션의 VersionCode 리턴한다.
	 */
	public static int getVersionCode(Context context) {
		int code = 0;
		
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			code = pi.versionCode;
		} catch (Exception e) {
			
		}
		
		return code;
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param context
	 * @return String
	 * @description
	 * 						애플리케이션의 VersionName 리턴한다.
	 */
	public static String getVersionName(Context context) {
		String name = "1.0.1";
		
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			name = pi.versionName;
		} catch (Exception e) {
			
		}
		
		return name;
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param filePath
	 * @return String
	 * @description
	 * 						File 내용을 String으로 읽어 반환하는 function
	 */
	public static String loadFileAsString(String filePath) throws java.io.IOException{

		StringBuffer fileData = new StringBuffer(1000);
		
		BufferedReader reader = new BufferedReader( new FileReader(filePath));
		
		char[] buf = new char[1024];
		
		int numRead = 0;
		
		while((numRead = reader.read(buf)) != -1){ 
			String readData = String.valueOf(buf, 0, numRead); 
			fileData.append(readData);
		} 
		
		reader.close();
		
		return fileData.toString();
		
}
	
	/**
	 * <pre>
	 * </pre>
	 * 
	 * @param
	 * @return String
	 * @description ifb0 인터페이스의 MAC 주소를 대문자로 리턴한다.
	 */
	public static String getMacAddress() {

		String macAddress = null;

		try {
			macAddress = loadFileAsString("/sys/class/net/ifb0/address")
					.toUpperCase().substring(0, 17);
		} catch (IOException ex) {

			ex.printStackTrace();
		}
		return macAddress;

	}
	
	/**
	 * @return String
	 * @description /proc/meminfo의 전체 메모리를 MB 단위 문자열로 리턴한다. 실패 시 null.
	 */
	public static String getTotalMemory(){
        String memory = null;
        BufferedReader reader = null;
        try {
        
            String[] arg =new String[]{"/system/bin/sh","-c","cat /proc/meminfo"};
            
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(arg);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String firstLine = reader.readLine(); //첫라인 읽기:MemTotal: 6909784 kB
            String[] str = firstLine.split(":");
            float memoryMb = Float.parseFloat((str[1].split("kB")[0]).trim())/1024;
            
            DecimalFormat fin = new DecimalFormat("#.##");

            memory = fin.format(memoryMb);
        
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return memory;
    }
}
