/*
 * Wraps a native cryptographic library behind instance methods that check or measure their Java
 * arguments and pass them, with array lengths, to a matching native method. MC_Initialize loads
 * and starts the library; each session call then takes the long handle returned by MC_OpenSession.
 * Most operations run as an Init call followed either by a one-shot call or by Update calls closed
 * by a Final call, all on the same session handle. Two kinds of state live in the Java object. One
 * is the cipher mode last given to MC_SetOption, which every later encrypt or decrypt init on this
 * instance sends whatever the session. The other is the pair of key buffers that key pair
 * generation reads back.
 */
package com.soltato.magiccrypto;

import com.soltato.magiccrypto.exception.MagicCryptoException;

/**
 * <i><b>MagicCrypto APIs</b></i><br>
 * Java bindings to the native MagicCryptoJni library.<br>
 * Call {@link #MC_Initialize()} before using the other functions.
 * 
 */
public class MagicCrypto
{
	/** API Mode NON-KCMV: Not support key creation verification algorithms */
	public static final int MC_MODE_NON_KCMV = 0;
	/** API Mode KCMV: Support key creation verification algorithms */
	public static final int MC_MODE_KCMV = 1;

	/**
	 * Message carried by the exception that MC_Finalize and MC_SelfTest throw when their native
	 * call reports failure.
	 */
	private String errBuff = "";
	/**
	 * Cipher mode sent by MC_EncryptInit and MC_DecryptInit. It starts at 0, the value of
	 * EncryptMode.MC_ALGMODE_CBC, and is changed only by MC_SetOption. It belongs to this object,
	 * not to a session handle, so every session driven through the same instance shares it.
	 */
	private int encMode = 0;

	// filled by the native key pair generation
	private byte[] pubKeyBuff = null; // public key buffer
	private byte[] priKeyBuff = null; // private key buffer


	private static native int _MC_setenv(byte[] key);


	/**
	 * Passes an environment setting to the native library.
	 * 
	 * @param env
	 *            Key of the environment variable
	 * @throws MagicCryptoException
	 */
	public static void setenv(String env) throws MagicCryptoException
	{
		// Any nonzero native result counts as failure here, unlike MC_Finalize and MC_SelfTest,
		// which fail only on a positive result. getBytes uses the platform default charset, and a
		// null env throws NullPointerException before the native call.
		if (MagicCrypto._MC_setenv(env.getBytes()) != 0)
		{
			throw new MagicCryptoException("ERROR setenv");
		}
	}


	/** Loads the native library and initializes it */
	public final synchronized static void MC_Initialize()
			throws MagicCryptoException
	{
		// Must run before any native method of this class is called, since unlinked native calls
		// fail with UnsatisfiedLinkError. The method is synchronized on the class, so concurrent
		// callers load and start the library one at a time.
		System.loadLibrary("MagicCryptoJni");

		try
		{
			String initMsg = _MC_Initialize();
			// The native initializer signals success with an empty string; any text it returns
			// becomes the exception message.
			if (initMsg.length() > 0)
			{ throw new MagicCryptoException(initMsg); }
		}
		catch (MagicCryptoException e)
		{
			throw e;
		}
	}


	private native static String _MC_Initialize();


	/**
	 * Finalizes the native library.
	 * 
	 * @throws MagicCryptoException
	 * @see {@link MagicCrypto#MC_Initialize()}
	 */
	public void MC_Finalize() throws MagicCryptoException
	{
		// Only a result above zero is treated as failure, so zero or a negative code returns
		// normally.
		if (MagicCrypto._MC_Finalize() > 0) { throw new MagicCryptoException(
				this.errBuff); }
	}


	private static native int _MC_Finalize();


	/** Runs the native self-test */
	public void MC_SelfTest() throws MagicCryptoException
	{
		// Same rule as MC_Finalize: a positive native result throws, and anything else passes.
		if (MagicCrypto._MC_SelfTest() > 0) { throw new MagicCryptoException(
				this.errBuff); }
	}


	private native static int _MC_SelfTest();


	/**
	 * GetVersion<br>
	 * Get Main Version Number.
	 * 
	 * @throws MagicCryptoException
	 */
	public static String MC_GetVersion() throws MagicCryptoException
	{
		return MagicCrypto._MC_GetVersion();
	}


	private static native String _MC_GetVersion();


	/**
	 * Print main information of product to the <tt>System.out</tt>.
	 */
	public final static void MC_Confirm()
	{
		System.out.println("\n\t<" + "MagicCrypto" + ">");
		System.out
				.println("\t--------------------------------------------------------------");
		// _MC_GetVersion is native, so MC_Confirm also depends on MC_Initialize having loaded the
		// library first.
		System.out.println("\tVersion\t\t: " + MagicCrypto._MC_GetVersion());
		System.out.println("\tLast update\t: " + "2009.04.01");
		System.out.println("\tAuthor\t\t: " + "author@vendor.example");
		System.out
				.println("\t--------------------------------------------------------------");
		System.out
				.println("\tCopyright (C) 2004-2009 Example Vendor Co.,Ltd.. All rights reserved.");
	}


	/**
	 * Creates a new session.
	 * 
	 * @return session's handle
	 * @throws MagicCryptoException
	 * @see {@link #MC_CloseSession(long)}
	 */
	public long MC_OpenSession() throws MagicCryptoException
	{
		// The returned handle is the first argument of every other session method in this class
		// and is released through MC_CloseSession.
		return _MC_OpenSession();
	}


	private native long _MC_OpenSession();


	/**
	 * Closes a session.
	 * 
	 * @param hSession
	 *            Current session's handle
	 * @throws MagicCryptoException
	 * @see {@link #MC_OpenSession()}
	 */
	public void MC_CloseSession(long hSession) throws MagicCryptoException
	{
		_MC_CloseSession(hSession);
	}


	private native void _MC_CloseSession(long hSession);


	/**
	 * Set APIMode
	 * 
	 * @param hSession
	 *            Current session's handle
	 * @param nOption
	 *            Option to select APIMode <br>
	 *            * If set to 1, KCMV mode is set <br>
	 *            * If set to 0, non-KCMV mode is set
	 * @throws MagicCryptoException
	 */
	public void MC_SetApiMode(long hSession, int nOption)
			throws MagicCryptoException
	{
		// Rejects anything but MC_MODE_NON_KCMV (0) and MC_MODE_KCMV (1) before native code runs.
		// For example, nOption 2 throws with the message invalid nOption(2).
		if (nOption != MagicCrypto.MC_MODE_NON_KCMV
				&& nOption != MagicCrypto.MC_MODE_KCMV) { throw new MagicCryptoException(
				"invalid nOption(" + nOption + ").");
		}
		_MC_SetApiMode(hSession, nOption);
	}


	native void _MC_SetApiMode(long hSession, int nOption);


	/**
	 * Get APIMode
	 * 
	 * @param hSession
	 *            Current session's handle
	 * @throws MagicCryptoException
	 * @see {@link #MC_SetApiMode(long, int)}
	 */
	public int MC_GetApiMode(long hSession) throws MagicCryptoException
	{
		return _MC_GetApiMode(hSession);
	}


	native int _MC_GetApiMode(long hSession);


	/**
	 * Sets an option; the type is also kept as the cipher mode passed to
	 * later encrypt/decrypt initializations.
	 */
	public void MC_SetOption(long hSession, int type, int value)
			throws MagicCryptoException
	{
		// Stored after the native call, so an option it rejects leaves the mode of later inits as it was.
		_MC_SetOption(hSession, type, value);
		encMode = type;
	}


	native void _MC_SetOption(long hSession, int type, int value);


	public long MC_CreateObject(long hSession, byte[] info)
			throws MagicCryptoException
	{
		// A null or zero-length info array is refused here. The returned long is the handle that
		// MC_DestroyObject and MC_GetObjectValue take, and that the init methods take as hKey.
		if (info == null || info.length <= 0) { throw new MagicCryptoException(
				"data is empty. You must input a value for it"); }
		return _MC_CreateObject(hSession, info, info.length);
	}


	native long _MC_CreateObject(long hSession, byte[] info, int infoLen);


	public void MC_DestroyObject(long hSession, long hKey)
			throws MagicCryptoException
	{
		_MC_DestroyObject(hSession, hKey);
	}


	native void _MC_DestroyObject(long hSession, long hKey);


	public byte[] MC_GetObjectValue(long hSession, long hKey)
			throws MagicCryptoException
	{
		return _MC_GetObjectValue(hSession, hKey);
	}


	native byte[] _MC_GetObjectValue(long hSession, long hKey);


	public void MC_SignInit(long hSession, int mechanism, byte[] param,
			long hKey) throws MagicCryptoException
	{
		// param is optional here: null is forwarded with a length of 0 instead of being
		// dereferenced.
		_MC_SignInit(hSession, mechanism, param, param != null ? param.length : 0,hKey);
	}
	private native void _MC_SignInit(long hSession, int mechanism, byte[] param,
			int paramLen, long hKey);

	public byte[] MC_Sign(long hSession, byte[] data)
	throws MagicCryptoException
	{
		// One-shot signing over the whole array; data must be non-null because its length is read
		// here.
		return _MC_Sign(hSession, data, data.length);
	}

	native byte[] _MC_Sign(long hSession, byte[] data, int dataLen);


	public void MC_SignUpdate(long hSession, byte[] data) throws MagicCryptoException
	{
		// Each chunk goes to the signing state set up by MC_SignInit on this session; MC_SignFinal
		// then returns the resulting bytes.
		_MC_SignUpdate(hSession, data, data.length);
	}

	native void _MC_SignUpdate(long hSession, byte[] data,int dataLen);

	public byte[] MC_SignFinal(long hSession)
	throws MagicCryptoException
	{
		return _MC_SignFinal(hSession);
	}

	native byte[] _MC_SignFinal(long hSession);


	public void MC_VerifyInit(long hSession, int mechanism, byte[] param,
			long hKey) throws MagicCryptoException
	{
		_MC_VerifyInit(hSession, mechanism, param, param != null ? param.length : 0,hKey);
	}
	native void _MC_VerifyInit(long hSession, int mechanism, byte[] param,
			int paramLen,long hKey);

	public void MC_Verify(long hSession, byte[] data, byte[] sign)
	throws MagicCryptoException
	{
		// Nothing is returned, so any mismatch must come back from the native side rather than as
		// a value. Both data and sign must be non-null.
		_MC_Verify(hSession, data, data.length, sign, sign.length);
	}

	native void _MC_Verify(long hSession, byte[] data,
			int dataLen, byte[] sign,int signLen);

	public void MC_VerifyUpdate(long hSession, byte[] data)
	throws MagicCryptoException
	{
		_MC_VerifyUpdate(hSession, data, data.length);
	}

	native void _MC_VerifyUpdate(long hSession, byte[] data,int dataLen);

	public void MC_VerifyFinal(long hSession, byte[] sign)
	throws MagicCryptoException
	{
		_MC_VerifyFinal(hSession, sign, sign.length);
	}

	native void _MC_VerifyFinal(long hSession, byte[] sign,int signLen);


	public void MC_EncryptInit(long hSession, int mechanism, long hKey,
			byte[] param) throws MagicCryptoException
	{
		// Sends the mode last stored by MC_SetOption, or 0 if it was never called. Unlike
		// MC_SignInit, param must be non-null because its length is read directly.
		_MC_EncryptInit(hSession, mechanism, encMode, hKey, param,
				param.length);
	}

	native void _MC_EncryptInit(long hSession, int mechanism, int encMode,
			long hKey, byte[] param,int paramLen);

	public byte[] MC_Encrypt(long hSession, byte[] data)
	throws MagicCryptoException
	{
		return _MC_Encrypt(hSession, data, data.length);
	}

	native byte[] _MC_Encrypt(long hSession, byte[] data,int len);

	public byte[] MC_EncryptUpdate(long hSession, byte[] data)
	throws MagicCryptoException
	{
		return _MC_EncryptUpdate(hSession, data, data.length);
	}

	native byte[] _MC_EncryptUpdate(long hSession, byte[] data,int len);

	public byte[] MC_EncryptFinal(long hSession)
	throws MagicCryptoException
	{
		return _MC_EncryptFinal(hSession);
	}

	native byte[] _MC_EncryptFinal(long hSession);



	public void MC_DecryptInit(long hSession, int mechanism, long hKey,
			byte[] param) throws MagicCryptoException
	{
		// Reads the same shared encMode as MC_EncryptInit, so a MC_SetOption call between an
		// encrypt init and a decrypt init gives the two different modes.
		_MC_DecryptInit(hSession, mechanism, encMode, hKey, param,
				param.length);
	}
	native void _MC_DecryptInit(long hSession, int mechanism, int encMode,
			long hKey, byte[] param,int paramLen);

	public byte[] MC_Decrypt(long hSession, byte[] data)
	throws MagicCryptoException
	{
		return _MC_Decrypt(hSession, data, data.length);
	}

	native byte[] _MC_Decrypt(long hSession, byte[] data,int len);

	public byte[] MC_DecryptUpdate(long hSession, byte[] data)
	throws MagicCryptoException
	{
		return _MC_DecryptUpdate(hSession, data, data.length);
	}

	native byte[] _MC_DecryptUpdate(long hSession, byte[] data,int len);

	public byte[] MC_DecryptFinal(long hSession)
	throws MagicCryptoException
	{
		return _MC_DecryptFinal(hSession);
	}

	native byte[] _MC_DecryptFinal(long hSession);


	public void MC_DigestInit(long hSession, int mechanism) throws MagicCryptoException
	{
		_MC_DigestInit(hSession, mechanism);
	}

	native void _MC_DigestInit(long hSession, int mechanism);


	public byte[] MC_Digest(long hSession, byte[] data)
	throws MagicCryptoException
	{
		// The length comes from the array, so a null data throws NullPointerException before
		// native code runs; the same holds for every update call here.
		return _MC_Digest(hSession, data, data.length);
	}
	native byte[] _MC_Digest(long hSession,  byte[] data,int length);


	public void MC_DigestUpdate(long hSession, byte[] data)
	throws MagicCryptoException
	{
		_MC_DigestUpdate(hSession, data, data.length);
	}

	native void _MC_DigestUpdate(long hSession, byte[] data,int len);

	public byte[] MC_DigestFinal(long hSession)
	throws MagicCryptoException
	{
		return _MC_DigestFinal(hSession);
	}

	native byte[] _MC_DigestFinal(long hSession);

	public void MC_CreateMacInit(long hSession, int mechanism, long hKey)
	throws MagicCryptoException
	{
		_MC_CreateMacInit(hSession, mechanism, hKey);
	}

	native void _MC_CreateMacInit(long hSession, int mechanism, long hKey);

	public byte[] MC_CreateMac(long hSession, byte[] data)
	throws MagicCryptoException
	{
		return _MC_CreateMac(hSession, data, data.length);
	}
	native byte[] _MC_CreateMac(long hSession, byte[] data, int length);

	public void MC_CreateMacUpdate(long hSession, byte[] data)
	throws MagicCryptoException
	{
		_MC_CreateMacUpdate(hSession, data, data.length);
	}

	native void _MC_CreateMacUpdate(long hSession, byte[] data,int len);

	public byte[] MC_CreateMacFinal(long hSession)
	throws MagicCryptoException
	{
		return _MC_CreateMacFinal(hSession);
	}

	native byte[] _MC_CreateMacFinal(long hSession);


	public void MC_VerifyMacInit(long hSession, int mechanism, long hKey)
	throws MagicCryptoException
	{
		_MC_VerifyMacInit(hSession, mechanism, hKey);
	}

	native void _MC_VerifyMacInit(long hSession, int mechanism, long hKey);

	public void MC_VerifyMac(long hSession, byte[] data, byte[] mac)
	throws MagicCryptoException
	{
		// Both arrays and their lengths go to native code. As with MC_Verify, there is no return
		// value to check.
		_MC_VerifyMac(hSession, data, data.length, mac, mac.length);
	}
	native void _MC_VerifyMac(long hSession, byte[] data, int length,byte[] mac, int macLen);

	public void MC_VerifyMacUpdate(long hSession, byte[] data)
	throws MagicCryptoException
	{
		_MC_VerifyMacUpdate(hSession, data, data.length);
	}

	native void _MC_VerifyMacUpdate(long hSession, byte[] data,int len);

	public void MC_VerifyMacFinal(long hSession, byte[] mac)
	throws MagicCryptoException
	{
		_MC_VerifyMacFinal(hSession,mac, mac.length);
	}

	native void _MC_VerifyMacFinal(long hSession,byte[] mac,int len);



	public byte[] MC_GenerateRandom(long hSession, int length, int uOption)
	throws MagicCryptoException
	{
		// length and uOption are forwarded without any check in Java.
		return _MC_GenerateRandom(hSession, length, uOption);
	}

	native byte[] _MC_GenerateRandom(long hSession, int length,int uOption);

	public long MC_GenerateKey(long hSession, int mechanism)
	throws MagicCryptoException
	{
		return _MC_GenerateKey(hSession, mechanism);
	}

	native long _MC_GenerateKey(long hSession, int mechanism);


	public KeyPair MC_GenerateKeyPair(long hSession, int mechanism,byte[] key)
			throws MagicCryptoException
	{
		// A null key is sent with length 0, matching the handling of param in the sign and verify
		// inits.
		_MC_GenerateKeyPair(hSession, mechanism, key, key!=null?key.length:0);

		// Reads the two buffers set during the call above. If either is still null, KeyPair's
		// constructor throws MagicCryptoException, so a generation that does not fill them never
		// yields a half-empty pair.
		return new KeyPair(this.priKeyBuff, this.pubKeyBuff);
	}

	native void _MC_GenerateKeyPair(long hSession, int mechanism,byte[] key,int len);


	public byte[] MC_WrapKey(long hSession, int mechanism, long hWrappingKey,
			long hKey) throws MagicCryptoException
	{
		// Only MC_ALG_SHA1WithSEED (0x70040200) passes. Any other id, such as
		// MC_ALGID_SHA256WithARIA128, throws before native code runs.
		if (mechanism != Algorithm.MC_ALG_SHA1WithSEED)
		{ throw new MagicCryptoException("Unsupported Algorithm"); }
		return _MC_WrapKey(hSession, mechanism, hWrappingKey, hKey);
	}


	native byte[] _MC_WrapKey(long hSession, int mechanism, long hWrappingKey,
			long hKey);


	public long MC_UnwrapKey(long hSession, int mechanism,
			long hUnwrappingKey, byte[] wrapped) throws MagicCryptoException
	{
		// Same single-algorithm check as MC_WrapKey; wrapped must also be non-null because its
		// length is read.
		if (mechanism != Algorithm.MC_ALG_SHA1WithSEED)
		{ throw new MagicCryptoException("Unsupported Algorithm"); }
		return _MC_UnwrapKey(hSession, mechanism, hUnwrappingKey,
				wrapped,wrapped.length);
	}


	native long _MC_UnwrapKey(long hSession, int mechanism,
			long hUnwrappingKey, byte[] wrapped,int length);
}
