/*
 * Watches for a non-VPN network that has internet capability and tells subscribers whether one is
 * connected. start() registers a network request with ConnectivityManager. Each available, lost or
 * link-properties event updates the shared state and reschedules one shared runnable after
 * debounceMs, so a burst of events produces a single report carrying the latest hasConnectivity.
 * destroy() clears subscribers, cancels any pending report and unregisters the callback that
 * start() registered.
 */
package com.cisco.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import com.cisco.common.logging.AppLog
import java.util.Collections
import java.util.HashSet

class PublicNetworkMonitor(context: Context, private val debounceMs: Int) {
    interface Callback {
        fun onNetworkUpdate(hasConnectivity: Boolean)
    }

    /**
     * Handler() takes the looper of the thread that constructs the monitor, so reports run on that
     * thread.
     */
    private val handler = Handler()
    private val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var connectedNetwork : Network? = null
        private set
    private var networkCallback: NetworkCallback? = null
    private var hasConnectivity = false

    /**
     * Iterating a synchronized set needs manual locking, which is why reportNetworkEvent and the
     * other accessors lock the set itself.
     */
    private val subscribers: MutableSet<Callback> = Collections.synchronizedSet(HashSet())

    /**
     * Reads hasConnectivity when it runs, not when it is posted, so a delayed report carries the
     * newest state.
     */
    private val reportNetworkEvent = Runnable {
        synchronized(subscribers) {
            for (callback in subscribers) {
                callback.onNetworkUpdate(hasConnectivity)
            }
        }
    }

    fun start() {
        AppLog.info(this, "starting")
        val builder = NetworkRequest.Builder()
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                AppLog.info(this, "Connected to network $network")
                connectedNetwork = network
                hasConnectivity = true
                // Removing before posting restarts the debounce window: with debounceMs 500, a
                // loss at t=0 and a connect at t=200 give one report at t=700 with true.
                handler.removeCallbacks(reportNetworkEvent)
                handler.postDelayed(reportNetworkEvent, debounceMs.toLong())
            }

            override fun onLost(network: Network) {
                AppLog.info(this, "Lost connection to network $network")
                hasConnectivity = false
                connectedNetwork = null
                handler.removeCallbacks(reportNetworkEvent)
                handler.postDelayed(reportNetworkEvent, debounceMs.toLong())
            }

            override fun onUnavailable() {}
            // Link changes leave hasConnectivity as it is but still trigger a report, so
            // subscribers are told the current state again.
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                AppLog.info(this, "DNS Servers from Link properties ${linkProperties.dnsServers}")
                handler.removeCallbacks(reportNetworkEvent)
                handler.postDelayed(reportNetworkEvent, debounceMs.toLong())
            }
        }
        try {
            // Only networks with both requested capabilities satisfy this request.
            connMgr.requestNetwork(builder.build(), networkCallback!!)
        } catch (e: Exception) {
            AppLog.error(this, "PublicNetworkMonitor will not run due to requestNetwork exception $e")
            // Cleared so that destroy() skips unregistering a callback that was never registered.
            networkCallback = null
        }
    }

    fun subscribe(callback: Callback?) {
        if (callback == null) return
        synchronized(subscribers) { subscribers.add(callback) }
    }

    fun unSubscribe(callback: Callback?) {
        if (callback == null) return
        synchronized(subscribers) { subscribers.remove(callback) }
    }

    fun destroy() {
        synchronized(subscribers) { subscribers.clear() }
        handler.removeCallbacks(reportNetworkEvent)
        // Null when start() was never called or failed, or after an earlier destroy(), so there
        // is nothing to unregister.
        if (networkCallback != null) {
            connMgr.unregisterNetworkCallback(networkCallback!!)
            networkCallback = null
        }
    }
}
