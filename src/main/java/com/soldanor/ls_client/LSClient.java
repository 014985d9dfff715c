/*
 * Public entry point that owns at most one ServerManager at a time and forwards every table,
 * batch, message and push notification call to it. openConnection must succeed before any other
 * call. Until then, and after closeConnection, getConnManager throws SubscrException, and a
 * PhaseException from a session closed meanwhile is turned into SubscrException too. The manager
 * field and the registrar are guarded by this object's lock, so a registrar learns of every
 * connect and disconnect. Push notification subscriptions are cached by key so repeated lookups
 * return the same object.
 */
package com.soldanor.ls_client;

import android.content.Context;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationException;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;
import com.soldanor.ls_client.mpn.MpnSubscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of a Soldanor Server: one session at a time, with its table subscriptions, messages,
 * batches of requests and push notification subscriptions.<BR>
 * Only the push notification calls need Android.
 */
public class LSClient implements MpnClient {

    /**
     * The live session, or null between closeConnection and the next successful openConnection.
     */
    private ServerManager manager = null;
    /**
     * Set by the first registerForMpn and kept afterwards; it is told of this client whenever a
     * session is set or cleared.
     */
    private MpnRegistrar registrar = null;
    /**
     * One MpnSubscriptionImpl per key, so activateMpn and inquireAllMpn return the same object for
     * the same server subscription. Guarded by its own lock, not by this.
     */
    private final Map<MpnKey, MpnSubscriptionImpl> mpnSubscriptions = new HashMap<MpnKey, MpnSubscriptionImpl>();

    /**
     * Opens a session, closing the current one first. With stream-sense, a streaming answer that
     * does not arrive within streamingTimeoutMillis makes the session a polling one, and the
     * listener sees only that one.
     *
     * @param info the connection settings; a copy is taken.
     * @param listener the listener of the session's events.
     * @throws PushConnException Thrown when the server can't be reached.
     * @throws PushServerException Thrown when the server's answer is not understood, or does not
     *         arrive in time.
     * @throws PushUserException Thrown when the server refuses the session.
     */
    public void openConnection(ConnectionInfo info, ConnectionListener listener)
    throws PushConnException, PushServerException, PushUserException {
        // Closing first keeps one session per client even when this call fails: the old session is
        // gone before the new one is tried.
        closeConnection();
        // The copy keeps later changes to the caller's object out of the running session.
        ConnectionInfo myInfo = (ConnectionInfo) info.clone();
        ServerManager newManager;
        // Without stream-sense the mode is fixed. waitStart blocks until the session answer
        // arrives or throws the failure, including the PushServerException with code 10 when
        // streamingTimeoutMillis passes first.
        if (myInfo.isPolling || !myInfo.enableStreamSense) {
            newManager = new ServerManager(myInfo, listener, null);
            newManager.start(myInfo.isPolling);
            newManager.waitStart();
        } else {
            // ExtConnectionListener holds back the events of the streaming attempt, so the
            // caller's listener sees only the session that wins.
            ExtConnectionListener streamSense = new ExtConnectionListener(listener);
            newManager = new ServerManager(myInfo, streamSense, streamSense);
            newManager.start(false);
            // True when the streaming answer did not come in time. The attempt is then aborted,
            // and a second ServerManager opens a polling session with the caller's own listener;
            // its failures are thrown from here.
            if (streamSense.waitStreamingTimeoutAnswer()) {
                streamSense.abort();
                newManager = new ServerManager(myInfo, listener, null);
                newManager.start(true);
                newManager.waitStart();
            } else {
                // Streaming answered in time, so the held events are released to the caller's
                // listener.
                streamSense.flushAndStart();
            }
        }
        // The manager is published only after its start succeeded, so getConnManager never hands
        // out a session that is still connecting.
        synchronized (this) {
            manager = newManager;
            if (registrar != null) {
                registrar.addConnectedClient(this);
            }
        }
    }

    /**
     * Closes the current session, if any.
     */
    public void closeConnection() {
        ServerManager oldManager;
        synchronized (this) {
            // The field is cleared under the lock, but the manager is closed outside it. close
            // sends a destroy request and calls onClose, which would otherwise run while this
            // client's lock is held.
            oldManager = manager;
            manager = null;
            if (oldManager != null && registrar != null) {
                registrar.removeConnectedClient(this);
            }
        }
        if (oldManager != null) {
            oldManager.close();
        }
    }

    /**
     * Every forwarding method goes through here; with no session it throws SubscrException "Not
     * connected".
     */
    synchronized ServerManager getConnManager() throws SubscrException {
        if (manager == null) {
            throw new SubscrException("Not connected");
        }
        return manager;
    }

    /**
     * Asks the server to apply new constraints to the session.
     */
    public void changeConstraints(ConnectionConstraints constraints)
    throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            getConnManager().constrain(constraints);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Subscribes a table.
     *
     * @param table a SimpleTableInfo, or an ExtendedTableInfo to have item and field names.
     * @param listener the listener of the table's updates.
     * @param commandLogic whether a COMMAND table's events are turned into ADD, UPDATE and DELETE
     *        per key.
     * @return the handle that unsubscribeTable takes.
     */
    public int subscribeTable(SimpleTableInfo table, HandyTableListener listener, boolean commandLogic)
    throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            // The returned handle is the table code ServerManager assigns: 1 for the first table
            // of a session, then 2, 3 and so on.
            return getConnManager().subscribe(new FullTableManager(table, listener, commandLogic));
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    public void unsubscribeTable(int handle)
    throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            // A handle the current session does not know, such as one from an earlier session,
            // gives SubscrException.
            getConnManager().unsubscribe(handle);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Opens a batch: the next control requests, up to batchSize of them (0 for no limit), are
     * sent together in one request when the batch is full or closed.
     */
    public void batchRequests(int batchSize) throws SubscrException {
        try {
            // A batch can be opened only on a live session; the size adds to a batch already open.
            getConnManager().batchRequests(batchSize);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Sends the requests of the open batch.
     */
    public void closeBatch() throws SubscrException {
        // No PhaseException is possible here, so closing or aborting a batch also works on a
        // session that has just ended.
        getConnManager().closeBatch();
    }

    /**
     * Discards the open batch: the requests waiting in it fail with SubscrException.
     */
    public void abortBatch() throws SubscrException {
        getConnManager().abortBatch();
    }

    /**
     * Sends a message; its outcome reaches the listener.
     *
     * @return the message's prog in its sequence.
     */
    public int sendMessage(MessageInfo message, SendMessageListener listener) throws SubscrException {
        try {
            // Progs are counted per message sequence, so each sequence starts at 1.
            return getConnManager().enqueueMessage(new MessageManager(message, listener));
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /* --- MOBILE PUSH NOTIFICATIONS (Android) --- */

    /**
     * Registers the device on Google Cloud Messaging; the outcome reaches the listener. From now
     * on, a change of the registration id is passed on to the server through this client while
     * it is connected.
     */
    public void registerForMpn(Context appContext, String senderId, MpnRegistrationListener listener)
    throws MpnRegistrationException {
        MpnGCMRegistrar gcmRegistrar = MpnGCMRegistrar.getInstance();
        gcmRegistrar.addListener(listener);
        gcmRegistrar.register(appContext, senderId);
        synchronized (this) {
            // Only the first registration sets the registrar. If a session is already open, the
            // registrar is told now, since openConnection told nobody.
            if (registrar == null) {
                registrar = gcmRegistrar;
                if (manager != null) {
                    registrar.addConnectedClient(this);
                }
            }
        }
    }

    public MpnRegistrationIdChangeInfo changeMpnRegistrationId()
    throws PushConnException, PushServerException, PushUserException, SubscrException {
        try {
            return getConnManager().changeMpnRegistrationId();
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Activates a push notification subscription for this device. The table's adapter set is the
     * connection's when the info names none.
     */
    public MpnSubscription activateMpn(MpnInfo mpnInfo)
    throws SubscrException, PushServerException, PushUserException, PushConnException {
        ServerManager currConnManager = getConnManager();
        MpnInfo myMpnInfo = (MpnInfo) mpnInfo.clone();
        // An info without an adapter set gets the one from the session's copy of ConnectionInfo.
        // The clone leaves the caller's MpnInfo unchanged.
        if (myMpnInfo.getTableInfo().getAdapterSet() == null) {
            myMpnInfo.getTableInfo().setAdapterSet(currConnManager.getConnInfo().getAdapterSet());
        }
        try {
            // true lets the activation travel in the open batch.
            MpnKey mpnKey = currConnManager.activateMpn(myMpnInfo, true);
            return cachedMpnSubscription(mpnKey, myMpnInfo);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Lists this device's push notification subscriptions on the server.
     */
    public List<MpnSubscription> inquireAllMpn()
    throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            List<MpnSubscription> result = new ArrayList<MpnSubscription>();
            // Each subscription on the server is matched with the cached object for its key, whose
            // info is refreshed with the server's.
            for (Map.Entry<MpnKey, MpnInfo> entry : getConnManager().inquireAllMpn(true).entrySet()) {
                result.add(cachedMpnSubscription(entry.getKey(), entry.getValue()));
            }
            return result;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * Returns the cached subscription for the key. On first sight it creates one and links it to
     * this client; otherwise it updates the info of the existing one.
     */
    private MpnSubscription cachedMpnSubscription(MpnKey mpnKey, MpnInfo mpnInfo) {
        synchronized (mpnSubscriptions) {
            MpnSubscriptionImpl subscription = mpnSubscriptions.get(mpnKey);
            if (subscription == null) {
                subscription = new MpnSubscriptionImpl(mpnKey, mpnInfo);
                subscription.setClient(this);
                mpnSubscriptions.put(mpnKey, subscription);
            } else {
                subscription.setMpnInfo(mpnInfo);
            }
            return subscription;
        }
    }

    /**
     * Drops the cache entry, so the next lookup of this key builds a new subscription object.
     */
    void removeCachedMpnSubscription(MpnKey mpnKey) {
        synchronized (mpnSubscriptions) {
            mpnSubscriptions.remove(mpnKey);
        }
    }
}
