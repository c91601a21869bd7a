package com.jallero.aesjni;

/**
 * 加密工具类 通过JNI的方式进行加解密计算
 */
public class AESEncrypt {

    static {
        // The native methods below fail with UnsatisfiedLinkError unless this library loads first,
        // so loading happens once when the class initializes.
        System.loadLibrary("JNIEncrypt");
    }

    /**
     * JNI进行签名校验
     */
    public static native int checkSignature(Object context, Object data);

    /**
     * JNI进行解密
     */
    public static native String decode(Object context, String data, String key);

    /**
     * JNI进行加密
     */
    public static native String encode(Object context, String data, String key, boolean flag);
}
