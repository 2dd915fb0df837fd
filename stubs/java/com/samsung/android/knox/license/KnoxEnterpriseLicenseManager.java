// Stand-in for the Samsung Knox SDK class of this name (project stubs/); not Samsung's code.
package com.samsung.android.knox.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Licence manager that always refuses: activation reports an error and no licence is ever active.
 */
public class KnoxEnterpriseLicenseManager {
    // Code as the app's KnoxLicenseCode names it.
    private static final int ERROR_INVALID_LICENSE = 201;

    private KnoxEnterpriseLicenseManager() {
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager();
    }

    /** No licence has been activated, so there is no activation info. */
    public ActivationInfo getLicenseActivationInfo() {
        return null;
    }

    /**
     * Refuses every key as an invalid licence. The result arrives later on the main thread, as a
     * real activation would after its server round trip.
     */
    public void activateLicense(String licenseKey, LicenseResultCallback callback) {
        LicenseResult result = new LicenseResult(ERROR_INVALID_LICENSE);
        new Handler(Looper.getMainLooper()).post(() -> callback.onLicenseResult(result));
    }
}
