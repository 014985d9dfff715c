package com.soldanor.ls_client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Collects control calls into one post. The answers come back on a single connection in the order
 * the calls were added, and each caller reaches its answer through its own LineReaderMonitor.
 */
class BatchingHttpProvider extends HttpProvider {

    private LineReaderMonitor firstReader;
    private LineReaderMonitor lastReader;
    private boolean consumed= false;
    private final int limit;
    
    private static Logger streamLogger= Logger.getLogger("com.soldanor.ls_client.stream"); //logging purposes
    
    public BatchingHttpProvider(String address, int limit) {
        super(address);
        this.limit= limit;
    }
    
    /*
     * If it returns null it is not possible to batch another call
     */
    public synchronized LineReaderMonitor addCall(HashMap<String,String> params)
    throws PushConnException, SubscrException {
        // Once posted or aborted, the provider accepts no more calls.
        if (consumed) {
            throw (new SubscrException("Illegal use of a batch"));
        }
        //we need to fill all the request before exposing the callback,
        //as it might unblock and start work with incomplete request data
        if (!addLine(params, limit)) {
            // BatchManager reads null as "post this batch and retry in a new one", or as "send
            // alone" when the batch is still empty.
            return null;
        }
        
        LineReaderMonitor newReader= new LineReaderMonitor();
        
        // Monitors form a singly linked chain from firstReader to lastReader in call order.
        // Answers are handed down this chain.
        if (lastReader == null) {
            firstReader= newReader;
        } else {
            lastReader.setNext(newReader);
        }
            
        lastReader= newReader;
        
        return newReader;
    }
    
    public synchronized boolean isEmpty() {
        return firstReader == null;
    }
    
    /*
     * Here goes the issue of the post.
     * The answers are fetched from a single connection.
     */
    public void doPosts() {
        
        LineReaderMonitor myReaders;
        synchronized (this) {
            if (consumed) {
                return;
            }
            // Set under the lock so that a second doPosts returns without posting and addCall
            // rejects later calls.
            consumed= true;
            myReaders= firstReader;
        }
        
        if (myReaders == null) {
            //an empty batch has no readers
            return;
        }

        InputStream input;
        try {
            input= connectAndGetAnswer(false);
        } catch (PushConnException e) {
            streamLogger.severe("Error in batch operation: "+e.getMessage());
            abort(e);
            return;
        }
        
        // Only the first monitor receives the reader. Each later monitor gets it when the previous
        // caller closes it.
        BatchedLineReader answers= new BatchedLineReader(new InputStreamReader(input), 1024);
        //we input it only if no exception was thrown
        myReaders.setReader(answers);
    }
    
    public void abort(Throwable error) {
        
        LineReaderMonitor myReaders;
        synchronized (this) {
            consumed= true;
            myReaders= firstReader;
        }
        
        if (myReaders == null) {
            //an empty batch has no readers
            return;
        }
        
        // setError walks the whole chain, so every caller waiting in getReader wakes with the same
        // error.
        myReaders.setError(error);
    }
    
    /*
     * A reader used by the batch performer. As the originating connection is shared by all the batched calls,
     * it has to be closed only when the last reader is closed.
     * The order of the readers is the order in which the calls were added to the batch.
     */
    static class BatchedLineReader extends MyLineReader {
        private LineReaderMonitor master;
        
        public BatchedLineReader(InputStreamReader reader, int suggestedBufferSize) {
            super(reader, suggestedBufferSize);
        }
        
        public void setMaster(LineReaderMonitor master) {
            this.master= master;
        }

        /**
         * Closing hands the shared stream to the next caller; only the last close ends the
         * connection. A caller that never closes leaves every later caller blocked.
         */
        public void close()
        throws Throwable {
            if (!master.onReaderClose()) {
                streamLogger.finer("Closing control connection");
                super.close();
            }
        }
    }
    
    /*
     * An instance of this class is available to the users of a BatchingHttpProvider,
     * right from the start of the batch processor. It allows to postpone the reading to when
     * the answer is ready.
     *
     * Note: for streams you MUST be able to either consume or close.
     */
    public static class LineReaderMonitor {
        
        private Throwable error;
        private BatchedLineReader answer;
        private LineReaderMonitor next;
        
        private void setNext(LineReaderMonitor next) {
            this.next= next;
        }
        
        private synchronized void setReader(BatchedLineReader answer) {
            this.answer= answer;
            answer.setMaster(this);
            notify();
        }
        
        private void setError(Throwable error) {
            synchronized (this) {
                this.error= error;
                notify();
            }
            //the error is propagated to all the following readers
            if (next != null) {
                // Recursion depth equals the number of calls batched after this one.
                next.setError(error);
            }
        }
        
        public synchronized MyLineReader getReader()
        throws PushConnException, SubscrException {
            // Interrupts are swallowed; the wait ends only on an answer or an error.
            while ((answer == null) && (error == null)) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    //keep waiting
                }
            }
            if (error != null) {
                if (error instanceof PushConnException) {
                    throw (PushConnException)error;
                } else if (error instanceof SubscrException) {
                    throw (SubscrException)error;
                } else {
                    // Any other throwable is wrapped, and its cause is kept.
                    throw (new PushConnException("Unexpected error",error));
                }
            } else {
                return answer;
            }
        }
        
        private boolean onReaderClose()
        {
            // A close which is not the last one keeps the connection open
            // and hands the reader over to the next monitor.
            if (next != null) {
                // The same BatchedLineReader moves down the chain. setReader also repoints its
                // master, so the next close consults the next monitor.
                next.setReader(answer);
                return true;
            } else {
                //last close
                return false;
            }
        }
    }
}
