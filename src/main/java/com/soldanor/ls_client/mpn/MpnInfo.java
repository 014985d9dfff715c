/*
 * Pairs a SimpleTableInfo with the settings that shape each push notification, and all settings
 * except the table, the data and the trigger are fixed at construction. clone gives copies that
 * share no mutable state with the original, so changing one copy's table or data map leaves the
 * other untouched.
 */
package com.soldanor.ls_client.mpn;

import com.soldanor.ls_client.SimpleTableInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a push notification subscription: the table whose updates trigger notifications, and
 * what each notification carries.
 */
public class MpnInfo implements Cloneable {

    private SimpleTableInfo tableInfo;
    private final String collapseKey;
    /**
     * The map is held without copying, so changes the caller makes to it after construction show
     * through getData.
     */
    private Map<String, String> data;
    private final String delayWhileIdle;
    private final String timeToLive;
    /**
     * Null means no trigger expression is set.
     */
    private String triggerExpression = null;

    /**
     * @param tableInfo the table whose updates are notified.
     * @param collapseKey the GCM collapse key, or null.
     * @param data the notification's data, as GCM delivers it; values may name fields of the table.
     * @param delayWhileIdle "true" when the device may get the notification once it is active.
     * @param timeToLive how long GCM keeps the notification, in seconds, or null.
     */
    public MpnInfo(SimpleTableInfo tableInfo, String collapseKey, Map<String, String> data, String delayWhileIdle,
            String timeToLive) {
        this.tableInfo = tableInfo;
        this.collapseKey = collapseKey;
        this.data = data;
        this.delayWhileIdle = delayWhileIdle;
        this.timeToLive = timeToLive;
    }

    public SimpleTableInfo getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(SimpleTableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getDelayWhileIdle() {
        return delayWhileIdle;
    }

    public String getTimeToLive() {
        return timeToLive;
    }

    public String getTriggerExpression() {
        return triggerExpression;
    }

    /**
     * Sets an expression on the table's fields that must hold for a notification to be sent.
     */
    public void setTriggerExpression(String triggerExpression) {
        this.triggerExpression = triggerExpression;
    }

    /**
     * The copy has its own table description and data map.
     */
    public Object clone() {
        try {
            MpnInfo copy = (MpnInfo) super.clone();
            if (tableInfo != null) {
                // SimpleTableInfo has public mutable fields, so sharing one instance would let
                // edits to one copy's selector or frequency reach the other.
                copy.tableInfo = (SimpleTableInfo) tableInfo.clone();
            }
            if (data != null) {
                // The copy is always a HashMap, whatever map type was passed in; its entries are
                // Strings, so copying the map alone is enough to separate the two objects.
                copy.data = new HashMap<String, String>(data);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot occur, since the class implements Cloneable.
            return null;
        }
    }
}
