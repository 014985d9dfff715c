/*
 * Exception that carries a message and an integer code; the one-argument constructor passes 0, the
 * value the getter documents as meaning no code.
 */
package com.soldanor.ls_client.mpn;

/**
 * Thrown when the device can't be registered for push notifications.
 */
public class MpnRegistrationException extends Exception {

    private final int errorCode;

    public MpnRegistrationException(String message) {
        this(message, 0);
    }

    public MpnRegistrationException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The Google Play Services result code, or 0 when there is none.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
