// Stand-in for the Samsung Knox SDK class of this name (project stubs/); not Samsung's code.
package com.samsung.android.knox.zt.networktrust.filter.serviceprovider;

import android.content.Context;
import android.content.Intent;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Network filter service of the simulated device, keeping filter profiles in memory. The Java
 * system property knox.standin.device selects the device: "none" (default, service absent),
 * "managed" (service present) or "unmanaged" (a user space whose licence is never activated).
 */
public class NetworkFilterService {
    // Codes as the app's KnoxNwfCode names them.
    private static final int ERROR_NONE = 0;
    private static final int ERROR_PROFILE_NOT_FOUND = -2;
    private static final int ERROR_INVALID_JSON_FORMAT = -3;
    private static final int ERROR_NULL_PARAMETER = -7;
    private static final int ERROR_PROFILE_RUNNING = -9;
    private static final int STATUS_PROFILE_RUNNING = 3;
    private static final int STATUS_PROFILE_STOPPED = 5;
    private static final int STATUS_PROFILE_IDLE = 6;
    private static final int RESULT_API_STOP = 101;

    private static final String ACTION_NOTIFY_STATUS =
            "com.samsung.android.knox.intent.action.NOTIFY_STATUS";
    private static final String EXTRA_STATUS = "com.samsung.android.knox.intent.extra.STATUS";
    private static final String EXTRA_ERROR_CODE = "com.samsung.android.knox.intent.extra.ERROR_CODE";

    public static class UnSupportedUserException extends RuntimeException {
        public UnSupportedUserException(String message) {
            super(message);
        }
    }

    public static class UnSupportedManagedUserException extends RuntimeException {
        public UnSupportedManagedUserException(String message) {
            super(message);
        }
    }

    public static class UnSupportedRegionException extends RuntimeException {
        public UnSupportedRegionException(String message) {
            super(message);
        }
    }

    private static class Profile {
        String config;
        String listeners;
        int status = STATUS_PROFILE_IDLE;
    }

    private static NetworkFilterService instance;

    private final Context context;
    private final Map<String, Profile> profiles = new HashMap<>();

    private NetworkFilterService(Context context) {
        this.context = context;
    }

    private static String device() {
        return System.getProperty("knox.standin.device", "none");
    }

    /**
     * Asks to use the service from an unmanaged user space. No user space of the simulated device
     * can: a managed one is run by its administrator, an unmanaged one has no active licence, and
     * a device without Knox has no such space. The second argument is not used.
     */
    public static Intent prepare(Context context, String profileName) {
        switch (device()) {
            case "managed":
                throw new UnSupportedManagedUserException("User space is managed by an administrator");
            case "unmanaged":
                throw new SecurityException("Knox license has not been activated");
            default:
                throw new UnSupportedUserException("Network filter is not supported for this user");
        }
    }

    /** Returns the service, or null when the device has none. */
    public static synchronized NetworkFilterService getInstance(Context context) {
        switch (device()) {
            case "managed":
                break;
            case "unmanaged":
                throw new SecurityException("Knox license has not been activated");
            default:
                return null;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new NetworkFilterService(app);
        }
        return instance;
    }

    /** Returns the profile's status code, or ERROR_PROFILE_NOT_FOUND. */
    public synchronized int getProfileStatus(String profileName) {
        Profile profile = profileName == null ? null : profiles.get(profileName);
        return profile == null ? ERROR_PROFILE_NOT_FOUND : profile.status;
    }

    /** Creates or replaces a profile's flow config; a null config removes the profile. */
    public synchronized int setConfig(String profileName, String config) {
        if (profileName == null) {
            return ERROR_NULL_PARAMETER;
        }
        Profile profile = profiles.get(profileName);
        if (profile != null && profile.status == STATUS_PROFILE_RUNNING) {
            return ERROR_PROFILE_RUNNING;
        }
        if (config == null) {
            return profiles.remove(profileName) == null ? ERROR_PROFILE_NOT_FOUND : ERROR_NONE;
        }
        if (!isJson(config)) {
            return ERROR_INVALID_JSON_FORMAT;
        }
        if (profile == null) {
            profile = new Profile();
            profiles.put(profileName, profile);
        }
        profile.config = config;
        return ERROR_NONE;
    }

    public synchronized int registerListeners(String profileName, String listenerConfig) {
        int error = listenerConfig == null ? ERROR_NULL_PARAMETER : stoppedProfile(profileName);
        if (error != ERROR_NONE) {
            return error;
        }
        if (!isJson(listenerConfig)) {
            return ERROR_INVALID_JSON_FORMAT;
        }
        profiles.get(profileName).listeners = listenerConfig;
        return ERROR_NONE;
    }

    public synchronized int start(String profileName) {
        int error = stoppedProfile(profileName);
        if (error == ERROR_NONE) {
            profiles.get(profileName).status = STATUS_PROFILE_RUNNING;
        }
        return error;
    }

    /** ERROR_NONE for a profile that exists and is not running, else why it can't be changed. */
    private int stoppedProfile(String profileName) {
        if (profileName == null) {
            return ERROR_NULL_PARAMETER;
        }
        Profile profile = profiles.get(profileName);
        if (profile == null) {
            return ERROR_PROFILE_NOT_FOUND;
        }
        return profile.status == STATUS_PROFILE_RUNNING ? ERROR_PROFILE_RUNNING : ERROR_NONE;
    }

    /**
     * Stops the profile. When the request is accepted the outcome is also broadcast as
     * NOTIFY_STATUS with STATUS RESULT_API_STOP and its ERROR_CODE. The reason is not used.
     */
    public int stop(String profileName, String reason) {
        synchronized (this) {
            if (profileName == null) {
                return ERROR_NULL_PARAMETER;
            }
            Profile profile = profiles.get(profileName);
            if (profile == null) {
                return ERROR_PROFILE_NOT_FOUND;
            }
            profile.status = STATUS_PROFILE_STOPPED;
        }
        Intent intent = new Intent(ACTION_NOTIFY_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_STATUS, RESULT_API_STOP);
        intent.putExtra(EXTRA_ERROR_CODE, ERROR_NONE);
        context.sendBroadcast(intent);
        return ERROR_NONE;
    }

    private static boolean isJson(String text) {
        try {
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }
}
