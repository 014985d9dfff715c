package com.soldanor.ls_client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import standin.PushServer;

/**
 * Runs each test against an in-process stand-in server, with a client and a listener that
 * records every event as a line of text.
 */
abstract class StandInCase {

    PushServer server;
    String url;
    /**
     * One client and one listener per test instance; JUnit makes a new instance for each test.
     */
    final LSClient client = new LSClient();
    final Events events = new Events();

    @Before
    public void startServer() throws Exception {
        startServer(false, 50000);
    }

    void startServer(boolean hold, int requestLimit) throws Exception {
        // Stops the server from the @Before method so a test can restart with other settings.
        if (server != null) {
            server.stop();
        }
        server = new PushServer(0, hold, requestLimit, "DEMO");
        url = "http://localhost:" + server.start();
    }

    @After
    public void stopServer() {
        // Closes the client first so it does not see the server's end as a failure mid-test.
        client.closeConnection();
        server.stop();
    }

    ConnectionInfo info() {
        ConnectionInfo info = new ConnectionInfo();
        info.pushServerUrl = url;
        return info;
    }

    void connect() throws Exception {
        client.openConnection(info(), events);
    }

    void feed(String line) {
        String error = server.feed(line);
        if (error != null) {
            fail(error);
        }
    }

    /** Waits for the stand-in to log an entry that starts with the given text. */
    void awaitLog(String entry) throws InterruptedException {
        // Polls for about 10 seconds, 200 times 50 ms, holding the log's lock only while scanning
        // it.
        for (int i = 0; i < 200; i++) {
            synchronized (server.log) {
                for (String line : server.log) {
                    if (line.startsWith(entry)) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("stand-in never logged " + entry + ": " + server.log);
    }

    static class Events implements ConnectionListener, HandyTableListener, SendMessageListener {
        final List<String> list = new ArrayList<String>();

        synchronized void add(String event) {
            list.add(event);
            // Wakes every thread in await so it rechecks the list.
            notifyAll();
        }

        synchronized void await(String event) throws InterruptedException {
            // Waits up to 10 seconds, rechecking every 100 ms and on each add; the event must
            // match a whole line exactly, unlike matching, which compares prefixes.
            long deadline = System.currentTimeMillis() + 10000;
            while (!list.contains(event) && System.currentTimeMillis() < deadline) {
                wait(100);
            }
            assertTrue("no " + event + " in " + list, list.contains(event));
        }

        synchronized List<String> matching(String prefix) {
            List<String> found = new ArrayList<String>();
            for (String event : list) {
                if (event.startsWith(prefix)) {
                    found.add(event);
                }
            }
            return found;
        }

        public void onConnectionEstablished() {
            add("established");
        }

        public void onSessionStarted(boolean isPolling) {
            add("started polling=" + isPolling);
        }

        public void onNewBytes(long count) {
            add("bytes");
        }

        public void onDataError(PushServerException e) {
            add("data error " + e.getErrorCode());
        }

        public void onActivityWarning(boolean warningOn) {
            add("warning " + warningOn);
        }

        public void onClose() {
            add("close");
        }

        public void onEnd(int cause) {
            add("end " + cause);
        }

        public void onFailure(PushServerException e) {
            add("failure " + e.getErrorCode());
        }

        public void onFailure(PushConnException e) {
            add("failure " + e.getMessage());
        }

        public void onUpdate(int itemPos, String itemName, UpdateInfo info) {
            // Builds, for example, "update item1 null>3": the name, or the position when there is
            // none, then old>new for each field from 1, with "=" appended when unchanged.
            StringBuilder event = new StringBuilder("update " + (itemName != null ? itemName : itemPos));
            for (int i = 1; ; i++) {
                try {
                    event.append(" " + info.getOldValue(i) + ">" + info.getNewValue(i) + (info.isValueChanged(i) ? "" : "="));
                } catch (ArrayIndexOutOfBoundsException end) {
                    break;
                }
            }
            // Snapshot updates get a " snapshot" suffix, so an await for the plain line won't
            // match them.
            add(event + (info.isSnapshot() ? " snapshot" : ""));
        }

        public void onSnapshotEnd(int itemPos, String itemName) {
            add("eos " + itemName);
        }

        public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) {
            add("lost " + itemName + " " + lostUpdates);
        }

        public void onUnsubscr(int itemPos, String itemName) {
            add("unsubscr " + itemName);
        }

        public void onUnsubscrAll() {
            add("unsubscr all");
        }

        public void onProcessed(MessageInfo message, int prog) {
            add("processed " + prog);
        }

        public void onError(int errorCode, String errorMessage, MessageInfo message, int prog) {
            add("refused " + prog + " " + errorCode);
        }

        public void onAbort(MessageInfo message, int prog, Exception problem) {
            add("aborted " + prog);
        }
    }
}
