/*
 * Static entry point that lists the device's network interfaces: init stores a Context, and
 * enumerateNetworkInterfaces asks NetInterfaceManager for the current networks, logs each one and
 * returns the non-VPN ones as an array.
 */
package com.cisco.common.network;

import android.content.Context;

import com.cisco.common.logging.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AndroidNetworkEnv {

    static Context sContext;
    public static void init(Context context) {
        sContext = context;
    }

    public static NetInterface[] enumerateNetworkInterfaces() {

        // Without a prior init call this logs an error and returns null rather than an empty
        // array.
        if (sContext == null) {
            AppLog.error(AndroidNetworkEnv.class, "not initialized");
            return null;
        }

        NetInterfaceManager manager = new NetInterfaceManager(sContext);
        List<NetInterface> list = manager.enumerate();

        // VPN interfaces are left out of the result
        List<NetInterface> finalList  = new ArrayList<NetInterface>();
        Iterator<NetInterface> it = list.iterator();
        while (it.hasNext()) {
            NetInterface netInterface = it.next();
            AppLog.info(AndroidNetworkEnv.class, "NetInterface: " + netInterface.toString());

             if (netInterface.type != NetInterface.Type.Vpn) {
                 finalList.add(netInterface);
             }

        }

        // Order follows the manager's list, so the default interface stays first.
        return finalList.toArray(new NetInterface[0]);
    }


}
