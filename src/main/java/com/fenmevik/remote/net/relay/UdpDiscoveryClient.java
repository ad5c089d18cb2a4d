package com.fenmevik.remote.net.relay;

import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.net.Connection;
import com.fenmevik.remote.net.Request;
import com.fenmevik.remote.net.command.CommandMessage;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpDiscoveryClient extends Connection {
    
    public UdpDiscoveryClient()
    {
        super("UDPSocket");
    }

    private PCItem parseAck(DatagramPacket recvPacket)
    {
        PCItem ret = null;
        
        byte[] recvData = recvPacket.getData();
        String recvString = new String(recvData);
        CommandMessage recvMessage = new CommandMessage(recvString);
        String cmd = recvMessage.getString("cmd");
        if (!StringUtils.isBlank(cmd) && cmd.equals("ack"))
        {
            String ip = recvPacket.getAddress().getHostAddress();
            String name = recvMessage.getString("name");
            int port = StringUtils.parseIntOr(recvMessage.getString("port"), 0);
            
            if (!StringUtils.isBlank(name) && port != 0)
            {
                String udid = recvMessage.getString("udid");
                ret = new PCItem(name, null, ip, port, udid, null);
            }
        }
        
        return ret;
    }
    
    @Override
    protected Closeable createSocket() {
        
        return createSocket2();
    }
    
    protected void sendText(TextMessage message)
    {
        byte[] send = message.toBytes();
        
        int port = AppPreferences.getInstance().getPort();
        DatagramPacket dpSend  = new DatagramPacket(send, send.length, address, port);
        try {
            ((DatagramSocket) socket).send(dpSend);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Logger.log(tag, "send packet to " + address.toString() + ":" + port + ", data : " + new String(send));
    }

    @Override
    protected void sendRequest(Request request) {
        sendText((TextMessage) request);
    }
    
    @Override
    protected void closeSocket(Closeable socket) {
        onReceiverStart((DatagramSocket) socket);
    }

    @Override
    protected void sendText(String message) {

        byte[] send = message.getBytes();
        
        int port = AppPreferences.getInstance().getPort();
        DatagramPacket dpSend  = new DatagramPacket(send, send.length, address, port);
        try {
			((DatagramSocket) socket).send(dpSend);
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
    protected void runReceiver(Closeable socket) {
        
        receiveLoop((DatagramSocket) socket);
    }
    
    protected void onReceiverStart(DatagramSocket socket)
    {
        
    }
    
    @Override
    protected void releaseSocket(Closeable socket) {
        
        closeDatagramSocket((DatagramSocket) socket);
    }

    protected void receiveLoop(DatagramSocket ds)
    {
        byte[] receiveData = new byte[1024];

        while (true) {
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            try {
                ds.receive(receivePacket);
            } catch (IOException e) {
                e.printStackTrace();
                onDisconnected(false);
                break;
            }

            String recvString = new String(receivePacket.getData(), 0, receivePacket.getLength());
            Logger.log(tag, "Received response " + recvString);

            PCItem pcInfo = parseAck(receivePacket);
            if (pcInfo != null) {
                notifyDiscovered(pcInfo);
            }
        }
    }

    protected DatagramSocket createSocket2()
    {
        DatagramSocket ds = null;

        try {
            ds = new DatagramSocket();
            ds.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return ds;
    }
}
