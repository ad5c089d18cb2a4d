/*
 * Converts ints to and from 4-byte big-endian arrays for packet lengths, and derives the Wi-Fi
 * subnet broadcast address from DHCP data; the two parts share no state.
 */
package com.fenmevik.remote.common.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 패킷 길이(4바이트 big-endian)와 브로드캐스트 주소 유틸리티.
 */
public class ByteUtils {

    /**
     * Masking each byte with 0xFF stops sign extension, so {0,0,1,0x80} gives 384, not a negative
     * value; the array needs at least four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Wi-Fi DHCP 정보의 ip | ~netmask. 정보가 없으면 null.
     */
    public static InetAddress getBroadcastAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        if (dhcp == null) return null;
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The lowest byte of the int is placed in quads[0].
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
