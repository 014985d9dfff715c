/*
 * Outcome passed to the listener together with the id when a registration succeeds.
 */
package com.soldanor.ls_client.mpn;

/**
 * How a registration id compares with the one stored by the previous registration.
 */
public enum MpnRegistrationIdStatus {
    FirstUse, Changed, NotChanged
}
