/*
 * Holds the single connection limit, the bandwidth cap, with value-based equality and cloning so a
 * copy can be kept apart from the caller's object.
 */
package com.soldanor.ls_client;

/**
 * Limits the server applies to a connection.<BR>
 */
public class ConnectionConstraints implements Cloneable {

    /**
     * The maximum bandwidth of the connection, in kilobits per second, or null for unlimited.
     */
    public Double maxBandwidth = null;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur, since the class implements Cloneable.
            return null;
        }
    }

    public boolean equals(Object other) {
        if (!(other instanceof ConnectionConstraints)) {
            return false;
        }
        Double right = ((ConnectionConstraints) other).maxBandwidth;
        // Two constraints are equal when both caps are null (unlimited) or both hold the same
        // Double value.
        return maxBandwidth == null ? right == null : maxBandwidth.equals(right);
    }

    public int hashCode() {
        // Consistent with equals: every unlimited instance hashes to 0.
        return maxBandwidth == null ? 0 : maxBandwidth.hashCode();
    }

    public String toString() {
        return "max bandwidth: " + (maxBandwidth == null ? "unlimited" : maxBandwidth + " kbps");
    }
}
