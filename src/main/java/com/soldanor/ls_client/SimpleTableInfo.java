/*
 * Holds the request parameters of a table subscription. Group, mode, schema and the snapshot flag
 * are checked and fixed at construction. The adapter set, the item range and the public tuning
 * fields stay mutable and null until set, where null means the server's choice or none. Getters
 * expose these values to the code that builds the request, and clone copies the whole set.
 */
package com.soldanor.ls_client;

/**
 * This class contains the subscription parameters for a table given by a group name and a schema
 * name, as the Data Adapter understands them.<BR>
 */
public class SimpleTableInfo implements Cloneable {

    final String group;
    final String mode;
    final String schema;
    final boolean snapshot;

    String adapterSet = null;
    /**
     * start and end stay null until setRange sets both together, so either both are null or both
     * hold values.
     */
    Integer start = null;
    Integer end = null;

    /**
     * The Data Adapter that supplies the items. When left null the "DEFAULT" Data Adapter is used.
     */
    public String dataAdapter = null;

    /**
     * The selector to be applied by the server to the updates, or null for none.
     */
    public String selector = null;

    /**
     * For a DISTINCT snapshot, the number of events to be received, or null for the server's
     * choice.
     */
    public Integer distinctSnapshotLength = null;

    /**
     * The buffer size requested to the server for each item, or null for the server's choice.
     */
    public Integer bufferSize = null;

    /**
     * The maximum update frequency requested, in updates per second, or null for unlimited.
     */
    public Double maxFrequency = null;

    /**
     * Requests unfiltered dispatching: no update is filtered, and lost ones are notified.
     */
    public boolean unfiltered = false;

    /**
     * Constructs a <code>SimpleTableInfo</code> object with the required parameters.
     *
     * @param group The name of the group of items.
     * @param mode The subscription mode: MERGE, DISTINCT, RAW or COMMAND.
     * @param schema The name of the schema of fields.
     * @param snapshot Whether the initial snapshot is requested.
     * @throws SubscrException Thrown when the group or the schema is missing or the mode is unknown.
     */
    public SimpleTableInfo(String group, String mode, String schema, boolean snapshot) throws SubscrException {
        if (group == null || schema == null) {
            throw new SubscrException("group and schema are required");
        }
        // Mode names are compared case-sensitively through equals with the literal first, so a
        // null mode also lands here and throws SubscrException rather than a NullPointerException;
        // "merge" in lower case is rejected too.
        if (!"MERGE".equals(mode) && !"DISTINCT".equals(mode) && !"RAW".equals(mode) && !"COMMAND".equals(mode)) {
            throw new SubscrException("invalid mode " + mode);
        }
        this.group = group;
        this.mode = mode;
        this.schema = schema;
        this.snapshot = snapshot;
    }

    public String getGroup() {
        return group;
    }

    public String getSchema() {
        return schema;
    }

    public String getMode() {
        return mode;
    }

    public String getSelector() {
        return selector;
    }

    public String getAdapterSet() {
        return adapterSet;
    }

    public void setAdapterSet(String adapterSet) {
        this.adapterSet = adapterSet;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    /**
     * Returns the requested length of a DISTINCT snapshot, or 0 when none was requested.
     */
    public int getDistinctSnapshotLength() {
        // Unboxes the nullable field and maps null to 0, so a requested length of 5 returns 5 and
        // an unset one returns 0.
        return distinctSnapshotLength == null ? 0 : distinctSnapshotLength.intValue();
    }

    public boolean hasUnfilteredData() {
        return unfiltered;
    }

    /**
     * Reads the same unfiltered flag as hasUnfilteredData, so the two methods always agree.
     */
    public boolean isUnfilteredDispatching() {
        return unfiltered;
    }

    /**
     * Restricts the subscription to the items from position min to position max of the group.
     */
    public void setRange(int min, int max) {
        start = Integer.valueOf(min);
        end = Integer.valueOf(max);
    }

    /**
     * Creates a copy of this object, of the same class.
     */
    public Object clone() {
        try {
            // Makes a shallow copy that is still independent, because every field is a String, a
            // boxed number or a primitive, all immutable, so changing a field on one object leaves
            // the other as it was.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur, since the class implements Cloneable.
            return null;
        }
    }
}
