// Stand-in for the OpenVPN for Android library's OpenVPNManagement: control of a running tunnel.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    /** Stops the tunnel; returns true when a stop was carried out. */
    boolean stopVPN(boolean replaceConnection);
}
