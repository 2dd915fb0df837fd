/*
 * Binds to ZtnaVpnService and, on request, turns a JSON interceptor config into an established VPN
 * tunnel, returning the tunnel's raw file descriptor or -1. init registers the prepare-result
 * receiver and starts the bind, and the service connection sets mVpnServiceBound under mLock and
 * wakes startIntercept, which waits for it. When the system still needs user consent,
 * startIntercept launches InvisibleStartActivity and blocks on mWaitCondition until mInnerReceiver
 * signals. init must run before startIntercept, and destroy undoes both registrations.
 */
package com.cisco.secureclient.zta.vpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.InvisibleStartActivity
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ZtnaVpnConfigurator(private val mContext: Context) {
    companion object {
        val ACTION_VPN_PREPARE_RESULT = "prepare_result"
    }

    /**
     * Written only while holding mWaitLock: the receiver sets it to true, and startIntercept
     * resets it to false before awaiting.
     */
    private var mWaitResult = false
    /**
     * Guards mVpnServiceBound and is the monitor that startIntercept waits on until the bind
     * completes.
     */
    val mLock = java.lang.Object()
    private val mWaitLock = ReentrantLock()
    private val mWaitCondition = mWaitLock.newCondition()
    var mVpnServiceBound = false
    lateinit var mVpnService: ZtnaVpnService

    private val vpnServiceConnectionImpl: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds because ZtnaVpnService returns its BinderImpl for any bind whose
            // action is not the VpnService interface.
            val binder = service as ZtnaVpnService.BinderImpl
            mVpnService = binder.getService()
            // The flag is set inside the same block, so the woken waiter re-checks it only after
            // this block releases the monitor and sees true.
            synchronized(mLock) {
                mLock.notifyAll()
                mVpnServiceBound = true
            }
            AppLog.info(this@ZtnaVpnConfigurator, "vpn service connected")
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            AppLog.info(this, "vpn service disconnected")
            synchronized(mLock) {
                mVpnServiceBound = false
            }
        }
    }

    fun init() {
        // Register innerReceiver for vpn prepare result
        val filter = IntentFilter(ACTION_VPN_PREPARE_RESULT)
        // RECEIVER_NOT_EXPORTED limits the prepare-result broadcast to senders inside this app.
        ContextCompat.registerReceiver(mContext, mInnerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        AppLog.info(this, "binding to vpn service")
        val intentVpnService = Intent(mContext, ZtnaVpnService::class.java)
        val result = mContext.bindService(
            intentVpnService,
            vpnServiceConnectionImpl,
            Context.BIND_AUTO_CREATE
        )
        AppLog.info(this, "bindService res=$result")
    }

    fun destroy() {
        mContext.unbindService(vpnServiceConnectionImpl)
        mContext.unregisterReceiver(mInnerReceiver)
    }

    @Throws(InterruptedException::class)
    fun startIntercept(jsonConfig: String): Int {
        // Malformed JSON falls back to a default VpnInterceptorConfig instead of failing.
        // Snake_case keys map to camelCase fields, for example dns_servers to dnsServers.
        var vpnInterceptorConfig: VpnInterceptorConfig = try {
            val gson: Gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
            gson.fromJson(jsonConfig, VpnInterceptorConfig::class.java)
        } catch (e: JsonParseException) {
            AppLog.error(
                "ZtnaApiDefs::serializeToDataClass",
                "Gson Parse exception",
                e
            )
            VpnInterceptorConfig()
        }
        AppLog.info(this, "decoded config: $vpnInterceptorConfig")

        synchronized(mLock) {
            // There are up to 5 waits of 1000 ms each, so about five seconds pass before returning
            // -1. A notify from onServiceConnected ends a wait early.
            var count = 5
            while (!mVpnServiceBound && count-- > 0) {
                AppLog.info(this, "waiting for vpn service to bind")
                mLock.wait(1000)
            }
            if (!mVpnServiceBound) {
                AppLog.error(this, "vpn service not bound after timeout")
                return -1
            }
        }

        AppLog.info(this, "startIntercept2: config=$jsonConfig")
        // A non-null intent means user consent is still needed. A null intent means this app may
        // already establish a VPN.
        val prepareIntent: Intent? = mVpnService.prepare()
        AppLog.info(this, "prepare result: $prepareIntent")

        if (prepareIntent != null) {
            AppLog.info(this, "starting prepare intent")
            val startVpnIntent = Intent(mContext, InvisibleStartActivity::class.java)
            startVpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startVpnIntent.putExtra("intent", prepareIntent)
            startVpnIntent.putExtra("result_receiver_action", ACTION_VPN_PREPARE_RESULT)
            mContext.startActivity(startVpnIntent)
            // The await has no timeout, so this thread blocks until mInnerReceiver signals. The
            // receiver ignores extras, so any broadcast with the action counts as success.
            mWaitLock.withLock {
                mWaitResult = false
                mWaitCondition.await()
            }
            if (!mWaitResult) {
                AppLog.error(this, "prepare failed")
                return -1
            }
        }

        AppLog.info(this, "invoking establish")
        val pfd: ParcelFileDescriptor? = mVpnService.establish(vpnInterceptorConfig)
        AppLog.info(this, "establish result: $pfd")
        if (pfd == null) {
            AppLog.error(this, "establish failed")
            return -1
        }
        // detachFd hands ownership of the descriptor to the caller, and pfd will no longer close
        // it.
        val tunFileDescriptor = pfd.detachFd()
        AppLog.info(this, "tunFd: $tunFileDescriptor")
        return tunFileDescriptor
    }

    fun stopIntercept(): Boolean {
        // TODO: Implement
        return false
    }

    /**
     * This receiver is built during construction, so it already exists when init registers it.
     */
    private val mInnerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            AppLog.info(this, "onReceive: action=$action")
            mWaitLock.withLock {
                mWaitResult = true
                mWaitCondition.signal()
            }
        }
    }
}
