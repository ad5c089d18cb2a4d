/*
 * Parses ASX playlist XML, feeds chunked bytes to BinaryDownloader, and parses lyrics XML in a
 * charset given by the caller, then checks each result. The asx helper runs AsxParser over UTF-8
 * bytes and reads the parsed lists back with getResult. The chunk helper builds the
 * BinaryChunkInfo that gives a download its byte range and total size, and it must be set before
 * bytes are appended. The snapshot case writes a real file into StorageUtils' snapshot folder.
 */
package com.fenmevik.remote.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmevik.remote.common.util.StorageUtils;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.connection.socket.download.FileDownloadItem;
import com.fenmevik.remote.data.BinaryChunkInfo;
import com.fenmevik.remote.data.ContentType;
import com.fenmevik.remote.data.LyricsData;
import com.fenmevik.remote.data.PlayList;
import com.fenmevik.remote.data.PlayListItem;
import com.fenmevik.remote.data.PlayListParser;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.parser.AsxParser;
import com.fenmevik.remote.data.parser.LyricsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rules the playlist, snapshot and lyrics jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    /**
     * No handler is set, so the lists are read back with getResult once parse has returned.
     */
    private static PlayListParser asx(String xml) {
        AsxParser parser = new AsxParser();
        parser.setHandler(null);
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser.getResult();
    }

    @Test
    public void asxGivesOnePlayListPerElementWithItsEntries() {
        PlayListParser result = asx("<asx version=\"3.0\"><playlist name=\"Road\" staticname=\"1\">"
                + "<entry playindex=\"4\"><title>One</title><author>Band</author><ref href=\"C:\\m\\One.mp3\"/>"
                + "<duration value=\"03:10\"/></entry><entry><title>Two</title></entry></playlist>"
                + "<playlist name=\"Empty\"/></asx>");
        // Both playlist elements give a PlayList, including the one with no entries.
        assertEquals(2, result.playLists.size());
        PlayList road = result.playLists.get(0);
        assertEquals("Road", road.name);
        assertEquals("1", road.staticName);
        PlayListItem one = road.items.get(0);
        // The title, author, ref href and duration value map to title, artist, path and duration,
        // and the backslashes in the path are kept as written.
        assertEquals(Arrays.asList("One", "Band", "C:\\m\\One.mp3", "03:10"), Arrays.asList(one.title, one.artist, one.path, one.duration));
        // The playindex attribute (4) wins over the entry's position (0).
        assertEquals(4, one.playIndex);
        // Without the PC's index an entry is addressed by its place in the list.
        assertEquals(1, road.items.get(1).index);
        // With no playindex, both index and playIndex are the zero-based position, which is 1 for
        // the second entry.
        assertEquals(1, road.items.get(1).playIndex);
        // A playlist with no entries leaves items null, not empty, so callers must check for null.
        assertNull(result.playLists.get(1).items);

        // Entries straight under the root join the first playlist, even one that had none.
        result = asx("<asx><playlist name=\"A\"/><entry><ref href=\"x.mp4\"/></entry></asx>");
        assertEquals("x.mp4", result.playLists.get(0).items.get(0).path);
        // A document holding no playlist gives a null result rather than an empty one.
        assertNull(asx("<playlists/>"));
    }

    /**
     * startPos and endPos are both inclusive: a range of 0..4 with a total of 5 covers five bytes,
     * as the memory case below shows.
     */
    private static BinaryChunkInfo chunk(String binId, int start, int end, int total) {
        BinaryChunkInfo info = new BinaryChunkInfo();
        info.binId = binId;
        info.startPos = start;
        info.endPos = end;
        info.totalSize = total;
        return info;
    }

    @Test
    public void binaryDownloadTakesItsBytesAndLeavesTheRestOfTheStream() {
        // Playlist content is gathered in memory, not written to a file.
        BinaryDownloader memory = new BinaryDownloader("playlist1", ContentType.PLAYLIST, PlayerType.GOM_AUDIO);
        memory.setChunkInfo(chunk("playlist1", 0, 4, 5));
        // Two of the five bytes have arrived, so nothing is left over (null) and the download is
        // not yet complete.
        assertNull(memory.append(new byte[]{1, 2}));
        assertFalse(memory.isCompleted());
        // Only three more bytes are needed to reach five. The four surplus bytes are handed back
        // so the caller can treat them as the next data on the stream.
        byte[] rest = memory.append(new byte[]{3, 4, 5, 0, 0, 0, 9});
        assertArrayEquals(new byte[]{0, 0, 0, 9}, rest);
        assertTrue(memory.isCompleted());
        assertFalse(memory.isFailed());
        // For an in-memory download the payload holds exactly the five collected bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, ((com.fenmevik.remote.connection.socket.download.AlbumArtPayload) memory.getPayload()).getBytes());

        // A snapshot is written to the snapshot folder under its id, then named .jpg.
        BinaryDownloader file = new BinaryDownloader("42", ContentType.SNAPSHOT, PlayerType.GOM_PLAYER);
        file.setChunkInfo(chunk("42", 0, 2, 3));
        file.append(new byte[]{7, 8, 9});
        assertEquals("42.jpg", ((FileDownloadItem) file.getPayload()).getFileName());
        // The file holds endPos - startPos + 1 = 2 - 0 + 1 = 3 bytes.
        assertEquals(3, new File(StorageUtils.getSnapshotDir(), "42.jpg").length());

        // An id that would leave the folder is refused.
        BinaryDownloader escape = new BinaryDownloader("../x", ContentType.SNAPSHOT, PlayerType.GOM_PLAYER);
        escape.setChunkInfo(chunk("../x", 0, 0, 1));
        escape.append(new byte[]{1});
        // The id "../x" would leave the snapshot folder, so the download is marked failed instead
        // of being written.
        assertTrue(escape.isFailed());
    }

    @Test
    public void lyricsAreReadInTheCharsetThePcNamesAndGroupedByStartTime() {
        // The declaration names euc-kr, but the parser is also given a charset of its own.
        String xml = "<?xml version=\"1.0\" encoding=\"euc-kr\"?><lyrics_reply><head/><body>"
                + "<sync start=\"0\">첫 줄</sync><sync start=\"0\" lang=\"en\">first</sync>"
                + "<sync start=\"5000\" hidden=\"1\">hidden</sync><sync>no start</sync>"
                + "<sync start=\"7000\">둘째 줄</sync></body></lyrics_reply>";
        Charset eucKr = Charset.forName("EUC-KR");
        LyricsData data = new LyricsParser().parse(new ByteArrayInputStream(xml.getBytes(eucKr)), "euc-kr");
        // Only the keys 0 and 7000 remain: the hidden sync at 5000 and the sync with no start are
        // dropped.
        assertEquals(2, data.lyrics.size());
        assertEquals("첫 줄", data.lyrics.get(0)[0].text);
        // Syncs that share a start time share one array, in document order, so the English line
        // comes second.
        assertEquals("first", data.lyrics.get(0)[1].text);
        assertEquals("둘째 줄", data.lyrics.get(7000)[0].text);

        // UTF-8 bytes read as "utf-8" decode correctly even though the declaration says euc-kr.
        LyricsData utf8 = new LyricsParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "utf-8");
        assertEquals("둘째 줄", utf8.lyrics.get(7000)[0].text);
        LyricsData wrong = new LyricsParser().parse(new ByteArrayInputStream(xml.getBytes(eucKr)), "utf-8");
        // EUC-KR bytes read as "utf-8" decode wrongly, which shows that the charset passed in is
        // used, not the declaration.
        assertFalse("둘째 줄".equals(wrong.lyrics.get(7000)[0].text));
    }
}
