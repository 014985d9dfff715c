/*
 * Narrow view of a connected client that the MPN registrar uses to have the server move
 * subscriptions to a new registration id.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;

/**
 * A client connected to the server, through which the MPN registrar passes a change of the
 * device's registration id.
 */
interface MpnClient {

    MpnRegistrationIdChangeInfo changeMpnRegistrationId()
        throws PushConnException, PushServerException, PushUserException, SubscrException;
}
