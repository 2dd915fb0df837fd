package com.cisco.secureclient.zta.ui.home

/**
 * This enum captures all the different states on the enrollment page.
 */
enum class EnrollmentState {
    /**
     * The adapter maps each state to its card's text, icon and actions.
     */
    Initializing,
    Enrolled,
    Unenrolled,
    Enrolling,
    Unenrolling,
    Orphaned,
    AlertsAvailable,
    StepUpAuthOnly,
    Notifications
}
