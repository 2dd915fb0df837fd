/*
 * Maps Knox network-filter integers to named constants, grouped as errors (negative), statuses (1
 * to 7) and API results (100 to 102). The companion fromCode scans the constants linearly and
 * returns the one with a matching code. Null or unmatched input is logged as an error and mapped
 * to UNKNOWN_ERROR.
 */
package com.cisco.secureclient.zta.knox

import com.cisco.common.logging.AppLog

/**
 * Knox network filter error, status and result codes.
 */
enum class KnoxNwfCode(val code: Int) {
    ERROR_NONE(0),

    // ERROR section
    ERROR_PROFILE_NOT_FOUND(-2),
    ERROR_INVALID_JSON_FORMAT(-3),
    ERROR_PROFILE_LIMIT_REACHED(-6),
    ERROR_NULL_PARAMETER(-7),
    ERROR_INTERNAL(-8),
    ERROR_PROFILE_RUNNING(-9),
    ERROR_USER_DISAGREE(-11),
    ERROR_PROFILE_NAME_EXISTS_DIFFERENT_OWNER(-12),

    // STATUS section
    STATUS_PACKAGE_REGISTERED(1),
    STATUS_PACKAGE_UNREGISTERED(2),
    STATUS_PROFILE_RUNNING(3),
    STATUS_PROFILE_PAUSED(4),
    STATUS_PROFILE_STOPPED(5),
    STATUS_PROFILE_IDLE(6),
    STATUS_PACKAGE_AUTHORIZED(7),

    // RESULT section
    RESULT_API_START(100),
    RESULT_API_STOP(101),
    RESULT_API_PAUSE(102),

    // Common unknown error
    UNKNOWN_ERROR(-1);

    companion object {
        /**
         * Input -1 matches UNKNOWN_ERROR inside the loop, so it returns without the error log; 0
         * maps to ERROR_NONE.
         */
        fun fromCode(code: Int?): KnoxNwfCode {
            for (e in KnoxNwfCode.values()) {
                if (code != null && e.code == code) {
                    return e
                }
            }
            AppLog.error(this, "Unknown KnoxNwfCode: $code")
            return UNKNOWN_ERROR
        }
    }

    override fun toString(): String {
        return name
    }
}
