// Stand-in for the Samsung Knox SDK class of this name (project stubs/); not Samsung's code.
package com.samsung.android.knox.license;

/**
 * Outcome of a licence request: an error code, 0 meaning success.
 */
public class LicenseResult {
    private final int errorCode;

    LicenseResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
