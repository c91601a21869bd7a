/*
 * Stand-in for the native library libJNIEncrypt that com.jallero.aesjni.AESEncrypt loads.
 * decode/encode: AES-256-ECB with PKCS#5 padding under SHA-256 of the key, text in standard Base64.
 * A null key means the stand-in's own key: system property "jniencrypt.key", else STANDIN_KEY.
 * The stand-in HTTP server (stubs/server, StandInCrypto) encrypts with the same key and algorithm.
 * encode's flag is not used. checkSignature is a licence-type signature check; this stand-in always
 * refuses it (returns 0).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

#define STANDIN_KEY "stand-in-key"

/* The key bytes for a caller's key, or the stand-in's own key when it passes none. */
static void derive_key(JNIEnv *env, jstring key, unsigned char out[SHA256_DIGEST_LENGTH]) {
    jstring value = key;
    if (value == NULL) {
        jclass system = (*env)->FindClass(env, "java/lang/System");
        jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
                (*env)->NewStringUTF(env, "jniencrypt.key"), (*env)->NewStringUTF(env, STANDIN_KEY));
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    SHA256((const unsigned char *) chars, strlen(chars), out);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* AES over in[0..len); returns the output length, or -1. out needs len + 16 bytes. */
static int aes(int encrypt, const unsigned char *key, const unsigned char *in, int len, unsigned char *out) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, tail = 0;
    int ok = ctx != NULL
            && EVP_CipherInit_ex(ctx, EVP_aes_256_ecb(), NULL, key, NULL, encrypt)
            && EVP_CipherUpdate(ctx, out, &n, in, len)
            && EVP_CipherFinal_ex(ctx, out + n, &tail);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n + tail : -1;
}

JNIEXPORT jint JNICALL
Java_com_jallero_aesjni_AESEncrypt_checkSignature(JNIEnv *env, jclass cls, jobject context, jobject data) {
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_jallero_aesjni_AESEncrypt_decode(JNIEnv *env, jclass cls, jobject context, jstring data, jstring key) {
    if (data == NULL) return NULL;
    unsigned char k[SHA256_DIGEST_LENGTH];
    derive_key(env, key, k);
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    int len = (int) strlen(text);
    unsigned char *raw = malloc(len + 1), *plain = malloc(len + 17);
    int rawLen = len % 4 == 0 ? EVP_DecodeBlock(raw, (const unsigned char *) text, len) : -1;
    /* DecodeBlock counts the '=' padding as zero bytes */
    if (rawLen > 0 && text[len - 1] == '=') rawLen--;
    if (rawLen > 0 && text[len - 2] == '=') rawLen--;
    int plainLen = rawLen > 0 ? aes(0, k, raw, rawLen, plain) : -1;
    (*env)->ReleaseStringUTFChars(env, data, text);
    jstring result = NULL;
    if (plainLen >= 0) {
        plain[plainLen] = 0;
        result = (*env)->NewStringUTF(env, (const char *) plain);
    }
    free(raw);
    free(plain);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_jallero_aesjni_AESEncrypt_encode(JNIEnv *env, jclass cls, jobject context, jstring data, jstring key,
                                          jboolean flag) {
    if (data == NULL) return NULL;
    unsigned char k[SHA256_DIGEST_LENGTH];
    derive_key(env, key, k);
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    int len = (int) strlen(text);
    unsigned char *cipher = malloc(len + 16);
    int cipherLen = aes(1, k, (const unsigned char *) text, len, cipher);
    (*env)->ReleaseStringUTFChars(env, data, text);
    jstring result = NULL;
    if (cipherLen >= 0) {
        unsigned char *b64 = malloc(4 * ((cipherLen + 2) / 3) + 1);
        EVP_EncodeBlock(b64, cipher, cipherLen);
        result = (*env)->NewStringUTF(env, (const char *) b64);
        free(b64);
    }
    free(cipher);
    return result;
}
