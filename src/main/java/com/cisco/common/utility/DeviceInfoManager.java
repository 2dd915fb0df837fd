package com.cisco.common.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cisco.common.logging.AppLog;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceInfoManager {

    /* Keys used for device Id generation (see getLegacyDeviceID) */
    private static final int MASK_ANDROID_ID = 0x8; 
    private static final int MASK_TEL_ID = 0x4;
    private static final int MASK_MAC_ID = 0x2;
    private static final int MASK_RANDOM_NUM = 0x1; 

    private static final String KEY_WIFI_ID = "wifi-mac";
    private static final String KEY_TELEPHONE_ID = "telephone-id";
    private static final String KEY_GEN_ID = "generated-device-id";
    private static final String KEY_DEVICE_ID_SALTS_FLAG = "device-id-salts-flag";
    private static final String KEY_DEVICE_ID_STORED_PORTION = "device_id_stored_portion";
    public static final String DEVICE_INFO_PREFS = "DeviceInfo";
    private static final String PROP_CIUS_DEV_ID = "vpn.anyconnect.deviceuniqueid";
    private static final String PROP_CIUS_DEV_TYPE = "vpn.anyconnect.devicetype";
    private static final String ENTITY_NAME = "DeviceInfoManager";
    private static final String DEVICE_ID_RESTRICTIONS_KEY = "vpn_connection_device_id";

    private String mDeviceID;

    private Context mContext;

    /**
     * DeviceInfoManager constructor
     */
    public DeviceInfoManager(Context ctx) {
        // Every other method reads mContext, so a null context here makes later calls throw
        // NullPointerException.
        if (ctx == null) {
            AppLog.error(this, "no context provided");
            return;
        }
        mContext = ctx;
    }

    /**
     * Only fills keys that are still absent, so a value saved once is never overwritten by a later
     * reading. Returns the commit result.
     */
    public boolean refreshSavedDeviceInfo()
    {
        SharedPreferences pref = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (!pref.contains(KEY_WIFI_ID)) {
            String wifiMac = getCurrentWifiMac();
            if (wifiMac != null && wifiMac.length() > 0) {                
                editor.putString(KEY_WIFI_ID, wifiMac);
            }
        }

        //now save telephone ID if we have one
        if (!pref.contains(KEY_TELEPHONE_ID)) {
            String telId = getCurrentTelephoneID();
            if (telId != null && telId.length() > 0) {
                editor.putString(KEY_TELEPHONE_ID, telId);
            }            
        }


        return editor.commit();
    }

    private String generateRandomID() {
        String random = null;
        SharedPreferences pref = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);

        // The ID is generated once and persisted; later calls return the stored value.
        if (!pref.contains(KEY_GEN_ID)) {
            SharedPreferences.Editor editor = pref.edit();
            random = CryptoAlgorithms.GetRandomString();
            
            if (random.length() > 0) {
                editor.putString(KEY_GEN_ID, random);
                if (!editor.commit()) {
                    AppLog.error(this, "random id is not commited");
                }
            } else {
                AppLog.error(this, "random id generation failed!");
            }
        } else { // else use the one we saved
            random = pref.getString(KEY_GEN_ID, null);
        }

        return random;
    }

    private String getAndroidID () {
        String result = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // An empty Android ID is treated the same as a missing one.
        if (result == null || result.length() <= 0)
            result = null;

        return result;
    }


    /**
     * Empty strings, and values stored under another type (ClassCastException), are both reported
     * as null.
     */
    private String getPreferenceString(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        String retVal = null;
        try {
            retVal = pref.getString(key, null);

            if (retVal == null || retVal.length() <= 0) {
                retVal = null;
            }
        } catch (ClassCastException ex) {
            AppLog.error(this, "Error in retrieving preference " + ex.toString());
        }

        return retVal;
    }

    /**
     * A missing key and a value of the wrong type both give 0, which getLegacyDeviceID reads as
     * "no salt flags".
     */
    private int getPreferenceInt(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        int retVal = 0;

        try {
            retVal = pref.getInt(key, 0);
        } catch (ClassCastException ex) {
            AppLog.error(this, "Error in retrieving preference " + ex);
        }
        return retVal;
    }

    /**
     * Protected so the property lookup can be overridden.
     */
    protected String getCiusProperty(String key) {
        return SystemPropertyUtil.get(key);
    }

    public String GetPlatformVersion () {
        return android.os.Build.VERSION.RELEASE;
    }

    public String GetDeviceType() {
        String devType = getCiusProperty(PROP_CIUS_DEV_TYPE);

        // SystemPropertyUtil.get returns "" when the lookup fails, so the empty check also covers
        // failure.
        if (devType == null || devType.length() == 0) {
            //we'll just make it up from base OS info
            devType = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        }

        return devType;
    }

    /**
     * Public method to query the current Telephony type.
     *
     * @return Integer based phone type, based on android class TelephonyManager.PHONE_TYPE_XXX.
     * PHONE_TYPE_NONE is returned if there is no phone service
     */
    public int getCurrentTelephoneType()
    {
        TelephonyManager tm;
        int retVal = TelephonyManager.PHONE_TYPE_NONE;

        Object serviceObj = mContext.getSystemService (Context.TELEPHONY_SERVICE);
        if (serviceObj instanceof TelephonyManager) {
            tm = (TelephonyManager) serviceObj;
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                retVal = tm.getPhoneType();
            } else {
                AppLog.warn(this, "No phone service");
            }
        } else {
            AppLog.warn(this, "No telephone manager");
        }

        return retVal;
    }


    /**
     * Returns the current telephone ID, falling back to the saved one.
     */
    private String getTelephoneID() {
        String id = getCurrentTelephoneID();        
        if (id == null || id.length() <=0) {
            id = getPreferenceString(KEY_TELEPHONE_ID);
        }

        if (id == null || id.length() <=0) {
            id = null;

        }

        return id;
    }


    /**
     * Returns null in this class, so callers must handle a missing telephone ID.
     */
    protected String getCurrentTelephoneID()
    {               
        return null;
    }


    /**
     * Public method to get the current wifi MAC if possible.
     *
     * Looks up the active wifi interface (or "wlan0") and returns its hardware
     * address as dash-separated lowercase hex octets, or null if unavailable.
     */
    protected String getCurrentWifiMac() {

        String macAddress = null;

        try
        {

            String interfaceName = getActiveWifiInterfaceName();

            if (interfaceName == null) {
                // Falls back to "wlan0" when no active wifi network is found.
                interfaceName = "wlan0";
            }

            List<NetworkInterface>  interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : interfaces)
            {
                if (iface.getName().equalsIgnoreCase(interfaceName))
                {
                    // We have the correct interface, get the MAC address
                    byte[] macAddr = iface.getHardwareAddress();

                    // If we didn't get a MAC (typically an EUI-64 tunnel interface,
                    // just return null
                    if (macAddr == null)
                    {
                        // An interface without a hardware address yields null rather than
                        // searching further.
                        break;
                    }

                    StringBuilder sb = new StringBuilder();
                    for (byte val : macAddr)
                    {
                        // %02x on a byte prints its unsigned value, giving lowercase octets such
                        // as {0x00, 0x1A} -> "00-1a-"; the trailing dash is removed below.
                        sb.append(String.format("%02x-", val));
                    }
                    // An empty address leaves sb empty, so the loop continues and the result stays
                    // null.
                    if (sb.length() > 0)
                    {
                        sb.deleteCharAt(sb.length()-1);
                        macAddress = sb.toString();

                        // get out of the loop as we have the answer.
                        break;
                    }
                }
            }
        }

        catch (Exception ex)
        {
            AppLog.warn(this, "Error retrieving MAC address");
        }

        return macAddress;
    }

    /**
     * Private method to get the name of the current active wifi interface, if any exists
     * \return: the name of the interface, or null if none exists
     */
    private String getActiveWifiInterfaceName()
    {

        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        String result = null;

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

            Network activeWifiNet = null;
            // It's wifi, find the wifi network
            Network[] nets = conMgr.getAllNetworks();
            for (Network net : nets) {
                NetworkInfo info = conMgr.getNetworkInfo(net);
                // See if this is our active WiFI
                if ((info.getType() == activeNetwork.getType()) &&
                        (info.getSubtype() == activeNetwork.getSubtype()) ) {
                    activeWifiNet = net;
                    break;
                }
            }
            if (activeWifiNet != null) {
                result = conMgr.getLinkProperties(activeWifiNet).getInterfaceName();
            }
        }
        return result;
    }


    /**
     * Returns the current wifi MAC, falling back to the saved one.
     */
    private String getWifiMac() {
        String mac = getCurrentWifiMac();        
        if (mac == null || mac.length() <=0) {
            mac = getPreferenceString(KEY_WIFI_ID);
        }

        if (mac == null || mac.length() <=0) {
            mac = null;

        }

        return mac;
    }

    /**
     * The exception class to handle non availability of particular information.
     */
    protected class NotAvailableException extends Exception {
        public NotAvailableException(String error) {
            super(error);
        }
    }

    /**
     * Public method to set ID from an outside source.
     *
     * @param id: The device ID to use
     */
    public void setDeviceID(String id) {
        mDeviceID = id;
    }

    private String getPersistentDeviceId() {
        String result = null;

        // Use the SHA256 digest of the Android ID rather than the raw ID.
        String androidId = getAndroidID();
        if (androidId != null) {
            // The hash depends on the bytes of the string, so changing the encoding would change
            // the resulting ID.
            result = CryptoAlgorithms.sha256HashToHexString(androidId.getBytes());
        }

        return result;
    }

    /**
     * Public method to get the device Id. We get a couple attempts at getting it.
     * 
     * 1st: A call to setDeviceID() will override whatever was either set eariler, or
     *      whatever we may calculate here.
     * 2nd: We see if the legacy device ID can be calculated
     * 3rd: As a last attempt, we use the persistent Device ID, which is the SHA256
     *      variant of the Android ID.
     *
     * @return: Then device ID, created under one of the execution paths mentioned above
     */
    public String GetDeviceID() {

        // A value from setDeviceID is never replaced. Otherwise the legacy ID is tried before the
        // SHA-256 of the Android ID.
        if (mDeviceID == null || mDeviceID.length() == 0) {
            if (mDeviceID == null) {
                mDeviceID = getLegacyDeviceID();
            }

            // now just use the AndroiID with the SHA256 variant of the hash
            if (mDeviceID == null) {
                mDeviceID = getPersistentDeviceId();
            }
        }

        return mDeviceID;
    }


    /**
     * Attempt to re-create the legacy device ID.
     *
     * @return: The MDM-provided ID if set, otherwise the hash of a combination of the
     *          android ID and the stored portion, or null if no salt flags are saved.
     */
    private String getLegacyDeviceID() {

        String resultId = null;

        // We can also get ID from an MDM source
        String ciusDevID = getCiusProperty(PROP_CIUS_DEV_ID);
        // A non-empty property value takes precedence over any ID derived from preferences.
        if (ciusDevID != null && ciusDevID.length() != 0) {
            resultId = ciusDevID;
        }

        //else, handle other possible generated IDs
        if (resultId == null) {
            int saltFlags = getPreferenceInt(KEY_DEVICE_ID_SALTS_FLAG);

            // Pull the device Id generation variables from our preferences.
            if (saltFlags != 0) {
                String clearStorePortion = getPreferenceString(KEY_DEVICE_ID_STORED_PORTION);
                String salts = "";

                // Each saved salt bit adds its value, in the order of the masks.
                if ((saltFlags & MASK_ANDROID_ID) > 0) {
                    String androidId = getAndroidID();
                    salts += androidId;
                }
                if ((saltFlags & MASK_TEL_ID) > 0) {
                    salts += getTelephoneID();
                }
                if ((saltFlags & MASK_MAC_ID) > 0) {
                    salts += getWifiMac();
                }
                if ((saltFlags & MASK_RANDOM_NUM) > 0) {
                    salts += generateRandomID();
                }

                // The stored portion is appended after the salts; changing this order changes
                // the hash.
                salts += clearStorePortion;

                resultId = CryptoAlgorithms.hashToHexString(salts.getBytes());
            }
        }

        return resultId;
    }

    /**
     * Lookup order: saved telephone ID, saved wifi MAC, current telephone ID, current wifi MAC.
     * May return null.
     */
    public String getRel25DeviceID() {
        String rel25Id = getPreferenceString(KEY_TELEPHONE_ID);

        //check MAC, in case previous version of UI did not set ID as telephone
        if (rel25Id == null) {
            rel25Id = getPreferenceString(KEY_WIFI_ID);

            //NOTE: check in actual telephone (in case preference update failed)
            if (rel25Id == null) {
                rel25Id = getCurrentTelephoneID();

                //check in actual MAC (in case preference update failed)
                if (rel25Id == null) {
                    rel25Id = getCurrentWifiMac();
                }
            }
        }

        return rel25Id;
    }

    public String GetRelease24DeviceID() {
        return "unknownDevId";
    }
}
