/*
 * Describes one settings row by kind, title, description, button text and icon.
 */
package com.cisco.secureclient.zta.ui.settings

import android.graphics.drawable.Drawable

class Setting(
    val type: SettingType,
    val title:String = "",
    val desc:String = "",
    val buttonText:String = "",
    val icon: Drawable
) {
}
