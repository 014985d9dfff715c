/*
 * Carries the result of a registration id change: the constructor stores both ids and the list of
 * moved subscription keys, and the getters return them unchanged. The list is stored as passed,
 * without a copy, so a caller that changes it after construction also changes what
 * getRestoredSubscriptions returns.
 */
package com.soldanor.ls_client.mpn;

import java.util.List;

/**
 * A registration id change as the server applied it: the previous and new ids, and the
 * subscriptions moved to the new one.
 */
public class MpnRegistrationIdChangeInfo {

    private final String previousRegistrationId;
    private final String newRegistrationId;
    private final List<MpnKey> restoredSubscriptions;

    public MpnRegistrationIdChangeInfo(String previousRegistrationId, String newRegistrationId,
            List<MpnKey> restoredSubscriptions) {
        this.previousRegistrationId = previousRegistrationId;
        this.newRegistrationId = newRegistrationId;
        this.restoredSubscriptions = restoredSubscriptions;
    }

    public String getPreviousRegistrationId() {
        return previousRegistrationId;
    }

    public String getNewRegistrationId() {
        return newRegistrationId;
    }

    public List<MpnKey> getRestoredSubscriptions() {
        return restoredSubscriptions;
    }
}
