/*
 * An activity that runs a web sign-in flow in a full-screen, JavaScript-enabled WebView and passes
 * the resulting cookie to ZtnaService. onCreate builds the view and binds to the service.
 * onServiceConnected reads the intent extras and loads the start URL, taken either from the first
 * dataplane request or from the enrollment request. ZtnaWebViewClient then checks each finished
 * page against the matching end URL, pulls the named cookie, replies to the service and closes the
 * activity. mService and the mode flags are set on connection, so the page callbacks rely on the
 * service having connected first.
 */
package com.cisco.secureclient.zta.ui

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.UserPreferencesManager
import com.cisco.secureclient.zta.api.DataplaneAuthRequest
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest
import com.cisco.secureclient.zta.api.EnrollmentStatus
import com.cisco.secureclient.zta.service.ZtnaService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebViewActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Work started with launch in onPageFinished runs on the Default dispatcher, off the main
     * thread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default

    private var mWebView: WebView? = null
    /**
     * Taken from the "dataplane" extra; true means URLs and the cookie name come from the first
     * dataplane request instead of the enrollment request.
     */
    private var mFromDataplane = false
    /**
     * Taken from the "notification" extra; true means the activity just finishes on success
     * instead of starting MainActivity first.
     */
    private var mFromNotification = false

    private lateinit var mService: ZtnaService
    /**
     * Guards reads of the lateinit mService in onDestroy; cleared on disconnect and on destroy.
     */
    private var mBound = false
    lateinit var userPreferencesManager : UserPreferencesManager

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mWebView = WebView(this)
        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.webViewClient = ZtnaWebViewClient()
        setContentView(mWebView)
        // On API 30 and later the decor view is padded by the system bar heights, so page content
        // sits between the status and navigation bars. Returning insets passes them on unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(0, bars.top, 0, bars.bottom)
                insets
            }
        }
        userPreferencesManager = UserPreferencesManager(this)

        // Bind to the service
        Intent(this, ZtnaService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Send an empty cookie if enrollment is still waiting for one (closed before the service
        // connected, there is no service to tell)
        if(mBound && mService.lastEnrollmentStatus.status === EnrollmentStatus.Started) {
            mService.enrollmentAuthReply("")
        }
        // Unbind from the service
        unbindService(connection)
        mBound = false
    }

    /**
     * Initialised when the activity is constructed, so it already exists when onCreate passes it
     * to bindService.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to ZtnaService, cast the IBinder and get the ZtnaService instance
            val binder = service as ZtnaService.ZtnaBinder
            mService = binder.getService()
            mBound = true

            // Now that we have access to the service we access state that we need
            mFromDataplane = intent.getBooleanExtra("dataplane", false)
            mFromNotification = intent.getBooleanExtra("notification", false)
            val dataplaneAuthRequests: ArrayList<DataplaneAuthRequest> = mService.lastDataplaneNotification.dataplaneAuthRequests
            // For example, with dataplane set and a request list whose first entry has a non-empty
            // startUrl, that URL is loaded. An empty list or a blank URL logs an error, and
            // loadUrl is called with an empty string.
            val startUrl = if (mFromDataplane) {
                if (dataplaneAuthRequests.isNotEmpty() && dataplaneAuthRequests[0].startUrl.isNotEmpty()) {
                    dataplaneAuthRequests[0].startUrl
                } else {
                    // No dataplane auth request with a start URL was found
                    AppLog.error(this, "WebView Activity was created but no URL was given")
                    ""
                }
            } else {
                // Handle enrollment start URL
                if (mService.lastEnrollmentAuth.startUrl.isNotEmpty()) {
                    mService.lastEnrollmentAuth.startUrl
                } else {
                    AppLog.error(this, "WebView Activity was created but no URL was given")
                    ""
                }
            }
            mWebView?.loadUrl(startUrl)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    /**
     * Inner so it can read mService and the mode flags and call startActivity and finish on the
     * activity.
     */
    inner class ZtnaWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            AppLog.info(this, "Visiting URL: $url")

            val enrollmentAuthRequest: EnrollmentAuthRequest = mService.lastEnrollmentAuth
            val dataplaneAuthRequests: ArrayList<DataplaneAuthRequest> = mService.lastDataplaneNotification.dataplaneAuthRequests

            // This check must run before the [0] lookups below, which would throw on an empty
            // list.
            if (mFromDataplane && dataplaneAuthRequests.isEmpty()) {
                AppLog.warn(
                    this, "No data auth request found"
                )
                // Show main activity even if called from notification
                startActivity(Intent(this@WebViewActivity,
                    MainActivity::class.java))
                // Returning here keeps the end-URL and cookie steps from indexing the empty list.
                finish()
                return
            }

            // Every page other than the end URL returns early. The match is exact string equality,
            // so a different query string or a trailing slash does not count.
            if (mFromDataplane && dataplaneAuthRequests[0].endUrl != url) {
                // Not the done URL
                return
            } else if (!mFromDataplane && enrollmentAuthRequest.endUrl != url) {
                // Not the done URL
                return
            }

            val cookieManager = CookieManager.getInstance()
            val cookieMap: MutableMap<String, String> = mutableMapOf()
            // Splits "a=1; b=2" into name/value pairs at each first "=", so "t=YQ==" maps to "YQ==".
            // Trailing empty pieces are dropped, so "t=" becomes ["t"] and maps to "".
            cookieManager.getCookie(url)?.split(";")?.dropLastWhile { it.isEmpty() }?.forEach {
                val cookiePair = it.trim().split("=", limit = 2).dropLastWhile { v ->
                    v.isEmpty()
                }.toTypedArray()
                if (cookiePair.size >= 2) {
                    // If a name appears twice, the later value overwrites the earlier one.
                    cookieMap[cookiePair[0]] = cookiePair[1]
                } else if (cookiePair.size == 1) {
                    cookieMap[cookiePair[0]] = ""
                }
            }

            // This is null when the named cookie is absent. In that case nothing further happens,
            // and the activity stays open for later pages.
            val userCookie: String? = if (mFromDataplane)
                cookieMap[dataplaneAuthRequests[0].cookieName]
            else
                cookieMap[enrollmentAuthRequest.cookieName]

            if (userCookie != null) {
                AppLog.info(this, "Cookie value received")
                // The reply goes to the service before the activity is finished, so the cookie is
                // delivered either way.
                if (mFromDataplane)
                    mService.dataplaneAuthReply(userCookie)
                else
                    mService.enrollmentAuthReply(userCookie)

                // This runs for dataplane replies as well as enrollment replies.
                launch {
                    userPreferencesManager.setEnrollmentComplete()
                }

                // Return to the main activity unless opened from a notification
                if (mFromNotification) {
                    finish()
                } else {
                    startActivity(
                        Intent(
                            this@WebViewActivity,
                            MainActivity::class.java
                        )
                    )
                    finish()
                }

                // finish only schedules the close and does not stop this method, so session
                // cookies are still cleared and the next flow starts without them.
                cookieManager.removeSessionCookies { }
            }
        }

    }
}
