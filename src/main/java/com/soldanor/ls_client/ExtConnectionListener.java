/*
 * Wraps a ConnectionListener so that most events reach it as tasks on its own executor, and lets a
 * caller block until a stream-sense attempt is settled. The constructor queues a task that holds
 * back delivery until flushAndStart or abort releases flushLock. waitStreamingTimeoutAnswer waits
 * on streamingLock, which onStreamingReturned, onEnd, onConnectException and both onFailure
 * overloads release. It then rethrows a stored connection failure, or returns whether a connect
 * timeout was seen.
 */
package com.soldanor.ls_client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

class ExtConnectionListener
implements ExtendedConnectionListener {
    
    private final ConnectionListener target;
 
    private boolean streamingAppended=false;
    private Exception incapsulatedConnFailure= null;
    
    /**
     * The lock starts with no permits, so the waiter blocks until some release. That release also
     * makes the values written to streamingAppended and incapsulatedConnFailure before it visible
     * to the waiting thread.
     */
    private final Semaphore streamingLock= new Semaphore(0);
    
    public ExtConnectionListener(ConnectionListener target) {
        this.target= target;
        
        //delays the sending of notifications until the flushAndStart routine is called
        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    // myCallbackSender and flushLock are declared further down, but field
                    // initialisers run before the constructor body, so both exist here. This task
                    // parks the executor's thread, and later callbacks wait behind it only while
                    // the executor runs one task at a time.
                    flushLock.acquire();
                } catch(InterruptedException ie) {
                }
            }
        });
    }
    
    private final Semaphore flushLock= new Semaphore(0);
    
    public void flushAndStart() {
        flushLock.release();
    }
    
    public void abort() {
        // shutdownNow drops any queued callbacks and interrupts the parked task, whose empty catch
        // lets it end. The release that follows covers a task that has not yet reached acquire.
        myCallbackSender.shutdownNow();
        //unblocks the task that delays the notifications
        flushLock.release();
    }
    
    public boolean waitStreamingTimeoutAnswer()
    throws PushConnException, PushServerException, PushUserException {
        try {
            streamingLock.acquire();
        } catch(InterruptedException ie) {
        }
        
        if (incapsulatedConnFailure != null) {
            abort();
            
            // The stored exception is a wrapper; its cause is rethrown as the matching checked
            // type after abort has stopped delivery.
            Throwable e= incapsulatedConnFailure.getCause();
            
            if (e instanceof PushConnException) {
                throw (PushConnException)e;
            } else if (e instanceof PushServerException) {
                throw (PushServerException)e;
            } else if (e instanceof PushUserException) {
                throw (PushUserException)e;
            } else {
                //should never occur
                throw new RuntimeException(e);
            }
        } else {
            return streamingAppended;
        }
    }

    private final ExecutorService myCallbackSender= ServerManager.createSingleThreadExecutor("Stream-sense queue");
    
    public void onConnectionEstablished() {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onConnectionEstablished();
            }
        });
    }
    
    public void onSessionStartedExt(final String sessionID, final boolean isPolling) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                MyServerListener.sendExtendedSessionInfo(target, sessionID, isPolling, null);
            }
        });
    }
    
    public void onSessionStarted(boolean isPolling) {
        // ignored
    }
    
    public void onSessionStarted(final boolean isPolling, final String controlLink) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                MyServerListener.sendSessionInfo(target, isPolling, controlLink);
            }
        });
    }
    
    //this cannot be sent thru the executor, as it is used to signal that the actual operation can be done
    public void onStreamingReturned() {
        streamingLock.release();
    }

    public void onNewBytes(final long bytes) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onNewBytes(bytes);
            }
        });
    }
    
    public void onDataError(final PushServerException e) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onDataError(e);
            }
        });
    }
    
    public void onActivityWarning(final boolean warningOn) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onActivityWarning(warningOn);
            }
        });
    }
    
    public void onClose() {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onClose();
            }
        });
        
        // shutdown still runs the onClose task queued just above, but any later call to execute is
        // rejected.
        myCallbackSender.shutdown();
    }
    
    public void onEnd(final int cause) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                target.onEnd(cause);
            }
        });
        
        streamingLock.release();
    }

    public void onConnectTimeout(final PushServerException e) {
        // This is set before onFailure releases streamingLock, so the waiter returns true after a
        // timeout.
        streamingAppended= true;
        onFailure(e);
    }
    
    public void onConnectException(final Exception e) {
        incapsulatedConnFailure= e;
        streamingLock.release();
        //release of the streamingLock will cause an exception to be raised in waitStreamingTimeoutAnswer
    }
    
    public void onFailure(final PushServerException e) {
        //the executor may already have been shut down
        try {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    target.onFailure(e);
                }
            });
        } catch (RejectedExecutionException exc) {}
        
        streamingLock.release();
    }

    public void onFailure(final PushConnException e) {
        try {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    target.onFailure(e);
                }
            });
        } catch (RejectedExecutionException exc) {}
        
        streamingLock.release();
    }
}
