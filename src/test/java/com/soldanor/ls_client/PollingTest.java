package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PollingTest extends StandInCase {

    private void subscribeAndFeed() throws Exception {
        // ExtendedTableInfo names the item, so its updates arrive as "item1" rather than as
        // position 1.
        client.subscribeTable(new ExtendedTableInfo(new String[] {"item1"}, "MERGE", new String[] {"bid"}, false),
            events, false);
        feed("item1 bid=3");
        events.await("update item1 null>3");
    }

    @Test
    public void pollingSessionGetsItsUpdatesByPolling() throws Exception {
        ConnectionInfo info = info();
        info.isPolling = true;
        // A 100 ms poll interval keeps the test short.
        info.pollingMillis = 100;
        client.openConnection(info, events);
        subscribeAndFeed();
        awaitLog("bind S1 polling");
        assertEquals(Arrays.asList("started polling=true"), events.matching("started"));
    }

    @Test
    public void heldStreamingAnswerTurnsTheSessionIntoPolling() throws Exception {
        startServer(true, 50000);
        ConnectionInfo info = info();
        info.streamingTimeoutMillis = 500;
        client.openConnection(info, events);
        subscribeAndFeed();
        // Stream sense switches to a new polling session S2, and the listener hears only one
        // start, with polling=true, and no failure.
        assertEquals(Arrays.asList("started polling=true"), events.matching("started"));
        assertEquals(Collections.emptyList(), events.matching("failure"));
        awaitLog("create S2 user null adapter set DEFAULT polling");
    }

    @Test
    public void heldStreamingAnswerWithoutStreamSenseFails() throws Exception {
        startServer(true, 50000);
        ConnectionInfo info = info();
        info.streamingTimeoutMillis = 500;
        info.enableStreamSense = false;
        try {
            client.openConnection(info, events);
            fail();
        } catch (PushServerException e) {
            // Without stream sense there is no switch, and the open fails with the server error
            // code 10.
            assertEquals(10, e.getErrorCode());
        }
    }

    @Test
    public void stoppedServerGivesActivityWarningUntilItResumesOrTheProbeTimeout() throws Exception {
        int port;
        // Binds port 0 to get a free port, then closes the socket so the child process can take
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Started as a separate process because the kill signals freeze the whole JVM, which would
        // stop the test too if the server ran inside it.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.PushServer",
            String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // Waits for the child's first output line, read as the sign that it listens.
            new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            ConnectionInfo info = info();
            info.pushServerUrl = "http://localhost:" + port;
            // Timeline: keepalives every 200 ms, a warning after 500 ms of silence, and a close
            // after 2000 ms; each pause must be longer than 500 ms but the first shorter than 2000
            // ms.
            info.keepaliveMillis = 200;
            info.probeWarningMillis = 500;
            info.probeTimeoutMillis = 2000;
            client.openConnection(info, events);
            events.await("bytes");
            signal("STOP", process);
            events.await("warning true");
            signal("CONT", process);
            events.await("warning false");
            // Resuming in time must cancel the warning without closing the session.
            assertEquals(Collections.emptyList(), events.matching("close"));
            signal("STOP", process);
            events.await("close");
            assertEquals(1, events.matching("failure No data from the server").size());
        } finally {
            process.destroyForcibly();
        }
    }

    private static void signal(String signal, Process process) throws Exception {
        // Relies on a kill command on the path.
        new ProcessBuilder("kill", "-" + signal, String.valueOf(process.pid())).start().waitFor();
    }
}
