/*
 * A checked exception that carries only a message, thrown for example by SimpleTableInfo's
 * constructor on invalid parameters.
 */
package com.soldanor.ls_client;

/**
 * Thrown when a request can't be made as asked: a wrong table description, a closed connection or
 * a discarded batch.
 */
public class SubscrException extends Exception {

    public SubscrException(String message) {
        super(message);
    }
}
