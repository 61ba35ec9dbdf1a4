/*
 * Stand-in for the native library "crypt" (libcrypt.so) that JniRSA loads: real RSA through
 * OpenSSL's libcrypto (Debian's libssl-dev), built by stubs/native/build.sh into
 * target/native/libcrypt.so.
 *
 * Key strings are Base64 (no '#', no line breaks) of DER: the public key as SubjectPublicKeyInfo,
 * the private key as PKCS#8. RSAKeyGenerater returns "public##private", which generateKeyPair
 * splits on '#'. RSAEncrypt/RSADecrypt use OAEP padding (SHA-1, MGF1 SHA-1); the ciphertext
 * string is Base64. On failure they return null and RSAKeyGenerater returns "".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

/* Base64 of len bytes, NUL-terminated, caller frees. */
static char *b64_encode(const unsigned char *data, int len)
{
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    if (out == NULL) {
        return NULL;
    }
    EVP_EncodeBlock((unsigned char *) out, data, len);
    return out;
}

/* Decoded bytes of a Base64 string, caller frees; *outLen gets the real length. */
static unsigned char *b64_decode(const char *in, int *outLen)
{
    int inLen = (int) strlen(in);
    if (inLen == 0 || inLen % 4 != 0) {
        return NULL;
    }
    unsigned char *out = malloc(inLen / 4 * 3 + 1);
    if (out == NULL) {
        return NULL;
    }
    int len = EVP_DecodeBlock(out, (const unsigned char *) in, inLen);
    if (len < 0) {
        free(out);
        return NULL;
    }
    /* EVP_DecodeBlock counts the padding as zero bytes. */
    if (in[inLen - 1] == '=') len--;
    if (in[inLen - 2] == '=') len--;
    *outLen = len;
    return out;
}

static EVP_PKEY *load_key(const char *b64, int isPrivate)
{
    int derLen = 0;
    unsigned char *der = b64_decode(b64, &derLen);
    if (der == NULL) {
        return NULL;
    }
    const unsigned char *p = der;
    EVP_PKEY *key = isPrivate ? d2i_AutoPrivateKey(NULL, &p, derLen) : d2i_PUBKEY(NULL, &p, derLen);
    free(der);
    return key;
}

/* Encrypts (or decrypts) in[0..inLen) with key using OAEP; result malloc'd, length in *outLen. */
static unsigned char *rsa_apply(EVP_PKEY *key, int encrypt, const unsigned char *in, size_t inLen, size_t *outLen)
{
    unsigned char *out = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    if (ctx == NULL) {
        return NULL;
    }
    int ok = (encrypt ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
             && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) > 0;
    size_t len = 0;
    if (ok) {
        ok = (encrypt ? EVP_PKEY_encrypt(ctx, NULL, &len, in, inLen)
                      : EVP_PKEY_decrypt(ctx, NULL, &len, in, inLen)) > 0;
    }
    if (ok) {
        out = malloc(len + 1);
        ok = out != NULL
             && (encrypt ? EVP_PKEY_encrypt(ctx, out, &len, in, inLen)
                         : EVP_PKEY_decrypt(ctx, out, &len, in, inLen)) > 0;
    }
    EVP_PKEY_CTX_free(ctx);
    if (!ok) {
        free(out);
        return NULL;
    }
    *outLen = len;
    return out;
}

JNIEXPORT jstring JNICALL
Java_net_jallanor_anysupport_network_kms_JniRSA_RSAKeyGenerater(JNIEnv *env, jobject thiz, jint bits)
{
    jstring result = NULL;
    unsigned char *pubDer = NULL, *privDer = NULL;
    char *pub = NULL, *priv = NULL, *joined = NULL;
    int privLen = -1;
    EVP_PKEY *key = EVP_RSA_gen((unsigned int) bits);
    if (key != NULL) {
        int pubLen = i2d_PUBKEY(key, &pubDer);
        PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(key);
        privLen = p8 != NULL ? i2d_PKCS8_PRIV_KEY_INFO(p8, &privDer) : -1;
        PKCS8_PRIV_KEY_INFO_free(p8);
        if (pubLen > 0 && privLen > 0) {
            pub = b64_encode(pubDer, pubLen);
            priv = b64_encode(privDer, privLen);
        }
        if (pub != NULL && priv != NULL) {
            joined = malloc(strlen(pub) + strlen(priv) + 3);
            if (joined != NULL) {
                strcpy(joined, pub);
                strcat(joined, "##");
                strcat(joined, priv);
                result = (*env)->NewStringUTF(env, joined);
                OPENSSL_cleanse(joined, strlen(joined));
            }
        }
    }
    OPENSSL_free(pubDer);
    OPENSSL_clear_free(privDer, privLen > 0 ? (size_t) privLen : 0);
    free(pub);
    if (priv != NULL) {
        OPENSSL_cleanse(priv, strlen(priv));
    }
    free(priv);
    free(joined);
    EVP_PKEY_free(key);
    return result != NULL ? result : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_net_jallanor_anysupport_network_kms_JniRSA_RSAEncrypt(JNIEnv *env, jobject thiz, jstring str, jstring keyStr)
{
    if (str == NULL || keyStr == NULL) {
        return NULL;
    }
    jstring result = NULL;
    const char *text = (*env)->GetStringUTFChars(env, str, NULL);
    const char *keyB64 = (*env)->GetStringUTFChars(env, keyStr, NULL);
    EVP_PKEY *key = load_key(keyB64, 0);
    if (key != NULL) {
        size_t outLen = 0;
        unsigned char *out = rsa_apply(key, 1, (const unsigned char *) text, strlen(text), &outLen);
        if (out != NULL) {
            char *b64 = b64_encode(out, (int) outLen);
            if (b64 != NULL) {
                result = (*env)->NewStringUTF(env, b64);
            }
            free(b64);
            free(out);
        }
        EVP_PKEY_free(key);
    }
    (*env)->ReleaseStringUTFChars(env, str, text);
    (*env)->ReleaseStringUTFChars(env, keyStr, keyB64);
    return result;
}

JNIEXPORT jstring JNICALL
Java_net_jallanor_anysupport_network_kms_JniRSA_RSADecrypt(JNIEnv *env, jobject thiz, jstring str, jstring keyStr)
{
    if (str == NULL || keyStr == NULL) {
        return NULL;
    }
    jstring result = NULL;
    const char *b64 = (*env)->GetStringUTFChars(env, str, NULL);
    const char *keyB64 = (*env)->GetStringUTFChars(env, keyStr, NULL);
    EVP_PKEY *key = load_key(keyB64, 1);
    int inLen = 0;
    unsigned char *in = b64_decode(b64, &inLen);
    if (key != NULL && in != NULL) {
        size_t outLen = 0;
        unsigned char *out = rsa_apply(key, 0, in, (size_t) inLen, &outLen);
        if (out != NULL) {
            out[outLen] = '\0';
            /* The plaintext goes back as text: it must hold no NUL byte. */
            if (strlen((char *) out) == outLen) {
                result = (*env)->NewStringUTF(env, (char *) out);
            }
            OPENSSL_cleanse(out, outLen);
            free(out);
        }
    }
    free(in);
    EVP_PKEY_free(key);
    (*env)->ReleaseStringUTFChars(env, str, b64);
    (*env)->ReleaseStringUTFChars(env, keyStr, keyB64);
    return result;
}
