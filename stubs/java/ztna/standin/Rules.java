/*
 * Part of the stand-ins, in this project's stubs/, for the native libraries libcsc_zta_agent.so
 * and libandroid-test.so: how the agent reads the rules of a ztna_config (the shape
 * ui/configuration reads) into VPN routes and into decisions on the datapath client's flows.
 */
package ztna.standin;

import com.cisco.common.network.IPSubnet;
import com.cisco.secureclient.zta.ui.configuration.CidrRule;
import com.cisco.secureclient.zta.ui.configuration.DomainRule;
import com.cisco.secureclient.zta.ui.configuration.ZtnaConfig;
import com.cisco.secureclient.zta.vpn.VpnSubnet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class Rules {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private Rules() {
    }

    /** True when a domain or CIDR rule covers the host and none of that rule's excludes does. */
    static boolean covers(ZtnaConfig config, String host) {
        String name = host.toLowerCase(Locale.ROOT);
        for (DomainRule rule : orEmpty(config.getDomainRules())) {
            if (domainMatches(rule.getDomain(), name) && !anyDomain(rule.getExclude(), name)) {
                return true;
            }
        }
        // Names are never resolved: a CIDR rule covers only an address literal.
        InetAddress address = literal(host);
        if (address == null) {
            return false;
        }
        for (CidrRule rule : orEmpty(config.getCidrRules())) {
            if (inCidr(rule.getCidr(), address) && !anyCidr(rule.getExclude(), address)) {
                return true;
            }
        }
        return false;
    }

    /** "10.1.0.0/16" as a VPN route; a bare address is a host route. Null when malformed. */
    static VpnSubnet subnet(String cidr) {
        if (cidr == null) {
            return null;
        }
        String[] parts = cidr.trim().split("/", 2);
        InetAddress address = literal(parts[0]);
        if (address == null) {
            return null;
        }
        int max = address.getAddress().length * 8;
        try {
            int prefix = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : max;
            return prefix >= 0 && prefix <= max ? new VpnSubnet(address.getHostAddress(), prefix) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Like subnet, with the host bits cleared, as VpnService.Builder.addRoute wants a route. */
    static VpnSubnet route(String cidr) {
        VpnSubnet net = subnet(cidr);
        if (net == null) {
            return null;
        }
        InetAddress network = IPSubnet.getCanonicSubnetAddress(literal(net.getAddress()), net.getPrefixLen());
        return new VpnSubnet(network.getHostAddress(), net.getPrefixLen());
    }

    /** The address an IPv4 or IPv6 literal names, or null for anything else (no DNS lookup). */
    static InetAddress literal(String host) {
        if (host == null) {
            return null;
        }
        String h = host.trim();
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        try {
            if (IPV4.matcher(h).matches()) {
                String[] octets = h.split("\\.");
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int value = Integer.parseInt(octets[i]);
                    if (value > 255) {
                        return null;
                    }
                    bytes[i] = (byte) value;
                }
                return InetAddress.getByAddress(bytes);
            }
            // With a ':' in it, getByName parses an IPv6 literal and never asks DNS.
            boolean v6 = h.contains(":") && (h.charAt(0) == ':' || Character.digit(h.charAt(0), 16) >= 0);
            return v6 ? InetAddress.getByName(h) : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static boolean domainMatches(String domain, String name) {
        if (domain == null) {
            return false;
        }
        String d = domain.trim().toLowerCase(Locale.ROOT);
        if (d.startsWith("*.")) {
            d = d.substring(2);
        } else if (d.startsWith(".")) {
            d = d.substring(1);
        }
        return !d.isEmpty() && (name.equals(d) || name.endsWith("." + d));
    }

    private static boolean anyDomain(List<String> domains, String name) {
        for (String domain : orEmpty(domains)) {
            if (domainMatches(domain, name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inCidr(String cidr, InetAddress address) {
        VpnSubnet net = subnet(cidr);
        if (net == null) {
            return false;
        }
        InetAddress network = literal(net.getAddress());
        int prefix = net.getPrefixLen();
        return network.getAddress().length == address.getAddress().length
                && IPSubnet.getCanonicSubnetAddress(network, prefix)
                        .equals(IPSubnet.getCanonicSubnetAddress(address, prefix));
    }

    private static boolean anyCidr(List<String> cidrs, InetAddress address) {
        for (String cidr : orEmpty(cidrs)) {
            if (inCidr(cidr, address)) {
                return true;
            }
        }
        return false;
    }

    static <T> List<T> orEmpty(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
