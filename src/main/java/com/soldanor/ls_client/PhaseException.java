/*
 * Internal signal that a session is over; LSClient turns it into SubscrException.
 */
package com.soldanor.ls_client;

/**
 * Thrown when the session a call was made on is over.
 */
class PhaseException extends Exception {

    PhaseException() {
        super("Session closed");
    }
}
