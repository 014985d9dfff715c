/*
 * Chooses which session-start callback to call: an ExtendedConnectionListener receives the
 * variants with session id or control link, any other ConnectionListener the plain
 * onSessionStarted.
 */
package com.soldanor.ls_client;

/**
 * Hands the start of a session to a listener in the richest form it takes.
 */
class MyServerListener {

    /**
     * An extended listener gets only onSessionStartedExt, not the control-link variant. A plain
     * one falls through to sendSessionInfo and ends up in onSessionStarted(isPolling).
     */
    static void sendExtendedSessionInfo(ConnectionListener listener, String sessionId, boolean isPolling,
            String controlLink) {
        if (listener instanceof ExtendedConnectionListener) {
            ((ExtendedConnectionListener) listener).onSessionStartedExt(sessionId, isPolling);
        } else {
            sendSessionInfo(listener, isPolling, controlLink);
        }
    }

    static void sendSessionInfo(ConnectionListener listener, boolean isPolling, String controlLink) {
        if (listener instanceof ExtendedConnectionListener) {
            ((ExtendedConnectionListener) listener).onSessionStarted(isPolling, controlLink);
        } else {
            listener.onSessionStarted(isPolling);
        }
    }
}
