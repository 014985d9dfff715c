/*
 * Checks message sending: messages in a named sequence get progressives 1, 2, 3 and so on and are
 * processed in that order, one too long to share a post still goes, the server's refusal code
 * reaches the listener, and a close aborts what is still pending.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessageTest extends StandInCase {

    @Test
    public void messagesOfASequenceAreProcessedInOrder() throws Exception {
        connect();
        client.subscribeTable(new SimpleTableInfo("item1", "RAW", "bid", false), events, false);
        for (int i = 1; i <= 5; i++) {
            // sendMessage returns the progressive the message gets within its sequence, starting
            // at 1.
            assertEquals(i, client.sendMessage(new MessageInfo("item1 bid=" + i, "orders"), events));
        }
        events.await("processed 5");
        assertEquals(Arrays.asList("processed 1", "processed 2", "processed 3", "processed 4", "processed 5"),
            events.matching("processed"));
        // Each message is also a feed line for the RAW item, so the item's value moves 1 to 5 in
        // the same order.
        assertEquals(Arrays.asList("update 1 null>1", "update 1 1>2", "update 1 2>3", "update 1 3>4", "update 1 4>5"),
            events.matching("update"));
        List<String> order = new ArrayList<String>();
        for (String entry : server.log) {
            if (entry.startsWith("S1 message orders")) {
                // Takes the single character right after the 18-character prefix "S1 message
                // orders ", so it only holds values of one digit, enough for 1 to 5.
                order.add(entry.substring(18, 19));
            }
        }
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), order);
    }

    @Test
    public void messageTooLongToBatchGoesAloneAndTheNextStillGoes() throws Exception {
        // With a request limit of 150, the 120-digit message is too long to share a post, and the
        // next message must still be sent after it.
        startServer(false, 150);
        connect();
        client.sendMessage(new MessageInfo("item1 bid=" + "9".repeat(120), "orders"), events);
        events.await("processed 1");
        client.sendMessage(new MessageInfo("item1 bid=2", "orders"), events);
        events.await("processed 2");
    }

    @Test
    public void messageThatIsNoFeedLineIsRefusedWithTheServersCode() throws Exception {
        connect();
        client.sendMessage(new MessageInfo("hello", MessageInfo.UNORDERED_MESSAGES), events);
        events.await("refused 1 32");
    }

    @Test
    public void emptySequenceNameIsRefused() {
        try {
            new MessageInfo("item1 bid=1", "");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Sequence name"));
        }
    }

    @Test
    public void closingWithPendingMessagesAbortsThem() throws Exception {
        connect();
        for (int i = 1; i <= 3; i++) {
            client.sendMessage(new MessageInfo("item1 bid=" + i, "orders"), events);
        }
        client.closeConnection();
        events.await("close");
        // Each of the three messages gets exactly one outcome, either processed or aborted, and
        // the close must catch at least one still pending.
        assertEquals(3, events.matching("aborted").size() + events.matching("processed").size());
        assertTrue(events.matching("aborted").size() > 0);
        try {
            // After the close, sending is refused at once with a SubscrException.
            client.sendMessage(new MessageInfo("item1 bid=1", "orders"), events);
            fail();
        } catch (SubscrException e) {
            // not connected
        }
    }
}
