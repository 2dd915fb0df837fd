/*
 * Builds File paths for config files and data directories under the app's internal files
 * directory, fixed once at construction. Getters only create File objects, and nothing is created
 * on disk.
 */
package com.cisco.secureclient.zta;

import android.content.Context;

import java.io.File;

public class ZtnaFiles {
    public static final String INTERCEPTOR_DEBUG_CONFIG_FILE = "interceptor_debug.json";
    public static final String KNOX_FLOW_CONFIG_FILE = "knox_flow_config.json";
    public static final String LOGS_DIR = "logs";
    public static final String ENROLLMENTS_DIR = "enrollments";
    public static final String CACHED_CONFIGS_DIR = "cached_configs";
    public static final String ENROLLMENTS_CHOICES_DIR = "enrollment_choices";

    private final Context mContext;
    private final File mProgDataDir;

    public ZtnaFiles(Context context) {
        mContext = context;

        // Resolved once, so every getter shares this base directory.
        mProgDataDir = context.getFilesDir();
    }

    // program data directory
    public File GetProgDataDir() { return mProgDataDir; }
    public File GetProgDataFile(final String fileName) { return new File(mProgDataDir, fileName); }

    // enrollments directory
    public File GetEnrollmentsDir() { return new File(mProgDataDir, ENROLLMENTS_DIR); }

    // logs directory
    public File GetLogsDir() { return new File(mProgDataDir, LOGS_DIR); }

    // cached configs directory, inside the enrollments directory
    public File GetCachedConfigsDir() { return new File(mProgDataDir, ENROLLMENTS_DIR + "/" + CACHED_CONFIGS_DIR); }

    // enrollment choices directory
    public File GetEnrollmentChoicesDir() { return new File(mProgDataDir, ENROLLMENTS_CHOICES_DIR); }

    // knox flow config file
    public File GetKnoxFlowConfig() { return new File(mProgDataDir, KNOX_FLOW_CONFIG_FILE); }
}
