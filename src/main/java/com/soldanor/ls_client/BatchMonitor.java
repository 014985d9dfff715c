/*
 * Counts how many more control requests a batch may take. expand adds room, or with a size of zero
 * or less makes the batch unlimited, and useOne uses up one slot. isFilled is true once a limited
 * count reaches zero, and clear returns to the empty, limited, zero state. All methods lock the
 * same monitor, so the count and the flags change together.
 */
package com.soldanor.ls_client;

class BatchMonitor {
    private boolean unlimitedBatch= false;
    
    private int pendingCalls= 0;
    private boolean empty= true;
    
    private BatchListener listener= null;
    
    synchronized void expand(int size) {
        if (size <= 0) {
            // a non-positive size means no limit on the batch
            unlimitedBatch= true;
        } else if (!unlimitedBatch) {
            // Once the batch is unlimited, positive sizes are ignored: expand(0) and then
            // expand(3) still leaves pendingCalls at 0, with isFilled false.
            pendingCalls= pendingCalls + size;
        }
    }
    
    synchronized void useOne() {
        empty= false;
        // The count never drops below zero: after expand(2), three calls to useOne leave
        // pendingCalls at 0 and isFilled true.
        if (!unlimitedBatch && pendingCalls > 0) {
            pendingCalls= pendingCalls - 1;
        }
    }
    
    synchronized void batchedOne() {
        if (listener != null)
            listener.onMessageBatched();
    }
    
    synchronized boolean isEmpty() {
        return empty;
    }
    
    synchronized boolean isUnlimited() {
        return unlimitedBatch;
    }
    
    synchronized boolean isFilled() {
        if (unlimitedBatch) {
            return false;
        } else {
            return (pendingCalls == 0);
        }
    }

    synchronized void clear() {
        unlimitedBatch= false;
        pendingCalls= 0;
        empty= true;
    }
    
    public synchronized void setListener(BatchListener listener) {
        this.listener= listener;
    }
    
    public synchronized boolean hasListener() {
        return (listener != null);
    }
}
