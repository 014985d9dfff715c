/*
 * Checks push notification support under Robolectric: the test class is itself the registration
 * listener and turns each callback into an event line, so it can wait on registrations and id
 * changes. Registration stores the id in the app's shared preferences, and a later registration
 * compares with it; raising the package version makes the next registration produce a new id,
 * which is then sent to the server along with the subscriptions that move to it. A second test
 * activates, lists, checks, modifies and deactivates subscriptions, including one deactivated from
 * another client.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdStatus;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscription;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpnTest extends StandInCase implements MpnRegistrationListener {

    /**
     * The Robolectric application, used as the context for registration and for reading its shared
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the listener sets it on the client's callback thread while the test thread
     * reads it.
     */
    private volatile String registrationId;

    public void registrationSucceeded(String registrationId, MpnRegistrationIdStatus status) {
        this.registrationId = registrationId;
        events.add("registered " + status);
    }

    public void registrationFailed(Exception e) {
        events.add("registration failed " + e);
    }

    public void registrationIdChangeSucceeded(MpnRegistrationIdChangeInfo changeInfo) {
        events.add("id changed " + changeInfo.getPreviousRegistrationId() + " " + changeInfo.getNewRegistrationId()
            + " " + changeInfo.getRestoredSubscriptions());
    }

    public void registrationIdChangeFailed(Exception e) {
        events.add("id change failed " + e);
    }

    private void register(String status) throws Exception {
        // Clears old events so that an earlier "registered" line can't satisfy this wait.
        events.list.clear();
        client.registerForMpn(app, "sender", this);
        events.await("registered " + status);
    }

    private static MpnInfo mpnInfo(String item, String schema) throws Exception {
        // MERGE table on one item whose data map sends the bid field as "price"; the listing test
        // reads this "${bid}" back.
        return new MpnInfo(new SimpleTableInfo(item, "MERGE", schema, false), "prices",
            Collections.singletonMap("price", "${bid}"), "true", "60");
    }

    /**
     * Linear search of the server's current listing for one id; gives null when it is absent.
     */
    private MpnSubscription listed(LSClient lister, String subscriptionId) throws Exception {
        for (MpnSubscription subscription : lister.inquireAllMpn()) {
            if (subscription.getMpnKey().getSubscriptionId().equals(subscriptionId)) {
                return subscription;
            }
        }
        return null;
    }

    @Test
    public void registrationIdIsStoredAndItsChangeReachesTheServer() throws Exception {
        connect();
        register("FirstUse");
        String first = registrationId;
        // The id must be stored under "LS_registration_id" in the package-named private
        // preferences, which is how the second registration sees NotChanged.
        assertEquals(first, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
            .getString("LS_registration_id", null));
        register("NotChanged");
        assertEquals(first, registrationId);
        MpnSubscription subscription = client.activateMpn(mpnInfo("item1", "bid"));

        // Raising the package versionCode makes the next registration report Changed and give a
        // different id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        register("Changed");
        assertNotEquals(first, registrationId);
        // The change reaches the listener with the old id, the new id and the subscription
        // activated before it, printed as a list of keys.
        events.await("id changed " + first + " " + registrationId + " [" + subscription.getMpnKey() + "]");
        awaitLog("S1 change MPN device " + app.getPackageName() + " " + first + " to");
        // After the change, the listing hands back the very same handle, not a new object.
        assertSame(subscription, listed(client, subscription.getMpnKey().getSubscriptionId()));
    }

    @Test
    public void mpnSubscriptionsAreListedCheckedModifiedAndDeactivated() throws Exception {
        connect();
        register("FirstUse");
        MpnSubscription first = client.activateMpn(mpnInfo("item1", "bid"));
        MpnSubscription second = client.activateMpn(mpnInfo("item2", "ask"));
        assertEquals(2, client.inquireAllMpn().size());
        MpnInfo listedInfo = listed(client, "M2").getMpnInfo();
        assertEquals("item2", listedInfo.getTableInfo().getGroup());
        assertEquals("ask", listedInfo.getTableInfo().getSchema());
        assertEquals("${bid}", listedInfo.getData().get("price"));

        MpnStatusInfo status = first.checkStatus();
        assertEquals("ACTIVE", status.getStatus());
        assertTrue(System.currentTimeMillis() - status.getStatusDate().getTime() < 60000);

        first.modify(mpnInfo("item1", "bid ask"));
        assertEquals("bid ask", listed(client, "M1").getMpnInfo().getTableInfo().getSchema());
        try {
            // This table info has its last flag set to true, and modify rejects it with a
            // SubscrException before any request, which is why the log still holds only the one
            // earlier "modify MPN".
            first.modify(new MpnInfo(new SimpleTableInfo("item1", "MERGE", "bid", true), null, null, null, null));
            fail();
        } catch (SubscrException e) {
            assertEquals(1, server.log.stream().filter(entry -> entry.contains("modify MPN")).count());
        }

        // A second client deactivates M2 behind the first client's back; the first one's handle
        // only learns this when checkStatus fails with code 45, and from then on reports itself
        // deactivated.
        LSClient other = new LSClient();
        other.openConnection(info(), new Events());
        listed(other, "M2").deactivate();
        other.closeConnection();
        try {
            second.checkStatus();
            fail();
        } catch (PushUserException e) {
            assertEquals(45, e.getErrorCode());
            assertTrue(second.isDeactivated());
        }

        first.deactivate();
        // Deactivating through the handle removes the last subscription, and later calls on it
        // fail with a SubscrException.
        assertEquals(0, client.inquireAllMpn().size());
        assertTrue(first.isDeactivated());
        try {
            first.checkStatus();
            fail();
        } catch (SubscrException e) {
            // deactivated
        }
    }
}
