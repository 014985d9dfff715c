package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BatchTest extends StandInCase {

    /** Subscribes item1..itemN, one thread each, and gives what each call threw. */
    private List<Exception> subscribeFromThreads(int count) throws Exception {
        // Synchronized because every subscribing thread may add to it at once; it is returned
        // while those threads may still be blocked, so entries can appear after the return.
        final List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 1; i <= count; i++) {
            final String item = "item" + i;
            Thread thread = new Thread() {
                public void run() {
                    try {
                        client.subscribeTable(new SimpleTableInfo(item, "MERGE", "bid", false), events, false);
                    } catch (Exception e) {
                        failures.add(e);
                    }
                }
            };
            thread.start();
            threads.add(thread);
        }
        // Gives every thread time to reach its blocking subscribe call; the threads are never
        // joined.
        Thread.sleep(300);
        return failures;
    }

    private void feedAndAwaitAll() throws Exception {
        for (int i = 1; i <= 3; i++) {
            feed("item" + i + " bid=" + i);
            // Each item is its own one-item table without names, so updates arrive as position 1,
            // for example "update 1 null>2" for the second feed line.
            events.await("update 1 null>" + i);
        }
    }

    @Test
    public void batchOfThreeGoesOutAsOnePost() throws Exception {
        connect();
        client.batchRequests(3);
        List<Exception> failures = subscribeFromThreads(3);
        // All three subscriptions must arrive together in a single post of 3 lines.
        awaitLog("post of 3 lines to /soldanor/control.txt");
        feedAndAwaitAll();
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void batchLongerThanTheRequestLimitGoesOutInParts() throws Exception {
        // A request limit of 200 leaves too little room for all three lines in one post, so the
        // batch goes out as a post of 2 lines and then a post of 1.
        startServer(false, 200);
        connect();
        client.batchRequests(3);
        List<Exception> failures = subscribeFromThreads(3);
        awaitLog("post of 2 lines to /soldanor/control.txt");
        awaitLog("post of 1 lines to /soldanor/control.txt");
        feedAndAwaitAll();
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void abortedBatchFailsTheCallsWaitingInIt() throws Exception {
        connect();
        client.batchRequests(3);
        // Only 2 of the 3 calls the batch waits for, so the batch never fills and both calls stay
        // blocked.
        List<Exception> failures = subscribeFromThreads(2);
        assertTrue(failures.isEmpty());
        client.abortBatch();
        Thread.sleep(300);
        // Aborting the batch must wake both blocked calls with a SubscrException.
        assertEquals(2, failures.size());
        for (Exception e : failures) {
            assertTrue(e instanceof SubscrException);
        }
        // No subscription from the aborted batch may have reached the server.
        for (String entry : server.log) {
            assertFalse(entry, entry.contains("add table"));
        }
        // Once the batch is aborted, a single subscribe is sent straight away as a post of 1 line.
        client.subscribeTable(new SimpleTableInfo("item1", "MERGE", "bid", false), events, false);
        awaitLog("post of 1 lines to /soldanor/control.txt");
    }
}
