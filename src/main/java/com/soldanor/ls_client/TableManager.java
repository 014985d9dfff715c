/*
 * Implementations expose subscription parameters through getters, with nullable Integer and Double
 * for settings left unset. They take each ServerUpdateEvent for the table in doUpdate and learn of
 * unsubscription through notifyUnsub.
 */
package com.soldanor.ls_client;

/**
 * A subscribed table as the session sees it: what to send to subscribe it, and where its updates
 * go.
 */
interface TableManager {

    void doUpdate(ServerUpdateEvent values) throws PushServerException;

    void notifyUnsub();

    String getGroup();

    String getMode();

    String getSchema();

    String getDataAdapter();

    String getSelector();

    boolean isSnapshot();

    Integer getDistinctSnapshotLength();

    Integer getStart();

    Integer getEnd();

    Integer getMaxBufferSize();

    Double getMaxFrequency();

    boolean isUnfiltered();
}
