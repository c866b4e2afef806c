/*
 * Stand-in for the app's backend, which can't be had: the API server that the code names under many host names on
 * port 21410, the image host static.example:21440 and the OSS buckets. It is test code, never shipped. It listens on
 * 127.0.0.1:21410; the app's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), and Apache
 * HttpClient's multipart uploads reach it through the test hosts file (stubs/hosts). Requests are routed on the
 * path, whatever the host. State lives in memory, loaded at start from stubs/server/seed.json; every answer is
 * computed from that state and the request, in the envelope {resultStatus, resultData, errorMessage, errorCode}.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Backend {

    public static final int PORT = 21410;

    static final ObjectMapper JSON = new ObjectMapper();

    private static Backend instance;

    interface Route {
        Object answer(Call call) throws Exception;
    }

    final State state;
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;
    private final AtomicInteger open = new AtomicInteger();
    private volatile long lastClosed;

    /** Starts the stand-in once per JVM (later calls return the running one). */
    public static synchronized Backend start() {
        if (instance == null) {
            instance = new Backend();
        }
        return instance;
    }

    private Backend() {
        state = State.load();
        Accounts.register(this);
        Home.register(this);
        Performance.register(this);
        Tasks.register(this);
        Discovery.register(this);
        Questions.register(this);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it, so a test JVM can end.
        Thread starter = new Thread(() -> {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
                server.createContext("/", this::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException("The backend stand-in cannot listen on port " + PORT, e);
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server == null) {
            throw new IllegalStateException("The backend stand-in cannot listen on port " + PORT);
        }
        System.out.println("[backend] stand-in listening on 127.0.0.1:" + PORT);
    }

    /** The last SMS code sent to this phone for this type ("register" or "resetpwd"), or null. */
    public String lastCode(String phoneNumber, String validateType) {
        synchronized (state) {
            return state.code(phoneNumber, validateType);
        }
    }

    /** A copy of the stored account with this phone number (password as stored, children linked), or null. */
    public ObjectNode account(String phoneNumber) {
        synchronized (state) {
            ObjectNode account = state.accountByPhone(phoneNumber);
            if (account == null) {
                return null;
            }
            ObjectNode copy = account.deepCopy();
            copy.set("childList", Accounts.childList(state, account));
            return copy;
        }
    }

    /** A copy of one table of the state (e.g. "children", "feedback", "album", "weekTaskLogs", "questions"). */
    public JsonNode table(String name) {
        synchronized (state) {
            return state.table(name).deepCopy();
        }
    }

    /** Restores the seed state (tokens, SMS codes, uploads and OSS objects are dropped). */
    public void reset() {
        synchronized (state) {
            state.reset();
        }
    }

    /** True when no call is open and none has ended in the last {@code millis} ms (tests wait for the app's calls). */
    public boolean quietFor(long millis) {
        return open.get() == 0 && System.currentTimeMillis() - lastClosed >= millis;
    }

    void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    private void handle(HttpExchange exchange) throws IOException {
        open.incrementAndGet();
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Route route = routes.get(method + " " + path);
            if (route != null) {
                answerCall(exchange, route, new Call(state, exchange, body));
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                serveFile(exchange, path);
            } else if ("PUT".equals(method)) {
                storeObject(exchange, path, body);
            } else {
                send(exchange, 404, "text/plain;charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
            lastClosed = System.currentTimeMillis();
            open.decrementAndGet();
        }
    }

    private void answerCall(HttpExchange exchange, Route route, Call call) throws IOException {
        ObjectNode envelope = JSON.createObjectNode();
        try {
            Object data;
            synchronized (state) {
                data = route.answer(call);
            }
            envelope.put("resultStatus", true);
            envelope.set("resultData", toNode(data));
            envelope.put("errorMessage", "");
            envelope.put("errorCode", "");
        } catch (Refused r) {
            envelope.put("resultStatus", false);
            envelope.set("resultData", toNode(r.data));
            envelope.put("errorMessage", r.getMessage());
            envelope.put("errorCode", r.code);
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in failed on " + call.method + " " + call.path, e);
        }
        send(exchange, 200, "application/json;charset=UTF-8", JSON.writeValueAsBytes(envelope));
    }

    private static JsonNode toNode(Object data) {
        if (data == null) {
            return NullNode.getInstance();
        }
        return data instanceof JsonNode ? (JsonNode) data : JSON.valueToTree(data);
    }

    /** Files: images and voice clips of the seed, uploads, OSS objects; "@300w_300h"-style suffixes are ignored. */
    private void serveFile(HttpExchange exchange, String path) throws IOException {
        int at = path.indexOf('@');
        String key = at >= 0 ? path.substring(0, at) : path;
        State.StoredFile file;
        byte[] page = null;
        synchronized (state) {
            file = state.files.get(key);
            if (file == null) {
                page = Pages.page(state, path, exchange.getRequestURI());
            }
        }
        if (file != null) {
            send(exchange, 200, file.type, file.bytes);
        } else if (page != null) {
            send(exchange, 200, "text/html;charset=UTF-8", page);
        } else {
            send(exchange, 404, "text/plain;charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The OSS SDK's PutObject: the object is kept by path and served afterwards at its public URL. */
    private void storeObject(HttpExchange exchange, String path, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        synchronized (state) {
            state.putFile(path, body, type);
        }
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)).toUpperCase() + "\"";
        exchange.getResponseHeaders().add("ETag", etag);
        exchange.getResponseHeaders().add("x-oss-request-id", Long.toHexString(System.nanoTime()));
        send(exchange, 200, "application/xml", new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
