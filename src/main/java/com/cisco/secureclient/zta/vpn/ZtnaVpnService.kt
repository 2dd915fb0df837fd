package com.cisco.secureclient.zta.vpn

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.service.ZtnaService

/*
VpnService that uses its builder to set the tunnel configuration.
*/
class ZtnaVpnService : VpnService() {
    /**
     * A fresh Builder is made for every establish attempt, so no earlier configuration stays.
     */
    private var mBuilder: Builder = Builder()
    lateinit var mService: ZtnaService
    var mBound = false
    private val mBinderImpl = BinderImpl()

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            AppLog.info(this, "onServiceConnected to ZtnaVpnService")
            val binder = service as ZtnaService.ZtnaBinder
            mService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // mBound guards the lateinit mService. Reading mService before onServiceConnected would
        // throw.
        if (mBound) {
            mService.mIsVpnRevoked = false
            mService.isVpnRevokedChanged?.invoke()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.info(this, "onCreate")
        val intent = Intent(this, ZtnaService::class.java)
        bindService(intent, connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.info(this, "onDestroy")
        // The service is unbound only after a connection has been reported.
        if (mBound) {
            unbindService(connection)
        }
    }

    /*
    onRevoke is called when vpn tunnel is turned off by user or some other VPN application.
    */
    override fun onRevoke() {
        AppLog.info(this, "onRevoke")
        if (mBound) {
            mService.mIsVpnRevoked = true
            mService.isVpnRevokedChanged?.invoke()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // We have built-in the VPNService in this project.
        // So when we bind to this service, we are interested in the implementation and
        // not the VPNService.
        // So we are using our own implementation impl of BinderImpl
        return if (SERVICE_INTERFACE == intent.action) {
            super.onBind(intent)!!
        } else mBinderImpl
    }

    public fun prepare(): Intent? {
        AppLog.info(this, "invoking prepare")
        // This returns null when consent is already granted.
        return prepare(this)
    }

    fun establish(vpnInterceptorConfig: VpnInterceptorConfig): ParcelFileDescriptor? {
        var retry = 0
        var ret: ParcelFileDescriptor? = null

        AppLog.info(this, "establishing")
        // There are at most 3 attempts. Exceptions from the builder are logged and retried, and
        // after three failures null is returned.
        while (retry < 3) try {
            mBuilder = Builder()
            mBuilder.setSession("ZTA Session")
            for (address in vpnInterceptorConfig.addresses) {
                AppLog.info(this, "adding address " + address.address + "/" + address.prefixLen)
                mBuilder.addAddress(address.address, address.prefixLen)
            }
            for (route in vpnInterceptorConfig.routes) {
                AppLog.info(this, "adding route " + route.address + "/" + route.prefixLen)
                mBuilder.addRoute(route.address, route.prefixLen)
            }
            for (dns in vpnInterceptorConfig.dnsServers) {
                AppLog.info(this, "adding dns $dns")
                mBuilder.addDnsServer(dns)
            }
            // Lets IPv6 traffic pass even when no IPv6 address is added, instead of being blocked.
            mBuilder.allowFamily(OsConstants.AF_INET6)
            // 65535 is the largest size the 16-bit IPv4 total-length field allows.
            mBuilder.setMtu(65535)
            AppLog.info(this, "invoking establish")
            ret = mBuilder.establish()
            AppLog.info(this, "invoked establish")
            // if success update service state that vpn was restarted
            if (mBound) {
                mService.mIsVpnRevoked = false
                mService.isVpnRevokedChanged?.invoke()
            }
            break
        } catch (e: Exception) {
            AppLog.error(this, "establish exception", e)
            AppLog.info(this, "retrying attempt $retry")
            retry++
        }
        return ret
    }

    inner class BinderImpl : Binder() {
        fun getService(): ZtnaVpnService {
            // This returns the service object itself, so it is only usable from binds in the same
            // process.
            return this@ZtnaVpnService
        }
    }
}
