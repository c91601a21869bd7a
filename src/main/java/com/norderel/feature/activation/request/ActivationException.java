/*
 * Exception that keeps only the message; the constructor drops errCode.
 */
package com.norderel.feature.activation.request;

public class ActivationException extends Exception {
    public ActivationException(int errCode, String msg) {
        super(msg);
    }
}
