/*
 * A checked exception that carries only a message.
 */
package com.soltato.magiccrypto.exception;

public class MagicCryptoException extends Exception{
	
	public MagicCryptoException(String msg){
		super(msg);
	}

}
