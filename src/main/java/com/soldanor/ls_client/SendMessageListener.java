package com.soldanor.ls_client;

/**
 * Receives the outcome of a message sent with LSClient.sendMessage; exactly one of the three
 * events is called for each message.
 */
public interface SendMessageListener {

    /**
     * The server processed the message.
     */
    void onProcessed(MessageInfo message, int prog);

    /**
     * The server refused the message, with its error code and message.
     */
    void onError(int errorCode, String errorMessage, MessageInfo message, int prog);

    /**
     * The message has no outcome because the session was closed first.
     */
    void onAbort(MessageInfo message, int prog, Exception problem);
}
