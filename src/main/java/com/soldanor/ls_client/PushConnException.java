/*
 * Network-level failure. ServerManager wraps any other non-protocol exception that ends a session
 * in this type before calling onFailure.
 */
package com.soldanor.ls_client;

/**
 * Thrown when the connection to the server fails or an answer can't be read.
 */
public class PushConnException extends Exception {

    public PushConnException(Throwable cause) {
        super(cause);
    }

    public PushConnException(String message) {
        super(message);
    }

    public PushConnException(String message, Throwable cause) {
        super(message, cause);
    }
}
