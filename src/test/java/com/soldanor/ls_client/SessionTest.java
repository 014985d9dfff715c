package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class SessionTest extends StandInCase {

    @Test
    public void sessionStartsGetsBytesAndCloses() throws Exception {
        ConnectionInfo info = info();
        // A 100 ms keepalive makes bytes arrive soon even with nothing subscribed.
        info.keepaliveMillis = 100;
        client.openConnection(info, events);
        events.await("started polling=false");
        events.await("bytes");
        client.closeConnection();
        events.await("close");
        // "established" must come before any other event.
        assertEquals("established", events.list.get(0));
        awaitLog("destroy S1");
    }

    @Test
    public void usedUpContentLengthRebindsToTheSameSession() throws Exception {
        ConnectionInfo info = info();
        // A 200-byte content length and 50 ms keepalives use up the stream quickly, forcing a
        // rebind.
        info.contentLength = 200;
        info.keepaliveMillis = 50;
        client.openConnection(info, events);
        client.subscribeTable(new ExtendedTableInfo(new String[] {"item1"}, "MERGE", new String[] {"bid"}, false),
            events, false);
        awaitLog("bind S1 streaming");
        feed("item1 bid=5");
        events.await("update item1 null>5");
        for (String entry : server.log) {
            // The rebind must reuse S1, with no second session created or bound, and the listener
            // hears only one start.
            assertFalse(entry, entry.startsWith("create S2") || entry.startsWith("bind S2"));
        }
        assertEquals(Arrays.asList("started polling=false"), events.matching("started"));
    }

    @Test
    public void unknownAdapterSetFailsWithTheServersCodeAndMessage() throws Exception {
        ConnectionInfo info = info();
        info.adapter = "NOSUCH";
        try {
            client.openConnection(info, events);
            fail();
        } catch (PushUserException e) {
            assertEquals(2, e.getErrorCode());
            assertEquals("Unknown adapter set NOSUCH", e.getMessage());
        }
        info.adapter = "DEMO";
        client.openConnection(info, events);
    }

    @Test
    public void changedConstraintsReachTheServer() throws Exception {
        ConnectionInfo info = info();
        info.constraints.maxBandwidth = 40.0;
        client.openConnection(info, events);
        // The initial bandwidth is sent with the create request; later changes go as a separate
        // control request.
        awaitLog("create S1 user null adapter set DEFAULT streaming max bandwidth 40.0");
        ConnectionConstraints constraints = new ConnectionConstraints();
        constraints.maxBandwidth = 20.0;
        client.changeConstraints(constraints);
        awaitLog("S1 max bandwidth 20.0");
    }

    @Test
    public void controlRequestsFollowTheControlLinkOrTheControlUrl() throws Exception {
        ConnectionInfo info = info();
        // Nothing listens on port 1, so a request sent there fails.
        info.pushServerControlUrl = "http://localhost:1";
        client.openConnection(info, events);
        // With control link handling on, the request follows the server's control link and
        // succeeds despite the bad URL.
        client.changeConstraints(new ConnectionConstraints());

        // Handling off sends control requests to the control URL, so this one must fail with a
        // PushConnException.
        info.enableControlLinkHandling = false;
        client.openConnection(info, events);
        try {
            client.changeConstraints(new ConnectionConstraints());
            fail();
        } catch (PushConnException e) {
            // the control URL was used, and nothing listens there
        }
    }

    @Test
    public void serverEndingTheSessionGivesItsCause() throws Exception {
        connect();
        server.stop();
        events.await("end 41");
        events.await("close");
        try {
            client.changeConstraints(new ConnectionConstraints());
            fail();
        } catch (SubscrException e) {
            // Control requests on a closed session fail with a SubscrException whose message says
            // "closed".
            assertTrue(e.getMessage().contains("closed"));
        }
    }
}
