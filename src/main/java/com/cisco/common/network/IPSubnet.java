package com.cisco.common.network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPSubnet {
    public InetAddress address;
    public int         prefixLength;

    public IPSubnet(String address, int prefixLength) throws UnknownHostException {
        this.address      = getCanonicSubnetAddress(InetAddress.getByName(address), prefixLength);
        this.prefixLength = prefixLength;
    }

    public IPSubnet(InetAddress address, int prefixLength) throws UnknownHostException {
        this.address      = getCanonicSubnetAddress(address, prefixLength);
        this.prefixLength = prefixLength;
    }

    public IPSubnet(byte[] address, int prefixLength) throws UnknownHostException {
        this.address      = getCanonicSubnetAddress(InetAddress.getByAddress(address), prefixLength);
        this.prefixLength = prefixLength;
    }

    public IPSubnet(String cidr) throws UnknownHostException {
        // The text must contain a "/"; without one tokens has a single element and tokens[1]
        // throws.
        String[] tokens = cidr.split("/");
        this.prefixLength = Integer.parseInt(tokens[1]);
        this.address      = getCanonicSubnetAddress(InetAddress.getByName(tokens[0]), this.prefixLength);
    }


    public boolean isIPv6() {
        return this.address instanceof Inet6Address;
    }

    public static InetAddress getCanonicSubnetAddress(InetAddress address, int prefixLength) {
        byte[] rawAddress = address.getAddress();
        byte[] rawSubnetAddress = new byte[rawAddress.length];
        int prefixNumWholeBytes =  prefixLength / 8;
        // mask keeping the leading (prefixLength % 8) bits of the partial byte
        byte lastByteAndOnes = (byte)(0xFF00 >> (prefixLength & 0x7));

        for (int i = 0; i < prefixNumWholeBytes; i++) {
            rawSubnetAddress[i] = rawAddress[i];
        }

        // When the prefix covers every byte (/32 for IPv4, /128 for IPv6) there is no partial byte
        // and the address comes back unchanged.
        if (prefixNumWholeBytes < rawAddress.length) {
            rawSubnetAddress[prefixNumWholeBytes] = (byte)(rawAddress[prefixNumWholeBytes] & lastByteAndOnes);
        }

        try {

            return InetAddress.getByAddress(rawSubnetAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return this.address.getHostAddress() + "/" + this.prefixLength;
    }

};
