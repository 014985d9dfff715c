/*
 * Listener for session-start events that carry the session id or the control link besides the
 * polling flag.
 */
package com.soldanor.ls_client;

/**
 * A ConnectionListener that is also told the session id and the control link.
 */
interface ExtendedConnectionListener extends ConnectionListener {

    void onSessionStartedExt(String sessionId, boolean isPolling);

    void onSessionStarted(boolean isPolling, String controlLink);
}
