/*
 * Implements AppLog's logger hook by writing each message to Android's Log under a fixed tag,
 * splitting long text into 1000-character pieces and picking the Log method from the severity.
 */
package com.cisco.common.logging;

import android.util.Log;

// Default logger for AppLog.
// Forwards logs to the system logger (android.util.Log)
public class AndroidLogger implements AppLog.ILogger {
    private String mDefaultTag;
    private static String sModule;

    /**
     * sModule is static, so this constructor overwrites the module for every instance, while the
     * tag-only constructor keeps an existing value and only sets an empty string when none was
     * set.
     */
    public AndroidLogger(String module, String tag) {
        sModule       = module;
        mDefaultTag = tag;
    }

    public AndroidLogger(String tag) {

        if (sModule == null) {
            sModule = "";
        }
        mDefaultTag = tag;
    }

    @Override
    public void log(AppLog.Severity severity, String message, Throwable tr) {

        // Logcat truncates long entries, so send the message in chunks of 1000 chars
        for (int offset = 0; offset < message.length();) {
            // Example: a 2500-character message gives the slices 0-1000, 1000-2000 and 2000-2500,
            // each logged with the same throwable; an empty message logs nothing.
            int end = offset + 1000;
            if (end >= message.length()) {
                end = message.length();
            }

            String chunk = message.substring(offset, end);

            sendLogToLogcat(severity, mDefaultTag, chunk, tr);
            offset += 1000;
        }
    }

    private void sendLogToLogcat(final AppLog.Severity severity, String tag,
                                 String message, Throwable tr) {
        switch (severity) {
        case DBG_TRACE:
            Log.d(tag, message, tr);
            break;

        case DBG_INFO:
            Log.i(tag, message, tr);
            break;

        case DBG_WARN:
            Log.w(tag, message, tr);
            break;

        case DBG_ERROR:
            Log.e(tag, message, tr);
            break;
        }
    }

}
