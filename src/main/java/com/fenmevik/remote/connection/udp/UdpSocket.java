/*
 * Discovers PCs on the local network: a command is broadcast as a UDP datagram to the settings
 * port at the address given by setAddress, and each "ack" reply with a name and nonzero port
 * becomes a PCItem passed to handleResponse. Sending and receiving run through AbstractConnection:
 * readLoop first queues any command sent before sendHandler existed, then blocks receiving until
 * the socket fails. setAddress must come before any send, because sendText logs
 * address.toString().
 */
package com.fenmevik.remote.connection.udp;

import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.data.PCItem;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpSocket extends AbstractConnection<DatagramSocket, Command, PCItem> {
    
    public UdpSocket()
    {
        super("UDPSocket");
    }

    private PCItem parseAck(DatagramPacket recvPacket)
    {
        PCItem ret = null;
        
        byte[] recvData = recvPacket.getData();
        // Only getLength() bytes are decoded, since the shared buffer can still hold bytes from an
        // earlier, longer packet.
        String recvString = new String(recvData, 0, recvPacket.getLength());
        RemoteResponse recvMessage = new RemoteResponse(recvString);
        String cmd = recvMessage.getString("cmd");
        if (!StringUtils.isBlank(cmd) && cmd.equals("ack"))
        {
            // The PC's IP is taken from the packet's sender rather than the JSON.
            String ip = recvPacket.getAddress().getHostAddress();
            String name = recvMessage.getString("name");
            int port = StringUtils.parseInt(recvMessage.getString("port"), 0);
            
            // An ack is accepted only with a non-blank name and a port that parses to nonzero;
            // udid may be null.
            if (!StringUtils.isBlank(name) && port != 0)
            {
                String udid = recvMessage.getString("udid");
                ret = new PCItem(name, null, ip, port, udid, null);
            }
        }
        
        return ret;
    }
    
    // a find sent before the send thread runs is kept and sent when the receive loop starts
    private Command pendingRequest;

    public void send(Command command) {
        if (sendHandler == null) {
            // Only one command is kept: a second send before the send thread exists replaces the
            // first.
            pendingRequest = command;
        } else {
            enqueueRequest(command);
        }
    }

    @Override
    protected DatagramSocket createSocket() {
        
        return createDatagramSocket();
    }
    
    @Override
    protected void connectSocket(DatagramSocket socket) throws IOException {
    }
    
    protected void sendText(Command message)
    {
        byte[] send = message.toBytes();
        
        int port = AppSettings.getInstance().getPort();
        // The port comes from AppSettings on every send, so a changed setting applies to the next
        // packet.
        DatagramPacket dpSend  = new DatagramPacket(send, send.length, address, port);
        try {
            socket.send(dpSend);
        } catch (IOException e) {
            // A failed send is only logged; no disconnect is reported from here.
            e.printStackTrace();
        }
        
        Logger.log(tag, "send packet to " + address.toString() + ":" + port + ", data : " + new String(send));
    }

    @Override
    protected void sendRequest(Command request) {
        sendText(request);
    }
    
    @Override
    protected void closeSocket(DatagramSocket socket) {
        closeDatagramSocket(socket);
    }

    @Override
    protected void sendText(String message) {

        // Same packet building as the Command overload, for callers that already hold the text.
        byte[] send = message.getBytes();
        
        int port = AppSettings.getInstance().getPort();
        DatagramPacket dpSend  = new DatagramPacket(send, send.length, address, port);
        try {
			socket.send(dpSend);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        Logger.log(tag, "send packet to " + address.toString() + ":" + port + ", data : " + message);
    }
    
    protected void closeDatagramSocket(DatagramSocket socket) {
        socket.close();
    }

    private InetAddress address;
    
    public void setAddress(InetAddress addr)
    {
        this.address = addr;
    }
    
    @Override
    protected void readLoop(DatagramSocket socket) {
        // Queuing here, once the send side is running, is what delivers a command sent too early.
        if (pendingRequest != null) {
            enqueueRequest(pendingRequest);
            pendingRequest = null;
        }
        receiveLoop(socket);
    }

    protected void receiveLoop(DatagramSocket ds)
    {
        // Datagrams over 1024 bytes are cut to fit; a fresh DatagramPacket each round resets the
        // usable length to 1024 after a shorter receive.
        byte[] receiveData = new byte[1024];

        while (true) {
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            try {
                ds.receive(receivePacket);
            } catch (IOException e) {
                e.printStackTrace();
                // Any receive error, including the socket being closed, ends the loop and reports
                // a disconnect.
                handleDisconnected(false);
                break;
            }

            String recvString = new String(receivePacket.getData(), 0, receivePacket.getLength());
            Logger.log(tag, "Received response " + recvString);

            PCItem pcInfo = parseAck(receivePacket);
            if (pcInfo != null) {
                // Non-ack or incomplete replies are logged above but otherwise ignored.
                handleResponse(pcInfo);
            }
        }
    }

    protected DatagramSocket createDatagramSocket()
    {
        DatagramSocket ds = null;

        try {
            ds = new DatagramSocket();
            // Broadcast must be enabled to send to a subnet broadcast address. If the constructor
            // fails null is returned; if only setBroadcast fails the socket is still returned.
            ds.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return ds;
    }
}
