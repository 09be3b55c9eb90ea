package com.melvotro.util;

import android.util.Base64;

/**
 * @description
 *              Base64 디코딩 (줄바꿈이 들어 있는 텍스트도 읽는다)
 */
public class BASE64Decoder {
	public byte[] decodeBuffer(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}
}
