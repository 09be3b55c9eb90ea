package com.soltato.magiccrypto;

/**
 * <i><b>Algorithm IDs for MagicCrypto</b></i>
 */
public class Algorithm
{
	/** key creation verification */
	private static final int MC_KCMV = 0x01000000;
	/** Key wrap algorithm id (SHA256 with ARIA 128 bit key) */
	public static final int MC_ALGID_SHA256WithARIA128 = 0x710B0302;

	/** Data Encryption Standard */
	public static final int MC_ALG_DES = 0x20030001;
	/** Triple DES */
	public static final int MC_ALG_3DES_3KEY = 0x20030003;

	/** Advanced Encryption Standard 128 bit key */
	public static final int MC_ALG_AES_128BITKEY = 0x200C0002;
	/** Advanced Encryption Standard 192 bit key */
	public static final int MC_ALG_AES_192BITKEY = 0x200C0003;
	/** Advanced Encryption Standard 256 bit key */
	public static final int MC_ALG_AES_256BITKEY = 0x200C0004;

	/** ARIA 128 bit key */
	public static final int MC_ALG_ARIA_128BITKEY = 0x210B0002;
	/** ARIA 192 bit key */
	public static final int MC_ALG_ARIA_192BITKEY = 0x210B0003;
	/** ARIA 256 bit key */
	public static final int MC_ALG_ARIA_256BITKEY = 0x210B0004;

	/** block cipher algorithm for 128 bit key */
	public static final int MC_ALG_LEA_128BITKEY = 0x200D0002;
	/** block cipher algorithm for 192 bit key */
	public static final int MC_ALG_LEA_192BITKEY = 0x200D0003;
	/** block cipher algorithm for 256 bit key */
	public static final int MC_ALG_LEA_256BITKEY = 0x200D0004;

	/** Symmetric key cipher algorithm for 128 bit key */
	public static final int MC_ALG_SEED = 0x21040000;

	// // HMAC
	/** MD5 MAC */
	public static final int MC_ALG_MD5_HMAC = 0x30030100;
	/** SHA1 MAC */
	public static final int MC_ALG_SHA1_HMAC = 0x30030200;
	/** SHA256 MAC */
	public static final int MC_ALG_SHA256_HMAC = 0x31030300;

	/** Message Digest 5 */
	public static final int MC_ALG_MD5 = 0x00000100;
	/** HAS-160 */
	public static final int MC_ALG_HAS160 = 0x00000600;
	/** Secure Hash Algorithm */
	public static final int MC_ALG_SHA1 = 0x00000200;
	/** Secure Hash Algorithm */
	public static final int MC_ALG_SHA256 = 0x01000300;

	// // RSA Algorithm
	/** RSA Algorithm (without key) */
	public static final int MC_ALG_RSA = 0x200E0000;
	/** RSA Algorithm (1024 bit with key) */
	public static final int MC_ALG_RSA1024 = 0x60010002;
	/** RSA Algorithm (2048 bit with key) */
	public static final int MC_ALG_RSA2048 = 0x61010004;
	/** RSA Algorithm (512 bit with key) */
	public static final int MC_ALG_RSA512 = 0x60010001;


	/** RSA Algorithm (1024 bit with key , PKCS#1 ver2.2) */
	public static final int MC_ALG_RSA1024P2V2 = 0x60020002;
	/** RSA Algorithm (2048 bit with key , PKCS#1 ver2.2) */
	public static final int MC_ALG_RSA2048P2V2 = 0x61020004;

	/** RSA Algorithm with SHA1 */
	public static final int MC_ALG_SHA1WithRSA = 0x10010200;
	/** RSA Algorithm with SHA1(OAEP) */
	public static final int MC_ALG_SHA1WithRSAOAEP = 0x200F0200;
	/** RSA Algorithm with SHA1(PSS) */
	public static final int MC_ALG_SHA1WithRSAPSS = 0x10020200;

	/** RSA Algorithm with SHA256 */
	public static final int MC_ALG_SHA256WithRSA = 0x11010300;
	/** RSA Algorithm with SHA256(OAEP) */
	public static final int MC_ALG_SHA256WithRSAOAEP = 0x210F0300;
	/** RSA Algorithm with SHA256(PSS) */
	public static final int MC_ALG_SHA256WithRSAPSS = 0x11020300;

	/** RSA Algorithm with MD5 */
	public static final int MC_ALG_MD5WithRSA = 0x10010100;
	/** KCDSA Algorithm with HAS160 */
	public static final int MC_ALG_HAS160WithKCDSA = 0x10030600;

	// // ECC Algorithm
	/** ECC Algorithm (zone B 163 bit parameters) with SHA1 */
	public static final int MC_ALG_SHA1WithECDSA163B3 = 0x10040203;
	/** ECC Algorithm (zone B 163 bit parameters) with SHA1 */
	public static final int MC_ALG_SHA1WithECDSA163B5 = 0x10040205;
	/** ECC Algorithm without key */
	public static final int MC_ALG_SHA1WithECDSA = 0x10040200;
	/** ECC Algorithm 163 bit with key */
	public static final int MC_ALG_ECC163B3 = 0x60060003;
	/** ECC Algorithm 163 bit with key */
	public static final int MC_ALG_ECC163B5 = 0x60060005;

	// // KCDSA Algorithm
	/** KCDSA Algorithm with SHA1 */
	public static final int MC_ALG_SHA1WithKCDSA = 0x10030200;
	/** KCDSA Algorithm with SHA256 */
	public static final int MC_ALG_SHA256WithKCDSA = 0x11030300;
	/** KCDSA Algorithm (1024 bit with key) */
	public static final int MC_ALG_KCDSA1024 = 0x60050002;
	/** KCDSA Algorithm (with parameter) */
	public static final int MC_ALG_KCDSAWithParam = 0x61050000;
	/** KCDSA Algorithm (with parameter and key) */
	public static final int MC_ALG_KCDSA2048 = 0x61050004;

	// // RNG Algorithm
	/** FIPS 186 PRNG */
	public static final int MC_ALG_FIPS186PRNG = 0x50030200;
	/** SHA256 DRBG */
	public static final int MC_ALG_SHA256DRBG = 0x51030300;
	/** SEED with SHA1, the only algorithm accepted for key wrapping */
	public static final int MC_ALG_SHA1WithSEED = 0x70040200;
}
