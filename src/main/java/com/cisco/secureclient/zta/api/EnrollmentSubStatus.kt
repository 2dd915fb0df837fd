/*
 * Enumerates the detailed outcomes of an enrollment, each bound by Gson to the snake_case string
 * used in JSON.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class EnrollmentSubStatus {

    /**
     * Unknown is the default substatus in EnrollmentStatusNotification; Gson reads a JSON string
     * missing from this list as null, not as Unknown.
     */
    @SerializedName("unknown")
    Unknown,
    @SerializedName("none")
    None,

    /**
     * Success and Cancelled are outcomes; every constant after them names an error.
     */
    @SerializedName("success")
    Success,
    @SerializedName("cancelled")
    Cancelled,
    @SerializedName("invalid_choice_id")
    InvalidChoiceId,
    @SerializedName("invalid_enrollment_id")
    InvalidEnrollmentId,
    @SerializedName("internal_error")
    InternalError,  // Covers everything but substatuses listed below
    @SerializedName("initialization_error")
    InitializationError,
    @SerializedName("user_authentication_error")
    UserAuthenticationError,
    @SerializedName("device_registration_error")
    DeviceRegistrationError,
    @SerializedName("posture_registration_error")
    PostureRegistrationError,
    @SerializedName("certificate_enrollment_error")
    CertificateEnrollmentError,
    @SerializedName("server_communication_error")
    ServerCommunicationError,
    @SerializedName("server_certificate_error")
    ServerCertificateError,
}
