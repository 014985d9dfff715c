/*
 * Refusal by the server, keeping the numeric code apart from the message so callers such as
 * Example can print both.
 */
package com.soldanor.ls_client;

/**
 * Thrown when the server refuses a request with an ERROR answer; it carries the server's code and
 * message.
 */
public class PushUserException extends Exception {

    private final int errorCode;

    public PushUserException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
