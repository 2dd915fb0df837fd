/*
 * Activity with no layout of its own that launches an Intent carried in its INTENT_KEY extra for a
 * result, then broadcasts that result code to the action named in RESULT_RECEIVER_ACTION_KEY and
 * finishes. mActiveIntent keeps the starting intent so the result callback, which fires later, can
 * still read that action. When the action is ZtnaVpnConfigurator.ACTION_VPN_PREPARE_RESULT,
 * onCreate first reads the stored disclosure flag and, if it is unset, shows a non-cancelable
 * dialog whose OK button calls handleIntent. Any result for that action then sets the flag, so
 * later runs skip the dialog.
 */
package com.cisco.secureclient.zta

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.vpn.ZtnaVpnConfigurator
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class InvisibleStartActivity : AppCompatActivity(), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    private var mActiveIntent: Intent? = null

    internal val mUserPreferencesManager: UserPreferencesManager by lazy {
        UserPreferencesManager(this@InvisibleStartActivity)
    }

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * reaches STARTED.
     */
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback<ActivityResult> { result: ActivityResult ->
                val intent = Intent(mActiveIntent?.getStringExtra(RESULT_RECEIVER_ACTION_KEY))

                // The receiver gets the raw result code under "result", for example RESULT_OK (-1)
                // or RESULT_CANCELED (0).
                intent.putExtra("result", result.resultCode)
                sendBroadcast(intent)

                if (mActiveIntent?.getStringExtra(RESULT_RECEIVER_ACTION_KEY) == ZtnaVpnConfigurator.ACTION_VPN_PREPARE_RESULT) {
                    // The flag is set whatever the result code was, so a cancelled prompt still
                    // counts as having seen the disclosure.
                    launch { mUserPreferencesManager.setVpnDisclosureDone() }
                }

                finish()
            }
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLog.info(this, "onCreate")
        super.onCreate(savedInstanceState)
        mActiveIntent = intent

        // Only VPN-prepare requests go through the disclosure check; every other request launches
        // its target straight away.
        if (intent?.getStringExtra(RESULT_RECEIVER_ACTION_KEY) == ZtnaVpnConfigurator.ACTION_VPN_PREPARE_RESULT) {

            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.zta_disclosure_title))
                .setMessage(getString(R.string.zta_disclosure_desc))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    handleIntent()
                }

            launch {
                // first() takes the currently stored value and stops collecting, so later changes
                // to the flag do not re-run this block.
                mUserPreferencesManager.vpnDisclosureFlow.first().let { disclosureDone ->
                    if (!disclosureDone) {
                        AppLog.info(this, "vpn disclosure not done, showing dialog")
                        // The flow is read on Dispatchers.Default, so the dialog has to be shown on
                        // the UI thread.
                        runOnUiThread {
                            dialog.show()
                        }
                    } else {
                        AppLog.info(this, "vpn disclosure done")
                        handleIntent()
                    }
                }
            }
        } else{
            handleIntent()
        }
    }

    override fun onStop() {
        AppLog.info(this, "onStop")
        super.onStop()
    }

    /**
     * Reads the wrapped target Intent, using the typed getParcelableExtra on API 33 and later and
     * the deprecated form below that.
     */
    internal fun handleIntent() {
        val activityIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mActiveIntent?.getParcelableExtra(INTENT_KEY, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                val extra = mActiveIntent?.getParcelableExtra<Intent>(INTENT_KEY)

                if (extra is Intent) extra else null
            }

        // The activity finishes without sending any broadcast here, so the receiver hears nothing
        // for a request with no target.
        if (activityIntent == null) {
            AppLog.warn(this, "no target intent")
            finish()
            return
        }

        AppLog.info(this, "starting target intent")
        resultLauncher.launch(activityIntent)
    }

    companion object {
        const val INTENT_KEY = "intent"
        const val RESULT_RECEIVER_ACTION_KEY = "result_receiver_action"
    }
}
