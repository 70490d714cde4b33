/*
 * Keeps every token, open stream and unconfirmed push only in this instance, so each test's new
 * server starts empty. Any username logs in without a password, and stop() uses shutdownNow, which
 * interrupts handler threads still waiting for stream lines.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Privline server's app endpoints that the push service calls, on 127.0.0.1:
 * /app/login?username= answers a token user-secret; /app/push?receiver=&sender=&type=&meetingnumber=
 * &meetingname=&message= queues a push (call, callwithdraw, message, file) as the page's side would;
 * /app/ssestart holds a text/event-stream open per user with ':' keepalive lines and the pushes
 * queued while it is open; /app/sendreceivednotificationevent confirms a push;
 * /app/getnoleftmessages counts the unconfirmed pushes per meeting; /app/sseclose ends the user's
 * stream. A token not issued here, or of another user, gets 401.
 */
public final class AppServer {
    private static final String END = "END";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user
    private final Map<String, BlockingQueue<String>> streams = new ConcurrentHashMap<>(); // user -> lines
    private final List<Map<String, String>> unconfirmed = Collections.synchronizedList(new ArrayList<>());
    private long lastTimestamp = 0;

    /** Milliseconds between keepalive lines; 0 keeps the streams silent. */
    public volatile long keepaliveMillis = 5000;
    /** The stream requests in order, e.g. "ssestart alice", "sseclose alice". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** Listens on 127.0.0.1 at port (0: any free port). */
    public AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/app/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath().substring("/app/".length());
        try {
            if (path.equals("login")) {
                String token = q.get("username") + "-" + Long.toHexString(random.nextLong());
                tokens.put(token, q.get("username"));
                reply(exchange, 200, token);
            } else if (path.equals("push")) {
                push(q);
                reply(exchange, 200, "");
            } else {
                String user = path.equals("sendreceivednotificationevent") ? q.get("pushreceiver") : q.get("username");
                if (user == null || !user.equals(tokens.get(q.get("authenticationtoken")))) {
                    reply(exchange, 401, "");
                } else if (path.equals("ssestart")) {
                    stream(exchange, user);
                } else if (path.equals("sseclose")) {
                    log.add("sseclose " + user);
                    BlockingQueue<String> lines = streams.remove(user);
                    if (lines != null) {
                        lines.add(END);
                    }
                    reply(exchange, 200, "");
                } else if (path.equals("sendreceivednotificationevent")) {
                    synchronized (unconfirmed) {
                        unconfirmed.removeIf(p -> p.get("receiver").equals(user)
                                && p.get("sender").equals(q.get("pushsender"))
                                && p.get("meetingnumber").equals(q.get("meetingnumber"))
                                && p.get("timestamp").equals(q.get("messagetime")));
                    }
                    reply(exchange, 200, "");
                } else if (path.equals("getnoleftmessages")) {
                    reply(exchange, 200, String.join("+", leftMessages(user)));
                } else {
                    reply(exchange, 404, "");
                }
            }
        } catch (JSONException | InterruptedException e) {
            reply(exchange, 500, e.toString());
        }
    }

    private void push(Map<String, String> q) throws JSONException {
        Map<String, String> p = new HashMap<>(q);
        synchronized (this) {
            lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
            p.put("timestamp", Long.toString(lastTimestamp));
        }
        unconfirmed.add(p);
        JSONObject payload = new JSONObject().put("type", p.get("type"))
                .put("meetingnumber", p.get("meetingnumber")).put("sendername", p.get("sender"))
                .put("securePush", "false").put("meetingname", p.get("meetingname"))
                .put("message", p.get("message")).put("timestamp", p.get("timestamp"));
        BlockingQueue<String> lines = streams.get(p.get("receiver"));
        if (lines != null) {
            lines.add("data: " + new JSONObject().put("type", "push").put("payload", payload.toString()));
        }
    }

    // entries meetingname}:{meetingnumber}:{count of the user's unconfirmed pushes
    private List<String> leftMessages(String user) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (unconfirmed) {
            for (Map<String, String> p : unconfirmed) {
                if (p.get("receiver").equals(user)) {
                    counts.merge(p.get("meetingname") + "}:{" + p.get("meetingnumber"), 1, Integer::sum);
                }
            }
        }
        List<String> entries = new ArrayList<>();
        counts.forEach((meeting, count) -> entries.add(meeting + "}:{" + count));
        return entries;
    }

    // Writes the keepalives and queued lines until sseclose, a newer stream or a write error.
    private void stream(HttpExchange exchange, String user) throws IOException, InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        BlockingQueue<String> old = streams.put(user, lines);
        if (old != null) {
            old.add(END);
        }
        // logged once the stream takes pushes
        log.add("ssestart " + user);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                long keepalive = keepaliveMillis;
                String line = keepalive > 0 ? lines.poll(keepalive, TimeUnit.MILLISECONDS) : lines.take();
                if (END.equals(line)) {
                    break;
                }
                out.write(((line == null ? ":" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } finally {
            streams.remove(user, lines);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
