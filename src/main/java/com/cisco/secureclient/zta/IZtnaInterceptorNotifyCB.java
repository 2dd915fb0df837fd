/*
 * Callback contract with two no-argument hooks, for interception starting and stopping.
 */
package com.cisco.secureclient.zta;

public interface IZtnaInterceptorNotifyCB {
    void OnInterceptStarted();
    void OnInterceptStopped();
}
