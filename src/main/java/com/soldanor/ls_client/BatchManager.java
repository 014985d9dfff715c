package com.soldanor.ls_client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Routes control requests: while a batch is open they are added to one shared post, otherwise each
 * request gets its own connection. batchingProvider is the open batch, or null when there is none.
 */
class BatchManager {
    private BatchingHttpProvider batchingProvider;
    
    private int limit= 0;
    
    //PROTOCOL
    private static Logger protLogger= Logger.getLogger("com.soldanor.ls_client.protocol"); // logging purposes
    
    /*
     * Here goes the launch of a new control request.
     * The request is either batched up or launched immediately.
     */
    MyLineReader getAnswer(String controlUrl, HashMap<String,String> params, BatchMonitor batch)
            throws SubscrException, PushConnException {
        
        // Decisions made under the locks are stored in these locals and acted on after the locks
        // are released, because posting and reading an answer can block.
        BatchingHttpProvider batchToClose= null;
        BatchingHttpProvider.LineReaderMonitor answerMonitor= null;
        boolean retry= false;
        
        //synchronization occurs in two steps:
        // (1) synchronization on the current batch protects the request limit.
        // (2) synchronization on BatchManager (this) protects the batchingProvider member.
        
        synchronized (batch) {
            // Lock order is always batch, then this. The other methods here lock only this, so no
            // path in this class takes them in reverse order.
            synchronized (this) {
                if (!batch.isFilled()) {
                    // The slot is consumed even when no provider is open. The request then counts
                    // against the batch and goes out unbatched.
                    batch.useOne();
                    
                    if (batchingProvider != null) {
                        protLogger.fine("Batching control request");
                        if (protLogger.isLoggable(Level.FINER)) {
                            protLogger.finer("Control params: "+params);
                        }
                        
                        answerMonitor= batchingProvider.addCall(params);
                        if (answerMonitor != null) {
                            // This call took the last slot. The provider is detached so the next
                            // request starts fresh, and it is posted below, outside the locks.
                            if (batch.isFilled()) {
                                batchToClose= batchingProvider;
                                batchingProvider= null;
                            }
                        } else {
                            // addCall gave null and the provider holds nothing yet, so a new batch
                            // would not help; the call goes out alone. The provider is kept unless
                            // the batch has no slots left.
                            if (batchingProvider.isEmpty()) {
                                protLogger.fine(
                                    "Batching failed; trying without batch");
                                if (batch.isFilled()) {
                                    batchingProvider= null;
                                }
                            } else {
                                protLogger.fine(
                                    "Batching failed; trying a new batch");
                                // The current batch is posted as it is. expand(1) gives back the
                                // slot used above, and the call is retried against the fresh
                                // provider.
                                batchToClose= batchingProvider;
                                batch.expand(1);
                                batchingProvider= new BatchingHttpProvider(controlUrl, limit);
                                retry= true;
                            }
                        }
                    }
                } else {
                    //here we consider the special case where a wrong request batch is somehow kept alive.
                    //it is simply killed here.
                    if (batchingProvider != null) {
                        batchingProvider.abort(new SubscrException("wrong requests batch"));
                        batchingProvider= null;
                    }
                }
            }
        }
        
        if (batchToClose != null) {
            //the following may take time, so it is done outside of the synchronized blocks
            doAsyncPost(batchToClose);
        }
        if (answerMonitor != null) {
            // The listener hears only about calls that joined a batch. getReader blocks until the
            // batch post answers or is aborted.
            batch.batchedOne();
            return answerMonitor.getReader();
        } else if (retry) {
            return getAnswer(controlUrl, params, batch);
        } else {
            return getNotBatchedAnswer(controlUrl, params);
        }
    }
    
    /*
     * Here goes a real issue of a post, outside of a batch. Used for non-batched requests.
     */
    MyLineReader getNotBatchedAnswer(String controlUrl, HashMap<String,String> params)
    throws PushConnException {
        HttpProvider pendingCall= new HttpProvider(controlUrl);
        
        protLogger.fine("Opening control connection");
        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Control params: "+params);
        }
        
        InputStream input= pendingCall.doPost(params, false);
        return new MyLineReader(input,1024);
    }
    
    /**
     * Callers still waiting on a previous batch get its SubscrException from getReader instead of
     * waiting forever.
     */
    synchronized void startBatch(String controlUrl) {
        if (batchingProvider != null) {
            batchingProvider.abort(new SubscrException("requests batch discarded"));
        }
        batchingProvider= new BatchingHttpProvider(controlUrl, limit);
    }
    
    void closeBatch() {
        //here synch is needed only on BatchManager
        BatchingHttpProvider batchToClose;
        synchronized (this) {
            batchToClose= batchingProvider;
            batchingProvider= null;
        }

        if (batchToClose != null) {
            //the following may take time, so it is done outside of the synchronized block
            doAsyncPost(batchToClose);
        }
    }
    
    /**
     * Each batch is posted on its own new thread. Any failure aborts the provider so that every
     * waiting reader is woken with the error.
     */
    private static void doAsyncPost(final BatchingHttpProvider batchToClose) {
        (new Thread("Batch closing activity") {
            public void run() {
                try {
                    protLogger.fine("Opening control connection to send batched requests");
                    batchToClose.doPosts();
                } catch(Throwable t) {
                    protLogger.severe("Error in batch operation: "+t.getMessage());
                    batchToClose.abort(t);
                }
            }
        }).start();
    }
        
    synchronized void abortBatch() {
        //here synch is needed only on BatchManager
        if (batchingProvider != null) {
            batchingProvider.abort(new SubscrException("requests batch aborted"));
            batchingProvider= null;
        }
    }
    
    /**
     * Only providers created afterwards use the new limit; an open provider keeps the limit it was
     * built with.
     */
    public void setLimit(int limit) {
        this.limit= limit;
    }
    
}
