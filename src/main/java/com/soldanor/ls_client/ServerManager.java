/*
 * Drives one session from creation to close. start spawns a session thread that posts the create
 * request, reads the answer headers and then the stream, and rebinds to the same session on each
 * LOOP until END, a stream failure or close. Stream lines go to the TableManager of their table
 * code or to the MessageManager waiting for their sequence and prog. Control requests go to the
 * control URL learned at creation, through one BatchManager for table, constraint and MPN requests
 * and another for messages. The phase moves only forward, under this object's lock, and
 * startOutcome and shutdown each act once, so the listener sees at most one start and one onClose.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnStatusInfo;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one session: creates it, reads its stream on its own thread (rebinding when the server
 * says LOOP), routes what arrives to the tables and messages, and sends the control requests.
 */
class ServerManager {

    private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");
    private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

    /**
     * The only transitions are CONNECTING to STARTED or CLOSED, made in startOutcome, and any
     * phase to CLOSED, made in shutdown.
     */
    private static final int CONNECTING = 0;
    private static final int STARTED = 1;
    private static final int CLOSED = 2;

    /**
     * Gives a single-thread executor whose one daemon thread has the given name; it also runs
     * delayed tasks.
     */
    static ScheduledExecutorService createSingleThreadExecutor(final String name) {
        // A daemon thread keeps the timer from holding the JVM open once the application's own
        // threads end.
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }

    private final ConnectionInfo info;
    private final ConnectionListener listener;
    /** The listener again when stream-sense is trying streaming, null otherwise. */
    private final ExtConnectionListener streamSense;
    /**
     * Runs the start timeout and, for streaming, the activity check. It is shut down when the
     * start fails or the session ends.
     */
    private final ScheduledExecutorService timer = createSingleThreadExecutor("Session timer");

    /**
     * Batch for table, constraint and MPN control requests; batchMonitor tracks the batch that is
     * open for them.
     */
    private final BatchManager batchManager = new BatchManager();
    private final BatchMonitor batchMonitor = new BatchMonitor();
    /**
     * Separate batch for messages; runSession opens it at start, so messages always travel in
     * batches.
     */
    private final BatchManager messageBatchManager = new BatchManager();
    private final BatchMonitor messageMonitor = new BatchMonitor();
    /**
     * Receives each message from enqueueMessage after its prog is assigned, and sends it back
     * through sendMessage.
     */
    private final MessageParallelizer messageParallelizer;

    /**
     * Subscribed tables by code, guarded by their own lock, because the session thread reads the
     * map while callers subscribe and unsubscribe.
     */
    private final Map<Integer, TableManager> tables = new HashMap<Integer, TableManager>();
    /**
     * Last code given. Codes start at 1 and are never reused within a session.
     */
    private int lastTableCode = 0;
    /** Messages waiting for their outcome, by sequence and prog. */
    private final Map<String, MessageManager> messages = new HashMap<String, MessageManager>();
    /**
     * Last prog used per sequence, guarded together with messages.
     */
    private final Map<String, Integer> lastProgs = new HashMap<String, Integer>();

    /**
     * Counted down once, by startOutcome, when the start is settled either way.
     */
    private final CountDownLatch startLatch = new CountDownLatch(1);
    private Exception startFailure = null;
    private int phase = CONNECTING;
    private boolean polling;
    /**
     * These are written by the session thread in bind and read on callers' threads in control and
     * close, hence volatile.
     */
    private volatile String sessionId = null;
    private volatile String controlUrl = null;
    /**
     * Keepalive announced by the server, added to both probe thresholds in checkActivity; it stays
     * 0 until an answer gives one.
     */
    private volatile long keepaliveMillis = 0;
    /**
     * lastActivity and activityWarning are guarded by this object's lock: notifyActivity writes
     * them on the session thread, and checkActivity reads them on the timer thread.
     */
    private long lastActivity;
    private boolean activityWarning = false;

    ServerManager(ConnectionInfo info, ConnectionListener listener, ExtConnectionListener streamSense) {
        this.info = info;
        this.listener = listener;
        this.streamSense = streamSense;
        this.messageParallelizer = new MessageParallelizer(messageMonitor, this);
    }

    ConnectionInfo getConnInfo() {
        return info;
    }

    /* --- SESSION --- */

    /**
     * Starts creating the session on its own thread; the answer is due within
     * streamingTimeoutMillis.
     */
    void start(boolean polling) {
        // Set before the thread starts, so the session thread sees the mode in bind and
        // runSession.
        this.polling = polling;
        Thread sessionThread = new Thread("Session thread") {
            public void run() {
                runSession();
            }
        };
        sessionThread.setDaemon(true);
        sessionThread.start();
        // The timeout also fires after a successful start, but startOutcome then finds the phase
        // no longer CONNECTING and does nothing. It therefore only settles a start that is still
        // waiting.
        timer.schedule(new Runnable() {
            public void run() {
                startOutcome(new PushServerException(10));
            }
        }, info.streamingTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits until the session has started, or throws why it didn't.
     */
    void waitStart() throws PushConnException, PushServerException, PushUserException {
        // Interrupts are ignored: the call returns only after startOutcome has counted down the
        // latch.
        boolean done = false;
        while (!done) {
            try {
                startLatch.await();
                done = true;
            } catch (InterruptedException ie) {
                //keep waiting
            }
        }
        // startFailure is written before countDown, so its value is visible once await returns.
        if (startFailure instanceof PushServerException) {
            throw (PushServerException) startFailure;
        } else if (startFailure instanceof PushUserException) {
            throw (PushUserException) startFailure;
        } else if (startFailure != null) {
            throw (PushConnException) startFailure;
        }
    }

    /**
     * Settles the start once: a null failure means the session answer arrived. Returns false when
     * the start was already settled.
     */
    private boolean startOutcome(Exception failure) {
        // The timer, the session thread and its failure path race here, and the first to arrive
        // settles the start; later calls return false.
        synchronized (this) {
            if (phase != CONNECTING) {
                return false;
            }
            // Success moves to STARTED, and any failure goes straight to CLOSED so that isLive
            // makes the session thread give up.
            phase = failure == null ? STARTED : CLOSED;
            startFailure = failure;
        }
        // With stream-sense, the wrapper learns the outcome: a code 10 timeout lets openConnection
        // retry with polling, and any other failure is reported wrapped.
        if (streamSense != null) {
            if (failure == null) {
                streamSense.onStreamingReturned();
            } else if (failure instanceof PushServerException && ((PushServerException) failure).getErrorCode() == 10) {
                streamSense.onConnectTimeout((PushServerException) failure);
            } else {
                streamSense.onConnectException(new Exception(failure));
            }
        }
        if (failure != null) {
            sessionLogger.log(Level.FINE, "Session not started", failure);
            // Stops the timeout and any activity check for a session that never started.
            timer.shutdownNow();
        }
        startLatch.countDown();
        return true;
    }

    private synchronized boolean isLive() {
        return phase != CLOSED;
    }

    private void runSession() {
        try {
            // Only the first bind creates the session; later ones rebind to it by session id.
            boolean create = true;
            while (true) {
                MyLineReader reader = bind(create);
                String last;
                try {
                    if (create) {
                        create = false;
                        // A start already settled by the timeout leaves the phase CLOSED, so the
                        // freshly created session is dropped without being reported.
                        if (!isLive()) {
                            return;
                        }
                        // The start is reported before startOutcome releases waitStart, so
                        // openConnection returns only after the listener has heard of it.
                        MyServerListener.sendExtendedSessionInfo(listener, sessionId, polling, controlUrl);
                        // messages are always batched: the first batch is open from the start
                        batchMessageRequests(0);
                        startOutcome(null);
                        if (!polling) {
                            // The check runs four times per probeWarningMillis, and at least every
                            // 50 ms: 2000 gives a 500 ms period, and 100 gives 50. Polling
                            // sessions get no check.
                            long period = Math.max(50, info.probeWarningMillis / 4);
                            timer.scheduleWithFixedDelay(new Runnable() {
                                public void run() {
                                    checkActivity();
                                }
                            }, period, period, TimeUnit.MILLISECONDS);
                        }
                    }
                    last = readData(reader);
                } finally {
                    try {
                        // Closing in finally drops the HTTP stream even when reading throws; a
                        // failure to close is only logged.
                        reader.close();
                    } catch (Throwable t) {
                        sessionLogger.log(Level.FINER, "Error closing the stream", t);
                    }
                }
                // After close or a failure the thread ends quietly, whatever the last line was.
                if (!isLive()) {
                    return;
                }
                // LOOP ends the stream but not the session, so the loop binds again; in polling
                // mode it first waits pollingMillis.
                if (Constants.PushServerPage.loopCommand.equals(last)) {
                    sessionLogger.fine("Rebinding session " + sessionId);
                    if (polling) {
                        Thread.sleep(info.pollingMillis);
                    }
                } else if (last != null) {
                    // The end line may carry a cause after a comma: an end line followed by ",31"
                    // gives cause 31, and without a comma the cause is 0.
                    int cause = 0;
                    int comma = last.indexOf(',');
                    if (comma > 0) {
                        cause = Integer.parseInt(last.substring(comma + 1));
                    }
                    // shutdown decides whether this thread reports the end. If close or a failure
                    // got there first, the listener hears nothing more.
                    if (shutdown(new PushConnException("Session ended by the server"))) {
                        listener.onEnd(cause);
                        listener.onClose();
                    }
                    return;
                } else {
                    // A stream that stops without LOOP or END is a failure; the catch below
                    // reports it.
                    throw new PushConnException("Stream closed by the server");
                }
            }
        } catch (Exception e) {
            // Before the start is settled the error goes to waitStart; after that, failed reports
            // it to the listener.
            if (!startOutcome(e)) {
                failed(e);
            }
        }
    }

    /**
     * Creates the session, or binds a new stream to it, and reads the session answer.
     */
    private MyLineReader bind(boolean create) throws PushConnException, PushServerException, PushUserException {
        // The create request carries credentials, adapter set and bandwidth cap, while a rebind
        // carries only the session id. Both carry the content length and, when set, the keepalive
        // and polling settings.
        HashMap<String, String> params = new HashMap<String, String>();
        if (create) {
            putIfSet(params, Constants.PushServerQuery.userIdKey, info.user);
            putIfSet(params, Constants.PushServerQuery.passwordKey, info.password);
            params.put(Constants.PushServerQuery.adapterSetKey, info.getAdapterSet());
            putIfSet(params, Constants.PushServerQuery.maxBandwidthKey, info.constraints.maxBandwidth);
        } else {
            params.put(Constants.PushServerQuery.sessionIdKey, sessionId);
        }
        params.put(Constants.PushServerQuery.contentLengthKey, String.valueOf(info.contentLength));
        if (info.keepaliveMillis > 0) {
            params.put(Constants.PushServerQuery.keepaliveMillisKey, String.valueOf(info.keepaliveMillis));
        }
        if (polling) {
            params.put(Constants.PushServerQuery.pollingKey, "true");
            params.put(Constants.PushServerQuery.pollingMillisKey, String.valueOf(info.pollingMillis));
            params.put(Constants.PushServerQuery.pollingIdleKey, String.valueOf(info.pollingIdleMillis));
        }
        // The push URL plus the create or bind command; the control URL is decided separately
        // below.
        String address = info.pushServerUrl + (create ? Constants.pushServerCmd : Constants.pushServerBindCmd);
        InputStream input = new HttpProvider(address).doPost(params, true);
        MyLineReader reader = new MyLineReader(input, 1024);
        // onConnectionEstablished is reported only on creation, and not once the start has been
        // given up.
        if (create && isLive()) {
            listener.onConnectionEstablished();
        }

        String line = reader.readLine();
        // The first line decides the outcome: ERROR gives the server's code and message as
        // PushUserException, a sync error gives code 4, and anything other than OK gives
        // PushConnException.
        if (Constants.PushServerPage.errorCommand.equals(line)) {
            throw readError(reader);
        } else if (Constants.PushServerPage.syncErrorCommand.equals(line)) {
            throw new PushServerException(4);
        } else if (!Constants.PushServerPage.okCommand.equals(line)) {
            throw new PushConnException("Unexpected session answer: " + line);
        }
        String controlLink = null;
        // Header lines run until an empty line or the end of the stream. A value is what follows
        // the first colon, or the whole line when there is no colon.
        while ((line = reader.readLine()) != null && line.length() > 0) {
            protLogger.finer("Session answer: " + line);
            String value = line.substring(line.indexOf(':') + 1);
            if (line.startsWith(Constants.PushServerPage.sessionId)) {
                sessionId = value;
            } else if (line.startsWith(Constants.PushServerPage.controlAddress)) {
                controlLink = value;
            } else if (line.startsWith(Constants.PushServerPage.keepaliveMillis)) {
                keepaliveMillis = Long.parseLong(value);
            } else if (line.startsWith(Constants.PushServerPage.requestLimit)) {
                // The server's request limit caps both batches.
                batchManager.setLimit(Integer.parseInt(value));
                messageBatchManager.setLimit(Integer.parseInt(value));
            }
        }
        String base = info.pushServerControlUrl != null ? info.pushServerControlUrl : info.pushServerUrl;
        if (info.enableControlLinkHandling && controlLink != null) {
            base = info.pushServerUrl.substring(0, info.pushServerUrl.indexOf("://") + 3) + controlLink;
        }
        controlUrl = base;
        // The session answer counts as activity, so the silence clock starts now.
        notifyActivity(0);
        return reader;
    }

    /**
     * Reads the stream until LOOP, END or its end, which it returns (null for the end).
     */
    private String readData(MyLineReader reader) throws PushConnException {
        String line;
        // Reading also stops, returning null, once the session is closed; the caller then finds
        // isLive false.
        while ((line = reader.readLine()) != null && isLive()) {
            // Each line adds its length plus 2 to onNewBytes (10 for an 8-character line) and
            // resets the silence clock.
            notifyActivity(line.length() + 2);
            if (line.equals(Constants.PushServerPage.loopCommand)
                    || line.startsWith(Constants.PushServerPage.endCommand)) {
                return line;
            } else if (line.startsWith(Constants.PushServerPage.msgMarker + ",")) {
                onMessageOutcome(line);
            } else if (!line.equals(Constants.PushServerPage.probeCommand)) {
                onTableUpdate(line);
            }
        }
        return null;
    }

    /**
     * A line that arrives after a warning turns the warning off. The callback is made outside the
     * lock, so listener code never runs while the lock is held.
     */
    private void notifyActivity(long bytes) {
        boolean warningOff;
        synchronized (this) {
            lastActivity = System.currentTimeMillis();
            warningOff = activityWarning;
            activityWarning = false;
        }
        if (warningOff) {
            listener.onActivityWarning(false);
        }
        if (bytes > 0) {
            listener.onNewBytes(bytes);
        }
    }

    /**
     * Warns when the stream has been silent past the keepalive plus probeWarningMillis, and gives
     * the connection up past the keepalive plus probeTimeoutMillis.
     */
    private void checkActivity() {
        boolean warningOn = false;
        long silence;
        synchronized (this) {
            silence = System.currentTimeMillis() - lastActivity;
            // The warning fires once per silence. For example, keepalive 5000 and
            // probeWarningMillis 2000 warn after more than 7000 ms of silence.
            if (!activityWarning && silence > keepaliveMillis + info.probeWarningMillis) {
                activityWarning = true;
                warningOn = true;
            }
        }
        if (warningOn) {
            listener.onActivityWarning(true);
        }
        // The connection is given up on the timer thread; failed does nothing if the session has
        // already ended.
        if (silence > keepaliveMillis + info.probeTimeoutMillis) {
            failed(new PushConnException("No data from the server for " + silence + " ms"));
        }
    }

    private void onTableUpdate(String line) {
        try {
            // An update line is "table,item|v1|v2|..."; the -1 limit keeps trailing empty values,
            // which stand for unchanged fields.
            String[] parts = line.split("\\|", -1);
            String[] codes = parts[0].split(",");
            int itemCode = Integer.parseInt(codes[1]);
            ServerUpdateEvent event;
            // A line without values uses its third code instead: end of snapshot, or lost updates,
            // where an overflow marker followed by 3 reports 3 lost updates.
            if (parts.length > 1) {
                String[] values = new String[parts.length - 1];
                for (int i = 0; i < values.length; i++) {
                    values[i] = decodeValue(parts[i + 1]);
                }
                event = ServerUpdateEvent.update(itemCode, values);
            } else if (codes[2].equals(Constants.PushServerPage.eosMarker)) {
                event = ServerUpdateEvent.endOfSnapshot(itemCode);
            } else if (codes[2].startsWith(Constants.PushServerPage.overflowMarker)) {
                event = ServerUpdateEvent.lost(itemCode,
                    Integer.parseInt(codes[2].substring(Constants.PushServerPage.overflowMarker.length())));
            } else {
                throw new PushServerException(7);
            }
            TableManager table;
            synchronized (tables) {
                table = tables.get(Integer.valueOf(codes[0]));
            }
            // Lines for a table that is no longer subscribed are dropped.
            if (table != null) {
                table.doUpdate(event);
            }
        } catch (PushServerException e) {
            listener.onDataError(e);
        } catch (RuntimeException e) {
            protLogger.log(Level.FINE, "Bad update line " + line, e);
            listener.onDataError(new PushServerException(7));
        }
    }

    /**
     * An empty value stands for an unchanged field, "#" for null and "$" for an empty string.
     */
    private static String decodeValue(String value) {
        // These markers are checked before URL decoding, so they never reach URLDecoder.
        if (value.isEmpty()) {
            return ServerUpdateEvent.UNCHANGED;
        } else if (value.equals("#")) {
            return null;
        } else if (value.equals("$")) {
            return "";
        }
        return decode(value);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Cannot occur, UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the session on the client side once; false when it had already ended. Calls waiting in
     * a batch fail, and messages with no outcome are aborted.
     */
    private boolean shutdown(Exception problem) {
        // Only the first caller closes; close, failed and the END path race here.
        synchronized (this) {
            if (phase == CLOSED) {
                return false;
            }
            phase = CLOSED;
        }
        timer.shutdownNow();
        // Aborting both batches fails the callers that are waiting in them.
        batchManager.abortBatch();
        messageBatchManager.abortBatch();
        List<MessageManager> pending;
        synchronized (messages) {
            // Messages are copied and cleared under the lock, then notified outside it, so
            // listener code does not run while the lock is held.
            pending = new ArrayList<MessageManager>(messages.values());
            messages.clear();
        }
        for (MessageManager message : pending) {
            // setAbort returns false for a message that already has an outcome, so no listener
            // gets two events.
            if (message.setAbort(problem)) {
                notifyOutcome(message);
            }
        }
        return true;
    }

    private void failed(Exception e) {
        // A failure after the session has ended is ignored, so onFailure and onClose come at most
        // once.
        if (!shutdown(e)) {
            return;
        }
        sessionLogger.log(Level.FINE, "Session failed", e);
        if (e instanceof PushServerException) {
            listener.onFailure((PushServerException) e);
        } else {
            // Any exception that is neither type reaches the listener wrapped in
            // PushConnException.
            listener.onFailure(e instanceof PushConnException ? (PushConnException) e : new PushConnException(e));
        }
        listener.onClose();
    }

    /**
     * Closes the session: the server is asked to destroy it and the listener gets onClose.
     */
    void close() {
        // The exception given here is what pending messages receive in onAbort.
        if (!shutdown(new PushConnException("Connection closed"))) {
            return;
        }
        // A session that never received an id has nothing on the server to destroy.
        if (sessionId != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(Constants.PushServerQuery.opKey, Constants.PushServerQuery.opDestroy);
            params.put(Constants.PushServerQuery.sessionIdKey, sessionId);
            try {
                // Sent outside any batch, since shutdown just aborted them. A failure to destroy
                // is only logged, and onClose is called anyway.
                readAnswer(batchManager.getNotBatchedAnswer(controlUrl + Constants.pushServerControlCmd, params), null);
            } catch (Exception e) {
                sessionLogger.log(Level.FINE, "Session not destroyed", e);
            }
        }
        listener.onClose();
    }

    /* --- CONTROL REQUESTS --- */

    private static void putIfSet(HashMap<String, String> params, String key, Object value) {
        // Null values are left out of the request rather than sent as text.
        if (value != null) {
            params.put(key, value.toString());
        }
    }

    /**
     * Sends a control request of this session, in the open batch if there is one, and returns the
     * value of the marker line that its answer carries, if any.
     */
    private String control(String command, HashMap<String, String> params, BatchManager manager,
            BatchMonitor monitor, boolean batchable, String marker)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        // Requests on a closed session throw PhaseException, which LSClient turns into
        // SubscrException.
        if (!isLive()) {
            throw new PhaseException();
        }
        params.put(Constants.PushServerQuery.sessionIdKey, sessionId);
        String address = controlUrl + command;
        // Batchable requests go through the manager's batch path with the given monitor; the
        // others are sent alone.
        if (batchable) {
            return readAnswer(manager.getAnswer(address, params, monitor), marker);
        }
        return readAnswer(manager.getNotBatchedAnswer(address, params), marker);
    }

    private String control(HashMap<String, String> params, boolean batchable, String marker)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        return control(Constants.pushServerControlCmd, params, batchManager, batchMonitor, batchable, marker);
    }

    /**
     * Reads one answer: OK with its marker line when one is expected, or ERROR with code and
     * message. The reader is always closed, so a batched answer hands on to the next.
     */
    private static String readAnswer(MyLineReader reader, String marker)
    throws PushConnException, PushServerException, PushUserException {
        try {
            String line = reader.readLine();
            // OK with no marker expected returns null. OK whose next line is missing or lacks the
            // marker falls through to code 7.
            if (Constants.PushServerPage.okCommand.equals(line)) {
                if (marker == null) {
                    return null;
                }
                line = reader.readLine();
                if (line != null && line.startsWith(marker)) {
                    return line.substring(marker.length());
                }
            } else if (Constants.PushServerPage.errorCommand.equals(line)) {
                throw readError(reader);
            } else if (Constants.PushServerPage.syncErrorCommand.equals(line)) {
                throw new PushServerException(4);
            } else if (line == null) {
                throw new PushConnException("No answer from the server");
            }
            // Any other first line is an unexpected answer.
            throw new PushServerException(7);
        } finally {
            try {
                reader.close();
            } catch (Throwable t) {
                protLogger.log(Level.FINER, "Error closing a control answer", t);
            }
        }
    }

    private static PushUserException readError(MyLineReader reader) throws PushConnException, PushServerException {
        try {
            // ERROR is followed by a code line and a message line. A code that is not a number, or
            // a missing code line, is protocol error 7.
            int code = Integer.parseInt(reader.readLine());
            return new PushUserException(code, reader.readLine());
        } catch (NumberFormatException e) {
            throw new PushServerException(7);
        }
    }

    int subscribe(TableManager table)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        Integer code;
        // The table is registered before the request, so an update that arrives right after the
        // server accepts it finds the table.
        synchronized (tables) {
            code = Integer.valueOf(++lastTableCode);
            tables.put(code, table);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.PushServerQuery.opKey, Constants.PushServerQuery.opAdd);
        params.put(Constants.PushServerQuery.tableCode, code.toString());
        params.put(Constants.PushServerQuery.groupName, table.getGroup());
        params.put(Constants.PushServerQuery.schemaKey, table.getSchema());
        params.put(Constants.PushServerQuery.pushMode, table.getMode());
        putIfSet(params, Constants.PushServerQuery.dataAdapterKey, table.getDataAdapter());
        putIfSet(params, Constants.PushServerQuery.selectorKey, table.getSelector());
        // A snapshot request sends the distinct snapshot length when one is set, and the plain
        // snapshot flag otherwise.
        if (table.isSnapshot()) {
            Integer length = table.getDistinctSnapshotLength();
            params.put(Constants.PushServerQuery.snapshotKey,
                length != null ? length.toString() : Constants.PushServerQuery.snapshotOn);
        }
        putIfSet(params, Constants.PushServerQuery.tableBufferSizeKey, table.getMaxBufferSize());
        // Unfiltered dispatching replaces any maximum frequency.
        if (table.isUnfiltered()) {
            params.put(Constants.PushServerQuery.tableFrequencyKey, Constants.PushServerQuery.unfilteredDispatching);
        } else {
            putIfSet(params, Constants.PushServerQuery.tableFrequencyKey, table.getMaxFrequency());
        }
        putIfSet(params, Constants.PushServerQuery.tableStartKey, table.getStart());
        putIfSet(params, Constants.PushServerQuery.tableEndKey, table.getEnd());
        try {
            control(params, true, null);
        } catch (Exception e) {
            // A failed request withdraws the table so no update reaches it; the code itself is not
            // given out again.
            synchronized (tables) {
                tables.remove(code);
            }
            throw e;
        }
        return code.intValue();
    }

    /**
     * Unsubscribes a table; it gets no update from now on, and its listener is told.
     */
    void unsubscribe(int code)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        TableManager table;
        synchronized (tables) {
            // The table is removed first, so its updates stop even if the request then fails.
            table = tables.remove(Integer.valueOf(code));
        }
        if (table == null) {
            throw new SubscrException("Unknown table " + code);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.PushServerQuery.opKey, Constants.PushServerQuery.opDelete);
        params.put(Constants.PushServerQuery.tableCode, String.valueOf(code));
        try {
            control(params, true, null);
        } finally {
            // The listener is told whether or not the request succeeded.
            table.notifyUnsub();
        }
    }

    void constrain(ConnectionConstraints constraints)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.PushServerQuery.opKey, Constants.PushServerQuery.opConstrain);
        params.put(Constants.PushServerQuery.maxBandwidthKey,
            constraints.maxBandwidth == null ? "unlimited" : constraints.maxBandwidth.toString());
        control(params, true, null);
        // The new constraints are kept only after the server has accepted the change.
        info.constraints = (ConnectionConstraints) constraints.clone();
    }

    /* --- BATCHES --- */

    /**
     * Opens a batch of the given number of control requests (0 for no limit), or widens the one
     * already open.
     */
    void batchRequests(int batchSize) throws PhaseException {
        if (!isLive()) {
            throw new PhaseException();
        }
        synchronized (batchMonitor) {
            // A filled monitor means a new batch is started; otherwise the size only widens the
            // batch already open.
            if (batchMonitor.isFilled()) {
                batchManager.startBatch(controlUrl + Constants.pushServerControlCmd);
            }
            batchMonitor.expand(batchSize);
        }
    }

    void closeBatch() {
        synchronized (batchMonitor) {
            batchManager.closeBatch();
            batchMonitor.clear();
        }
    }

    void abortBatch() {
        synchronized (batchMonitor) {
            batchManager.abortBatch();
            batchMonitor.clear();
        }
    }

    /* --- MESSAGES --- */

    /**
     * Gives the message the next prog of its sequence and queues it for sending.
     */
    int enqueueMessage(MessageManager message) throws PhaseException {
        int prog;
        synchronized (messages) {
            // isLive is checked under the messages lock, which shutdown also takes to drain the
            // map, so no message can be added after the drain and be left without an outcome.
            if (!isLive()) {
                throw new PhaseException();
            }
            Integer last = lastProgs.get(message.getSequence());
            // Progs count from 1 per sequence: the first message of a sequence gets 1, the next 2.
            prog = last == null ? 1 : last.intValue() + 1;
            lastProgs.put(message.getSequence(), Integer.valueOf(prog));
            message.enqueued(prog);
            // Keyed as "sequence,prog", the same form a MSG line carries, so onMessageOutcome can
            // find the message.
            messages.put(message.getSequence() + "," + prog, message);
        }
        // The message is handed to the parallelizer outside the lock.
        messageParallelizer.enqueueMessage(message, prog);
        return prog;
    }

    void sendMessage(MessageManager message, int prog)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.PushServerQuery.messageKey, message.getMessage());
        params.put(Constants.PushServerQuery.messageProgKey, String.valueOf(prog));
        params.put(Constants.PushServerQuery.messageSequenceKey, message.getSequence());
        // A negative delay timeout is left out of the request.
        if (message.getDelayTimeout() >= 0) {
            params.put(Constants.PushServerQuery.messageDelayKey, String.valueOf(message.getDelayTimeout()));
        }
        // Messages use the message batch and monitor, opened at session start with no limit.
        control(Constants.pushServerSendMessageCmd, params, messageBatchManager, messageMonitor, true, null);
    }

    /**
     * Called with 0 by runSession when the session starts.
     */
    void batchMessageRequests(int batchSize) throws PhaseException {
        if (!isLive()) {
            throw new PhaseException();
        }
        messageMonitor.expand(batchSize);
        messageBatchManager.startBatch(controlUrl + Constants.pushServerSendMessageCmd);
    }

    void closeMessageBatch() {
        messageBatchManager.closeBatch();
        messageMonitor.clear();
    }

    /**
     * A MSG line: "MSG,sequence,prog,DONE" or "MSG,sequence,prog,ERR,code,message".
     */
    private void onMessageOutcome(String line) {
        // The split stops at 6 parts, so commas inside the error message stay in parts[5].
        String[] parts = line.split(",", 6);
        MessageManager message;
        synchronized (messages) {
            message = messages.remove(parts[1] + "," + parts[2]);
        }
        // An outcome for an unknown message, or one already aborted, is ignored.
        if (message == null) {
            return;
        }
        ServerUpdateEvent outcome;
        if (parts[3].equals(Constants.PushServerPage.doneMarker)) {
            // A DONE outcome is carried as code 0 with no message.
            outcome = ServerUpdateEvent.outcome(0, null);
        } else {
            outcome = ServerUpdateEvent.outcome(Integer.parseInt(parts[4]), decode(parts[5]));
        }
        if (message.setOutcome(outcome)) {
            notifyOutcome(message);
        }
    }

    private void notifyOutcome(MessageManager message) {
        try {
            message.notifyListener();
        } catch (PushServerException e) {
            listener.onDataError(e);
        }
    }

    /* --- MOBILE PUSH NOTIFICATIONS --- */

    private HashMap<String, String> mpnParams(String op, MpnKey mpnKey) {
        // Every MPN request carries the registrar's package name and current registration id, each
        // left out when null.
        MpnRegistrar registrar = MpnGCMRegistrar.getInstance();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.PushServerQuery.opKey, op);
        params.put(Constants.PushServerQuery.pnTypeKey, Constants.PushServerQuery.pnTypeGcm);
        putIfSet(params, Constants.PushServerQuery.pnAppIdKey, registrar.getPackageName());
        putIfSet(params, Constants.PushServerQuery.pnDeviceTokenKey, registrar.getRegistrationId());
        if (mpnKey != null) {
            params.put(Constants.PushServerQuery.pnSubscriptionIdKey, mpnKey.getSubscriptionId());
        }
        return params;
    }

    private HashMap<String, String> mpnParams(MpnKey mpnKey, MpnInfo mpnInfo) {
        HashMap<String, String> params = mpnParams(Constants.PushServerQuery.opActivate, mpnKey);
        SimpleTableInfo table = mpnInfo.getTableInfo();
        params.put(Constants.PushServerQuery.groupName, table.getGroup());
        params.put(Constants.PushServerQuery.schemaKey, table.getSchema());
        params.put(Constants.PushServerQuery.pushMode, table.getMode());
        putIfSet(params, Constants.PushServerQuery.dataAdapterKey, table.dataAdapter);
        putIfSet(params, Constants.PushServerQuery.pnCollapseKeyKey, mpnInfo.getCollapseKey());
        putIfSet(params, Constants.PushServerQuery.pnDelayWhileIdleKey, mpnInfo.getDelayWhileIdle());
        putIfSet(params, Constants.PushServerQuery.pnTimeToLiveKey, mpnInfo.getTimeToLive());
        putIfSet(params, Constants.PushServerQuery.pnTriggerKey, mpnInfo.getTriggerExpression());
        if (mpnInfo.getData() != null) {
            // Data entries are numbered from 1, so two entries give key and value parameters with
            // suffixes 1 and 2.
            int i = 0;
            for (Map.Entry<String, String> entry : mpnInfo.getData().entrySet()) {
                i++;
                params.put(Constants.PushServerQuery.pnDataKeyKey + i, entry.getKey());
                params.put(Constants.PushServerQuery.pnDataValueKey + i, entry.getValue());
            }
        }
        return params;
    }

    MpnKey activateMpn(MpnInfo mpnInfo, boolean batchable)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        // The subscription id from the answer's marker line becomes the key.
        return new MpnKey(control(mpnParams(null, mpnInfo), batchable,
            Constants.PushServerPage.subscriptionIdMarker));
    }

    void modifyMpn(MpnKey mpnKey, MpnInfo mpnInfo, boolean batchable)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        control(mpnParams(mpnKey, mpnInfo), batchable, Constants.PushServerPage.subscriptionIdMarker);
    }

    void deactivateMpn(MpnKey mpnKey, boolean batchable)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        control(mpnParams(Constants.PushServerQuery.opDeactivate, mpnKey), batchable,
            Constants.PushServerPage.deactivatedSubscriptionsMarker);
    }

    MpnStatusInfo inquireMpnStatus(MpnKey mpnKey, boolean batchable)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        String status = control(mpnParams(Constants.PushServerQuery.opInquireStatus, mpnKey), batchable,
            Constants.PushServerPage.subscriptionStatusMarker);
        // The status line holds the status and a time in milliseconds, split at the separator.
        int space = status.indexOf(Constants.PushServerPage.statusAndDateSeparator);
        try {
            return new MpnStatusInfo(status.substring(0, space), new Date(Long.parseLong(status.substring(space + 1))));
        } catch (RuntimeException e) {
            throw new PushServerException(7);
        }
    }

    /**
     * Lists this device's MPN subscriptions on the server.
     */
    Map<MpnKey, MpnInfo> inquireAllMpn(boolean batchable)
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        String json = control(mpnParams(Constants.PushServerQuery.opEnumerate, null), batchable,
            Constants.PushServerPage.subscriptionsMarker);
        return new MpnJsonTranslator().extractMap(json);
    }

    /**
     * Moves this device's MPN subscriptions from its previous registration id to the current one.
     */
    MpnRegistrationIdChangeInfo changeMpnRegistrationId()
    throws PhaseException, SubscrException, PushConnException, PushServerException, PushUserException {
        MpnRegistrar registrar = MpnGCMRegistrar.getInstance();
        HashMap<String, String> params = mpnParams(Constants.PushServerQuery.opChangeToken, null);
        // The previous id is sent as the device token and the current one as the new token.
        params.put(Constants.PushServerQuery.pnDeviceTokenKey, registrar.getPreviousRegistrationId());
        params.put(Constants.PushServerQuery.pnNewDeviceTokenKey, registrar.getRegistrationId());
        String restored = control(params, true, Constants.PushServerPage.restoredSubscriptionsMarker);
        List<MpnKey> keys = new ArrayList<MpnKey>();
        // The restored ids come as one separated list; empty pieces, as from an empty list, are
        // skipped.
        for (String id : restored.split(Constants.PushServerPage.subscriptionIdSeparator)) {
            if (id.length() > 0) {
                keys.add(new MpnKey(id));
            }
        }
        return new MpnRegistrationIdChangeInfo(registrar.getPreviousRegistrationId(), registrar.getRegistrationId(), keys);
    }
}
