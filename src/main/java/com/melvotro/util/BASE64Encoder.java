package com.melvotro.util;

import android.util.Base64;

/**
 * @description
 *              Base64 인코딩 (결과는 줄바꿈 없는 한 줄)
 */
public class BASE64Encoder {
	public String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
