/*
 * Plain record for one network interface, filled in by NetInterfaceManager through its
 * package-visible fields, with a toString used for logging.
 */
package com.cisco.common.network;

import java.net.InetAddress;

public class NetInterface {
    public enum Type {
        Unknown,
        Wifi,
        MobileData,
        Vpn,
        Ethernet
    }

    String         name;
    Type           type;
    IPSubnet[]     subnets;
    InetAddress[]  dnsServers;
    boolean        isDefault;

    @Override
    public String toString() {
        String s = "NetInterface: " + name + " type=" + type + " isDefault=" + isDefault;

        // Null arrays print a marker instead of throwing; each listed subnet or DNS server is
        // followed by a space.
        if (subnets == null) {
            s += " null subnets";
        } else {
            s += " subnets=";
            for(IPSubnet subnet : subnets) {
                s += subnet.toString() + " ";
            }
        }

        if (dnsServers == null) {
            s += " null dnsServers";
        } else {
            s += " dnsServers=";
            for(InetAddress dnsServer: dnsServers) {
                s += dnsServer.getHostAddress() + " ";
            }
        }
        return s;
    }
};
