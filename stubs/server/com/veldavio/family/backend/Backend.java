/*
 * Stand-in for the app's backend, which can't be had: the API server that the code names under many host names on
 * port 21410, the image host static.example:21440 and the OSS buckets. It is test code, never shipped. It listens on
 * 127.0.0.1:21410 over TLS, where the test hosts file (stubs/hosts) sends every API host name, with a certificate for
 * those names that the build makes in the trust store that the JVM names (-Djavax.net.ssl.trustStore); the multipart
 * uploads come there in plain HTTP. Plain HTTP (images, voice clips, pages, OSS) reaches it on 127.0.0.1:21440 as
 * the JVM's HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort). Requests are routed on the path, whatever the host.
 * State lives in memory, loaded at start from stubs/server/seed.json; every answer is computed from that state and
 * the request, in the envelope {resultStatus, resultData, errorMessage, errorCode}.
 */
package com.veldavio.family.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    public static final int PORT = 21410;
    /** Plain HTTP, the JVM's HTTP proxy. */
    public static final int PLAIN_PORT = 21440;

    static final ObjectMapper JSON = new ObjectMapper();

    private static Backend instance;

    /** The listeners' and the port relay's threads. */
    private static final ExecutorService THREADS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });

    interface Route {
        Object answer(Call call) throws Exception;
    }

    final State state;
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;
    private final AtomicInteger open = new AtomicInteger();
    /** When a call last ended, or bytes of one not yet at a listener (a TLS handshake, say) last came in. */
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
                InetAddress loopback = InetAddress.getLoopbackAddress();
                HttpsServer tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
                tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
                HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, PLAIN_PORT), 50);
                for (HttpServer listener : new HttpServer[] {tls, plain}) {
                    listener.createContext("/", this::handle);
                    listener.setExecutor(THREADS);
                    listener.start();
                }
                ServerSocket front = new ServerSocket(PORT, 50, loopback);
                Thread relay = new Thread(() -> relay(front, tls.getAddress().getPort()), "backend-stand-in-front");
                relay.setDaemon(true);
                relay.start();
                server = tls;
            } catch (Exception e) {
                throw new IllegalStateException("The backend stand-in cannot listen on " + PORT + "/" + PLAIN_PORT, e);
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
            throw new IllegalStateException("The backend stand-in cannot listen on " + PORT + "/" + PLAIN_PORT);
        }
        System.out.println("[backend] stand-in listening on 127.0.0.1:" + PORT + " (TLS) and :" + PLAIN_PORT);
    }

    /**
     * Port 21410 takes TLS, and also plain HTTP from the multipart uploads, whose Apache HttpClient can't run TLS on
     * this host (android-all's own org.apache.http.conn.ssl.SSLSocketFactory hides httpclient's). A TLS connection
     * starts with a handshake record (0x16): such connections go to the TLS listener, the others to the plain one.
     */
    private void relay(ServerSocket front, int tlsPort) {
        while (true) {
            try {
                Socket client = front.accept();
                THREADS.execute(() -> {
                    try (Socket c = client) {
                        PushbackInputStream in = new PushbackInputStream(c.getInputStream());
                        int first = in.read();
                        if (first < 0) {
                            return;
                        }
                        in.unread(first);
                        int port = first == 0x16 ? tlsPort : PLAIN_PORT;
                        try (Socket back = new Socket(InetAddress.getLoopbackAddress(), port)) {
                            THREADS.execute(() -> copy(in, back, true));
                            copy(back.getInputStream(), c, false);
                        }
                    } catch (IOException e) {
                        // the client went away
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void copy(InputStream from, Socket to, boolean fromClient) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                if (fromClient) {
                    lastClosed = System.currentTimeMillis();
                }
                to.getOutputStream().write(buffer, 0, n);
            }
            if (fromClient) {
                to.shutdownOutput();
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    /** TLS with the key and certificate that scripts/stand-in-certificate.sh made in the JVM's trust store. */
    private static SSLContext tlsContext() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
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

    /** True when no call is open, and none has ended or sent bytes in the last {@code millis} ms (tests wait on it). */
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
            if (route != null && !(exchange instanceof HttpsExchange) && !"/v1/common/upload".equals(path)) {
                // The API answers over TLS only, so no access token goes in clear; the uploads come in plain (relay).
                send(exchange, 403, "text/plain;charset=UTF-8", "TLS only".getBytes(StandardCharsets.UTF_8));
            } else if (route != null) {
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
