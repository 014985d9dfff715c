package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class TableTest extends StandInCase {

    /**
     * Returns the table number, which unsubscribeTable takes later.
     */
    private int subscribe(String[] items, String mode, String[] fields, boolean snapshot, boolean commandLogic)
    throws Exception {
        return client.subscribeTable(new ExtendedTableInfo(items, mode, fields, snapshot), events, commandLogic);
    }

    @Test
    public void mergeTableGetsSnapshotThenOldAndNewValues() throws Exception {
        // Fed before connecting, so the snapshot carries item1's merged bid and ask; item2 was
        // never fed, so its snapshot is all null.
        feed("item1 bid=10 ask=11");
        connect();
        subscribe(new String[] {"item1", "item2"}, "MERGE", new String[] {"bid", "ask"}, true, false);
        events.await("update item1 null>10 null>11 snapshot");
        events.await("update item2 null>null= null>null= snapshot");
        // Only bid is fed, so ask keeps 11 in the merged state and shows as unchanged (11>11=).
        feed("item1 bid=12");
        events.await("update item1 10>12 11>11=");
        // "ask=" feeds the empty string, so ask becomes empty ("null>"), which differs from an
        // unchanged null ("null>null=").
        feed("item2 ask=");
        events.await("update item2 null>null= null>");
    }

    @Test
    public void distinctAndRawPassEachEvent() throws Exception {
        feed("item1 bid=1");
        feed("item1 bid=2");
        connect();
        // With a SimpleTableInfo, updates are recorded by position (update 1) and with no item
        // name (eos null).
        SimpleTableInfo distinct = new SimpleTableInfo("item1", "DISTINCT", "bid", true);
        // Of the two fed events, a snapshot length of 1 keeps only the last one, bid=2.
        distinct.distinctSnapshotLength = 1;
        client.subscribeTable(distinct, events, false);
        // Waiting for the end of the snapshot keeps the DISTINCT snapshot apart from the RAW
        // table's updates.
        events.await("eos null");
        subscribe(new String[] {"item1"}, "RAW", new String[] {"bid"}, false, false);
        // Reaches both tables: DISTINCT sees 2 again (2>2=), while RAW, which has no snapshot,
        // starts from null.
        feed("item1 bid=2");
        events.await("update item1 null>2");
        assertEquals(Arrays.asList("update 1 null>2 snapshot", "update 1 2>2="), events.matching("update 1"));
    }

    @Test
    public void commandLogicGivesAddUpdateAndDeletePerKey() throws Exception {
        connect();
        subscribe(new String[] {"orders"}, "COMMAND", new String[] {"key", "command", "qty"}, true, true);
        // Nothing has been fed for orders yet, so the snapshot is empty and only its end arrives.
        events.await("eos orders");
        feed("orders key=a command=ADD qty=1");
        events.await("update orders null>a null>ADD null>1");
        feed("orders key=b command=ADD qty=7");
        feed("orders key=a command=UPDATE qty=2");
        // The b row is skipped by the await; a's update is compared with a's own last values
        // (1>2), not with b's.
        events.await("update orders a>a= ADD>UPDATE 1>2");
        feed("orders key=a command=UPDATE qty=2");
        // A repeated row still yields an update, with every value unchanged.
        events.await("update orders a>a= UPDATE>UPDATE= 2>2=");
        feed("orders key=b command=DELETE");
        // A DELETE carries no qty, so b's qty goes from 7 to null.
        events.await("update orders b>b= ADD>DELETE 7>null");
    }

    @Test
    public void itemNameWithASpaceIsRefusedBeforeSending() throws Exception {
        connect();
        try {
            // The server splits item lists on spaces, so the client must refuse such a name
            // itself.
            subscribe(new String[] {"item 1"}, "MERGE", new String[] {"bid"}, false, false);
            fail();
        } catch (SubscrException e) {
            // refused by ExtendedTableInfo
        }
        // No add-table entry may reach the server log, which proves nothing was sent.
        for (String entry : server.log) {
            if (entry.contains(" add table")) {
                fail(entry);
            }
        }
    }

    @Test
    public void unsubscribingEndsItemsThenTableAndStopsUpdates() throws Exception {
        connect();
        int table = subscribe(new String[] {"item1", "item2", "item3"}, "MERGE", new String[] {"bid"}, false, false);
        feed("item1 bid=1");
        feed("item3 bid=3");
        events.await("update item3 null>3");
        client.unsubscribeTable(table);
        // Only items 1 and 3 received updates; item2, which never did, gets no unsubscr before the
        // one for the whole table.
        assertEquals(Arrays.asList("unsubscr item1", "unsubscr item3", "unsubscr all"), events.matching("unsubscr"));
        feed("item1 bid=2");
        // Gives a stray update time to arrive; the count must stay at the two that came before
        // unsubscribing.
        Thread.sleep(300);
        assertEquals(2, events.matching("update").size());
        try {
            client.unsubscribeTable(table);
            fail();
        } catch (SubscrException e) {
            // already gone
        }
    }

    @Test
    public void unknownDataAdapterIsRefusedByTheServer() throws Exception {
        connect();
        SimpleTableInfo table = new SimpleTableInfo("item1", "MERGE", "bid", false);
        table.dataAdapter = "NOSUCH";
        try {
            client.subscribeTable(table, events, false);
            fail();
        } catch (PushUserException e) {
            // The server answers an unknown data adapter with code 17 and this text, and the
            // client passes both through.
            assertEquals(17, e.getErrorCode());
            assertEquals("Unknown data adapter NOSUCH", e.getMessage());
        }
    }

    @Test
    public void rangeOfAGroupAndLostUpdatesOfAnUnfilteredItem() throws Exception {
        ConnectionInfo info = info();
        info.isPolling = true;
        info.pollingMillis = 1500;
        // With an idle time of 0, each poll answers at once, so fed events pile up during the 1500
        // ms between polls.
        info.pollingIdleMillis = 0;
        client.openConnection(info, events);
        SimpleTableInfo table = new SimpleTableInfo("item1 item2", "RAW", "bid", false);
        // Only position 2 (item2) is subscribed, so item1's feeds send nothing.
        table.setRange(2, 2);
        table.unfiltered = true;
        // Of item2's five updates queued between polls, the buffer keeps 2 and counts the other 3
        // as lost.
        table.bufferSize = 2;
        client.subscribeTable(table, events, false);
        awaitLog("bind S1 polling");
        // Lets the first poll finish, so the feed lands in the gap before the next one.
        Thread.sleep(300);
        for (int i = 1; i <= 5; i++) {
            feed("item1 bid=" + i);
            feed("item2 bid=" + i);
        }
        events.await("lost null 3");
        assertEquals(Arrays.asList("update 2 null>1", "update 2 1>2"), events.matching("update"));
    }

    @Test
    public void wrongServerUpdatesAreDataErrors() throws Exception {
        // Built without any connection, so doUpdate sees exactly the crafted events.
        FullTableManager table = new FullTableManager(
            new ExtendedTableInfo(new String[] {"item1"}, "MERGE", new String[] {"bid"}, false), events, false);
        String[][] wrong = {{"3"}, {"1", "x", "y"}, {"1", "OV"}};
        // Codes pair with the rows in order: item 3 of a one-item table, two values for one field,
        // and a loss reported for a filtered MERGE item.
        int[] codes = {2, 3, 7};
        for (int i = 0; i < wrong.length; i++) {
            int item = Integer.parseInt(wrong[i][0]);
            // Two-element rows become lost events with a count of 4; the others become updates
            // carrying the values after the item number.
            ServerUpdateEvent event = wrong[i].length == 2 ? ServerUpdateEvent.lost(item, 4)
                : ServerUpdateEvent.update(item, Arrays.copyOfRange(wrong[i], 1, wrong[i].length));
            try {
                table.doUpdate(event);
                fail();
            } catch (PushServerException e) {
                assertEquals(codes[i], e.getErrorCode());
            }
        }
    }
}
