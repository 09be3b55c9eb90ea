/*
 * Checks MelvotroUtil's text helpers, its parse of the FTP passive port, the folder and properties
 * file under external storage, and MelvotroHash's digests, each against fixed inputs and expected
 * outputs. The properties test writes a host and reads it back from the same file.
 */
package com.melvotro.util;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

/** The rules of MelvotroUtil and MelvotroHash. */
@RunWith(RobolectricTestRunner.class)
public class MelvotroUtilTest {
	@Test
	public void textRules() {
		assertEquals("0", MelvotroUtil.getData("error=0"));
		// Only the text between the first and second '=' comes back, so "keysid=abc=def" gives
		// "abc".
		assertEquals("abc", MelvotroUtil.getData("keysid=abc=def"));
		assertArrayEquals(new String[] { "1", "8000" }, MelvotroUtil.getData("1#8000", "#"));
		// stringToHex("+") is "2B " with a trailing space, so each '+' becomes "%2B " and "a+b+"
		// becomes "a%2B b%2B ".
		assertEquals("a%2B b%2B ", MelvotroUtil.replaceStr("a+b+", "+", "%" + MelvotroUtil.stringToHex("+")));
		assertEquals("nothing", MelvotroUtil.replaceStr("nothing", "+", "-"));
		assertEquals("2B 41 ", MelvotroUtil.stringToHex("+A"));
		// stringToHex writes upper-case digits and toHexString lower-case, each byte followed by a
		// space; -1 comes out as ff, read as unsigned.
		assertEquals("00 7f ff ", MelvotroUtil.toHexString(new byte[] { 0, 127, -1 }));
	}

	@Test
	public void passivePortFromThe227ReplyElsePort20() {
		// The last two numbers are the port's high and low bytes, 4 * 256 + 152 = 1176; with only
		// four numbers the result is port 20.
		assertEquals(4 * 256 + 152, MelvotroUtil.getPassivePort("227 Entering Passive Mode (10,0,2,4,4,152)."));
		assertEquals(20, MelvotroUtil.getPassivePort("227 Entering Passive Mode (10,0,2,4)."));
	}

	@Test
	public void foldersAndPropertiesUnderTheSdCard() {
		String certs = MelvotroUtil.makeMelvotroDir("/Certs");
		// The returned path ends with a separator, and the folder has been created by the call.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "SECUREWORKS/Certs") + "/", certs);
		assertTrue(new File(certs).isDirectory());

		Properties p = MelvotroUtil.readMelvotroProperties();
		// A fresh properties file has these keys present with empty values, not missing.
		assertEquals("", p.getProperty("host"));
		assertEquals("", p.getProperty("certpass"));
		p.put("host", "vpn.example");
		MelvotroUtil.writeMelvotroProperties(p);
		assertEquals("vpn.example", MelvotroUtil.readMelvotroProperties().getProperty("host"));
	}

	@Test
	public void hashes() {
		byte[] abc = "abc".getBytes();
		// The expected values are the standard MD5, SHA-1 and SHA-256 digests of "abc", written in
		// toHexString's form.
		assertEquals("90 01 50 98 3c d2 4f b0 d6 96 3f 7d 28 e1 7f 72 ", MelvotroUtil.toHexString(MelvotroHash.md5Hash(abc)));
		assertEquals("a9 99 3e 36 47 06 81 6a ba 3e 25 71 78 50 c2 6c 9c d0 d8 9d ",
				MelvotroUtil.toHexString(MelvotroHash.sha1Hash(abc)));
		assertEquals("ba 78 16 bf 8f 01 cf ea 41 41 40 de 5d ae 22 23 b0 03 61 a3 96 17 7a 9c b4 10 ff 61 f2 00 15 ad ",
				MelvotroUtil.toHexString(MelvotroHash.sha256Hash(abc)));
	}
}
