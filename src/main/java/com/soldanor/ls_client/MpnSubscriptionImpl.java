package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscription;

/**
 * Implementation of MpnSubscription.
 *
 */
public class MpnSubscriptionImpl implements MpnSubscription {

  // Fields
  private LSClient client;
  /**
   * The key never changes. The info is kept as a private clone, taken on the way in and on the way
   * out.
   */
  private final MpnKey mpnKey;
  private MpnInfo mpnInfo;
  private boolean deactivated;

  /**
   * Creates an MpnSubscription object.
   * 
   * @param mpnKey the MpnKey
   * @param mpnInfo the MpnInfo
   */
  MpnSubscriptionImpl(MpnKey mpnKey, MpnInfo mpnInfo) {
    this.mpnKey = mpnKey;
    this.mpnInfo = mpnInfo;
    this.deactivated = false;
  }

  /**
   * Returns the LSClient.
   * 
   * @return the LSClient
   */
  public LSClient getClient() {
    return client;
  }

  /**
   * Sets the LSClient.
   * 
   * @param client the LSClient
   */
  void setClient(LSClient client) {
    this.client = client;
  }

  /**
   * Returns the MpnKey.
   * 
   * @return the MpnKey
   */
  public MpnKey getMpnKey() {
    return mpnKey;
  }

  /**
   * Returns the MpnInfo.
   * 
   * @return the MpnInfo
   */
  public MpnInfo getMpnInfo() {
    // A clone, so callers cannot alter the stored info.
    return (MpnInfo) mpnInfo.clone();
  }

  /**
   * Sets the MpnInfo.
   * 
   * @param mpnInfo the MpnInfo
   */
  void setMpnInfo(MpnInfo mpnInfo) {
    this.mpnInfo = (MpnInfo) mpnInfo.clone();
  }

  /**
   * Returns true if the MPN subscription has been deactivated.
   * 
   * @return true if the MPN subscription has been deactivated.
   */
  public boolean isDeactivated() {
    return deactivated;
  }

  /**
   * Sets if the MPN subscription has been deactivated.
   * 
   * @param deactivated true if the MPN subscription has been deactivated.
   */
  void setDeactivated(boolean deactivated) {
    this.deactivated = deactivated;
  }

  /**
   * Retrieves the current status information for the specified MPN subscription.
   * 
   * @return current status information
   * @throws SubscrException 
   * @throws PushServerException 
   * @throws PushUserException 
   * @throws PushConnException 
   */
  public MpnStatusInfo checkStatus() throws SubscrException, PushServerException, PushUserException, PushConnException {
    if (deactivated) {
      throw new SubscrException("MPN subscription has been deactivated");
    }
    // Relies on setClient having been called; the constructor leaves client null.
    ServerManager currConnManager = client.getConnManager();
    try {
      return currConnManager.inquireMpnStatus(mpnKey, true);

    } catch (PushUserException pue) {
      // Only error codes 45 and 46 drop the subscription from the client cache and mark it
      // deactivated before the exception is rethrown. Other codes leave it active.
      if ((pue.getErrorCode() == 45) || (pue.getErrorCode() == 46)) {
        client.removeCachedMpnSubscription(mpnKey);
        synchronized (this) {
          setDeactivated(true);
        }
      }
      throw pue;

    } catch (PhaseException e) {
      // A closed session is reported as SubscrException.
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Modifies the status of the specified MPN subscription.
   * 
   * The MpnInfo parameter must be properly set and no unfiltered dispatching can be specified, 
   * since that is not supported for push notifications.
   * Also, no Snapshot can be requested, since that is not supported for push notifications.
   * Furthermore, Selector is not supported for push notifications.
   * The only allowed mode is MERGE or DISTINCT mode and the adapterSet must be the same of the 
   * original MPN subscription and the same of the current Soldanor connection.
   * 
   * @param mpnInfo the new MpnInfo for the MPN subscription
   * @throws SubscrException 
   * @throws PushServerException 
   * @throws PushUserException 
   * @throws PushConnException 
   */
  public void modify(MpnInfo mpnInfo) throws SubscrException, PushServerException, PushUserException, PushConnException {
    if (deactivated) {
      throw new SubscrException("MPN subscription has been deactivated");
    }
    
    // Checks and defaults work on a clone, so the caller's MpnInfo is never changed, including the
    // adapter set filled in below.
    MpnInfo myMpnInfo = (MpnInfo) mpnInfo.clone();
    
    if (myMpnInfo.getTableInfo() == null) {
      throw new SubscrException("The tableInfo parameter must be set to activate push notifications");
    } else if (myMpnInfo.getTableInfo().isUnfilteredDispatching()) {
      throw new SubscrException("Unfiltered dispatch is not supported for push notifications");
    } else if (myMpnInfo.getTableInfo().isSnapshot() || myMpnInfo.getTableInfo().getDistinctSnapshotLength() != 0) {
      throw new SubscrException("Snapshot is not supported for push notifications");
    } else if (myMpnInfo.getTableInfo().getSelector() != null) {
      throw new SubscrException("Selector is not supported for push notifications");
    } else if (myMpnInfo.getTableInfo().getMode() == null 
        || (!myMpnInfo.getTableInfo().getMode().equals("MERGE") 
        && !myMpnInfo.getTableInfo().getMode().equals("DISTINCT")))
    {
      throw new SubscrException("Only Merge and Distinct modes are supported for push notifications");
    }
    
    ServerManager currConnManager = client.getConnManager();
    ConnectionInfo connInfo = currConnManager.getConnInfo();

    SimpleTableInfo tableInfo = myMpnInfo.getTableInfo();
    if (tableInfo.getAdapterSet() == null) {
      // A missing adapter set takes the connection's adapter, or "DEFAULT" when the connection
      // named none.
      tableInfo.setAdapterSet(connInfo.adapter);
      // if the client did not specified any ADAPTER in the connection request, the adapter will be set as DEFAULT
      if (tableInfo.getAdapterSet() == null) {
        tableInfo.setAdapterSet("DEFAULT");
      }
      myMpnInfo.setTableInfo(tableInfo);
    }
    // Example: original "DEFAULT", connection adapter null, new info unset resolves to "DEFAULT"
    // and passes. Original "Y" with connection adapter "X" fails even if the new info names "Y".
    boolean sameAdapterSet = (myMpnInfo.getTableInfo().getAdapterSet().equals(this.mpnInfo.getTableInfo().getAdapterSet())
          && ((myMpnInfo.getTableInfo().getAdapterSet().equals("DEFAULT") && connInfo.adapter == null)
               || myMpnInfo.getTableInfo().getAdapterSet().equals(connInfo.adapter)));
    if (!sameAdapterSet) {
      throw new SubscrException("Invalid adapter set specified: '" + myMpnInfo.getTableInfo().getAdapterSet() + "', must be the same of the original MPN subscription AND the same of the current connection");
    }
    
    try {
      currConnManager.modifyMpn(mpnKey, myMpnInfo, true);
      // The stored info changes only after the server accepts the modification.
      synchronized (this) {
        // Set the MPN subscription
        setMpnInfo(myMpnInfo);
      }

    } catch (PushUserException pue) {
      if ((pue.getErrorCode() == 45) || (pue.getErrorCode() == 46)) {
        client.removeCachedMpnSubscription(mpnKey);
        synchronized (this) {
          setDeactivated(true);
        }
      }
      throw pue;

    } catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Deactivates an MPN subscription.
   * 
   * @throws SubscrException 
   * @throws PushServerException 
   * @throws PushUserException 
   * @throws PushConnException 
   */
  public void deactivate() throws SubscrException, PushServerException, PushUserException, PushConnException {
    if (deactivated) {
      throw new SubscrException("MPN subscription has already been deactivated");
    }
    ServerManager currConnManager = client.getConnManager();
    try {
      currConnManager.deactivateMpn(mpnKey, true);
      // After a successful deactivation the subscription leaves the cache, and further calls on
      // this object throw SubscrException.
      client.removeCachedMpnSubscription(mpnKey);
      synchronized (this) {
        setDeactivated(true);
      }

    } catch (PushUserException pue) {
      if ((pue.getErrorCode() == 45) || (pue.getErrorCode() == 46)) {
        client.removeCachedMpnSubscription(mpnKey);
        synchronized (this) {
          setDeactivated(true);
        }
      }
      throw pue;

    } catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }
}
