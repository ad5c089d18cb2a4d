package com.fenmevik.remote.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.fenmevik.remote.stubs.PcStandIn.message;
import static com.fenmevik.remote.stubs.PcStandIn.param;
import static com.fenmevik.remote.stubs.PcStandIn.paramStr;

/**
 * Part of the PC stand-in ({@link PcStandIn}): what the control screens drive on the PC. It keeps,
 * per player, the volume, mute, playback rate, window state, A-B section and subtitle settings, and
 * for the PC its pointer and the text pasted into it, and answers each command from that state
 * (transport commands answer with the player's "state", volume with "volume", A-B with "abrepeat",
 * window commands with "remoconinfo", subtitles with "captioninfo"/"captionsize"/"captionsync",
 * speed with "playrate"; "settinginfo" reports all of it).
 */
public class PlayerControls {
    /** Settings kept for one player. */
    public static class Settings {
        public int volume = 50;
        public int volumeMax;
        public boolean mute;
        public float playrate, rateMin, rateMax, rateStep, rateDefault;
        public boolean fullscreen, minimized;
        public int monitor, aspect;
        public boolean ab;
        public int a = -1, b = -1;
        public boolean caption = true;
        public String captionType = "char";
        public int captionSize = 20;
        public float captionSync = 0;
        public int lcid = 0;
        public String captionFile;
        public int seekValue = 10;

        Settings(boolean audio) {
            volumeMax = audio ? 100 : 150;
            // the video player's rate is a multiple, the audio player's in hundredths
            playrate = audio ? 100 : 1;
            rateMin = audio ? 10 : 0.25f;
            rateMax = audio ? 200 : 4;
            rateStep = audio ? 10 : 0.05f;
            rateDefault = playrate;
        }
    }

    private final PcStandIn pc;
    public final Map<String, Settings> settings = new LinkedHashMap<>();
    /** The PC pointer, its wheel, its pressed buttons and the text pasted by the phone. */
    public int mouseX = 400, mouseY = 300, wheel;
    public boolean leftDown, rightDown;
    public int leftClicks, rightClicks;
    public final StringBuilder typed = new StringBuilder();

    public PlayerControls(PcStandIn pc) {
        this.pc = pc;
        settings.put(PcStandIn.VIDEO, new Settings(false));
        settings.put(PcStandIn.AUDIO, new Settings(true));
    }

    public Settings of(String key) {
        return settings.get(key);
    }

    /** Handles one command; returns false for a command that is not one of these. */
    public synchronized boolean onCommand(PcStandIn.Session s, PcStandIn.Player p, String cmd, JsonObject in) {
        if ("mouse".equals(cmd) || "keyboard".equals(cmd)) {
            pointer(cmd, in);
            return true;
        }
        if (p == null) return false;
        Settings st = settings.get(p.key);
        String action = paramStr(in, "action");
        switch (cmd) {
            case "play":
                p.playstate = "play".equals(p.playstate) ? "pause" : "play";
                s.send(pc.stateMessage(p));
                return true;
            case "stop":
                p.playstate = "stop";
                p.pos = 0;
                s.send(pc.stateMessage(p));
                return true;
            case "prev":
            case "next":
                p.playindex = Math.max(0, p.playindex + ("next".equals(cmd) ? 1 : -1));
                p.pos = 0;
                s.send(pc.stateMessage(p));
                return true;
            case "ff":
            case "rew":
                p.pos = clamp(p.pos + ("ff".equals(cmd) ? st.seekValue : -st.seekValue), 0, p.duration);
                s.send(pc.stateMessage(p));
                return true;
            case "setpos":
                p.pos = clamp(toInt(paramStr(in, "pos"), p.pos), 0, p.duration);
                s.send(pc.stateMessage(p));
                return true;
            case "volume":
                st.volume = clamp(st.volume + ("up".equals(action) ? 5 : "down".equals(action) ? -5 : 0), 0, st.volumeMax);
                JsonObject vol = message("volume", p.key);
                param(vol, "volume", String.valueOf(st.volume));
                param(vol, "mute", st.mute ? "on" : "off");
                s.send(vol);
                return true;
            case "abrepeat":
                int pos = clamp(toInt(paramStr(in, "pos"), p.pos), 0, p.duration);
                if ("seta".equals(action)) {
                    st.ab = true;
                    st.a = pos;
                    if (st.b <= pos) st.b = p.duration;
                } else if ("setb".equals(action)) {
                    st.ab = true;
                    st.b = pos;
                    if (st.a < 0 || st.a >= pos) st.a = 0;
                } else {
                    st.ab = false;
                    st.a = st.b = -1;
                }
                JsonObject ab = message("abrepeat", p.key);
                param(ab, "abrepeat", st.ab ? "on" : "off");
                param(ab, "a", String.valueOf(st.a));
                param(ab, "b", String.valueOf(st.b));
                s.send(ab);
                return true;
            case "settinginfo":
                s.send(settingInfo(p, st));
                return true;
            case "mute":
                st.mute = !st.mute;
                s.send(remoconInfo(p, st));
                return true;
            case "fullscreen":
                st.fullscreen = !st.fullscreen;
                st.minimized = false;
                s.send(remoconInfo(p, st));
                return true;
            case "hide":
                st.minimized = true;
                st.fullscreen = false;
                s.send(remoconInfo(p, st));
                return true;
            case "changemonitor":
                st.monitor = (st.monitor + 1) % 2;
                return true;
            case "aspectratio":
                st.aspect = (st.aspect + 1) % 4;
                return true;
            case "caption":
                st.caption = "show".equals(action);
                return true;
            case "captioninfo":
                s.send(captionInfo(p, st));
                return true;
            case "captionsize":
                st.captionSize = "default".equals(action) ? 20
                        : clamp(st.captionSize + ("up".equals(action) ? 1 : "down".equals(action) ? -1 : 0), 5, 50);
                JsonObject size = message("captionsize", p.key);
                param(size, "size", String.valueOf(st.captionSize));
                param(size, "type", st.captionType);
                s.send(size);
                return true;
            case "captionsync":
                st.captionSync = "default".equals(action) ? 0
                        : st.captionSync + ("ff".equals(action) ? 0.5f : "rew".equals(action) ? -0.5f : 0);
                JsonObject sync = message("captionsync", p.key);
                param(sync, "sync", String.valueOf(st.captionSync));
                s.send(sync);
                return true;
            case "setcaptionlang":
                st.lcid = toInt(paramStr(in, "lcid"), st.lcid);
                return true;
            case "setcaption":
                st.captionFile = paramStr(in, "ppath");
                return true;
            case "setplayrate":
                st.playrate = Math.max(st.rateMin, Math.min(st.rateMax, toFloat(paramStr(in, "playrate"), st.playrate)));
                JsonObject rate = message("playrate", p.key);
                param(rate, "playrate", String.valueOf(st.playrate));
                s.send(rate);
                return true;
            default:
                return false;
        }
    }

    private void pointer(String cmd, JsonObject in) {
        String action = paramStr(in, "action");
        if ("keyboard".equals(cmd)) {
            if ("pastetext".equals(action)) typed.append(paramStr(in, "text"));
            return;
        }
        boolean left = "y".equals(paramStr(in, "lclick")), right = "y".equals(paramStr(in, "rclick"));
        if ("move".equals(action)) {
            mouseX += (int) toFloat(paramStr(in, "dx"), 0);
            mouseY += (int) toFloat(paramStr(in, "dy"), 0);
            wheel += (int) toFloat(paramStr(in, "dz"), 0);
        } else if ("click".equals(action)) {
            if (left) leftClicks++;
            if (right) rightClicks++;
        } else if ("down".equals(action) || "up".equals(action)) {
            boolean down = "down".equals(action);
            if (left) leftDown = down;
            if (right) rightDown = down;
        }
    }

    public JsonObject settingInfo(PcStandIn.Player p, Settings st) {
        JsonObject o = message("settinginfo", p.key);
        param(o, "playrate", range(st.rateMin, st.rateMax, st.rateStep, st.rateDefault, st.playrate, null));
        param(o, "volume", range(0, st.volumeMax, 5, 50, st.volume, null));
        param(o, "mute", st.mute ? "on" : "off");
        param(o, "seekvalue", String.valueOf(st.seekValue));
        if (PcStandIn.VIDEO.equals(p.key)) {
            param(o, "captionsize", range(5, 50, 1, 20, st.captionSize, st.captionType));
            param(o, "captionsync", range(-100, 100, 0.5f, 0, st.captionSync, null));
            param(o, "caption", st.caption ? "show" : "hide");
            param(o, "seektype", "keyframe");
        }
        if (PcStandIn.AUDIO.equals(p.key)) {
            param(o, "repeat", pc.content.repeat);
            param(o, "shuffle", pc.content.shuffle);
            param(o, "eq", pc.content.eqName == null ? "off" : "on");
        }
        return o;
    }

    public JsonObject remoconInfo(PcStandIn.Player p, Settings st) {
        JsonObject o = message("remoconinfo", p.key);
        param(o, "mute", st.mute ? "on" : "off");
        if (PcStandIn.VIDEO.equals(p.key)) {
            param(o, "fullscreen", st.fullscreen ? "on" : "off");
            param(o, "minimized", st.minimized ? "on" : "off");
        }
        return o;
    }

    public JsonObject captionInfo(PcStandIn.Player p, Settings st) {
        JsonObject o = message("captioninfo", p.key);
        param(o, "caption", st.caption ? "show" : "hide");
        param(o, "captionsize", range(5, 50, 1, 20, st.captionSize, st.captionType));
        param(o, "captionsync", range(-100, 100, 0.5f, 0, st.captionSync, null));
        param(o, "changeablelang", "y");
        JsonArray langs = new JsonArray();
        String[][] known = {{"0", "Auto"}, {"1033", "English"}, {"1042", "Korean"}};
        for (String[] l : known) langs.add(lang(l[0], l[1]));
        param(o, "langlist", langs);
        for (String[] l : known) if (l[0].equals(String.valueOf(st.lcid))) param(o, "selectedlang", lang(l[0], l[1]));
        return o;
    }

    private static JsonObject lang(String lcid, String name) {
        JsonObject l = new JsonObject();
        l.addProperty("lcid", lcid);
        l.addProperty("name", name);
        return l;
    }

    private static JsonObject range(float min, float max, float interval, float def, float current, String type) {
        JsonObject r = new JsonObject();
        r.addProperty("min", min);
        r.addProperty("max", max);
        r.addProperty("interval", interval);
        r.addProperty("default", def);
        r.addProperty("current", current);
        if (type != null) r.addProperty("type", type);
        return r;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int toInt(String s, int dflt) {
        try {
            return (int) Float.parseFloat(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static float toFloat(String s, float dflt) {
        try {
            return Float.parseFloat(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}
