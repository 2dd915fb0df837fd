/*
 * Decides which device identifiers may be reported, using the app's restrictions bundle read by
 * reflection on each call. The device ID comes from a non-empty "vpn_connection_device_id"
 * restriction, otherwise from DeviceInfoManager.GetDeviceID. The phone ID, phone type and MAC
 * address getters first check shouldReportHardwareIds. When that check is false, they return null
 * or PHONE_TYPE_NONE without asking the manager.
 */
package com.cisco.common.utility;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cisco.common.logging.AppLog;

import java.lang.reflect.Method;

public class DeviceInfoReport {
    private static final String DEVICE_ID_RESTRICTIONS_KEY = "vpn_connection_device_id";
    private static final String REPORT_HARDWARE_ID_RESTRICTIONS_KEY = "vpn_connection_report_hardware_id";

    private final DeviceInfoManager mMgr;
    private final Context mContext;

    public DeviceInfoReport(Context context, DeviceInfoManager mgr) {
        mContext = context;
        mMgr = mgr;
    }

    public String getDeviceId() {
        // Both a missing key and a failed lookup come back as null, so either one falls through to
        // the manager's ID.
        String configuredId = getDeviceIdFromRestrictions();

        if (configuredId != null && configuredId.length() > 0) {
            return configuredId;
        } else {
            return mMgr.GetDeviceID();
        }
    }

    public String getPhoneId() {
        if (!shouldReportHardwareIds()) {
            return null;
        }

        return mMgr.getCurrentTelephoneID();
    }

    public int getPhoneType() {
        if (!shouldReportHardwareIds()) {
            return TelephonyManager.PHONE_TYPE_NONE;
        }

        return mMgr.getCurrentTelephoneType();
    }

    public String getMacAddress() {
        if (!shouldReportHardwareIds()) {
            return null;
        }

        return mMgr.getCurrentWifiMac();
    }

    /**
     * Any failure, such as a missing service, a missing method or a null bundle, is caught and
     * logged, and the method returns null.
     */
    private String getDeviceIdFromRestrictions() {
        try {
            // getApplicationRestrictions is called reflectively.
            final String appRestrictions = "getApplicationRestrictions";
            Object restrictions = mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
            Method method = restrictions.getClass().getMethod(appRestrictions);
            Bundle bundle = (Bundle) method.invoke(restrictions);
            return bundle.getString(DEVICE_ID_RESTRICTIONS_KEY);
        } catch (Exception e) {
            AppLog.error(this, "Failed get restrictions", e);
            return null;
        }
    }

    public boolean shouldReportHardwareIds() {
        try {
            // getApplicationRestrictions is called reflectively.
            final String appRestrictions = "getApplicationRestrictions";
            Object restrictions = mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
            Method method = restrictions.getClass().getMethod(appRestrictions);
            Bundle bundle = (Bundle) method.invoke(restrictions);
            // A missing key defaults to true, so reporting is allowed unless the restriction
            // explicitly disables it.
            return bundle.getBoolean(REPORT_HARDWARE_ID_RESTRICTIONS_KEY, true);
        } catch (Exception e) {
            AppLog.error(this, "Failed get restrictions", e);
            // Unlike a missing key, a failed lookup disables reporting, so hardware IDs are
            // withheld when restrictions cannot be read.
            return false;
        }
    }
}
