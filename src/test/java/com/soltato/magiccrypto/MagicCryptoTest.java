/*
 * Drives MagicCrypto through a session handle h, which open sets before each test and every call
 * takes. Keys enter as object handles from MC_CreateObject, MC_GenerateKey or MC_UnwrapKey.
 * Cipher, digest, MAC and signature calls each follow an init call, then either a one-shot call or
 * update and final calls. Refusals come back as MagicCryptoException and are matched through
 * assertRefused by a fragment of their message. The expected bytes are fixed known-answer values,
 * so a check tests the exact output and not only a round trip.
 */
package com.soltato.magiccrypto;

import static org.junit.Assert.*;

import com.soltato.magiccrypto.exception.MagicCryptoException;

import org.junit.Before;
import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

/** MagicCrypto over the MagicCryptoJni stand-in (stubs/magiccrypto). */
public class MagicCryptoTest {
	/**
	 * JUnit creates a new test object for each test method, so every test gets its own instance
	 * and its own h.
	 */
	MagicCrypto mc = new MagicCrypto();
	long h;

	/**
	 * The "10" prefix keeps leading zero bytes, because BigInteger drops them. For "000102" the
	 * parse gives 10 00 01 02, and copyOfRange drops the first byte to leave 00 01 02. No sign
	 * byte is added because 0x10 is below 0x80.
	 */
	static byte[] hex(String s) {
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	/**
	 * Passes only when MagicCryptoException is thrown with the fragment in its message. A normal
	 * return fails, and any other exception escapes and errors the test.
	 */
	static void assertRefused(String message, ThrowingRunnable call) {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (MagicCryptoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * Lets a lambda throw the checked MagicCryptoException, which Runnable's run cannot declare.
	 */
	interface ThrowingRunnable {
		void run() throws MagicCryptoException;
	}

	@Before
	public void open() throws Exception {
		MagicCrypto.MC_Initialize();
		h = mc.MC_OpenSession();
	}

	@Test
	public void initializeSelfTestAndVersion() throws Exception {
		mc.MC_SelfTest();
		assertTrue(MagicCrypto.MC_GetVersion().contains("OpenSSL"));
		mc.MC_SetApiMode(h, MagicCrypto.MC_MODE_KCMV);
		assertEquals(MagicCrypto.MC_MODE_KCMV, mc.MC_GetApiMode(h));
		// setenv takes a NAME=VALUE string; text without '=' is refused with a message that names
		// setenv.
		MagicCrypto.setenv("MAGICCRYPTO_TEST=1");
		assertRefused("setenv", () -> MagicCrypto.setenv("no equals sign"));
	}

	@Test
	public void aesCbcRoundTripAgainstTheNistVector() throws Exception {
		long key = mc.MC_CreateObject(h, hex("2b7e151628aed2a6abf7158809cf4f3c"));
		byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
		byte[] plain = hex("6bc1bee22e409f96e93d7e117393172a");
		mc.MC_EncryptInit(h, Algorithm.MC_ALG_AES_128BITKEY, key, iv);
		byte[] cipher = mc.MC_Encrypt(h, plain);
		// No MC_SetOption call was made, and one 16-byte block gives 32 bytes, so a whole padding
		// block is added to input that is already block-aligned.
		assertEquals(32, cipher.length);
		assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d"), Arrays.copyOf(cipher, 16));
		mc.MC_DecryptInit(h, Algorithm.MC_ALG_AES_128BITKEY, key, iv);
		byte[] part = mc.MC_DecryptUpdate(h, cipher);
		byte[] last = mc.MC_DecryptFinal(h);
		// Decryption is split into update and final calls; only the total of 16 bytes is fixed,
		// not how much each call returns.
		assertEquals(16, part.length + last.length);
		assertArrayEquals(plain, Arrays.copyOf(part, 16));
		mc.MC_DecryptInit(h, Algorithm.MC_ALG_AES_128BITKEY, key, hex("0f0e0d0c0b0a09080706050403020100"));
		// The 3 bytes are not a whole block, so the final step fails.
		assertRefused("cipher final failed", () -> mc.MC_Decrypt(h, new byte[] { 1, 2, 3 }));
	}

	@Test
	public void ariaEcbAgainstTheRfc5794Vector() throws Exception {
		long key = mc.MC_CreateObject(h, hex("000102030405060708090a0b0c0d0e0f"));
		// ECB with no padding: 16 bytes in give exactly 16 bytes out, and the empty IV is passed
		// because ECB uses none.
		mc.MC_SetOption(h, EncryptMode.MC_ALGMODE_ECB, PaddingType.MC_PADTYPE_NONE);
		mc.MC_EncryptInit(h, Algorithm.MC_ALG_ARIA_128BITKEY, key, new byte[0]);
		byte[] cipher = mc.MC_Encrypt(h, hex("00112233445566778899aabbccddeeff"));
		assertArrayEquals(hex("d718fbd6ab644c739da95f3be6451778"), cipher);
		mc.MC_DecryptInit(h, Algorithm.MC_ALG_ARIA_128BITKEY, key, new byte[0]);
		assertArrayEquals(hex("00112233445566778899aabbccddeeff"), mc.MC_Decrypt(h, cipher));
	}

	@Test
	public void digestAndHmacAgainstKnownValues() throws Exception {
		mc.MC_DigestInit(h, Algorithm.MC_ALG_SHA256);
		mc.MC_DigestUpdate(h, "a".getBytes());
		// Feeding "a" and then "bc" must digest the same as "abc" in one piece.
		mc.MC_DigestUpdate(h, "bc".getBytes());
		assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), mc.MC_DigestFinal(h));
		mc.MC_DigestInit(h, Algorithm.MC_ALG_MD5);
		assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72"), mc.MC_Digest(h, "abc".getBytes()));

		// The HMAC key is made from raw bytes as an object, like a cipher key.
		long key = mc.MC_CreateObject(h, "Jefe".getBytes());
		byte[] data = "what do ya want for nothing?".getBytes();
		mc.MC_CreateMacInit(h, Algorithm.MC_ALG_SHA256_HMAC, key);
		byte[] mac = mc.MC_CreateMac(h, data);
		assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"), mac);
		mc.MC_VerifyMacInit(h, Algorithm.MC_ALG_SHA256_HMAC, key);
		mc.MC_VerifyMac(h, data, mac);
		// Flipping the low bit of the first MAC byte must make verification throw instead of
		// returning.
		mac[0] ^= 1;
		mc.MC_VerifyMacInit(h, Algorithm.MC_ALG_SHA256_HMAC, key);
		byte[] wrong = mac;
		assertRefused("MAC verification failed", () -> mc.MC_VerifyMac(h, data, wrong));
	}

	@Test
	public void rsaKeyPairSignsAndATamperedSignatureIsRefused() throws Exception {
		KeyPair pair = mc.MC_GenerateKeyPair(h, Algorithm.MC_ALG_RSA1024, null);
		// getPublicKey holds an X.509 SubjectPublicKeyInfo encoding, because the JDK's RSA
		// KeyFactory parses it here.
		assertEquals("RSA", java.security.KeyFactory.getInstance("RSA")
				.generatePublic(new java.security.spec.X509EncodedKeySpec(pair.getPublicKey())).getAlgorithm());
		long pri = mc.MC_CreateObject(h, pair.getPrivateKey());
		long pub = mc.MC_CreateObject(h, pair.getPublicKey());
		byte[] data = "i love you.".getBytes();
		// One key pair is used for both a SHA-256 RSA mechanism and a SHA-1 RSA-PSS mechanism,
		// each with its own init for sign and for verify.
		for (int mech : new int[] { Algorithm.MC_ALG_SHA256WithRSA, Algorithm.MC_ALG_SHA1WithRSAPSS }) {
			mc.MC_SignInit(h, mech, null, pri);
			byte[] sign = mc.MC_Sign(h, data);
			mc.MC_VerifyInit(h, mech, null, pub);
			mc.MC_Verify(h, data, sign);
			// The signature is changed in place after the good verify; flipping one bit keeps its
			// length, so only the content check can refuse it.
			sign[5] ^= 1;
			mc.MC_VerifyInit(h, mech, null, pub);
			assertRefused("signature verification failed", () -> mc.MC_Verify(h, data, sign));
		}
	}

	@Test
	public void seedKeyWrapRoundTrip() throws Exception {
		long wrapping = mc.MC_GenerateKey(h, Algorithm.MC_ALG_SEED);
		long key = mc.MC_GenerateKey(h, Algorithm.MC_ALG_AES_256BITKEY);
		// A generated SEED key wraps a generated AES-256 key; unwrapping gives a new handle, and
		// its value is compared byte for byte with the original.
		byte[] wrapped = mc.MC_WrapKey(h, Algorithm.MC_ALG_SHA1WithSEED, wrapping, key);
		long back = mc.MC_UnwrapKey(h, Algorithm.MC_ALG_SHA1WithSEED, wrapping, wrapped);
		assertArrayEquals(mc.MC_GetObjectValue(h, key), mc.MC_GetObjectValue(h, back));
		// Changing the last wrapped byte must make unwrap fail, so the wrapped form carries a
		// check and not only the encrypted key.
		wrapped[wrapped.length - 1] ^= 1;
		assertRefused("unwrap failed", () -> mc.MC_UnwrapKey(h, Algorithm.MC_ALG_SHA1WithSEED, wrapping, wrapped));
	}

	@Test
	public void refusedCallsThrowWithAMessage() throws Exception {
		// Mode 5 is not one the session accepts, and the message names the value given.
		assertRefused("invalid nOption(5)", () -> mc.MC_SetApiMode(h, 5));
		assertRefused("data is empty", () -> mc.MC_CreateObject(h, new byte[0]));
		// A plain cipher algorithm is refused as a wrap mechanism before the handles are looked
		// at.
		assertRefused("Unsupported Algorithm", () -> mc.MC_WrapKey(h, Algorithm.MC_ALG_SEED, 1, 1));
		long key = mc.MC_CreateObject(h, new byte[16]);
		// The key is a valid 16-byte object, so the refusal comes from LEA itself; HAS-160 and
		// KCDSA are refused in the same way, with messages naming them.
		assertRefused("LEA", () -> mc.MC_EncryptInit(h, Algorithm.MC_ALG_LEA_128BITKEY, key, new byte[16]));
		assertRefused("HAS-160", () -> mc.MC_DigestInit(h, Algorithm.MC_ALG_HAS160));
		assertRefused("KCDSA", () -> mc.MC_GenerateKeyPair(h, Algorithm.MC_ALG_KCDSA1024, null));
	}
}
