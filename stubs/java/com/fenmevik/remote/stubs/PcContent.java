/*
 * onCommand dispatches each command by name and returns false for ones it does not handle. List
 * changes run under this object's lock and end with pushPlaylist, which sends the whole list again
 * as ASX through sendBinary. play broadcasts the new player state to every session. The lyrics
 * HTTP server is created on the first lyricsUrl call and is shut down only by stop.
 */
package com.fenmevik.remote.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import static com.fenmevik.remote.stubs.PcStandIn.message;
import static com.fenmevik.remote.stubs.PcStandIn.param;
import static com.fenmevik.remote.stubs.PcStandIn.paramStr;

/**
 * Part of the PC stand-in ({@link PcStandIn}): the PC's files and the players' lists. It lists and
 * searches a real folder of this machine ({@link #mediaRoot}, "--media DIR"; the PC's only root),
 * keeps the video player's playlist and the audio player's playlist tabs, and answers from that
 * state: "navi", "search", "playwithplaylist", "addtoplaylist", "playplayitem", "removeplayitem",
 * "changeplayorder", "opentab", "renametab", "removetab" ("playlist" goes out as ASX bytes through
 * the binary download framing after every change), "capture" (a small JPEG it draws, sent as the
 * snapshot download), "albumart" (a small JPEG for the playing song), "eqpresetlist"/"seteqpreset",
 * "repeat"/"shuffle", and "lyricsyncupdate" (a URL of lyrics it serves over HTTP on loopback,
 * timed along the song's duration).
 */
public class PcContent {
    static final List<String> VIDEO_EXT = Arrays.asList("mp4", "avi", "mkv", "wmv", "mov");
    static final List<String> AUDIO_EXT = Arrays.asList("mp3", "wav", "flac", "ogg", "m4a", "wma");
    static final List<String> CAPTION_EXT = Arrays.asList("smi", "srt", "sub", "ass");

    /** One playlist tab of the audio player. */
    public static class Tab {
        public String name;
        public String staticName = "0";
        public final List<String> items = new ArrayList<>();

        public Tab(String name) {
            this.name = name;
        }
    }

    private final PcStandIn pc;
    /**
     * The folder the PC shows as its one root ("$(video)", "$(music)" or "$(documents)" by listing
     * type; paths below it are "/a/b"); null lists no root.
     */
    public volatile File mediaRoot;
    public final List<String> videoList = new ArrayList<>();
    public final List<Tab> audioTabs = new ArrayList<>();
    public final List<String> eqPresets = new ArrayList<>(Arrays.asList("Classic", "Rock", "Pop", "Jazz"));
    public volatile String eqName;
    public volatile String repeat = "off";
    public volatile String shuffle = "off";
    /** "new" serves lyrics as UTF-8; any other flag serves them as EUC-KR. */
    public volatile String lyricsServerFlag = "new";
    /** Lines of lyrics per song, each shown for this many ms. */
    public volatile int lyricsLineMs = 5000;
    private HttpServer http;
    private int captures;

    PcContent(PcStandIn pc) {
        this.pc = pc;
        audioTabs.add(new Tab("Default"));
    }

    /** Handles the commands of files and lists; false for any other command. */
    boolean onCommand(PcStandIn.Session s, PcStandIn.Player p, String cmd, JsonObject in) {
        boolean audio = p != null && PcStandIn.AUDIO.equals(p.key);
        switch (cmd) {
            case "navi":
                s.send(navi(p, paramStr(in, "root"), paramStr(in, "rpath"), paramStr(in, "type")));
                return true;
            case "search":
                s.send(search(p, in));
                return true;
            case "searchcancel":
                return true;
            case "playlist":
                if (p != null) s.sendBinary("playlist", p.key, asx(audio).getBytes(StandardCharsets.UTF_8));
                return true;
            case "playwithplaylist": {
                List<String> paths = strings(in, "ppathlist");
                synchronized (this) {
                    List<String> list = audio ? tab(p.tabindex < 0 ? 0 : p.tabindex).items : videoList;
                    list.clear();
                    list.addAll(paths);
                }
                if (p != null && !paths.isEmpty()) {
                    // A player that is not running is started first.
                    if (!p.running) {
                        p.running = true;
                        s.send(pc.runMessage(p));
                    }
                    play(p, audio ? Math.max(p.tabindex, 0) : 0, 0);
                }
                pushPlaylist(s, p, audio);
                return true;
            }
            case "addtoplaylist": {
                List<String> paths = strings(in, "ppathlist");
                synchronized (this) {
                    if (audio) {
                        for (String t : strings(in, "tabindices")) tab(Integer.parseInt(t)).items.addAll(paths);
                    } else {
                        videoList.addAll(paths);
                    }
                }
                pushPlaylist(s, p, audio);
                return true;
            }
            case "playplayitem":
                if (p != null) {
                    if (audio) {
                        play(p, Integer.parseInt(paramStr(in, "tabindex")), Integer.parseInt(paramStr(in, "playindex")));
                    } else {
                        play(p, 0, videoList.indexOf(paramStr(in, "ppath")));
                    }
                }
                return true;
            case "removeplayitem":
                synchronized (this) {
                    if (audio) {
                        tab(Integer.parseInt(paramStr(in, "tabindex"))).items.remove(Integer.parseInt(paramStr(in, "playindex")));
                    } else {
                        videoList.remove(paramStr(in, "ppath"));
                    }
                }
                pushPlaylist(s, p, audio);
                return true;
            case "changeplayorder":
                synchronized (this) {
                    int order = Integer.parseInt(paramStr(in, "order"));
                    List<String> list = audio ? tab(Integer.parseInt(paramStr(in, "tabindex"))).items : videoList;
                    int from = audio ? Integer.parseInt(paramStr(in, "playindex")) : list.indexOf(paramStr(in, "ppath"));
                    if (from >= 0 && order >= 0 && order < list.size()) list.add(order, list.remove(from));
                }
                pushPlaylist(s, p, audio);
                return true;
            case "opentab": {
                String name = paramStr(in, "name");
                synchronized (this) {
                    audioTabs.add(new Tab(name));
                }
                JsonObject o = message("opentab", PcStandIn.AUDIO);
                param(o, "name", name);
                s.send(o);
                return true;
            }
            case "renametab":
                synchronized (this) {
                    tab(Integer.parseInt(paramStr(in, "tabindex"))).name = paramStr(in, "name");
                }
                return true;
            case "removetab":
                synchronized (this) {
                    audioTabs.remove(Integer.parseInt(paramStr(in, "tabindex")));
                }
                return true;
            case "capture":
                if (p != null) {
                    String uid = paramStr(in, "fileuid");
                    s.sendBinary("capture", p.key, uid != null ? uid : "capture" + captures, jpeg(p.title + " #" + (++captures), 64, 36));
                }
                return true;
            case "albumart":
                if (p != null) s.sendBinary("albumart", p.key, jpeg(p.title, 48, 48));
                return true;
            case "eqpresetlist": {
                JsonObject o = message("eqpresetlist", PcStandIn.AUDIO);
                JsonArray list = new JsonArray();
                for (String e : eqPresets) list.add(e);
                param(o, "presetlist", list);
                param(o, "name", eqName == null ? "" : eqName);
                param(o, "eq", eqName == null ? "off" : "on");
                s.send(o);
                return true;
            }
            case "seteqpreset": {
                int index = Integer.parseInt(paramStr(in, "presetindex"));
                eqName = index < 0 ? null : eqPresets.get(index);
                JsonObject o = message("seteqpreset", PcStandIn.AUDIO);
                param(o, "name", eqName == null ? "" : eqName);
                param(o, "eq", eqName == null ? "off" : "on");
                s.send(o);
                return true;
            }
            case "repeat": {
                repeat = "off".equals(repeat) ? "all" : "all".equals(repeat) ? "song" : "off";
                JsonObject o = message("repeat", PcStandIn.AUDIO);
                param(o, "repeat", repeat);
                s.send(o);
                return true;
            }
            case "shuffle": {
                shuffle = "on".equals(shuffle) ? "off" : "on";
                JsonObject o = message("shuffle", PcStandIn.AUDIO);
                param(o, "shuffle", shuffle);
                s.send(o);
                return true;
            }
            case "lyricsyncupdate": {
                PcStandIn.Player a = pc.player(PcStandIn.AUDIO);
                JsonObject o = message("lyricsyncupdate", PcStandIn.AUDIO);
                if (a.running && a.title != null && !a.title.isEmpty()) {
                    param(o, "serverflag", lyricsServerFlag);
                    param(o, "url", lyricsUrl(a.title));
                } else {
                    param(o, "serverflag", "err");
                }
                s.send(o);
                return true;
            }
            default:
                return false;
        }
    }

    /** Plays entry index of a list: the player's state follows, and every phone is told. */
    private void play(PcStandIn.Player p, int tab, int index) {
        boolean audio = PcStandIn.AUDIO.equals(p.key);
        String path;
        synchronized (this) {
            List<String> list = audio ? tab(tab).items : videoList;
            if (index < 0 || index >= list.size()) return;
            path = list.get(index);
        }
        p.tabindex = audio ? tab : 0;
        p.playindex = index;
        // The audio player reports its place by tab and index only.
        p.ppath = audio ? "" : path;
        p.title = baseName(path);
        p.pos = 0;
        p.playstate = "play";
        pc.broadcast(pc.stateMessage(p));
    }

    private void pushPlaylist(PcStandIn.Session s, PcStandIn.Player p, boolean audio) {
        if (p != null) s.sendBinary("playlist", p.key, asx(audio).getBytes(StandardCharsets.UTF_8));
    }

    private Tab tab(int index) {
        return audioTabs.get(index);
    }

    /** The lists as an ASX document: one playlist element a list, one entry a file. */
    public synchronized String asx(boolean audio) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<asx version=\"3.0\">\n");
        if (audio) {
            for (Tab t : audioTabs) appendList(b, t.name, t.staticName, t.items);
        } else {
            appendList(b, "Playlist", "0", videoList);
        }
        return b.append("</asx>\n").toString();
    }

    private void appendList(StringBuilder b, String name, String staticName, List<String> items) {
        b.append(" <playlist name=\"").append(xml(name)).append("\" staticname=\"").append(staticName).append("\">\n");
        for (int i = 0; i < items.size(); i++) {
            String path = items.get(i);
            b.append("  <entry playindex=\"").append(i).append("\"><title>").append(xml(baseName(path)))
                    .append("</title><author>Stand-in</author><ref href=\"").append(xml(path))
                    .append("\"/><duration value=\"00:03:00\"/></entry>\n");
        }
        b.append(" </playlist>\n");
    }

    // ---------------------------------------------------------------- files

    private JsonObject navi(PcStandIn.Player p, String root, String rpath, String type) {
        JsonObject o = message("navi", p == null ? null : p.key);
        JsonArray files = new JsonArray();
        if (rpath == null) rpath = "";
        boolean atRoot = root == null || "$(default)".equals(root) || "$(root)".equals(root);
        if (atRoot) {
            if (mediaRoot != null) {
                // The root entry's ppath is the token, which the phone shows by its own title.
                JsonObject e = entry("folder", mediaRoot.getName(), mediaRoot, token(type), "");
                e.addProperty("ppath", token(type));
                files.add(e);
            }
            param(o, "naviroot", "$(root)");
            param(o, "navirpath", "");
            param(o, "searchable", "n");
        } else {
            File dir = resolve(rpath);
            int slash = rpath.lastIndexOf('/');
            files.add(entry("dots", "..", dir == null ? null : dir.getParentFile(), rpath.isEmpty() ? "$(root)" : root,
                    slash < 0 ? "" : rpath.substring(0, slash)));
            File[] list = dir != null ? dir.listFiles() : null;
            if (list != null) {
                Arrays.sort(list);
                for (File f : list) {
                    String child = rpath + "/" + f.getName();
                    if (f.isDirectory()) {
                        files.add(entry("folder", f.getName(), f, root, child));
                    } else if (matches(f, type)) {
                        files.add(entry(ext(f.getName()), f.getName(), f, root, child));
                    }
                }
            }
            param(o, "naviroot", root);
            param(o, "navirpath", rpath);
            param(o, "searchable", "y");
        }
        param(o, "totalcount", String.valueOf(files.size()));
        param(o, "type", type == null ? "all" : type);
        param(o, "files", files);
        return o;
    }

    private JsonObject search(PcStandIn.Player p, JsonObject in) {
        String word = paramStr(in, "searchword");
        String type = paramStr(in, "type");
        String rpath = paramStr(in, "rpath");
        JsonArray files = new JsonArray();
        File dir = resolve(rpath == null ? "" : rpath);
        if (dir != null && word != null) {
            find(dir, paramStr(in, "root"), rpath == null ? "" : rpath, word.toLowerCase(Locale.ROOT), type, files);
        }
        JsonObject o = message("search", p == null ? null : p.key);
        param(o, "searchid", paramStr(in, "searchid"));
        param(o, "files", files);
        param(o, "moredata", "n");
        param(o, "totalcount", String.valueOf(files.size()));
        return o;
    }

    private void find(File dir, String root, String rpath, String word, String type, JsonArray out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            String child = rpath + "/" + f.getName();
            if (f.isDirectory()) {
                find(f, root, child, word, type, out);
            } else if (matches(f, type) && f.getName().toLowerCase(Locale.ROOT).contains(word)) {
                out.add(entry(ext(f.getName()), f.getName(), f, root, child));
            }
        }
    }

    /** The folder rpath names under the media root, or null if it leaves the root. */
    private File resolve(String rpath) {
        if (mediaRoot == null) return null;
        try {
            File f = new File(mediaRoot, rpath).getCanonicalFile();
            String base = mediaRoot.getCanonicalPath();
            return f.getPath().equals(base) || f.getPath().startsWith(base + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The PC's root token of the media folder for a listing type. */
    private static String token(String type) {
        return "audio".equals(type) ? "$(music)" : "all".equals(type) ? "$(documents)" : "$(video)";
    }

    private static boolean matches(File f, String type) {
        String e = ext(f.getName());
        if ("video".equals(type)) return VIDEO_EXT.contains(e);
        if ("audio".equals(type)) return AUDIO_EXT.contains(e);
        if ("caption".equals(type)) return CAPTION_EXT.contains(e);
        return true;
    }

    private static JsonObject entry(String filetype, String name, File file, String root, String rpath) {
        JsonObject e = new JsonObject();
        e.addProperty("filename", name);
        e.addProperty("filetype", filetype);
        e.addProperty("filesize", file != null && file.isFile() ? file.length() : 0);
        e.addProperty("ppath", file != null ? file.getAbsolutePath() : "");
        e.addProperty("root", root);
        e.addProperty("rpath", rpath);
        return e;
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "file" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String baseName(String path) {
        String n = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private static List<String> strings(JsonObject in, String key) {
        List<String> out = new ArrayList<>();
        JsonObject param = in.getAsJsonObject("param");
        JsonElement e = param == null ? null : param.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        }
        return out;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- images and lyrics

    /** A small JPEG: a colour from the text, with the text drawn on it. */
    static byte[] jpeg(String text, int w, int h) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(String.valueOf(text).hashCode() & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(text), 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private synchronized String lyricsUrl(String title) {
        if (http == null) {
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            http.createContext("/lyrics", exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                String song = "";
                for (String kv : query == null ? new String[0] : query.split("&")) {
                    if (kv.startsWith("song=")) song = java.net.URLDecoder.decode(kv.substring(5), "UTF-8");
                }
                Charset cs = "new".equals(lyricsServerFlag) ? StandardCharsets.UTF_8 : Charset.forName("EUC-KR");
                byte[] body = lyrics(song, pc.player(PcStandIn.AUDIO).duration).getBytes(cs);
                exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=" + cs.name());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            });
            http.start();
        }
        try {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/lyrics?song="
                    + java.net.URLEncoder.encode(title, "UTF-8") + "&alias=standin&fmt=xml";
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lyrics of a song: one line every lyricsLineMs over its duration (seconds). */
    String lyrics(String song, int durationSec) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?>\n<lyrics_reply><head/><body>\n");
        int line = 0;
        for (int t = 0; t < durationSec * 1000; t += lyricsLineMs) {
            b.append("<sync start=\"").append(t).append("\">").append(xml(song)).append(" 가사 ").append(++line).append("</sync>\n");
        }
        return b.append("</body></lyrics_reply>\n").toString();
    }

    void stop() {
        if (http != null) http.stop(0);
    }
}
