/*
 * Finds the first IPv4 address on an interface that is up and not loopback, in the order the JVM
 * enumerates interfaces and addresses.
 */
package com.dorbelia.dove.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 本机 IP
 */
public class IpUtils {

    /**
     * 本机非回环的 IPv4 地址，没有时返回回环地址
     */
    public static InetAddress getIpAddress() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                // IPv6 addresses are skipped even on a usable interface.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        // Reached when no interface qualifies, e.g. on a host where only loopback is up.
        return InetAddress.getLoopbackAddress();
    }
}
