/*
 * Builds a list of the device's usable non-VPN network interfaces from Android's
 * ConnectivityManager and java.net.NetworkInterface. enumerate walks every known Network, drops
 * peer-to-peer Wi-Fi, networks without internet and VPNs, matches each remaining one to its OS
 * interface by name, and records its type, subnets, DNS servers and whether it is the active
 * network. The list is sorted with the active network first, then Ethernet, Wi-Fi and mobile data;
 * any exception during the walk discards the whole list and returns null.
 */
package com.cisco.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.cisco.common.logging.AppLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NetInterfaceManager {

    private final Context mContext;

    public NetInterfaceManager(Context context) {
        mContext = context;
    }

    public List<NetInterface> enumerate() {

        try {
            List<NetInterface> netInterfaceList;
            ConnectivityManager cm =
                    (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            netInterfaceList =  new ArrayList<NetInterface>();

            Network[] networks = cm.getAllNetworks();
            AppLog.info(this,"enumerating number of networks: " + networks.length);

            // Read once before the loop; when it is null no entry is marked as default.
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                AppLog.info(this,"no active network");
            }
            for (Network nw : networks) {
                LinkProperties    lp    = cm.getLinkProperties(nw);
                NetworkCapabilities nwc = cm.getNetworkCapabilities(nw);

                // Either value can be null for a network the system no longer knows; such networks
                // are skipped.
                if (nwc == null || lp == null) {
                    continue;
                }
                if (nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
                    continue;
                }

                if (nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == false) {
                    continue;
                }

                if (nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == false) {
                    continue;
                }

                String ifName = lp.getInterfaceName();
                if (ifName == null) {
                    continue;
                }
                // Returns null when no OS interface has that name; a SocketException here reaches
                // the outer catch and turns the whole result into null.
                NetworkInterface ni = NetworkInterface.getByName(ifName);
                if (ni == null) {
                    AppLog.info(this,"networkInterface is null");
                    continue;
                }

                NetInterface netInterface = new NetInterface();
                netInterface.name = ni.getName();
                netInterface.type = getNetworkType(nwc);


                if (activeNetwork != null) {
                    NetworkCapabilities activeCaps = cm.getNetworkCapabilities(activeNetwork);
                    // activeCaps could be null if the network has been dropped..
                    if (activeCaps == null) {
                        // Skipping here drops the current network from the result as well, not
                        // only its default flag.
                        continue;
                    }
                    if (getNetworkType(activeCaps) == getNetworkType(nwc)) {
                        // The handle comparison alone identifies the active network; the type
                        // check before it only requires both to report the same transport class.
                        if (activeNetwork.getNetworkHandle() == nw.getNetworkHandle()) {
                            netInterface.isDefault = true;
                        }
                    }
                }

                List<IPSubnet> ipSubnets = new ArrayList<>();
                List<InterfaceAddress> ifAddresses = ni.getInterfaceAddresses();
                for (InterfaceAddress ifAddr : ifAddresses) {
                    InetAddress inetAddress = ifAddr.getAddress();
                    IPSubnet ipSubnet = new IPSubnet(inetAddress, ifAddr.getNetworkPrefixLength());
                    ipSubnets.add(ipSubnet);
                }
                netInterface.subnets = ipSubnets.toArray(new IPSubnet[]{});

                List<InetAddress> dnsHostAddresses = new ArrayList<>();
                lp.getDnsServers().forEach(inetAddress -> dnsHostAddresses.add(inetAddress));
                netInterface.dnsServers = dnsHostAddresses.toArray(new InetAddress[]{});

                netInterfaceList.add(netInterface);
            }

            //Sort default first, then by interface preference
            Comparator<NetInterface> comp = (NetInterface net1, NetInterface net2) ->
            {
                // A default entry sorts first; otherwise higher preference comes first, e.g. Wi-Fi
                // (4) before mobile data (3), with Vpn and Unknown (0) last. List.sort is stable,
                // so ties keep getAllNetworks order.
                if (net1.isDefault) return -1;
                if (net2.isDefault) return 1;
                if (getPublicInterfacePreference(net1.type) > getPublicInterfacePreference(net2.type))
                    return -1;
                else if (getPublicInterfacePreference(net1.type) < getPublicInterfacePreference(net2.type))
                    return 1;
                else
                    return 0;
            };

            netInterfaceList.sort(comp);
            return netInterfaceList;
        } catch (Exception e) {
            AppLog.error(this, "unexpected exception", e);
        }
        return null;
    }

    private NetInterface.Type getNetworkType(NetworkCapabilities nwc) {
        // VPN is tested first, so a VPN running over Wi-Fi is typed Vpn; Ethernet wins over Wi-Fi
        // when both transports are reported.
        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return NetInterface.Type.Vpn;
        }
        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetInterface.Type.Ethernet;
        }
        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetInterface.Type.Wifi;
        }
        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetInterface.Type.MobileData;
        }
        return NetInterface.Type.Unknown;
    }

    private int getPublicInterfacePreference(
            NetInterface.Type type
    ) {
        switch (type) {
            case Ethernet:
                return 5;
            case Wifi:
                return 4;
            case MobileData:
                return 3;
            default:
                return 0;
        }
    }
}
