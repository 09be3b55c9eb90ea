package com.soltato.magiccrypto;

/**
 * <i><b>Operation Mode for MagicCrypto</b></i>
 */
public class EncryptMode
{
	/** CBC Mode */
	public final static int MC_ALGMODE_CBC = 0x00000000;
	/** ECB Mode */
	public final static int MC_ALGMODE_ECB = 0x00000001;
}
