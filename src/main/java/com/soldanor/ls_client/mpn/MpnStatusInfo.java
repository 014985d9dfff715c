/*
 * Pairs a status string with the Date it took effect; both are stored as passed, so the Date
 * returned is the same mutable object the constructor received.
 */
package com.soldanor.ls_client.mpn;

import java.util.Date;

/**
 * The status of a push notification subscription, as the server reports it, and when it took it.
 */
public class MpnStatusInfo {

    private final String status;
    private final Date statusDate;

    public MpnStatusInfo(String status, Date statusDate) {
        this.status = status;
        this.statusDate = statusDate;
    }

    public String getStatus() {
        return status;
    }

    public Date getStatusDate() {
        return statusDate;
    }
}
