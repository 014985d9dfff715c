/*
 * Stand-in for the Soldanor push server, which can't be had here: a small HTTP server on loopback
 * that keeps real sessions, tables, item values, messages and push notification subscriptions,
 * fed with item events by its caller. Not packed into the library's jar.
 *
 *   java stubs/standin/PushServer.java PORT [--hold] [--request-limit N] [--adapter-sets A,B]
 *
 * Standard input is the feed: each line "item field=value ..." is an event for the item (no spaces
 * in values; "field=" gives an empty string). --hold holds streaming answers back, as a buffering
 * proxy does; --adapter-sets names the adapter sets besides DEFAULT. The only data adapter is
 * DEFAULT.
 *
 * WIRE FORMAT
 * Requests are POSTs of URL-encoded parameter lines, CRLF between the lines of a batch, named as in
 * the client's Constants.PushServerQuery:
 *   /soldanor/create_session.txt  creates a session and streams it
 *   /soldanor/bind_session.txt    streams an existing session (LS_session)
 *   /soldanor/control.txt         LS_op add, delete, constrain, destroy, and the MPN ones:
 *                                 activate (modify with PN_subscriptionId), deactivate,
 *                                 inquire_status, enumerate, change_token
 *   /soldanor/send_message.txt    LS_message, LS_msg_prog, LS_sequence, LS_max_wait
 * A session answer is "OK", then the lines SessionId:, ControlAddress:, KeepaliveMillis:,
 * MaxBandwidth:, RequestLimit:, ServerName:, an empty line, then data lines:
 *   T,I|v1|v2...          an update of item position I of table T; an empty value is unchanged,
 *                         "#" is null, "$" the empty string, other values are URL-encoded
 *   T,I,EOS               end of snapshot of the item
 *   T,I,OVn               n updates of an unfiltered item lost (polling: its buffer was full)
 *   MSG,seq,prog,DONE     a message processed
 *   MSG,seq,prog,ERR,c,m  a message refused with code c and URL-encoded message m
 *   PROBE                 keepalive, after KeepaliveMillis of silence
 *   LOOP                  the content length is used up (or a poll is over): bind again
 *   END,cause             the session is over: 31 destroyed, 41 the server stopped
 * A create answered with "ERROR" has the code and the message on the next two lines; a bind for an
 * unknown session is answered "SYNC ERROR". Each line of a control post gets its answer, in order:
 * "OK" (an MPN answer adds one line: SubscriptionId:, DeactivatedSubscriptions:,
 * SubscriptionStatus:status millis, Subscriptions:json, RestoredSubscriptions:ids), or "ERROR",
 * code, message. Codes: 2 unknown adapter set, 17 unknown data adapter, 19 bad request, 20 unknown
 * session, 22 unknown table, 32 a message that is no feed line, 45 unknown MPN subscription,
 * 46 unknown MPN device.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushServer {

    public static void main(String[] args) throws Exception {
        boolean hold = false;
        int requestLimit = 50000;
        List<String> adapterSets = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--hold")) {
                hold = true;
            } else if (args[i].equals("--request-limit")) {
                requestLimit = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--adapter-sets")) {
                adapterSets.addAll(Arrays.asList(args[++i].split(",")));
            }
        }
        PushServer server = new PushServer(Integer.parseInt(args[0]), hold, requestLimit,
            adapterSets.toArray(new String[0]));
        server.out = System.out;
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.log("listening on port " + server.port + "; feed lines: item field=value ...");
        BufferedReader feed = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = feed.readLine()) != null) {
            if (!line.isBlank()) {
                String error = server.feed(line);
                server.log(error == null ? "fed " + line : error);
            }
        }
        Thread.currentThread().join();
    }

    private static final String CRLF = "\r\n";
    private static final String OK = "OK" + CRLF;

    /** What the server did, one entry per request or message; printed too when run alone. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private PrintStream out = null;

    private int port;
    private final boolean hold;
    private final int requestLimit;
    private final Set<String> adapterSets = new HashSet<>();
    private final long defaultKeepalive = 5000;
    private HttpServer http;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon());
    private boolean running = true;

    private final Map<String, Session> sessions = new HashMap<>();
    private int lastSession = 0;
    /** Each item's fields merged, its last events, and in COMMAND mode its rows by key. */
    private final Map<String, Map<String, String>> itemState = new HashMap<>();
    private final Map<String, List<Map<String, String>>> itemHistory = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Map<String, String>>> itemRows = new HashMap<>();
    /** MPN subscriptions by "appId deviceToken", then by id. */
    private final Map<String, LinkedHashMap<String, Mpn>> devices = new HashMap<>();
    private int lastMpn = 0;

    public PushServer(int port, boolean hold, int requestLimit, String... adapterSets) {
        this.port = port;
        this.hold = hold;
        this.requestLimit = requestLimit;
        this.adapterSets.add("DEFAULT");
        this.adapterSets.addAll(Arrays.asList(adapterSets));
    }

    /** Starts listening on loopback and returns the port (a free one when 0 was given). */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.createContext("/soldanor/", this::handle);
        http.start();
        port = http.getAddress().getPort();
        return port;
    }

    /** Ends every session (END,41) and stops. */
    public void stop() {
        synchronized (this) {
            running = false;
            for (Session s : sessions.values()) {
                s.endCause = 41;
            }
            notifyAll();
        }
        http.stop(1);
        timer.shutdownNow();
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        };
    }

    private void log(String entry) {
        log.add(entry);
        if (out != null) {
            out.println(entry);
        }
    }

    private static class Session {
        final String id;
        final String adapterSet;
        String bandwidth;
        final Map<Integer, Table> tables = new HashMap<>();
        final List<String> pending = new ArrayList<>();
        final Map<String, Integer> lost = new LinkedHashMap<>();
        int streams = 0;
        int endCause = 0;
        final Map<String, Integer> nextProg = new HashMap<>();
        final Map<String, TreeMap<Integer, String>> waiting = new HashMap<>();

        Session(String id, String adapterSet, String bandwidth) {
            this.id = id;
            this.adapterSet = adapterSet;
            this.bandwidth = bandwidth;
        }
    }

    private static class Table {
        int code;
        String[] items;
        String[] fields;
        String mode;
        int start;
        int end;
        boolean unfiltered;
        int bufferSize;
        final Map<Integer, String[]> lastSent = new HashMap<>();
    }

    private static class Mpn {
        String group, schema, mode, adapterSet, dataAdapter, collapseKey, delayWhileIdle, timeToLive, trigger;
        final Map<String, String> data = new LinkedHashMap<>();
        String status;
        long date;
    }

    /* --- HTTP --- */

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        List<Map<String, String>> lines = new ArrayList<>();
        for (String line : body.split(CRLF)) {
            Map<String, String> params = new HashMap<>();
            for (String pair : line.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            lines.add(params);
        }
        if (path.endsWith("/create_session.txt") || path.endsWith("/bind_session.txt")) {
            stream(exchange, lines.get(0), path.endsWith("/create_session.txt"));
        } else if (path.endsWith("/control.txt") || path.endsWith("/send_message.txt")) {
            StringBuilder answer = new StringBuilder();
            for (Map<String, String> params : lines) {
                answer.append(control(params, path.endsWith("/send_message.txt")));
            }
            log("post of " + lines.size() + " lines to " + path);
            reply(exchange, answer.toString());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String error(int code, String message) {
        return "ERROR" + CRLF + code + CRLF + message + CRLF;
    }

    private static long number(String value, long otherwise) {
        return value == null ? otherwise : Long.parseLong(value);
    }

    /* --- STREAMS --- */

    private void stream(HttpExchange exchange, Map<String, String> p, boolean create) throws IOException {
        boolean polling = "true".equals(p.get("LS_polling"));
        long keepalive = number(p.get("LS_keepalive_millis"), defaultKeepalive);
        long contentLength = number(p.get("LS_content_length"), Long.MAX_VALUE);
        long idle = create ? 0 : number(p.get("LS_idle_millis"), 0);
        Session s;
        synchronized (this) {
            if (create) {
                String adapterSet = p.getOrDefault("LS_adapter_set", "DEFAULT");
                if (!adapterSets.contains(adapterSet)) {
                    log("create refused: unknown adapter set " + adapterSet);
                    reply(exchange, error(2, "Unknown adapter set " + adapterSet));
                    return;
                }
                s = new Session("S" + ++lastSession, adapterSet, p.getOrDefault("LS_requested_max_bandwidth", "unlimited"));
                sessions.put(s.id, s);
                log("create " + s.id + " user " + p.get("LS_user") + " adapter set " + adapterSet
                    + (polling ? " polling" : " streaming") + " max bandwidth " + s.bandwidth);
            } else {
                s = sessions.get(p.get("LS_session"));
                if (s == null) {
                    reply(exchange, "SYNC ERROR" + CRLF);
                    return;
                }
                log("bind " + s.id + (polling ? " polling" : " streaming"));
            }
            if (!polling) {
                s.streams++;
            }
        }
        String header = OK + "SessionId:" + s.id + CRLF
            + "ControlAddress:" + exchange.getRequestHeaders().getFirst("Host") + CRLF
            + "KeepaliveMillis:" + keepalive + CRLF
            + "MaxBandwidth:" + s.bandwidth + CRLF
            + "RequestLimit:" + requestLimit + CRLF
            + "ServerName:stand-in" + CRLF + CRLF;
        boolean held = hold && !polling;
        OutputStream body = new ByteArrayOutputStream();
        if (!held) {
            exchange.sendResponseHeaders(200, 0);
            body = exchange.getResponseBody();
        }
        try {
            long written = write(body, header);
            while (true) {
                List<String> lines = take(s, polling ? idle : keepalive);
                if (lines == null) {
                    write(body, "END," + s.endCause + CRLF);
                    break;
                }
                if (lines.isEmpty() && !polling) {
                    lines.add("PROBE");
                }
                for (String line : lines) {
                    written += write(body, line + CRLF);
                }
                if (polling || written >= contentLength) {
                    write(body, "LOOP" + CRLF);
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                if (!polling) {
                    s.streams--;
                }
            }
            if (held) {
                byte[] bytes = ((ByteArrayOutputStream) body).toByteArray();
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        }
    }

    private static long write(OutputStream body, String text) throws IOException {
        body.write(text.getBytes(StandardCharsets.US_ASCII));
        body.flush();
        return text.length();
    }

    /** Waits up to the given time for lines to send; null when the session is over. */
    private synchronized List<String> take(Session s, long wait) {
        long deadline = System.currentTimeMillis() + wait;
        long left = wait;
        while (s.pending.isEmpty() && s.lost.isEmpty() && s.endCause == 0 && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = deadline - System.currentTimeMillis();
        }
        if (s.endCause != 0) {
            return null;
        }
        List<String> lines = new ArrayList<>(s.pending);
        s.pending.clear();
        for (Map.Entry<String, Integer> lost : s.lost.entrySet()) {
            lines.add(lost.getKey() + ",OV" + lost.getValue());
        }
        s.lost.clear();
        return lines;
    }

    /* --- CONTROL --- */

    private synchronized String control(Map<String, String> p, boolean message) {
        Session s = sessions.get(p.get("LS_session"));
        if (s == null) {
            return error(20, "Unknown session " + p.get("LS_session"));
        }
        if (message) {
            return message(s, p);
        }
        String op = p.getOrDefault("LS_op", "");
        switch (op) {
            case "add":
                return add(s, p);
            case "delete":
                if (s.tables.remove(Integer.valueOf(p.getOrDefault("LS_table", "0"))) == null) {
                    return error(22, "Unknown table " + p.get("LS_table"));
                }
                log(s.id + " delete table " + p.get("LS_table"));
                return OK;
            case "constrain":
                s.bandwidth = p.get("LS_requested_max_bandwidth");
                log(s.id + " max bandwidth " + s.bandwidth);
                return OK;
            case "destroy":
                s.endCause = 31;
                sessions.remove(s.id);
                notifyAll();
                log("destroy " + s.id);
                return OK;
            case "activate":
            case "deactivate":
            case "inquire_status":
            case "enumerate":
            case "change_token":
                return mpn(s, op, p);
            default:
                return error(19, "Unknown operation " + op);
        }
    }

    private static boolean unknownDataAdapter(String dataAdapter) {
        return dataAdapter != null && !dataAdapter.equals("DEFAULT");
    }

    private String add(Session s, Map<String, String> p) {
        String dataAdapter = p.get("LS_data_adapter");
        if (unknownDataAdapter(dataAdapter)) {
            return error(17, "Unknown data adapter " + dataAdapter);
        }
        Table t = new Table();
        t.mode = p.getOrDefault("LS_mode", "");
        if (!Arrays.asList("MERGE", "DISTINCT", "RAW", "COMMAND").contains(t.mode) || p.get("LS_id") == null
                || p.get("LS_schema") == null || p.get("LS_table") == null) {
            return error(19, "Bad subscription request");
        }
        t.code = Integer.parseInt(p.get("LS_table"));
        t.items = p.get("LS_id").split(" ");
        t.fields = p.get("LS_schema").split(" ");
        t.start = (int) number(p.get("LS_start"), 1);
        t.end = (int) Math.min(number(p.get("LS_end"), t.items.length), t.items.length);
        t.unfiltered = "unfiltered".equals(p.get("LS_requested_max_frequency"));
        t.bufferSize = (int) number(p.get("LS_requested_buffer_size"), 0);
        s.tables.put(t.code, t);
        log(s.id + " add table " + t.code + " " + t.mode + " [" + p.get("LS_id") + "] [" + p.get("LS_schema") + "]");
        String snapshot = p.get("LS_Snapshot");
        if (snapshot == null || snapshot.equals("false")) {
            return OK;
        }
        for (int pos = t.start; pos <= t.end; pos++) {
            String item = t.items[pos - 1];
            if (t.mode.equals("MERGE")) {
                send(s, t, pos, itemState.get(item));
            } else if (t.mode.equals("DISTINCT")) {
                List<Map<String, String>> history = itemHistory.getOrDefault(item, List.of());
                int length = snapshot.equals("true") ? history.size() : Math.min(history.size(), Integer.parseInt(snapshot));
                for (Map<String, String> event : history.subList(history.size() - length, history.size())) {
                    send(s, t, pos, event);
                }
            } else if (t.mode.equals("COMMAND")) {
                for (Map<String, String> row : itemRows.getOrDefault(item, new LinkedHashMap<>()).values()) {
                    Map<String, String> add = new HashMap<>(row);
                    add.put("command", "ADD");
                    send(s, t, pos, add);
                }
            }
            if (!t.mode.equals("MERGE") && !t.mode.equals("RAW")) {
                s.pending.add(t.code + "," + pos + ",EOS");
            }
        }
        notifyAll();
        return OK;
    }

    /* --- FEED --- */

    /**
     * Takes one event, "item field=value ...", and sends it to every table of the item. Returns
     * null, or why the line is no feed line.
     */
    public synchronized String feed(String line) {
        String[] tokens = line.trim().split("\\s+");
        if (tokens.length < 2 || tokens[0].contains("=")) {
            return "not a feed line: '" + line + "', expected: item field=value ...";
        }
        Map<String, String> event = new LinkedHashMap<>();
        for (int i = 1; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            if (eq <= 0) {
                return "not a feed line: '" + line + "', expected field=value for " + tokens[i];
            }
            event.put(tokens[i].substring(0, eq), tokens[i].substring(eq + 1));
        }
        String item = tokens[0];
        itemState.computeIfAbsent(item, k -> new HashMap<>()).putAll(event);
        List<Map<String, String>> history = itemHistory.computeIfAbsent(item, k -> new ArrayList<>());
        history.add(event);
        if (history.size() > 10) {
            history.remove(0);
        }
        Map<String, String> row = null;
        String key = event.get("key");
        if (key != null) {
            LinkedHashMap<String, Map<String, String>> rows = itemRows.computeIfAbsent(item, k -> new LinkedHashMap<>());
            if ("DELETE".equals(event.get("command"))) {
                rows.remove(key);
                row = Map.of("key", key, "command", "DELETE");
            } else {
                rows.computeIfAbsent(key, k -> new HashMap<>()).putAll(event);
                row = new HashMap<>(rows.get(key));
            }
        }
        for (Session s : sessions.values()) {
            for (Table t : s.tables.values()) {
                for (int pos = t.start; pos <= t.end; pos++) {
                    if (!t.items[pos - 1].equals(item)) {
                        continue;
                    }
                    if (t.mode.equals("MERGE")) {
                        send(s, t, pos, itemState.get(item));
                    } else if (!t.mode.equals("COMMAND")) {
                        send(s, t, pos, event);
                    } else if (row != null) {
                        send(s, t, pos, row);
                    }
                }
            }
        }
        notifyAll();
        return null;
    }

    /**
     * Queues an update of the item for the session, with the values that did not change since the
     * last update sent left empty. An unfiltered item of a session that is not reading (polling)
     * loses the update when its buffer is full.
     */
    private void send(Session s, Table t, int pos, Map<String, String> event) {
        String prefix = t.code + "," + pos;
        if (s.streams == 0 && t.unfiltered && t.bufferSize > 0
                && s.pending.stream().filter(l -> l.startsWith(prefix + "|")).count() >= t.bufferSize) {
            s.lost.merge(prefix, 1, Integer::sum);
            return;
        }
        String[] last = t.lastSent.getOrDefault(pos, new String[t.fields.length]);
        String[] values = new String[t.fields.length];
        StringBuilder line = new StringBuilder(prefix);
        for (int i = 0; i < values.length; i++) {
            values[i] = event == null ? null : event.get(t.fields[i]);
            line.append('|').append(Objects.equals(values[i], last[i]) ? "" : encode(values[i]));
        }
        t.lastSent.put(pos, values);
        s.pending.add(line.toString());
    }

    private static String encode(String value) {
        if (value == null) {
            return "#";
        }
        return value.isEmpty() ? "$" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /* --- MESSAGES --- */

    /**
     * Processes the messages of a sequence in prog order; one whose earlier messages are missing
     * waits for them up to its max wait.
     */
    private String message(Session s, Map<String, String> p) {
        String sequence = p.get("LS_sequence");
        String text = p.get("LS_message");
        if (sequence == null || text == null || p.get("LS_msg_prog") == null) {
            return error(19, "Bad message request");
        }
        int prog = Integer.parseInt(p.get("LS_msg_prog"));
        if (sequence.equals("UNORDERED_MESSAGES") || prog < s.nextProg.getOrDefault(sequence, 1)) {
            process(s, sequence, prog, text);
            return OK;
        }
        TreeMap<Integer, String> waiting = s.waiting.computeIfAbsent(sequence, k -> new TreeMap<>());
        waiting.put(prog, text);
        drain(s, sequence);
        long maxWait = number(p.get("LS_max_wait"), -1);
        if (waiting.containsKey(prog) && maxWait >= 0) {
            timer.schedule(() -> expire(s, sequence, prog), maxWait, TimeUnit.MILLISECONDS);
        }
        return OK;
    }

    private void drain(Session s, String sequence) {
        TreeMap<Integer, String> waiting = s.waiting.get(sequence);
        int next = s.nextProg.getOrDefault(sequence, 1);
        while (waiting.containsKey(next)) {
            process(s, sequence, next, waiting.remove(next));
            next++;
        }
        s.nextProg.put(sequence, next);
    }

    /** The message's max wait is over: the missing messages before it are skipped. */
    private synchronized void expire(Session s, String sequence, int prog) {
        TreeMap<Integer, String> waiting = s.waiting.get(sequence);
        while (waiting.containsKey(prog)) {
            s.nextProg.put(sequence, waiting.firstKey());
            drain(s, sequence);
        }
        notifyAll();
    }

    /** A message is a feed line: processed when it is a valid one, refused otherwise. */
    private void process(Session s, String sequence, int prog, String text) {
        String error = feed(text);
        String outcome = error == null ? "DONE" : "ERR,32," + encode(error);
        log(s.id + " message " + sequence + " " + prog + " " + (error == null ? "DONE" : "ERR " + error));
        s.pending.add("MSG," + sequence + "," + prog + "," + outcome);
        notifyAll();
    }

    /* --- MOBILE PUSH NOTIFICATIONS --- */

    private String mpn(Session s, String op, Map<String, String> p) {
        String appId = p.get("PN_appId");
        String device = appId + " " + p.get("PN_deviceToken");
        LinkedHashMap<String, Mpn> subscriptions = devices.get(device);
        String id = p.get("PN_subscriptionId");
        if (op.equals("activate") && id == null) {
            if (unknownDataAdapter(p.get("LS_data_adapter"))) {
                return error(17, "Unknown data adapter " + p.get("LS_data_adapter"));
            }
            id = "M" + ++lastMpn;
            Mpn m = new Mpn();
            m.adapterSet = s.adapterSet;
            fill(m, p);
            devices.computeIfAbsent(device, k -> new LinkedHashMap<>()).put(id, m);
            log(s.id + " activate MPN " + id + " for " + device);
            return OK + "SubscriptionId:" + id + CRLF;
        }
        if (subscriptions == null) {
            return error(46, "Unknown MPN device " + device);
        }
        if (op.equals("enumerate")) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, Mpn> entry : subscriptions.entrySet()) {
                Mpn m = entry.getValue();
                json.append(json.length() > 1 ? "," : "").append(quote(entry.getKey())).append(":{")
                    .append(pair("groupId", m.group)).append(pair("mode", m.mode))
                    .append(pair("schemaName", m.schema)).append(pair("adapterSetName", m.adapterSet))
                    .append(pair("dataAdapterName", m.dataAdapter)).append(pair("collapseKey", m.collapseKey))
                    .append(pair("delayWhileIdle", m.delayWhileIdle)).append(pair("timeToLive", m.timeToLive))
                    .append(pair("triggerExpression", m.trigger)).append("\"data\":{");
                String separator = "";
                for (Map.Entry<String, String> data : m.data.entrySet()) {
                    json.append(separator).append(quote(data.getKey())).append(':').append(quote(data.getValue()));
                    separator = ",";
                }
                json.append("}}");
            }
            return OK + "Subscriptions:" + json.append('}') + CRLF;
        }
        if (op.equals("change_token")) {
            String newDevice = appId + " " + p.get("PN_newDeviceToken");
            devices.remove(device);
            devices.computeIfAbsent(newDevice, k -> new LinkedHashMap<>()).putAll(subscriptions);
            log(s.id + " change MPN device " + device + " to " + newDevice);
            return OK + "RestoredSubscriptions:" + String.join(",", subscriptions.keySet()) + CRLF;
        }
        Mpn m = subscriptions.get(id);
        if (m == null) {
            return error(45, "Unknown MPN subscription " + id);
        }
        if (op.equals("deactivate")) {
            subscriptions.remove(id);
            log(s.id + " deactivate MPN " + id);
            return OK + "DeactivatedSubscriptions:" + id + CRLF;
        } else if (op.equals("inquire_status")) {
            return OK + "SubscriptionStatus:" + m.status + " " + m.date + CRLF;
        }
        if (unknownDataAdapter(p.get("LS_data_adapter"))) {
            return error(17, "Unknown data adapter " + p.get("LS_data_adapter"));
        }
        fill(m, p);
        log(s.id + " modify MPN " + id);
        return OK + "SubscriptionId:" + id + CRLF;
    }

    private static void fill(Mpn m, Map<String, String> p) {
        m.group = p.get("LS_id");
        m.schema = p.get("LS_schema");
        m.mode = p.get("LS_mode");
        m.dataAdapter = p.get("LS_data_adapter");
        m.collapseKey = p.get("PN_collapseKey");
        m.delayWhileIdle = p.get("PN_delayWhileIdle");
        m.timeToLive = p.get("PN_timeToLive");
        m.trigger = p.get("PN_trigger");
        m.data.clear();
        for (int i = 1; p.containsKey("PN_dataKey" + i); i++) {
            m.data.put(p.get("PN_dataKey" + i), p.get("PN_dataValue" + i));
        }
        m.status = "ACTIVE";
        m.date = System.currentTimeMillis();
    }

    private static String pair(String name, String value) {
        return value == null ? "" : quote(name) + ":" + quote(value) + ",";
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
