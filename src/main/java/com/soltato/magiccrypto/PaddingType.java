package com.soltato.magiccrypto;

/**
 * <i><b>Padding for MagicCrypto</b></i>
 */
public class PaddingType
{
	/** PKCS#5 Padding Format */
	public final static int MC_PADTYPE_PKCS5 = 0x00000000;
	/** PKCS#7 Padding Format */
	public final static int MC_PADTYPE_PKCS7 = 0x00000100;
	/** SSL Padding Format */
	public final static int MC_PADTYPE_SSL = 0x00000200;
	/** WTLS Padding Format */
	public final static int MC_PADTYPE_WTLS = 0x00000300;
	/** NON Padding Format */
	public final static int MC_PADTYPE_NONE = 0x00000400;
	/** ONE Padding Format */
	public final static int MC_PADTYPE_ONE = 0x00000500;
}
