/*
 * Reports whether an enrollment is stored. It returns true only when the enrollments directory
 * exists and holds at least one entry other than the cached configs directory. A missing
 * directory, a non-directory path or an unreadable listing gives false.
 */
package com.cisco.secureclient.zta.utility

import android.content.Context
import com.cisco.secureclient.zta.ZtnaFiles

object EnrollmentHelper {

    fun isEnrolled(context: Context) : Boolean {

        val ztnaFiles = ZtnaFiles(context)
        val enrollmentsDir = ztnaFiles.GetEnrollmentsDir()

        if (!enrollmentsDir.exists()) {
            return false
        }

        if (enrollmentsDir.isDirectory) {
            val list = enrollmentsDir.listFiles()
            // Any entry other than the cached configs counts as an enrollment
            list?.forEach {
                if (it.name != ZtnaFiles.CACHED_CONFIGS_DIR) {
                    return true
                }
            }
        }

        return false
    }
}
