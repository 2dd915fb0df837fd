/*
 * Lists the states of the interceptor's connection, each bound by Gson to a snake_case JSON
 * string.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class InterceptorConnectivity {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("ok")
    Ok,
    @SerializedName("load_failed")
    LoadFailed,
    @SerializedName("config_failed")
    ConfigFailed,
    @SerializedName("approval_required")
    ApprovalRequired,
    @SerializedName("reboot_required")
    RebootRequired,
    /**
     * The three Disconnected states differ only in cause: unspecified, an upgrade pending, or
     * another planned disruption.
     */
    @SerializedName("disconnected")
    Disconnected,
    @SerializedName("disconnected_upgrade_pending")
    DisconnectedUpgradePending,
    @SerializedName("disconnected_other_planned_disruption")
    DisconnectedOtherPlannedDisruption,
    @SerializedName("code_sign_check_failed")
    CodeSignCheckFailed,
    @SerializedName("internal_error")
    InternalError,
}
