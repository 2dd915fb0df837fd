/*
 * Severity levels for an alert, declared from Info up to Error.
 */
package com.cisco.secureclient.zta

enum class ZtaStatus { Info, Warning, Error }
