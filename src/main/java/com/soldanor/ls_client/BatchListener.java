/*
 * Callback contract through which a batch of control requests reports each request added to it.
 */
package com.soldanor.ls_client;

/**
 * Told by a BatchMonitor each time a request joins the open batch.
 */
interface BatchListener {

    void onMessageBatched();
}
