package com.fenmevik.remote.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the web servers the app names (placeholder hosts that never resolve): the update
 * check, the IP country check, the launch log, the relay API, and the relay socket. It runs on this
 * machine only; the app reaches it when the system property remote.server.base points at it
 * (e.g. -Dremote.server.base=http://127.0.0.1:8088), which replaces the coded scheme and host.
 * <ul>
 * <li>GET /auth/auth.gom: &lt;root&gt;&lt;min_ver&gt; from {@link #minVersion} (update check).</li>
 * <li>GET /checkip.php: &lt;ROOT&gt;&lt;country&gt; from {@link #country}.</li>
 * <li>GET / (launch log): logged, empty answer.</li>
 * <li>GET /remote/matchPincode.php?pincode=: the udid of the PC registered with that code.</li>
 * <li>GET /remote/getState.php?udids=a,b: state 1 for each registered PC that is online, and the
 * polling period {@link #term}.</li>
 * <li>GET /remote/getRelay.php?udid=: ip/port of the relay socket below.</li>
 * <li>GET /remote/register.php?udid=&amp;pincode=&amp;ip=&amp;port= (stand-in only): a PC stand-in
 * registers itself and its pairing code.</li>
 * </ul>
 * Relay socket (app side): "connecthost,0,&lt;udid&gt;\n" connects it to that PC and is answered
 * "connecthost,0,0\n"; then each app packet comes as "relay,0,&lt;len&gt;\n" + len bytes and goes to
 * the PC; "ping,0\n" is counted; each PC packet goes to the app behind a "relay,0,&lt;len&gt;\n" line
 * (a binary after "bin" follows raw). With {@link #failing} set, every HTTP request gets a 500. Return codes: relay API 144609 (pin code not found) and 144610
 * (udid not found); relay socket 144706 (PC not found).
 *
 * Run as a program: WebStandIn [--port 8088] [--relay-port 0] [--min-ver 1.0] [--country us] [--term 30]
 */
public class WebStandIn {
    /** A PC that registered. */
    public static class Pc {
        public final String udid, pincode, host;
        public final int port;
        public volatile boolean online = true;

        Pc(String udid, String pincode, String host, int port) {
            this.udid = udid;
            this.pincode = pincode;
            this.host = host;
            this.port = port;
        }
    }

    public volatile String minVersion = "1.0";
    public volatile String country = "us";
    public volatile int term = 30;
    /** When set, every HTTP request is answered 500 (a server that fails). */
    public volatile boolean failing;
    /** When set, each HTTP request waits (at most 5 s) for it to count down before it is answered. */
    public volatile CountDownLatch hold;
    /** When set, every HTTP request is answered with this body in place of its own. */
    public volatile String replyBody;

    private final int httpPortWanted;
    private final int relayPortWanted;
    private HttpServer http;
    private ServerSocket relay;
    private volatile boolean running;
    private final Map<String, Pc> pcs = Collections.synchronizedMap(new LinkedHashMap<String, Pc>());
    private final List<String> log = new ArrayList<>();

    private static WebStandIn shared;

    public WebStandIn(int httpPort, int relayPort) {
        this.httpPortWanted = httpPort;
        this.relayPortWanted = relayPort;
    }

    /**
     * One instance per JVM for tests: started on free ports, and remote.server.base set to it
     * (the app reads that setting once).
     */
    public static synchronized WebStandIn shared() throws IOException {
        if (shared == null) {
            shared = new WebStandIn(0, 0).start();
            if (System.getProperty("remote.server.base") == null) {
                System.setProperty("remote.server.base", shared.base());
            }
        }
        return shared;
    }

    public synchronized WebStandIn start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPortWanted), 0);
        http.createContext("/", this::handle);
        http.start();
        relay = new ServerSocket();
        relay.bind(new InetSocketAddress("127.0.0.1", relayPortWanted));
        running = true;
        thread("relay-accept", this::acceptLoop);
        return this;
    }

    public synchronized void stop() {
        running = false;
        if (http != null) http.stop(0);
        try {
            if (relay != null) relay.close();
        } catch (IOException ignored) {
        }
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    public void register(String udid, String pincode, String host, int port) {
        pcs.put(udid, new Pc(udid, pincode, host, port));
    }

    /** Registers a PC with a running web stand-in at base (used by PcStandIn --relay). */
    public static void registerPc(String base, String udid, String pincode, String host, int port) throws IOException {
        URL url = new URL(base + "/remote/register.php?udid=" + udid + "&pincode=" + pincode + "&ip=" + host + "&port=" + port);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (c.getResponseCode() != 200) throw new IOException("register failed: " + c.getResponseCode());
        c.disconnect();
    }

    // ---------------------------------------------------------------- log for tests

    /** Everything received: HTTP requests as "GET /path?query", relay lines as they came. */
    public List<String> received() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public int count(String prefix) {
        int n = 0;
        for (String s : received()) if (s.startsWith(prefix)) n++;
        return n;
    }

    /** Waits until at least n entries start with prefix; returns the last such entry or null. */
    public String await(String prefix, int n, long timeoutMs) {
        return PcStandIn.awaitIn(log, s -> s.startsWith(prefix), n, timeoutMs);
    }

    private void record(String entry) {
        System.out.println("[web] " + entry);
        synchronized (log) {
            log.add(entry);
            log.notifyAll();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        record("GET " + path + (query == null ? "" : "?" + query));
        Map<String, String> q = parseQuery(query);
        CountDownLatch h = hold;
        if (h != null) {
            try {
                h.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        if (failing) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        String body;
        switch (path) {
            case "/auth/auth.gom":
                body = "<root><max_ver>" + minVersion + "</max_ver><min_ver>" + minVersion
                        + "</min_ver><app_link></app_link><close_ad>0</close_ad></root>";
                break;
            case "/checkip.php":
                body = "<ROOT><country>" + country + "</country></ROOT>";
                break;
            case "/remote/register.php":
                register(q.get("udid"), q.get("pincode"), q.get("ip"), Integer.parseInt(q.get("port")));
                body = "<root><retVal>0</retVal></root>";
                break;
            case "/remote/matchPincode.php": {
                Pc found = null;
                synchronized (pcs) {
                    for (Pc pc : pcs.values()) if (pc.pincode != null && pc.pincode.equals(q.get("pincode"))) found = pc;
                }
                body = found == null ? "<root><retVal>144609</retVal></root>"
                        : "<root><retVal>0</retVal><udid>" + found.udid + "</udid><state>" + (found.online ? 1 : 0) + "</state></root>";
                break;
            }
            case "/remote/getState.php": {
                StringBuilder sb = new StringBuilder("<root><retVal>0</retVal><term>" + term + "</term>");
                String udids = q.get("udids");
                for (String udid : udids == null ? new String[0] : udids.split(",")) {
                    Pc pc = pcs.get(udid);
                    sb.append("<result><retVal>").append(pc == null ? 144610 : 0).append("</retVal><udid>").append(udid)
                            .append("</udid><state>").append(pc != null && pc.online ? 1 : 0).append("</state></result>");
                }
                body = sb.append("</root>").toString();
                break;
            }
            case "/remote/getRelay.php": {
                Pc pc = pcs.get(q.get("udid"));
                body = pc == null ? "<root><retVal>144610</retVal></root>"
                        : "<root><retVal>0</retVal><ip>127.0.0.1</ip><port>" + relayPort() + "</port></root>";
                break;
            }
            case "/":
                body = "";
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        if (replyBody != null) body = replyBody;
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    // ---------------------------------------------------------------- relay socket

    private void acceptLoop() {
        while (running) {
            try {
                final Socket app = relay.accept();
                thread("relay-app", () -> relayApp(app));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void relayApp(Socket app) {
        Socket pcSocket = null;
        try {
            InputStream in = new BufferedInputStream(app.getInputStream());
            OutputStream appOut = app.getOutputStream();
            OutputStream pcOut = null;
            String line;
            while ((line = readLine(in)) != null) {
                record(line);
                String[] f = line.split(",");
                if (f[0].equals("connecthost") && f.length >= 3 && pcSocket == null) {
                    Pc pc = pcs.get(f[2]);
                    if (pc == null) {
                        writeLine(appOut, "connecthost,0,144706");
                        continue;
                    }
                    pcSocket = new Socket(pc.host, pc.port);
                    pcOut = pcSocket.getOutputStream();
                    writeLine(appOut, "connecthost,0,0");
                    final Socket ps = pcSocket;
                    thread("relay-pc", () -> pumpFromPc(ps, app));
                } else if (f[0].equals("relay") && f.length >= 3) {
                    byte[] packet = new byte[Integer.parseInt(f[2].trim())];
                    new DataInputStream(in).readFully(packet);
                    if (pcOut != null) {
                        pcOut.write(packet);
                        pcOut.flush();
                    }
                }
            }
        } catch (IOException e) {
            // the app went away
        } finally {
            close(app);
            close(pcSocket);
        }
    }

    private void pumpFromPc(Socket pc, Socket app) {
        try {
            InputStream in = pc.getInputStream();
            OutputStream out = app.getOutputStream();
            String json;
            while ((json = PcStandIn.readFrame(in)) != null) {
                byte[] frame = PcStandIn.frame(json);
                ByteArrayOutputStream unit = new ByteArrayOutputStream();
                unit.write(("relay,0," + frame.length + "\n").getBytes(StandardCharsets.US_ASCII));
                unit.write(frame);
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                if ("bin".equals(PcStandIn.str(o, "cmd"))) {
                    int start = Integer.parseInt(PcStandIn.paramStr(o, "startpos"));
                    int end = Integer.parseInt(PcStandIn.paramStr(o, "endpos"));
                    byte[] raw = new byte[end - start + 1];
                    new DataInputStream(in).readFully(raw);
                    unit.write(raw);
                }
                out.write(unit.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the PC went away
        } finally {
            close(app);
            close(pc);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') return b.toString("US-ASCII");
            b.write(c);
        }
        return b.size() > 0 ? b.toString("US-ASCII") : null;
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "WebStandIn-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- program

    public static void main(String[] args) throws Exception {
        int port = 8088, relayPort = 0;
        WebStandIn web = null;
        String minVer = null, country = null, term = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--relay-port": relayPort = Integer.parseInt(args[++i]); break;
                case "--min-ver": minVer = args[++i]; break;
                case "--country": country = args[++i]; break;
                case "--term": term = args[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        web = new WebStandIn(port, relayPort);
        if (minVer != null) web.minVersion = minVer;
        if (country != null) web.country = country;
        if (term != null) web.term = Integer.parseInt(term);
        web.start();
        System.out.println("Web/relay stand-in: " + web.base() + " (relay socket 127.0.0.1:" + web.relayPort()
                + "); start the app with -Dremote.server.base=" + web.base());
        Thread.currentThread().join();
    }
}
