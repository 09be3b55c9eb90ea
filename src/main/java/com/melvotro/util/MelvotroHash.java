package com.melvotro.util;

import java.security.MessageDigest;

/**
 * @description
 *              Hash를 생성하기 위해 필요한 Hash Class
 */

public class MelvotroHash {
	/**
	 * <pre>
	 * </pre>
	 * @param value
	 * @return byte[]
	 * @description
	 * 						Hash MD5 생성 Method
	 */
	public static byte[] md5Hash(byte[] value) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			value = md.digest(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
	}
	/**
	 * <pre>
	 * </pre>
	 * @param value
	 * @return byte[]
	 * @description
	 * 						Hash SHA1 생성 Method
	 */
	public static byte[] sha1Hash(byte[] value) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			value = md.digest(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * <pre>
	 * </pre>
	 * @param value
	 * @return byte[]
	 * @description
	 * 						Hash SHA-256 생성 Method
	 */
	public static byte[] sha256Hash(byte[] value) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			value = md.digest(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
	}
}
