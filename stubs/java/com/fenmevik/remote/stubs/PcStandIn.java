package com.fenmevik.remote.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for the PC side of the app: the PC remote service with its two players (video player
 * "gomplayer", audio player "gomaudio"). It runs on this machine only and speaks the app's protocol:
 * <ul>
 * <li>UDP discovery: a datagram {"cmd":"find"} on the UDP port is answered, unicast to the sender,
 * with {"cmd":"ack","name":..,"port":..,"udid":..}.</li>
 * <li>TCP: packets of a 4-byte big-endian length, one type byte (1) and UTF-8 JSON, both ways.</li>
 * <li>login / recon / auth: answered with cmd "login" and a resultcode ("0" ok, "2" code needed,
 * "4" wrong code); with a pairing code set, a phone that has not paired yet must send it.</li>
 * <li>After login it pushes "run" for both players, a "ping" (expects "pong"), and a "state" of each
 * running player every second from the state it keeps here.</li>
 * </ul>
 * Every command received is logged ({@link #received()}, {@link #await}) for tests. Commands are
 * handled in {@link #onCommand}: add a case there for a new command. Binary replies (playlist,
 * snapshot, album art) go out through {@link Session#sendBinary}.
 *
 * Run as a program: PcStandIn [--udp-port 9999] [--tcp-port 16000] [--name StandIn] [--udid standin-1]
 * [--code 1234 | --pairing] [--relay http://127.0.0.1:8088] [--media DIR]  (--pairing makes up a code and prints it;
 * --relay registers this PC and its code with the web/relay stand-in).
 */
public class PcStandIn {
    public static final String VIDEO = "gomplayer";
    public static final String AUDIO = "gomaudio";
    public static final String REMOTE = "gomremote";

    /** State kept for one player program. */
    public static class Player {
        public final String key;
        public boolean installed = true;
        public boolean running = true;
        public String playstate = "play";
        public int duration = 600;
        public int pos = 0;
        public String title = "sample";
        public String ppath = "C:\\media\\sample.mp4";
        public int playindex = 0;
        public int tabindex = 0;
        public String requiredver = "1.0";
        public String launchedver = "1.0";

        Player(String key) {
            this.key = key;
        }
    }

    public final String name;
    public final String udid;
    private final int udpPortWanted;
    private final int tcpPortWanted;
    /** Pairing code asked for at login, or null when no code is needed. */
    public volatile String pairingCode;
    /** Result code answered to every login when set ("5", "6", "7" ...), else computed. */
    public volatile String forcedLoginResult;
    public volatile String protocolVersion = "1.6";
    /** Period of the "state" pushes in ms; 0 turns them off. */
    public volatile long statePeriodMs = 1000;

    public final Map<String, Player> players = new LinkedHashMap<>();
    /** Volume, speed, window, A-B, subtitles of each player, and the PC pointer: see PlayerControls. */
    public final PlayerControls controls = new PlayerControls(this);
    /** Files of this machine, playlists, snapshots, album art, equalizer, lyrics: see PcContent. */
    public final PcContent content = new PcContent(this);
    /** Power off / sleep / restart countdown and the PC timer: see PcPower. */
    public final PcPower power = new PcPower();
    private final Set<String> pairedUdids = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> restoreCodes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final List<JsonObject> log = new ArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    private DatagramSocket udp;
    private ServerSocket server;
    private volatile boolean running;
    private int pingId = 0;

    public PcStandIn(String name, String udid, int udpPort, int tcpPort, String pairingCode) {
        this.name = name;
        this.udid = udid;
        this.udpPortWanted = udpPort;
        this.tcpPortWanted = tcpPort;
        this.pairingCode = pairingCode;
        players.put(VIDEO, new Player(VIDEO));
        players.put(AUDIO, new Player(AUDIO));
    }

    /** In-process use: UDP and TCP on free ports of the wildcard address. */
    public PcStandIn() {
        this("StandIn", "standin-1", 0, 0, null);
    }

    public synchronized PcStandIn start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(udpPortWanted));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(tcpPortWanted));
        running = true;
        thread("udp", this::udpLoop);
        thread("accept", this::acceptLoop);
        thread("state", this::stateLoop);
        return this;
    }

    public synchronized void stop() {
        running = false;
        if (udp != null) udp.close();
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) s.close();
        sessions.clear();
        content.stop();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return server.getLocalPort();
    }

    /** Number of phones connected by TCP now. */
    public int sessionCount() {
        return sessions.size();
    }

    public Player player(String key) {
        return players.get(key);
    }

    // ---------------------------------------------------------------- log for tests

    /** Every command received so far (UDP and TCP), oldest first. */
    public List<JsonObject> received() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public int count(String cmd) {
        int n = 0;
        for (JsonObject o : received()) if (cmd.equals(str(o, "cmd"))) n++;
        return n;
    }

    /** The last received command named cmd, waiting up to timeoutMs for one; null if none came. */
    public JsonObject await(String cmd, long timeoutMs) {
        return await(cmd, 1, timeoutMs);
    }

    /** Waits until at least n commands named cmd were received; returns the last one or null. */
    public JsonObject await(String cmd, int n, long timeoutMs) {
        return awaitIn(log, o -> cmd.equals(str(o, "cmd")), n, timeoutMs);
    }

    /** Waits until at least n entries of log match; returns the last match or null (also for WebStandIn). */
    static <T> T awaitIn(List<T> log, Predicate<T> match, int n, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                T last = null;
                int found = 0;
                for (T o : log) {
                    if (match.test(o)) {
                        found++;
                        last = o;
                    }
                }
                if (found >= n) return last;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    log.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    private void record(JsonObject o) {
        synchronized (log) {
            log.add(o);
            log.notifyAll();
        }
    }

    // ---------------------------------------------------------------- commands

    /**
     * Handles one command from the app. Add a case for each new command; reply through s.send(..).
     */
    protected void onCommand(Session s, String cmd, JsonObject in) {
        String target = str(in, "targetapp");
        Player p = target == null ? null : players.get(target);
        switch (cmd) {
            case "login":
            case "recon":
                answerLogin(s, in);
                break;
            case "auth":
                if (pairingCode != null && pairingCode.equals(str(in, "authcode"))) {
                    pairedUdids.add(s.udid);
                    sendLoginResult(s, "0");
                } else {
                    sendLoginResult(s, "4");
                }
                break;
            case "run":
                if (p != null) {
                    p.running = true;
                    s.send(runMessage(p));
                }
                break;
            case "pong":
                break;
            case "poweroff":
            case "sleep":
            case "reboot":
            case "exetimer":
                power.onCommand(s, cmd, in);
                break;
            default:
                if (!content.onCommand(s, p, cmd, in)) controls.onCommand(s, p, cmd, in);
                break;
        }
    }

    private void answerLogin(Session s, JsonObject in) {
        String restore = str(in, "restorecode");
        s.udid = str(in, "udid");
        if ("recon".equals(str(in, "cmd")) && restore != null && s.udid == null) {
            for (Map.Entry<String, String> e : restoreCodes.entrySet()) {
                if (restore.equals(e.getValue())) s.udid = e.getKey();
            }
        }
        if (forcedLoginResult != null) {
            sendLoginResult(s, forcedLoginResult);
        } else if (pairingCode != null && !pairedUdids.contains(s.udid)) {
            sendLoginResult(s, "2");
        } else {
            sendLoginResult(s, "0");
        }
    }

    private void sendLoginResult(Session s, String code) {
        JsonObject o = message("login", null);
        o.addProperty("resultcode", code);
        if ("0".equals(code)) {
            String restore = "r-" + Integer.toHexString(new Random().nextInt(0xffff));
            restoreCodes.put(String.valueOf(s.udid), restore);
            Player v = players.get(VIDEO), a = players.get(AUDIO);
            o.addProperty("name", name);
            o.addProperty("restorecode", restore);
            o.addProperty("gomplayerinstalled", v.installed ? "1" : "0");
            o.addProperty("gomaudioinstalled", a.installed ? "1" : "0");
            o.addProperty("gomplayerrequiredver", v.requiredver);
            o.addProperty("gomplayerlaunchedver", v.launchedver);
            o.addProperty("gomaudiorequiredver", a.requiredver);
            o.addProperty("gomaudiolaunchedver", a.launchedver);
            o.addProperty("protocolver", protocolVersion);
        }
        s.send(o);
        if ("0".equals(code)) {
            s.loggedIn = true;
            for (Player p : players.values()) s.send(runMessage(p));
            JsonObject ping = message("ping", null);
            param(ping, "pingid", String.valueOf(++pingId));
            s.send(ping);
        }
    }

    public JsonObject runMessage(Player p) {
        JsonObject o = message("run", p.key);
        o.addProperty("requiredver", p.requiredver);
        o.addProperty("launchedver", p.launchedver);
        param(o, "state", p.running ? "on" : "off");
        return o;
    }

    public JsonObject stateMessage(Player p) {
        JsonObject o = message("state", p.key);
        param(o, "duration", String.valueOf(p.duration));
        param(o, "pos", String.valueOf(p.pos));
        param(o, "playstate", p.playstate);
        param(o, "ppath", p.ppath);
        param(o, "title", p.title);
        param(o, "playindex", String.valueOf(p.playindex));
        param(o, "tabindex", String.valueOf(p.tabindex));
        param(o, "networkdelay", "0");
        return o;
    }

    /** Sends o to every logged-in phone. */
    public void broadcast(JsonObject o) {
        for (Session s : sessions) if (s.loggedIn) s.send(o);
    }

    /** Tells every phone that the PC ends the connection. */
    public void sendDisconnect() {
        broadcast(message("disconnect", null));
    }

    public static JsonObject message(String cmd, String target) {
        JsonObject o = new JsonObject();
        o.addProperty("cmd", cmd);
        if (target != null) o.addProperty("targetapp", target);
        return o;
    }

    /** Puts key=value into o's "param" object (values inside param are strings for the app). */
    public static JsonObject param(JsonObject o, String key, String value) {
        if (!o.has("param")) o.add("param", new JsonObject());
        o.getAsJsonObject("param").addProperty(key, value);
        return o;
    }

    public static JsonObject param(JsonObject o, String key, JsonElement value) {
        if (!o.has("param")) o.add("param", new JsonObject());
        o.getAsJsonObject("param").add(key, value);
        return o;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A value inside "param", or null. */
    public static String paramStr(JsonObject o, String key) {
        return o != null && o.has("param") ? str(o.getAsJsonObject("param"), key) : null;
    }

    // ---------------------------------------------------------------- framing

    /** 4-byte big-endian payload length, type byte 1, UTF-8 JSON. */
    public static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[5 + body.length];
        int n = body.length;
        out[0] = (byte) (n >>> 24);
        out[1] = (byte) (n >>> 16);
        out[2] = (byte) (n >>> 8);
        out[3] = (byte) n;
        out[4] = 1;
        System.arraycopy(body, 0, out, 5, n);
        return out;
    }

    /** Reads one framed packet; returns its JSON text, or null at the end of the stream. */
    public static String readFrame(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        int len;
        try {
            len = d.readInt();
        } catch (java.io.EOFException e) {
            return null;
        }
        int type = d.readUnsignedByte();
        byte[] body = new byte[len];
        d.readFully(body);
        if (type != 1) throw new IOException("unknown packet type " + type);
        return new String(body, StandardCharsets.UTF_8);
    }

    /** One phone connected by TCP (directly or through the relay stand-in). */
    public class Session {
        final Socket socket;
        private final OutputStream out;
        public volatile String udid;
        public volatile boolean loggedIn;
        private int binCount = 0;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public synchronized void send(JsonObject o) {
            write(frame(o.toString()));
        }

        /**
         * Sends bytes as the app's binary download: the announcement {cmd,targetapp,param{binid}},
         * then "bin" {binid,startpos,endpos,totalsize}, then the raw bytes in one piece.
         */
        public synchronized void sendBinary(String cmd, String target, byte[] data) {
            sendBinary(cmd, target, cmd + (++binCount), data);
        }

        /** The same with the binary's id given (a snapshot's file name on the phone). */
        public synchronized void sendBinary(String cmd, String target, String binId, byte[] data) {
            JsonObject announce = message(cmd, target);
            param(announce, "binid", binId);
            JsonObject bin = message("bin", null);
            param(bin, "binid", binId);
            param(bin, "startpos", "0");
            param(bin, "endpos", String.valueOf(data.length - 1));
            param(bin, "totalsize", String.valueOf(data.length));
            byte[] a = frame(announce.toString()), b = frame(bin.toString());
            byte[] all = new byte[a.length + b.length + data.length];
            System.arraycopy(a, 0, all, 0, a.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            System.arraycopy(data, 0, all, a.length + b.length, data.length);
            write(all);
        }

        private void write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void readLoop() {
            try {
                InputStream in = socket.getInputStream();
                String json;
                while ((json = readFrame(in)) != null) {
                    JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                    String cmd = str(o, "cmd");
                    System.out.println("[pc] <- " + json);
                    record(o);
                    if (cmd != null) onCommand(this, cmd, o);
                }
            } catch (Exception e) {
                if (running) System.out.println("[pc] session ended: " + e);
            } finally {
                close();
            }
        }
    }

    // ---------------------------------------------------------------- threads

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                int brace = text.indexOf('{');
                if (brace < 0) continue;
                JsonObject o = JsonParser.parseString(text.substring(brace)).getAsJsonObject();
                System.out.println("[pc] udp <- " + text.substring(brace));
                record(o);
                if ("find".equals(str(o, "cmd"))) {
                    JsonObject ack = message("ack", null);
                    ack.addProperty("name", name);
                    ack.addProperty("port", String.valueOf(tcpPort()));
                    ack.addProperty("udid", udid);
                    byte[] data = ack.toString().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                if (!running) return;
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Session session = new Session(s);
                sessions.add(session);
                thread("session", session::readLoop);
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void stateLoop() {
        while (running) {
            long period = statePeriodMs;
            try {
                Thread.sleep(period > 0 ? period : 200);
            } catch (InterruptedException e) {
                return;
            }
            if (period <= 0) continue;
            for (Player p : players.values()) {
                if (!p.running) continue;
                if ("play".equals(p.playstate)) p.pos = Math.min(p.duration, p.pos + (int) Math.max(1, period / 1000));
                broadcast(stateMessage(p));
            }
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "PcStandIn-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- program

    public static void main(String[] args) throws Exception {
        int udpPort = 9999, tcpPort = 16000;
        String name = "StandIn", udid = "standin-1", code = null, relay = null;
        java.io.File media = new java.io.File(".");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--udp-port": udpPort = Integer.parseInt(args[++i]); break;
                case "--tcp-port": tcpPort = Integer.parseInt(args[++i]); break;
                case "--name": name = args[++i]; break;
                case "--udid": udid = args[++i]; break;
                case "--code": code = args[++i]; break;
                case "--pairing": code = String.format("%04d", new Random().nextInt(10000)); break;
                case "--relay": relay = args[++i]; break;
                case "--media": media = new java.io.File(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        PcStandIn pc = new PcStandIn(name, udid, udpPort, tcpPort, code).start();
        pc.content.mediaRoot = media.getAbsoluteFile();
        System.out.println("PC stand-in \"" + name + "\" (udid " + udid + "): UDP " + pc.udpPort() + ", TCP " + pc.tcpPort());
        if (code != null) System.out.println("Pairing code: " + code);
        if (relay != null) {
            String pin = code != null ? code : String.format("%04d", new Random().nextInt(10000));
            WebStandIn.registerPc(relay, udid, pin, "127.0.0.1", pc.tcpPort());
            System.out.println("Registered with the relay stand-in at " + relay + ", pairing code for the relay: " + pin);
        }
        Thread.currentThread().join();
    }
}
