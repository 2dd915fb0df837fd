// Stand-in for the Samsung Knox SDK licence callback (project stubs/); not Samsung's code.
package com.samsung.android.knox.license;

/**
 * Receives the result of KnoxEnterpriseLicenseManager.activateLicense.
 */
public interface LicenseResultCallback {
    void onLicenseResult(LicenseResult result);
}
