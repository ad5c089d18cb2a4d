/*
 * Checks the byte framing of SocketConnection and the line protocol of RelaySocket by playing the
 * remote end on a plain ServerSocket. connect() registers a listener that records each callback as
 * a string in events, starts the connection and accepts it, so tests assert on the exact event
 * order. Frames carry a five-byte header, four bytes of big-endian length then a type byte, before
 * the UTF-8 JSON.
 */
package com.fenmevik.remote;

import static com.fenmevik.remote.NetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.net.http.RelaySocket;
import com.fenmevik.remote.stubs.PcStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Wire rules the LAN and relay connections rest on, against a raw socket peer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
    /**
     * Port 0 lets the system choose a free port; each test instance gets its own server, closed in
     * tearDown.
     */
    private final ServerSocket server = new ServerSocket(0);
    private final List<String> events = new ArrayList<>();
    private SocketConnection connection;

    public ConnectionRulesTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        if (connection != null) connection.closeAndClear();
        server.close();
    }

    private Socket connect(SocketConnection c) throws Exception {
        connection = c;
        c.addListener(new AbstractConnection.ConnectionListener<RemoteResponse>() {
            @Override public void onConnected() { events.add("connected"); }
            // Responses are recorded as cmd:v, so decoding and order are checked in one list.
            @Override public void onResponse(RemoteResponse r) { events.add(r.getCommand() + ":" + r.getParam("v")); }
            @Override public void onConnectFailed(AbstractConnection.ConnectError e) { events.add("failed:" + e); }
            @Override public void onDisconnected(boolean fromClient) { events.add("disconnected"); }
        });
        c.connect();
        // accept blocks until connect() reaches the server; "connected" is then awaited so no
        // bytes are written before the listener knows the link is up.
        Socket peer = server.accept();
        waitFor("connected", 5000, () -> events.contains("connected"));
        return peer;
    }

    private static String packet(String cmd, String v) {
        return "{\"cmd\":\"" + cmd + "\",\"param\":{\"v\":\"" + v + "\"}}";
    }

    @Test
    public void packetsAreLengthPrefixedBigEndianAndReadAcrossSplitsAndJoins() throws Exception {
        Socket peer = connect(new SocketConnection("127.0.0.1", server.getLocalPort()));
        OutputStream out = peer.getOutputStream();
        // "é" is two bytes in UTF-8, so a length counted in characters would be wrong. Writing
        // only the first three bytes cuts inside the header, and the sleep lets the reader see
        // that partial header.
        byte[] a = PcStandIn.frame(packet("a", "é"));
        out.write(a, 0, 3);
        out.flush();
        Thread.sleep(50);
        out.write(a, 3, a.length - 3);
        byte[] b = PcStandIn.frame(packet("b", "2")), c = PcStandIn.frame(packet("c", "3"));
        byte[] bc = new byte[b.length + c.length];
        System.arraycopy(b, 0, bc, 0, b.length);
        System.arraycopy(c, 0, bc, b.length, c.length);
        // b and c go out in one write, so one read can hold two packets that the reader must
        // split.
        out.write(bc);
        out.flush();
        waitFor("three packets", 5000, () -> events.size() >= 4);
        assertEquals(List.of("connected", "a:é", "b:2", "c:3"), events);

        Command command = new Command("play", null);
        command.putParam("pos", "7");
        connection.enqueueRequest(command);
        InputStream in = peer.getInputStream();
        byte[] head = in.readNBytes(5);
        // Big-endian decode: the body {"cmd":"play","param":{"pos":"7"}} is 34 bytes, giving a
        // header of 0,0,0,34 and then type 1.
        int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        assertEquals(1, head[4]);
        assertEquals("{\"cmd\":\"play\",\"param\":{\"pos\":\"7\"}}", new String(in.readNBytes(len), StandardCharsets.UTF_8));
    }

    @Test
    public void aBinPieceNoDownloaderTakesIsSkippedAndReadingGoesOn() throws Exception {
        Socket peer = connect(new SocketConnection("127.0.0.1", server.getLocalPort()));
        OutputStream out = peer.getOutputStream();
        // startpos 0 through endpos 3 covers the four raw bytes written next; with no downloader
        // to take them they must still be consumed so the following frame lines up.
        out.write(PcStandIn.frame("{\"cmd\":\"bin\",\"param\":{\"binid\":\"x\",\"startpos\":\"0\",\"endpos\":\"3\",\"totalsize\":\"4\"}}"));
        out.write(new byte[] {1, 2, 3, 4});
        out.write(PcStandIn.frame(packet("a", "1")));
        out.flush();
        waitFor("packet after the piece", 5000, () -> events.contains("a:1"));
    }

    @Test
    public void aPacketOfAnotherTypeIsSkippedAndReadingGoesOn() throws Exception {
        Socket peer = connect(new SocketConnection("127.0.0.1", server.getLocalPort()));
        OutputStream out = peer.getOutputStream();
        byte[] other = PcStandIn.frame(packet("z", "0"));
        // Byte 4 is the type; 2 instead of 1 makes the reader drop this frame whole, so only b
        // reaches the listener.
        other[4] = 2;
        out.write(other);
        out.write(PcStandIn.frame(packet("b", "2")));
        out.flush();
        waitFor("packet after the other type", 5000, () -> events.contains("b:2"));
        assertEquals(List.of("connected", "b:2"), events);
    }

    @Test
    public void relayConnectHostCodeOutsideTheKnownOnesFails() throws Exception {
        Socket peer = connect(new RelaySocket("127.0.0.1", server.getLocalPort()));
        // The test expects this code to end the connect with the plain FAILED error.
        peer.getOutputStream().write("connecthost,0,144799\n".getBytes(StandardCharsets.US_ASCII));
        peer.getOutputStream().flush();
        waitFor("relay error", 5000, () -> events.contains("failed:FAILED"));
    }

    @Test
    public void relayWrapsPacketsStripsItsLinesAndMapsConnectHostErrors() throws Exception {
        RelaySocket relay = new RelaySocket("127.0.0.1", server.getLocalPort());
        Socket peer = connect(relay);
        relay.connectHost("pc-1");
        relay.enqueueRequest(new Command("login", null));
        InputStream in = peer.getInputStream();
        // The host request, then the start of the relay line that wraps the login; reading stops
        // at the prefix because the rest depends on the frame length.
        String lines = new String(in.readNBytes(("connecthost,0,pc-1\nrelay,0,").length()), StandardCharsets.US_ASCII);
        assertEquals("connecthost,0,pc-1\nrelay,0,", lines);

        OutputStream out = peer.getOutputStream();
        byte[] frame = PcStandIn.frame(packet("x", "1"));
        // The relay answers connecthost with code 0, then a relay line giving the byte count of
        // the frame that follows; the client must strip both lines and hand on only the frame.
        out.write(("connecthost,0,0\nrelay,0," + frame.length + "\n").getBytes(StandardCharsets.US_ASCII));
        out.write(frame);
        out.flush();
        waitFor("relayed packet", 5000, () -> events.contains("x:1"));

        // This code must surface as ALREADY_CONNECTED.
        out.write("connecthost,0,144709\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        waitFor("relay error", 5000, () -> events.contains("failed:ALREADY_CONNECTED"));
    }
}
