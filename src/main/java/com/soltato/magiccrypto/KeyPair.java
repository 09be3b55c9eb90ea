package com.soltato.magiccrypto;

import com.soltato.magiccrypto.exception.MagicCryptoException;

/**
 * <i><b>A private/public keypair</b></i>
 */
public class KeyPair
{
	/**
	 * Both fields are set once in the constructor and never reassigned, so getters never return
	 * null.
	 */
	private byte[] _priKey = null;
	private byte[] _pubKey = null;


	/**
	 * <b>Constructor</b>
	 * 
	 * @param priKey
	 *            Private key's value
	 * @param pubKey
	 *            Public key's value
	 * @throws MagicCryptoException
	 */
	public KeyPair(byte[] priKey, byte[] pubKey) throws MagicCryptoException
	{
		if (pubKey == null)
		{
			throw new MagicCryptoException(
					"The pubKey is empty. You must input a value for it.");
		}
		if (priKey == null)
		{
			throw new MagicCryptoException(
					"The priKey is empty. You must input a value for it.");
		}

		// The arrays are stored as given, not copied; changes by the caller show through the
		// getters.
		this._priKey = priKey;
		this._pubKey = pubKey;
	}


	/**
	 * Returns the private key
	 * 
	 * @return byte buffer of private key
	 * @see {@link KeyPair#getPublicKey()}
	 */
	public byte[] getPrivateKey()
	{
		return this._priKey;
	}


	/**
	 * Returns the public key
	 * 
	 * @return byte buffer of public key
	 * @see {@link KeyPair#getPrivateKey()}
	 */
	public byte[] getPublicKey()
	{
		return this._pubKey;
	}
}
