package com.soldanor.ls_client;

/**
 * Interface to be implemented by application listeners in order to get events on an active Table.<BR>
 * Old and new status for each item are made available on each update.
 */

public interface HandyTableListener
{
  /**
   * Event handler that receives an update on a table. New and old status of the item are notified.
   * @param itemPos the logical position of the item in the subscription.
   * @param itemName the name of the item (or a null reference if an item position was supplied for the subscription).
   * @param info an UpdateInfo instance used to query the new and old status of the item.
   */
  void onUpdate(int itemPos, String itemName, UpdateInfo info);

  /**
   * Event handler that receives notification of an end of snapshot event for an item.
   * @param itemPos the logical position of the item in the subscription.
   * @param itemName the name of the item (or a null reference if an item position was supplied for the subscription).
   */
  void onSnapshotEnd(int itemPos, String itemName);

  /**
   * Event handler that is called if some of the events
   * to be received for this item have been lost.<BR>
   * Note that this event is only fired when unfiltered dispatching has been specified for
   * the subscription.<BR>
   * The occurrence of such an event is also reported by means of the logging system.
   * @param itemPos the logical position of the item in the subscription.
   * @param itemName the name of the item (or a null reference if an item position was supplied for the subscription).
   * @param lostUpdates the number of updates lost.
   */
  void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates);

  /**
   * Event handler that is called at the end of the subscription of a single item.
   * @param itemPos the logical position of the item in the subscription.
   * @param itemName the name of the item (or a null reference if an item position was supplied for the subscription).
   */
  void onUnsubscr(int itemPos, String itemName);
  
  /**
   * Event handler that is called at the end of the whole table subscription,
   * after onUnsubscr has been called for each item that received events.
   */
  void onUnsubscrAll();

}
