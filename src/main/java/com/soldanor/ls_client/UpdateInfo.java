/*
 * Read-only view of one update, implemented by UpdateInfoImpl. The position and name getters give
 * the same answer for a field, and an unchanged field reports its old value as the new one.
 */
package com.soldanor.ls_client;

/**
 * The new and old values of an item on an update. Fields are given by their 1-based position in
 * the schema, or by name when the table was described by an ExtendedTableInfo.
 */
public interface UpdateInfo {

    String getNewValue(int fieldPos);

    String getNewValue(String fieldName);

    String getOldValue(int fieldPos);

    String getOldValue(String fieldName);

    boolean isValueChanged(int fieldPos);

    boolean isValueChanged(String fieldName);

    /**
     * Whether the update belongs to the item's snapshot.
     */
    boolean isSnapshot();
}
