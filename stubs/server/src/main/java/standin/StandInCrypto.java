// Stand-in side of the libJNIEncrypt stand-in's AES (stubs/jni/JNIEncrypt.c): see the class comment.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in's side of the libJNIEncrypt stand-in (stubs/jni/JNIEncrypt.c): AES-256-ECB with PKCS#5
 * padding under SHA-256 of the key, standard Base64. The key is the stand-in's own: system property
 * "jniencrypt.key", else "stand-in-key", the same default as the native library's.
 */
public final class StandInCrypto {
    private StandInCrypto() {
    }

    public static String key() {
        return System.getProperty("jniencrypt.key", "stand-in-key");
    }

    public static String encrypt(String plain) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String base64) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(key().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
