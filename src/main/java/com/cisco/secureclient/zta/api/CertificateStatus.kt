/*
 * Certificate health snapshot; because every parameter has a default, fields that are missing from
 * the input keep zero, Unknown or an empty CertificateUrns.
 */
package com.cisco.secureclient.zta.api

data class CertificateStatus(
    var certificateExpirationTime: Long = 0,
    var lastRenewalAttemptTime: Long = 0,
    var failedRenewalAttemptCnt: Int = 0,
    var certificateState: CertificateState = CertificateState.Unknown,
    var certificateRenewalStatus: CertificateRenewalStatus = CertificateRenewalStatus.Unknown,
    var certificateUrns: CertificateUrns = CertificateUrns()
)
