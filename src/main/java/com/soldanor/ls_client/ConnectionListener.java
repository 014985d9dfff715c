package com.soldanor.ls_client;

/**
 * An interface to be implemented in order to receive events about the state of the connection to a
 * Soldanor Server.<BR>
 */
public interface ConnectionListener {
    /**
     * Event handler that is called when the connection to the server is established.
     */
    public void onConnectionEstablished();

    /**
     * Event handler that is called when a Soldanor Server session is started.
     * 
     * @param isPolling Flag indicating if it is a polling session.
     */
    public void onSessionStarted(boolean isPolling);
    
    /**
     * Event handler that is called to alert new incoming data.
     * <p> 
     * This event can be used for debugging or for 
     * connection activity graphic feedback.
     *
     * @param count The number of bytes received.
     */
    public void onNewBytes(long count);
    
    /**
     * Event handler that is called when an error in the received data is detected.
     * 
     * @param e The exception describing the error.
     */
    public void onDataError(PushServerException e);
    
    /**
     * Event handler that is called
     * to alert irregular activity situations.
     * <p>
     * Status is represented by a boolean:
     * <BR>- false = Situation is now normal.
     * <BR>- true = Situation is now irregular, no data flowing.
     *
     * @param warningOn Flag indicating if an irregular activity period started or an
     *                  irregular activity period ended.
     */
    public void onActivityWarning(boolean warningOn);
    
    /**
     * Event handler that is called when the connection is closed.
     */
    public void onClose();

    /**
     * Event handler that is called when the current session is ended by the server.
     *
     * @param cause The cause of the session end.
     */
    public void onEnd(int cause);
    
    /**
     * Event handler that is called when an error is reported by the server.
     *  
     * @param e The exception describing the error sent by the server.
     */
    public void onFailure(PushServerException e);
    
    /**
     * Event handler that is called when a network or protocol error
     * occurs.
     * 
     * @param e The exception describing the error.
     */
	public void onFailure(PushConnException e);
}
