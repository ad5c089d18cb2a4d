/*
 * Turns a lyrics_reply XML stream into LyricsData whose body maps each start time to the lyric
 * units that begin then. parse reads the whole stream into one string, strips processing
 * instructions and hands the text to a pull parser. parseLyrics then walks the document, skipping
 * head and song and passing body to parseBody, which builds the map from sync elements read by
 * parseSyncUnit. Any I/O or parse error makes parse return null.
 */
package com.fenmevik.remote.data.parser;

import android.util.SparseArray;
import android.util.Xml;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.LyricsData;
import com.fenmevik.remote.data.LyricsUnit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LyricsParser {
    /**
     * Reads the stream line by line into one string, dropping the line breaks, and always closes
     * the stream; an unknown encoding or a read error yields an empty string.
     */
    private static String readText(InputStream is, String encoding) {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(is, encoding));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {

        } finally {
            try {
                is.close();
            } catch (Exception e) {
                // Ignore
            }
        }

        return "";
    }

    public LyricsParser() {
    }

    /**
     * Must be called with the parser on the body start tag; it returns on body's end tag, because
     * each child is fully consumed by parseSyncUnit or skipElement before the next event.
     */
    private SparseArray<LyricsUnit[]> parseBody(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        SparseArray<LyricsUnit[]> body = new SparseArray<>();

        parser.require(XmlPullParser.START_TAG, null, "body");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("sync")) {
                LyricsUnit unit = parseSyncUnit(parser);
                // Units whose start is -1, as when the start attribute is not a number, or whose
                // hidden is 1 are left out of the map.
                if (unit.start > -1 && unit.hidden != 1) {
                    LyricsUnit units[];
                    LyricsUnit existUnits[] = body.get(unit.start);
                    if (existUnits == null) {
                        units = new LyricsUnit[]{unit};
                    } else {
                        // Units sharing a start time are kept in document order by growing the
                        // array by one: two syncs at start 1500 give an array of length 2 under
                        // key 1500.
                        units = new LyricsUnit[existUnits.length + 1];
                        System.arraycopy(existUnits, 0, units, 0, existUnits.length);
                        units[units.length - 1] = unit;
                    }
                    body.put(unit.start, units);
                }
            } else {
                skipElement(parser);
            }
        }

        return body;
    }

    /**
     * Consumes the current element and everything inside it, leaving the parser on its end tag;
     * for a head element holding one empty child, depth goes 1, 2, 1, 0 and stops at head's end.
     */
    private void skipElement(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public LyricsData parse(InputStream is, String encoding) {
        String str = readText(is, encoding);
        // Removes processing instructions such as the XML declaration, since the text is already
        // decoded and is fed to the parser as characters.
        str = str.replaceAll("<[?]+?[^>]*+[?]?+>", "");

        try {
            StringReader reader = new StringReader(str);
            XmlPullParser parser = Xml.newPullParser();
            parser
                    .setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            // Moves to the first element, which parseLyrics requires to be lyrics_reply; otherwise
            // require throws and parse returns null.
            parser.nextTag();
            return parseLyrics(parser);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the attributes of a sync element into a new unit; start falls back to -1 and hidden
     * and line to 0 when their values are not numbers, and unknown attributes are ignored.
     */
    private LyricsUnit parseSyncUnit(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "sync");
        LyricsUnit unit = new LyricsUnit();
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equals("start")) {
                String str = parser.getAttributeValue(i);
                try {
                    unit.start = StringUtils.parseInt(str, -1);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            } else if (name.equals("hidden")) {
                String str = parser.getAttributeValue(i);
                try {
                    unit.hidden = StringUtils.parseInt(str, 0);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            } else if (name.equals("line")) {
                String str = parser.getAttributeValue(i);
                try {
                    unit.line = StringUtils.parseInt(str, 0);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            } else if (name.equals("lang")) {
                unit.lang = parser.getAttributeValue(i);
            } else if (name.equals("type")) {
                unit.type = parser.getAttributeValue(i);
            }
        }

        // The element's text content is the lyric line
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                unit.text = parser.getText();
            }
        }

        return unit;
    }

    private LyricsData parseLyrics(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "lyrics_reply");
        LyricsData lyrics = new LyricsData();
        // Scans every start tag up to the document's end, so elements other than head, song and
        // body are entered rather than skipped and their children are examined too.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("head") || name.equals("song")) {
                skipElement(parser);
            } else if (name.equals("body")) {
                // A second body element would replace the map built from the first.
                lyrics.lyrics = parseBody(parser);
            }
        }

        return lyrics;
    }
}
