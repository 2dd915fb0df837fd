/*
 * Maps integer Knox license codes to named constants covering errors, activation, validation and
 * deactivation result types, and a catch-all. The companion fromCode scans every constant in
 * declaration order and returns the first whose code equals the input, falling back to
 * UNKNOWN_ERROR.
 */
package com.cisco.secureclient.zta.knox

/**
 * Knox license error and result codes.
 */
enum class KnoxLicenseCode(val code: Int) {
    ERROR_NONE(0),
    ERROR_NULL_PARAMS(101),
    ERROR_UNKNOWN(102),
    ERROR_INVALID_LICENSE(201),
    ERROR_LICENSE_TERMINATED(203),
    ERROR_INVALID_PACKAGE_NAME(204),
    ERROR_NOT_CURRENT_DATE(205),
    ERROR_SIGNATURE_MISMATCH(206),
    ERROR_INVALID_BINDING(208),
    ERROR_INTERNAL(301),
    ERROR_INTERNAL_SERVER(401),
    ERROR_NETWORK_DISCONNECTED(501),
    ERROR_NETWORK_GENERAL(502),
    ERROR_USER_DISAGREES_LICENSE_AGREEMENT(601),
    ERROR_ANOTHER_PROCESS_IN_PLACE(602),

    ERROR_LICENSE_DEACTIVATED(700),
    ERROR_LICENSE_EXPIRED(701),
    ERROR_LICENSE_QUANTITY_EXHAUSTED(702),
    ERROR_LICENSE_ACTIVATION_NOT_FOUND(703),
    ERROR_LICENSE_QUANTITY_EXHAUSTED_ON_AUTO_RELEASE(704),

    // activate/deactivate/validate results
    LICENSE_RESULT_TYPE_ACTIVATION(800),
    LICENSE_RESULT_TYPE_VALIDATION(801),
    LICENSE_RESULT_TYPE_DEACTIVATION(802),

    // Common unknown error
    UNKNOWN_ERROR(-1);

    companion object {
        /**
         * Example: fromCode(701) returns ERROR_LICENSE_EXPIRED, while fromCode(999) and
         * fromCode(null) both return UNKNOWN_ERROR, as does -1 because that is UNKNOWN_ERROR's own
         * code.
         */
        fun fromCode(code: Int?): KnoxLicenseCode {
            for (e in KnoxLicenseCode.values()) {
                if (code != null && e.code == code) {
                    return e
                }
            }
            return UNKNOWN_ERROR
        }
    }

    /**
     * Returns the constant name, so string templates and logs show the label rather than the
     * numeric code.
     */
    override fun toString(): String {
        return name
    }
}
