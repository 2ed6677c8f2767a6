/*
 * Walks the device's network interfaces and answers from their state alone.
 */
package com.dralano.quranrawaeia.manshawi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download from.
 */
public final class NetworkChecker {

    /** True when a network interface other than loopback is up */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interface state is checked, so no traffic is sent; an interface that is up
                // but has no route still counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed: no network
        }
        return false;
    }
}
