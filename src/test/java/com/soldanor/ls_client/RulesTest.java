/*
 * Checks rules that need no server: ConnectionInfo copies and equality, the single outcome of a
 * MessageManager, and how MpnJsonTranslator treats a valid and a truncated listing.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class RulesTest {

    @Test
    public void connectionInfoCopiesKeepTheirOwnConstraintsAndDefaultAdapterSet() {
        ConnectionInfo info = new ConnectionInfo();
        ConnectionInfo copy = (ConnectionInfo) info.clone();
        copy.adapter = "DEFAULT";
        // Setting "DEFAULT" on the copy still leaves it equal to the untouched original, so
        // equality treats that adapter value the same as the unset default.
        assertEquals(info, copy);
        // The clone must hold its own constraints object, since changing it leaves the original's
        // maxBandwidth null and breaks equality.
        copy.constraints.maxBandwidth = 10.0;
        assertEquals(null, info.constraints.maxBandwidth);
        assertNotEquals(info, copy);
        ConnectionInfo unhandled = (ConnectionInfo) info.clone();
        // enableControlLinkHandling takes part in equality.
        unhandled.enableControlLinkHandling = false;
        assertNotEquals(info, unhandled);
    }

    @Test
    public void messageOutcomeIsGivenOnceAndNeverBeforeItArrives() throws Exception {
        StandInCase.Events events = new StandInCase.Events();
        MessageManager message = new MessageManager(new MessageInfo("item1 bid=1", "orders"), events);
        // Sets the progressive to 4, which appears in the listener event as "refused 4 32".
        message.enqueued(4);
        try {
            // Notifying before any outcome is set fails with code 13.
            message.notifyListener();
            fail();
        } catch (PushServerException e) {
            assertEquals(13, e.getErrorCode());
        }
        assertTrue(message.setOutcome(ServerUpdateEvent.outcome(32, "refused")));
        // The first outcome wins: setOutcome returns true, and a later abort returns false and is
        // dropped, so the listener hears only the refusal.
        assertFalse(message.setAbort(new PushConnException("closed")));
        message.notifyListener();
        assertEquals(Arrays.asList("refused 4 32"), events.list);
    }

    @Test
    public void undecodableMpnListingIsAServerError() throws Exception {
        MpnJsonTranslator translator = new MpnJsonTranslator();
        // The listing is a JSON object keyed by subscription id, each value decoded into an
        // MpnInfo whose table group is the groupId.
        assertEquals("item1", translator.extractMap("{\"M1\":{\"groupId\":\"item1\",\"mode\":\"MERGE\","
            + "\"schemaName\":\"bid\",\"data\":{}}}").values().iterator().next().getTableInfo().getGroup());
        try {
            // Truncated JSON must surface as a PushServerException with code 7, not as a parser
            // exception.
            translator.extractMap("{\"M1\":");
            fail();
        } catch (PushServerException e) {
            assertEquals(7, e.getErrorCode());
        }
    }
}
