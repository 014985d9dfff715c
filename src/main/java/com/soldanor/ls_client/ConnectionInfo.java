package com.soldanor.ls_client;

/**
 * This class contains all configuration parameters for a connection to Soldanor Server.<BR>
 */
public class ConnectionInfo implements Cloneable {

    /**
     * Defines how much it is acceptable for the connection to be non-responsive before
     * issuing a probe.
     * <p>
     * Default is 3000.
     */
    public long probeTimeoutMillis = 3000;

    /**
     * Defines the point after which a warning is given to the user that the
     * connection is becoming non-responsive.
     * <p>
     * Must be smaller than {@link #probeTimeoutMillis}. Default is 2000.
     */
    public long probeWarningMillis = 2000;

    /**
     * Defines the interval between keepalive messages on inactive streaming connections.
     * <p>
     * Default is 0: no override of the server configuration.
     */
    public long keepaliveMillis = 0;

    /**
     * Defines the timeout for reconnection attempts.
     * <p>
     * Default is 5000.
     */
    public long reconnectionTimeoutMillis = 5000;

    /**
     * Defines whether stream-sense is enabled.
     * <p>
     * Default is true.
     */
    public boolean enableStreamSense = true;
    
    /**
     * Defines whether the control link received from the server should be handled.
     * <p>
     * Default is true.
     */
    public boolean enableControlLinkHandling = true;
    
    /**
     * Defines the timeout for the streaming connection.
     * <p>
     * Default is 5000.
     */
    public long streamingTimeoutMillis = 5000;

    /**
     * Defines the length in bytes of a streaming connection after which it is
     * closed and replaced by a new one.
     * <p>
     * Default is 50000000 bytes.
     */
    public long contentLength = 50000000;
    
    /**
     * The Soldanor Server URL.<BR>
     * The protocol must be specified (usually http).<BR>
     * Example: "http://ls.example.com:8080"
     */
    public String pushServerUrl = null;

    /**
     * The Soldanor Server URL for control commands.
     */
    public String pushServerControlUrl = null;

    /**
     * The User Name to be used to authenticate against Soldanor Server.
     */
    public String user = null;

    /**
     * The password to be used to authenticate against Soldanor Server.
     */
    public String password = null;

    /**
     * The "Adapter Set" name to be used.
     * <p>
     * When left null the "DEFAULT" Adapter Set is used.
     */
    public String adapter = null;
    
    /**
     * Forces the use of HTTP polling.
     * <p>
     * Default is false.
     */
    public boolean isPolling = false;
    
    /**
     * The HTTP polling cycle.
     * <p>
     * Default is 0.
     */
    public long pollingMillis = 0;

    /**
     * The idle time allowed to a polling connection.
     * <p>
     * Default is 30000.
     */
    public long pollingIdleMillis = 30000;

    /**
     * The constraints to be applied to the connection.
     */
    public ConnectionConstraints constraints = new ConnectionConstraints();
    
	/**
	 * A null adapter maps to "DEFAULT", so null and "DEFAULT" count as the same adapter set in
	 * equals.
	 */
	String getAdapterSet() {
        if (adapter != null) {
            return adapter;
        } else {
            return "DEFAULT";
        }
    }

    /**
     * Returns a textual representation of the "Push Server URL" and the constraints.<BR>
     * 
     * @return A textual representation of the "Push Server URL" and the constraints
     */
    public String toString() {
        // constraints must be non-null here. A null URL prints as "null".
        return pushServerUrl + " - " + constraints.toString();
    }

    /**
     * The copy shares the immutable Strings but gets its own constraints, so changing one copy's
     * constraints does not affect the other.
     */
    public Object clone() {
        try {
            ConnectionInfo obj = (ConnectionInfo) super.clone();
            obj.constraints = (ConnectionConstraints) obj.constraints.clone();
            return obj;
        } catch (CloneNotSupportedException e) {
            // Cannot occur, since the class implements Cloneable.
            return null;
        }
    }

    /**
     * Compares the primitive settings first, then the nullable references through the two-argument
     * helper.
     */
    public boolean equals(Object rInfo) {
    	if (rInfo == this) {
    		return true;
    	}
        if (!(rInfo instanceof ConnectionInfo)) {
            return false;
        }
        ConnectionInfo right = (ConnectionInfo) rInfo;
        
        if (right.probeTimeoutMillis != probeTimeoutMillis) {
        	return false;
        }
        if (right.probeWarningMillis != probeWarningMillis) {
        	return false;
        }
        if (right.keepaliveMillis != keepaliveMillis) {
        	return false;
        }
        if (right.reconnectionTimeoutMillis != reconnectionTimeoutMillis) {
        	return false;
        }
        if (right.enableStreamSense != enableStreamSense) {
        	return false;
        }
        if (right.enableControlLinkHandling != enableControlLinkHandling) {
        	return false;
        }
        if (right.streamingTimeoutMillis != streamingTimeoutMillis) {
        	return false;
        }
        if (right.contentLength != contentLength) {
        	return false;
        }
        if (right.isPolling != isPolling) {
        	return false;
        }
        if (right.pollingMillis != pollingMillis) {
        	return false;
        }
        if (right.pollingIdleMillis != pollingIdleMillis) {
        	return false;
        }
        
        // The helper treats two nulls as equal and a single null as different.
        if (!equals(right.pushServerUrl, pushServerUrl)) {
        	return false;
        }
        if (!equals(right.pushServerControlUrl, pushServerControlUrl)) {
        	return false;
        }

        if (!equals(right.user, user)) {
        	return false;
        }
        if (!equals(right.password, password)) {
        	return false;
        }
        // Compares through getAdapterSet, so an adapter of null equals one of "DEFAULT".
        if (!equals(right.getAdapterSet(), getAdapterSet())) {
        	return false;
        }
        if (!equals(right.constraints, constraints)) {
        	return false;
        }
        
        return true;
    }
    
    /**
     * An overload, not an override: it is private and takes two arguments.
     */
    private boolean equals(Object left, Object right) {
    	if (left == null && right == null) {
    		return true;
    	}
    	if (left != null && right != null) {
    		return left.equals(right);
    	}
    	return false;
    }
	
}
