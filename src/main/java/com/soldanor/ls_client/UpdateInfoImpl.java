/*
 * Answers each query by comparing the event slot with the UNCHANGED marker. Changed slots come
 * from the event and the rest from oldValues, and field names are turned into positions through
 * the item's field index map.
 */
package com.soldanor.ls_client;

import java.util.Arrays;
import java.util.Map;

/**
 * UpdateInfo over the item's previous values and the event, where UNCHANGED keeps the previous
 * value.
 */
class UpdateInfoImpl implements UpdateInfo {

    private final FullTableManager.ItemInfo info;
    private final String[] oldValues;
    private final String[] event;
    private final boolean snapshot;

    UpdateInfoImpl(FullTableManager.ItemInfo info, String[] oldValues, String[] event, boolean snapshot) {
        this.info = info;
        this.oldValues = oldValues;
        this.event = event;
        this.snapshot = snapshot;
    }

    public String getNewValue(int fieldPos) {
        if (isValueChanged(fieldPos)) {
            // Positions are 1-based, so position 1 reads index 0; a position outside the schema
            // throws ArrayIndexOutOfBoundsException.
            return event[fieldPos - 1];
        }
        return oldValues[fieldPos - 1];
    }

    public String getNewValue(String fieldName) {
        return getNewValue(toPos(fieldName));
    }

    public String getOldValue(int fieldPos) {
        return oldValues[fieldPos - 1];
    }

    public String getOldValue(String fieldName) {
        return getOldValue(toPos(fieldName));
    }

    public boolean isValueChanged(int fieldPos) {
        // The comparison is by reference against the marker instance, so a server value that
        // spells the same text still counts as changed.
        return event[fieldPos - 1] != ServerUpdateEvent.UNCHANGED;
    }

    public boolean isValueChanged(String fieldName) {
        return isValueChanged(toPos(fieldName));
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    private int toPos(String fieldName) {
        Map fieldIndexMap = info.getFieldIndexMap();
        Integer index = fieldIndexMap == null ? null : (Integer) fieldIndexMap.get(fieldName);
        if (index == null) {
            throw new IllegalArgumentException("Unknown field " + fieldName);
        }
        // The map holds 0-based indexes, so adding 1 gives the position the int methods expect; a
        // field mapped to 0 becomes position 1.
        return index.intValue() + 1;
    }

    public String toString() {
        String[] values = new String[event.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = getNewValue(i + 1);
        }
        return Arrays.toString(values) + (snapshot ? " (snapshot)" : "");
    }
}
