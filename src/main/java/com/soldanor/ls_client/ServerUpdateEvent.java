/*
 * Carries one parsed stream event as an immutable record. Its private constructor is reached only
 * through four factories, each of which fills the fields of its own kind and leaves the rest at
 * null, false or 0. Consumers such as UpdateInfoImpl read the values array, in which a field that
 * did not change holds the UNCHANGED instance.
 */
package com.soldanor.ls_client;

/**
 * One event read from the stream: the values of an update for an item, an end of snapshot, a count
 * of lost updates, or the outcome of a message.
 */
class ServerUpdateEvent {

    /**
     * Stands for a field that did not change; matched by reference, so no value sent by the
     * server can be taken for it.
     */
    static final String UNCHANGED = new String("UNCHANGED");

    private final int itemCode;
    private final String[] values;
    private final boolean eos;
    private final int overflow;
    private final int errorCode;
    private final String errorMessage;

    private ServerUpdateEvent(int itemCode, String[] values, boolean eos, int overflow, int errorCode,
            String errorMessage) {
        this.itemCode = itemCode;
        // The array is kept as given and not copied, so getArray hands back the very array the
        // caller passed to update.
        this.values = values;
        this.eos = eos;
        this.overflow = overflow;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    static ServerUpdateEvent update(int itemCode, String[] values) {
        return new ServerUpdateEvent(itemCode, values, false, 0, 0, null);
    }

    static ServerUpdateEvent endOfSnapshot(int itemCode) {
        return new ServerUpdateEvent(itemCode, null, true, 0, 0, null);
    }

    static ServerUpdateEvent lost(int itemCode, int overflow) {
        return new ServerUpdateEvent(itemCode, null, false, overflow, 0, null);
    }

    /**
     * The outcome of a message: a null error message means it was processed.
     */
    static ServerUpdateEvent outcome(int errorCode, String errorMessage) {
        // Outcomes carry item code 0, since they concern a message rather than an item.
        return new ServerUpdateEvent(0, null, false, 0, errorCode, errorMessage);
    }

    int getItemCode() {
        return itemCode;
    }

    boolean isEOS() {
        return eos;
    }

    int getOverflow() {
        return overflow;
    }

    int getSize() {
        // Only update() sets a values array, so the size is meaningful for update events.
        return values.length;
    }

    String[] getArray() {
        return values;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
