/*
 * Protocol failure identified by a numeric code; the message text is derived from the code by
 * describe.
 */
package com.soldanor.ls_client;

/**
 * Thrown when the server sends something the protocol does not expect.
 */
public class PushServerException extends Exception {

    private final int errorCode;

    public PushServerException(int errorCode) {
        super(describe(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Known codes get a text, e.g. 10 is what the start timer in ServerManager raises when no
     * streaming answer comes. Any other code gives "Server protocol error" followed by the number.
     */
    private static String describe(int errorCode) {
        switch (errorCode) {
            case 2: return "Update for an unknown item";
            case 3: return "Update with a wrong number of fields";
            case 4: return "Session unknown to the server";
            case 7: return "Unexpected answer from the server";
            case 10: return "No streaming answer within the timeout";
            case 13: return "Message outcome not available";
            default: return "Server protocol error " + errorCode;
        }
    }
}
