/*
 * Wraps the server's subscription id as a value object: two keys are equal, hash alike and print
 * alike exactly when their ids are equal, so a key taken from one listing matches the key of the
 * same subscription from another.
 */
package com.soldanor.ls_client.mpn;

/**
 * The server's id of a push notification subscription.
 */
public class MpnKey {

    private final String subscriptionId;

    public MpnKey(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public boolean equals(Object other) {
        return other instanceof MpnKey && subscriptionId.equals(((MpnKey) other).subscriptionId);
    }

    public int hashCode() {
        return subscriptionId.hashCode();
    }

    public String toString() {
        return subscriptionId;
    }
}
