/*
 * Opens a URL in a Custom Tab with a brand_blue toolbar and the page title shown. Download,
 * bookmark and share options and background interaction are turned off, and the string is parsed
 * with Uri.parse.
 */
package com.cisco.common.utility

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.cisco.secureclient.zta.R

object CustomTabsUtility {
    fun launchUrl(strUrl : String, context : Context) {
        val builder = CustomTabsIntent.Builder()
            .setDownloadButtonEnabled(false)
            .setBookmarksButtonEnabled(false)
            .setBackgroundInteractionEnabled(false)
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(context, R.color.brand_blue))
                    .build()
            )
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setShowTitle(true)
        val intent = builder.build()
        intent.launchUrl(context, Uri.parse(strUrl))
    }
}
