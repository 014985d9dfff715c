/*
 * Handle on one push subscription: the getters give its key, its parameters and whether it is
 * deactivated, while checkStatus, modify and deactivate declare the four client exceptions,
 * connection failures among them.
 */
package com.soldanor.ls_client.mpn;

import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SubscrException;

/**
 * A push notification subscription active on the server for this device.
 */
public interface MpnSubscription {

    MpnKey getMpnKey();

    MpnInfo getMpnInfo();

    boolean isDeactivated();

    MpnStatusInfo checkStatus() throws SubscrException, PushServerException, PushUserException, PushConnException;

    void modify(MpnInfo mpnInfo) throws SubscrException, PushServerException, PushUserException, PushConnException;

    void deactivate() throws SubscrException, PushServerException, PushUserException, PushConnException;
}
