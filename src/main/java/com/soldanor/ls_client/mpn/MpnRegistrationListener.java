/*
 * Callback interface whose first pair of methods reports the device registration and whose second
 * pair reports the id change sent on to the server, each pair having a success and a failure
 * method.
 */
package com.soldanor.ls_client.mpn;

/**
 * Receives the outcome of the device's registration for push notifications, and of a change of
 * its registration id passed on to the server.
 */
public interface MpnRegistrationListener {

    void registrationSucceeded(String registrationId, MpnRegistrationIdStatus status);

    void registrationFailed(Exception e);

    void registrationIdChangeSucceeded(MpnRegistrationIdChangeInfo changeInfo);

    void registrationIdChangeFailed(Exception e);
}
