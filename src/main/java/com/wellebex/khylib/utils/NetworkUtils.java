/*
 * Walks every network interface and address, keeping the first IPv4 and the first IPv6 address
 * that is neither loopback nor link-local, then returns one of them with a family prefix. A
 * failure while listing is only printed, and addresses found before it are still used.
 */
package com.wellebex.khylib.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机IP："4-IPv4地址"，开启IPV6时优先"6-IPv6地址"，没有时"0-"
 */
public class NetworkUtils {

    public static String getLocalIp(boolean ipv6Enabled) {
        String ipv4 = null;
        String ipv6 = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (ipv4 == null && address instanceof Inet4Address) {
                        ipv4 = address.getHostAddress();
                    } else if (ipv6 == null && address instanceof Inet6Address) {
                        String host = address.getHostAddress();
                        int scope = host.indexOf('%');
                        // The zone suffix after % is cut off, so an address ending in %wlan0 loses
                        // that suffix.
                        ipv6 = scope < 0 ? host : host.substring(0, scope);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When IPv6 is enabled but none was found, this falls back to IPv4 rather than returning
        // "0-".
        if (ipv6Enabled && ipv6 != null) {
            return "6-" + ipv6;
        }
        if (ipv4 != null) {
            return "4-" + ipv4;
        }
        return "0-";
    }
}
