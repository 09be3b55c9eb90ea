/*
 * STAND-IN for the native MagicCryptoJni library that com.soltato.magiccrypto.MagicCrypto loads
 * (the vendor's library can't be had). It implements every native method MagicCrypto declares and
 * hands the cryptography to OpenSSL's libcrypto (providers "default" and "legacy").
 *
 * Decided here where MagicCrypto leaves it open:
 * - sessions and key objects are handles to memory of this library; a key object holds raw bytes
 *   (a symmetric key, or an RSA key as PKCS#8 / X.509 SubjectPublicKeyInfo DER);
 * - MC_SetOption(type, value): type is the EncryptMode (CBC or ECB), value the PaddingType
 *   (PKCS#5 and PKCS#7 pad, NONE does not; the others are refused);
 * - the IV of CBC is the init's param;
 * - SEED key wrap (MC_ALG_SHA1WithSEED): SEED-CBC under the wrapping key, IV = the first 16 bytes of
 *   SHA-1(wrapping key), of the key value followed by its SHA-1, which unwrap checks;
 * - setenv takes "NAME=VALUE";
 * - LEA, HAS-160, KCDSA and ECC-163 are not in OpenSSL: they, and every failure, throw
 *   MagicCryptoException with a message.
 * Build: stubs/magiccrypto/build.sh <folder> (gcc, JDK headers, -lcrypto).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/core_names.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>
#include <openssl/x509.h>

#define ALG_DES 0x20030001
#define ALG_3DES_3KEY 0x20030003
#define ALG_AES_128 0x200C0002
#define ALG_AES_192 0x200C0003
#define ALG_AES_256 0x200C0004
#define ALG_ARIA_128 0x210B0002
#define ALG_ARIA_192 0x210B0003
#define ALG_ARIA_256 0x210B0004
#define ALG_SEED 0x21040000
#define ALG_MD5_HMAC 0x30030100
#define ALG_SHA1_HMAC 0x30030200
#define ALG_SHA256_HMAC 0x31030300
#define ALG_MD5 0x00000100
#define ALG_SHA1 0x00000200
#define ALG_SHA256 0x01000300
#define ALG_RSA512 0x60010001
#define ALG_RSA1024 0x60010002
#define ALG_RSA2048 0x61010004
#define ALG_RSA1024P2V2 0x60020002
#define ALG_RSA2048P2V2 0x61020004
#define ALG_MD5WithRSA 0x10010100
#define ALG_SHA1WithRSA 0x10010200
#define ALG_SHA256WithRSA 0x11010300
#define ALG_SHA1WithRSAPSS 0x10020200
#define ALG_SHA256WithRSAPSS 0x11020300
#define ALG_SHA1WithSEED 0x70040200
#define MODE_ECB 1
#define PAD_PKCS5 0x000
#define PAD_PKCS7 0x100
#define PAD_NONE 0x400

typedef struct {
	jint apiMode;
	int padding;
	EVP_CIPHER_CTX *cipher;
	EVP_MD_CTX *md;
	EVP_MAC_CTX *mac;
	EVP_MD_CTX *sign;
	EVP_PKEY *signKey;
} Session;

typedef struct {
	unsigned char *data;
	int len;
} Object;

static OSSL_PROVIDER *defaultProvider, *legacyProvider;

/* ------------------------------------------------------------------ helpers */

static void fail(JNIEnv *env, const char *msg) {
	if (!(*env)->ExceptionCheck(env)) {
		jclass c = (*env)->FindClass(env, "com/soltato/magiccrypto/exception/MagicCryptoException");
		(*env)->ThrowNew(env, c, msg);
	}
}

static Session *session(JNIEnv *env, jlong h) {
	if (h == 0) {
		fail(env, "invalid session handle");
	}
	return (Session *) (intptr_t) h;
}

static Object *object(JNIEnv *env, jlong h) {
	if (h == 0) {
		fail(env, "invalid key handle");
	}
	return (Object *) (intptr_t) h;
}

static jlong newObject(const unsigned char *data, int len) {
	Object *o = malloc(sizeof(Object));
	o->data = malloc(len > 0 ? len : 1);
	memcpy(o->data, data, len);
	o->len = len;
	return (jlong) (intptr_t) o;
}

static unsigned char *bytes(JNIEnv *env, jbyteArray a, jint len) {
	unsigned char *b = malloc(len > 0 ? len : 1);
	if (a != NULL && len > 0) {
		(*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) b);
	}
	return b;
}

static jbyteArray array(JNIEnv *env, const unsigned char *b, int len) {
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
	return a;
}

static const char *cipherName(jint mech, jint mode) {
	int ecb = mode == MODE_ECB;
	switch (mech) {
	case ALG_DES: return ecb ? "DES-ECB" : "DES-CBC";
	case ALG_3DES_3KEY: return ecb ? "DES-EDE3-ECB" : "DES-EDE3-CBC";
	case ALG_AES_128: return ecb ? "AES-128-ECB" : "AES-128-CBC";
	case ALG_AES_192: return ecb ? "AES-192-ECB" : "AES-192-CBC";
	case ALG_AES_256: return ecb ? "AES-256-ECB" : "AES-256-CBC";
	case ALG_ARIA_128: return ecb ? "ARIA-128-ECB" : "ARIA-128-CBC";
	case ALG_ARIA_192: return ecb ? "ARIA-192-ECB" : "ARIA-192-CBC";
	case ALG_ARIA_256: return ecb ? "ARIA-256-ECB" : "ARIA-256-CBC";
	case ALG_SEED: return ecb ? "SEED-ECB" : "SEED-CBC";
	default: return NULL;
	}
}

static const char *digestName(jint mech) {
	switch (mech) {
	case ALG_MD5: case ALG_MD5_HMAC: case ALG_MD5WithRSA: return "MD5";
	case ALG_SHA1: case ALG_SHA1_HMAC: case ALG_SHA1WithRSA: case ALG_SHA1WithRSAPSS: return "SHA1";
	case ALG_SHA256: case ALG_SHA256_HMAC: case ALG_SHA256WithRSA: case ALG_SHA256WithRSAPSS: return "SHA256";
	default: return NULL;
	}
}

/* One-shot run of a cipher; returns the output length or -1. */
static int runCipher(const char *name, int enc, const unsigned char *key, int keyLen, const unsigned char *iv,
		int padding, const unsigned char *in, int inLen, unsigned char *out) {
	EVP_CIPHER *c = EVP_CIPHER_fetch(NULL, name, NULL);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int n = -1, f = 0;
	if (c != NULL && keyLen == EVP_CIPHER_get_key_length(c) && EVP_CipherInit_ex2(ctx, c, key, iv, enc, NULL)) {
		EVP_CIPHER_CTX_set_padding(ctx, padding);
		if (EVP_CipherUpdate(ctx, out, &n, in, inLen) && EVP_CipherFinal_ex(ctx, out + n, &f)) {
			n += f;
		} else {
			n = -1;
		}
	}
	EVP_CIPHER_CTX_free(ctx);
	EVP_CIPHER_free(c);
	return n;
}

/* ------------------------------------------------------------------ library */

JNIEXPORT jint JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1setenv(JNIEnv *env, jclass c, jbyteArray key) {
	jint len = (*env)->GetArrayLength(env, key);
	char *s = calloc(len + 1, 1);
	(*env)->GetByteArrayRegion(env, key, 0, len, (jbyte *) s);
	char *eq = strchr(s, '=');
	int r = -1;
	if (eq != NULL && eq != s) {
		*eq = 0;
		r = setenv(s, eq + 1, 1) == 0 ? 0 : -1;
	}
	free(s);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1Initialize(JNIEnv *env, jclass c) {
	if (defaultProvider == NULL) {
		defaultProvider = OSSL_PROVIDER_load(NULL, "default");
		legacyProvider = OSSL_PROVIDER_load(NULL, "legacy");
	}
	return (*env)->NewStringUTF(env, defaultProvider == NULL || legacyProvider == NULL
			? "OpenSSL providers default and legacy could not be loaded" : "");
}

JNIEXPORT jint JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1Finalize(JNIEnv *env, jclass c) {
	int r = 0;
	if (legacyProvider != NULL && !OSSL_PROVIDER_unload(legacyProvider)) r = 1;
	if (defaultProvider != NULL && !OSSL_PROVIDER_unload(defaultProvider)) r = 1;
	legacyProvider = defaultProvider = NULL;
	return r;
}

static int hex(const char *h, unsigned char *out) {
	int n = strlen(h) / 2;
	for (int i = 0; i < n; i++) {
		sscanf(h + 2 * i, "%2hhx", &out[i]);
	}
	return n;
}

/* Known-answer checks: SHA-256 (FIPS 180-2), AES-128 (FIPS-197), ARIA-128 (RFC 5794), HMAC-SHA256 (RFC 4231). */
JNIEXPORT jint JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1SelfTest(JNIEnv *env, jclass c) {
	unsigned char key[16], pt[16], want[32], out[64];
	unsigned int n = 0;
	size_t macLen = 0;
	int bad = 0;

	hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", want);
	bad |= !EVP_Digest("abc", 3, out, &n, EVP_sha256(), NULL) || memcmp(out, want, 32);

	hex("000102030405060708090a0b0c0d0e0f", key);
	hex("00112233445566778899aabbccddeeff", pt);
	hex("69c4e0d86a7b0430d8cdb78070b4c55a", want);
	bad |= runCipher("AES-128-ECB", 1, key, 16, NULL, 0, pt, 16, out) != 16 || memcmp(out, want, 16);
	hex("d718fbd6ab644c739da95f3be6451778", want);
	bad |= runCipher("ARIA-128-ECB", 1, key, 16, NULL, 0, pt, 16, out) != 16 || memcmp(out, want, 16);

	hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", want);
	const char *data = "what do ya want for nothing?";
	bad |= EVP_Q_mac(NULL, "HMAC", NULL, "SHA256", NULL, "Jefe", 4, (const unsigned char *) data, strlen(data),
			out, sizeof(out), &macLen) == NULL || macLen != 32 || memcmp(out, want, 32);
	return bad;
}

JNIEXPORT jstring JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1GetVersion(JNIEnv *env, jclass c) {
	char v[200];
	snprintf(v, sizeof(v), "MagicCryptoJni stand-in 1.0 (%s)", OpenSSL_version(OPENSSL_VERSION));
	return (*env)->NewStringUTF(env, v);
}

/* ------------------------------------------------------------------ sessions and objects */

JNIEXPORT jlong JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1OpenSession(JNIEnv *env, jobject o) {
	Session *s = calloc(1, sizeof(Session));
	s->padding = 1;
	s->cipher = EVP_CIPHER_CTX_new();
	s->md = EVP_MD_CTX_new();
	s->sign = EVP_MD_CTX_new();
	return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1CloseSession(JNIEnv *env, jobject o, jlong h) {
	Session *s = session(env, h);
	if (s == NULL) return;
	EVP_CIPHER_CTX_free(s->cipher);
	EVP_MD_CTX_free(s->md);
	EVP_MD_CTX_free(s->sign);
	EVP_MAC_CTX_free(s->mac);
	EVP_PKEY_free(s->signKey);
	free(s);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1SetApiMode(JNIEnv *env, jobject o, jlong h, jint mode) {
	Session *s = session(env, h);
	if (s != NULL) s->apiMode = mode;
}

JNIEXPORT jint JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1GetApiMode(JNIEnv *env, jobject o, jlong h) {
	Session *s = session(env, h);
	return s == NULL ? 0 : s->apiMode;
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1SetOption(JNIEnv *env, jobject o, jlong h, jint type, jint value) {
	Session *s = session(env, h);
	if (s == NULL) return;
	if (type != 0 && type != MODE_ECB) {
		fail(env, "invalid option: the type is an EncryptMode");
	} else if (value == PAD_PKCS5 || value == PAD_PKCS7) {
		s->padding = 1;
	} else if (value == PAD_NONE) {
		s->padding = 0;
	} else {
		fail(env, "unsupported padding type");
	}
}

JNIEXPORT jlong JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1CreateObject(JNIEnv *env, jobject o, jlong h, jbyteArray info, jint len) {
	if (session(env, h) == NULL) return 0;
	unsigned char *b = bytes(env, info, len);
	jlong r = newObject(b, len);
	free(b);
	return r;
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DestroyObject(JNIEnv *env, jobject o, jlong h, jlong k) {
	Object *key = object(env, k);
	if (key == NULL) return;
	OPENSSL_cleanse(key->data, key->len);
	free(key->data);
	free(key);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1GetObjectValue(JNIEnv *env, jobject o, jlong h, jlong k) {
	Object *key = object(env, k);
	return key == NULL ? NULL : array(env, key->data, key->len);
}

/* ------------------------------------------------------------------ sign and verify (RSA) */

static void signInit(JNIEnv *env, jlong h, jint mech, jlong k, int sign) {
	Session *s = session(env, h);
	Object *key = object(env, k);
	if (s == NULL || key == NULL) return;
	const char *md = digestName(mech);
	int pss = mech == ALG_SHA1WithRSAPSS || mech == ALG_SHA256WithRSAPSS;
	if (md == NULL || (mech & 0xF0000000) != 0x10000000) {
		fail(env, "unsupported signature algorithm (only RSA with MD5, SHA-1, SHA-256 and PSS)");
		return;
	}
	const unsigned char *p = key->data;
	EVP_PKEY *pkey = sign ? d2i_AutoPrivateKey(NULL, &p, key->len) : d2i_PUBKEY(NULL, &p, key->len);
	EVP_PKEY_CTX *pctx = NULL;
	EVP_MD_CTX_reset(s->sign);
	EVP_PKEY_free(s->signKey);
	s->signKey = pkey;
	if (pkey == NULL || !(sign ? EVP_DigestSignInit_ex(s->sign, &pctx, md, NULL, NULL, pkey, NULL)
			: EVP_DigestVerifyInit_ex(s->sign, &pctx, md, NULL, NULL, pkey, NULL))
			|| (pss && EVP_PKEY_CTX_set_rsa_padding(pctx, RSA_PKCS1_PSS_PADDING) <= 0)) {
		fail(env, sign ? "invalid RSA private key" : "invalid RSA public key");
	}
}

static void signUpdate(JNIEnv *env, jlong h, jbyteArray data, jint len) {
	Session *s = session(env, h);
	if (s == NULL) return;
	unsigned char *b = bytes(env, data, len);
	if (!EVP_DigestUpdate(s->sign, b, len)) fail(env, "sign/verify update failed (no init?)");
	free(b);
}

static jbyteArray signFinal(JNIEnv *env, jlong h) {
	Session *s = session(env, h);
	size_t n = 0;
	if (s == NULL) return NULL;
	if (!EVP_DigestSignFinal(s->sign, NULL, &n)) {
		fail(env, "sign failed (no init?)");
		return NULL;
	}
	unsigned char *b = malloc(n);
	jbyteArray r = EVP_DigestSignFinal(s->sign, b, &n) ? array(env, b, n) : NULL;
	if (r == NULL) fail(env, "sign failed");
	free(b);
	return r;
}

static void verifyFinal(JNIEnv *env, jlong h, jbyteArray sign, jint len) {
	Session *s = session(env, h);
	if (s == NULL) return;
	unsigned char *b = bytes(env, sign, len);
	if (EVP_DigestVerifyFinal(s->sign, b, len) != 1) fail(env, "signature verification failed");
	free(b);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1SignInit(JNIEnv *env, jobject o, jlong h, jint mech, jbyteArray param, jint paramLen, jlong k) {
	signInit(env, h, mech, k, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1Sign(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	signUpdate(env, h, data, len);
	return (*env)->ExceptionCheck(env) ? NULL : signFinal(env, h);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1SignUpdate(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	signUpdate(env, h, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1SignFinal(JNIEnv *env, jobject o, jlong h) {
	return signFinal(env, h);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1VerifyInit(JNIEnv *env, jobject o, jlong h, jint mech, jbyteArray param, jint paramLen, jlong k) {
	signInit(env, h, mech, k, 0);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1Verify(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len, jbyteArray sign, jint signLen) {
	signUpdate(env, h, data, len);
	if (!(*env)->ExceptionCheck(env)) verifyFinal(env, h, sign, signLen);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1VerifyUpdate(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	signUpdate(env, h, data, len);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1VerifyFinal(JNIEnv *env, jobject o, jlong h, jbyteArray sign, jint len) {
	verifyFinal(env, h, sign, len);
}

/* ------------------------------------------------------------------ encrypt and decrypt */

static void cipherInit(JNIEnv *env, jlong h, jint mech, jint mode, jlong k, jbyteArray param, jint paramLen, int enc) {
	Session *s = session(env, h);
	Object *key = object(env, k);
	if (s == NULL || key == NULL) return;
	const char *name = cipherName(mech, mode);
	EVP_CIPHER *c = name == NULL ? NULL : EVP_CIPHER_fetch(NULL, name, NULL);
	unsigned char *iv = bytes(env, param, paramLen);
	if (c == NULL) {
		fail(env, "unsupported cipher algorithm (LEA is not available)");
	} else if (key->len != EVP_CIPHER_get_key_length(c)) {
		fail(env, "wrong key length for the algorithm");
	} else if (mode != MODE_ECB && paramLen != EVP_CIPHER_get_iv_length(c)) {
		fail(env, "wrong IV (param) length for the algorithm");
	} else if (!EVP_CipherInit_ex2(s->cipher, c, key->data, mode == MODE_ECB ? NULL : iv, enc, NULL)) {
		fail(env, "cipher init failed");
	} else {
		EVP_CIPHER_CTX_set_padding(s->cipher, s->padding);
	}
	EVP_CIPHER_free(c);
	free(iv);
}

static jbyteArray cipherUpdate(JNIEnv *env, jlong h, jbyteArray data, jint len) {
	Session *s = session(env, h);
	if (s == NULL) return NULL;
	unsigned char *in = bytes(env, data, len), *out = malloc(len + 64);
	int n = 0;
	jbyteArray r = NULL;
	if (EVP_CipherUpdate(s->cipher, out, &n, in, len)) {
		r = array(env, out, n);
	} else {
		fail(env, "cipher update failed (no init?)");
	}
	free(in);
	free(out);
	return r;
}

static jbyteArray cipherFinal(JNIEnv *env, jlong h) {
	Session *s = session(env, h);
	if (s == NULL) return NULL;
	unsigned char out[64];
	int n = 0;
	if (!EVP_CipherFinal_ex(s->cipher, out, &n)) {
		fail(env, "cipher final failed (wrong key, padding or data length)");
		return NULL;
	}
	return array(env, out, n);
}

static jbyteArray cipherOnce(JNIEnv *env, jlong h, jbyteArray data, jint len) {
	jbyteArray a = cipherUpdate(env, h, data, len);
	if (a == NULL) return NULL;
	jbyteArray b = cipherFinal(env, h);
	if (b == NULL) return NULL;
	jint na = (*env)->GetArrayLength(env, a), nb = (*env)->GetArrayLength(env, b);
	jbyteArray r = (*env)->NewByteArray(env, na + nb);
	jbyte *p = (*env)->GetByteArrayElements(env, a, NULL), *q = (*env)->GetByteArrayElements(env, b, NULL);
	(*env)->SetByteArrayRegion(env, r, 0, na, p);
	(*env)->SetByteArrayRegion(env, r, na, nb, q);
	(*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, b, q, JNI_ABORT);
	return r;
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1EncryptInit(JNIEnv *env, jobject o, jlong h, jint mech, jint mode, jlong k, jbyteArray param, jint paramLen) {
	cipherInit(env, h, mech, mode, k, param, paramLen, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1Encrypt(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	return cipherOnce(env, h, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1EncryptUpdate(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	return cipherUpdate(env, h, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1EncryptFinal(JNIEnv *env, jobject o, jlong h) {
	return cipherFinal(env, h);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DecryptInit(JNIEnv *env, jobject o, jlong h, jint mech, jint mode, jlong k, jbyteArray param, jint paramLen) {
	cipherInit(env, h, mech, mode, k, param, paramLen, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1Decrypt(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	return cipherOnce(env, h, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DecryptUpdate(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	return cipherUpdate(env, h, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DecryptFinal(JNIEnv *env, jobject o, jlong h) {
	return cipherFinal(env, h);
}

/* ------------------------------------------------------------------ digests */

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DigestInit(JNIEnv *env, jobject o, jlong h, jint mech) {
	Session *s = session(env, h);
	if (s == NULL) return;
	const char *name = mech == ALG_MD5 || mech == ALG_SHA1 || mech == ALG_SHA256 ? digestName(mech) : NULL;
	EVP_MD *md = name == NULL ? NULL : EVP_MD_fetch(NULL, name, NULL);
	if (md == NULL || !EVP_DigestInit_ex2(s->md, md, NULL)) {
		fail(env, "unsupported digest algorithm (HAS-160 is not available)");
	}
	EVP_MD_free(md);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DigestUpdate(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	Session *s = session(env, h);
	if (s == NULL) return;
	unsigned char *b = bytes(env, data, len);
	if (!EVP_DigestUpdate(s->md, b, len)) fail(env, "digest update failed (no init?)");
	free(b);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DigestFinal(JNIEnv *env, jobject o, jlong h) {
	Session *s = session(env, h);
	if (s == NULL) return NULL;
	unsigned char out[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	if (!EVP_DigestFinal_ex(s->md, out, &n)) {
		fail(env, "digest final failed (no init?)");
		return NULL;
	}
	return array(env, out, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1Digest(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DigestUpdate(env, o, h, data, len);
	return (*env)->ExceptionCheck(env) ? NULL : Java_com_soltato_magiccrypto_MagicCrypto__1MC_1DigestFinal(env, o, h);
}

/* ------------------------------------------------------------------ HMAC */

static void macInit(JNIEnv *env, jlong h, jint mech, jlong k) {
	Session *s = session(env, h);
	Object *key = object(env, k);
	if (s == NULL || key == NULL) return;
	const char *md = mech == ALG_MD5_HMAC || mech == ALG_SHA1_HMAC || mech == ALG_SHA256_HMAC ? digestName(mech) : NULL;
	if (md == NULL) {
		fail(env, "unsupported MAC algorithm");
		return;
	}
	EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
	OSSL_PARAM params[] = { OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *) md, 0), OSSL_PARAM_construct_end() };
	EVP_MAC_CTX_free(s->mac);
	s->mac = EVP_MAC_CTX_new(mac);
	if (!EVP_MAC_init(s->mac, key->data, key->len, params)) fail(env, "MAC init failed");
	EVP_MAC_free(mac);
}

static void macUpdate(JNIEnv *env, jlong h, jbyteArray data, jint len) {
	Session *s = session(env, h);
	if (s == NULL) return;
	unsigned char *b = bytes(env, data, len);
	if (s->mac == NULL || !EVP_MAC_update(s->mac, b, len)) fail(env, "MAC update failed (no init?)");
	free(b);
}

/* The MAC into out (EVP_MAX_MD_SIZE); its length, or -1. */
static int macFinal(JNIEnv *env, jlong h, unsigned char *out) {
	Session *s = session(env, h);
	size_t n = 0;
	if (s == NULL) return -1;
	if (s->mac == NULL || !EVP_MAC_final(s->mac, out, &n, EVP_MAX_MD_SIZE)) {
		fail(env, "MAC final failed (no init?)");
		return -1;
	}
	return n;
}

static void macVerify(JNIEnv *env, jlong h, jbyteArray mac, jint len) {
	unsigned char out[EVP_MAX_MD_SIZE];
	int n = macFinal(env, h, out);
	unsigned char *b = bytes(env, mac, len);
	if (n >= 0 && (n != len || CRYPTO_memcmp(out, b, n) != 0)) fail(env, "MAC verification failed");
	free(b);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1CreateMacInit(JNIEnv *env, jobject o, jlong h, jint mech, jlong k) {
	macInit(env, h, mech, k);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1CreateMacUpdate(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	macUpdate(env, h, data, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1CreateMacFinal(JNIEnv *env, jobject o, jlong h) {
	unsigned char out[EVP_MAX_MD_SIZE];
	int n = macFinal(env, h, out);
	return n < 0 ? NULL : array(env, out, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1CreateMac(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	macUpdate(env, h, data, len);
	return (*env)->ExceptionCheck(env) ? NULL : Java_com_soltato_magiccrypto_MagicCrypto__1MC_1CreateMacFinal(env, o, h);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1VerifyMacInit(JNIEnv *env, jobject o, jlong h, jint mech, jlong k) {
	macInit(env, h, mech, k);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1VerifyMacUpdate(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len) {
	macUpdate(env, h, data, len);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1VerifyMacFinal(JNIEnv *env, jobject o, jlong h, jbyteArray mac, jint len) {
	macVerify(env, h, mac, len);
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1VerifyMac(JNIEnv *env, jobject o, jlong h, jbyteArray data, jint len, jbyteArray mac, jint macLen) {
	macUpdate(env, h, data, len);
	if (!(*env)->ExceptionCheck(env)) macVerify(env, h, mac, macLen);
}

/* ------------------------------------------------------------------ random, keys, key pairs, key wrap */

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1GenerateRandom(JNIEnv *env, jobject o, jlong h, jint len, jint option) {
	if (session(env, h) == NULL) return NULL;
	if (len < 0) {
		fail(env, "negative length");
		return NULL;
	}
	unsigned char *b = malloc(len > 0 ? len : 1);
	jbyteArray r = RAND_bytes(b, len) == 1 ? array(env, b, len) : NULL;
	if (r == NULL) fail(env, "random generation failed");
	free(b);
	return r;
}

JNIEXPORT jlong JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1GenerateKey(JNIEnv *env, jobject o, jlong h, jint mech) {
	if (session(env, h) == NULL) return 0;
	int len;
	switch (mech) {
	case ALG_DES: len = 8; break;
	case ALG_3DES_3KEY: case ALG_AES_192: case ALG_ARIA_192: len = 24; break;
	case ALG_AES_128: case ALG_ARIA_128: case ALG_SEED: len = 16; break;
	case ALG_AES_256: case ALG_ARIA_256: case ALG_SHA256_HMAC: len = 32; break;
	case ALG_MD5_HMAC: len = 16; break;
	case ALG_SHA1_HMAC: len = 20; break;
	default:
		fail(env, "unsupported key algorithm (LEA is not available)");
		return 0;
	}
	unsigned char b[32];
	if (RAND_bytes(b, len) != 1) {
		fail(env, "random generation failed");
		return 0;
	}
	return newObject(b, len);
}

static void setField(JNIEnv *env, jobject o, const char *name, const unsigned char *b, int len) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[B");
	(*env)->SetObjectField(env, o, f, array(env, b, len));
}

JNIEXPORT void JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1GenerateKeyPair(JNIEnv *env, jobject o, jlong h, jint mech, jbyteArray key, jint len) {
	if (session(env, h) == NULL) return;
	unsigned int bits;
	switch (mech) {
	case ALG_RSA512: bits = 512; break;
	case ALG_RSA1024: case ALG_RSA1024P2V2: bits = 1024; break;
	case ALG_RSA2048: case ALG_RSA2048P2V2: bits = 2048; break;
	default:
		fail(env, "unsupported key pair algorithm (KCDSA and ECC-163 are not available)");
		return;
	}
	EVP_PKEY *pkey = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) bits);
	PKCS8_PRIV_KEY_INFO *p8 = pkey == NULL ? NULL : EVP_PKEY2PKCS8(pkey);
	unsigned char *pri = NULL, *pub = NULL;
	int priLen = p8 == NULL ? -1 : i2d_PKCS8_PRIV_KEY_INFO(p8, &pri);
	int pubLen = pkey == NULL ? -1 : i2d_PUBKEY(pkey, &pub);
	if (priLen <= 0 || pubLen <= 0) {
		fail(env, "RSA key pair generation failed");
	} else {
		setField(env, o, "priKeyBuff", pri, priLen);
		setField(env, o, "pubKeyBuff", pub, pubLen);
	}
	OPENSSL_free(pri);
	OPENSSL_free(pub);
	PKCS8_PRIV_KEY_INFO_free(p8);
	EVP_PKEY_free(pkey);
}

/* SEED-CBC key and IV from the wrapping key; 0 unless it is a SEED key. */
static int wrapKey(JNIEnv *env, jlong k, unsigned char **key, unsigned char *iv) {
	Object *w = object(env, k);
	unsigned char md[20];
	if (w == NULL) return 0;
	if (w->len != 16) {
		fail(env, "the wrapping key must be a 16-byte SEED key");
		return 0;
	}
	SHA1(w->data, w->len, md);
	memcpy(iv, md, 16);
	*key = w->data;
	return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1WrapKey(JNIEnv *env, jobject o, jlong h, jint mech, jlong hw, jlong hk) {
	unsigned char *wk, iv[16];
	Object *key = object(env, hk);
	if (session(env, h) == NULL || key == NULL || !wrapKey(env, hw, &wk, iv)) return NULL;
	int n = key->len + 20;
	unsigned char *plain = malloc(n), *out = malloc(n + 16);
	memcpy(plain, key->data, key->len);
	SHA1(key->data, key->len, plain + key->len);
	int m = runCipher("SEED-CBC", 1, wk, 16, iv, 1, plain, n, out);
	jbyteArray r = m < 0 ? NULL : array(env, out, m);
	if (r == NULL) fail(env, "key wrap failed");
	OPENSSL_cleanse(plain, n);
	free(plain);
	free(out);
	return r;
}

JNIEXPORT jlong JNICALL Java_com_soltato_magiccrypto_MagicCrypto__1MC_1UnwrapKey(JNIEnv *env, jobject o, jlong h, jint mech, jlong hw, jbyteArray wrapped, jint len) {
	unsigned char *wk, iv[16], md[20];
	if (session(env, h) == NULL || !wrapKey(env, hw, &wk, iv)) return 0;
	unsigned char *in = bytes(env, wrapped, len), *out = malloc(len + 16);
	int m = runCipher("SEED-CBC", 0, wk, 16, iv, 1, in, len, out);
	jlong r = 0;
	if (m > 20 && (SHA1(out, m - 20, md), CRYPTO_memcmp(md, out + m - 20, 20) == 0)) {
		r = newObject(out, m - 20);
	} else {
		fail(env, "key unwrap failed (wrong wrapping key or damaged data)");
	}
	OPENSSL_cleanse(out, len + 16);
	free(in);
	free(out);
	return r;
}
