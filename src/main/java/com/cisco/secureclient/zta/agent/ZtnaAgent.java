/*
 * Wraps the native ZTA agent library reached through JNI. Every call except setVerboseLog is
 * submitted to one single-thread executor, so native calls run one at a time in submission order.
 * Callers block up to 5000 ms for the result. A timeout, a failure or a submit after Destroy is
 * caught and logged, and becomes false, null or nothing, depending on the method. Destroy ends the
 * executor, so later calls fail this way.
 */
package com.cisco.secureclient.zta.agent;

import com.cisco.common.logging.AppLog;
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator;
import com.cisco.secureclient.zta.vpn.ZtnaVpnConfigurator;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ZtnaAgent {
    private final ExecutorService mExecutorService;

    // native agent library (libcsc_zta_agent.so)
    static {
        // Runs once when the class is initialized, before any native method below can be used.
        System.loadLibrary("csc_zta_agent");
    }

    public ZtnaAgent() {
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * The native side receives ordinal(), so the order fixes the ids: KnoxInterceptorEnabled 0,
     * KnoxInterceptorDisabled 1, VpnInterceptorEnabled 2. Reordering the constants changes what
     * native code receives.
     */
    public enum Event {
        KnoxInterceptorEnabled,
        KnoxInterceptorDisabled,
        VpnInterceptorEnabled
    }

    // Function to establish the ztna agent connection using JNI call
    public boolean Start(final ZtnaKnoxConfigurator knoxConfigurator,
            final ZtnaVpnConfigurator vpnConfigurator, final boolean waitTillDone) {
        final Callable<Boolean> callable = () -> {
            if (!startAgentNative(knoxConfigurator, vpnConfigurator)) {
                AppLog.error(this, "Failed to start VPN agent");
                return false;
            }

            return true;
        };

        try {
            final Future<Boolean> f = mExecutorService.submit(callable);
            if (!waitTillDone) {
                // Returns true right after queuing, before the native start has run, so a native
                // failure is then only logged.
                return true;
            }

            // A timeout returns false, but the task keeps running on the executor and every later
            // call queues behind it.
            return f.get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLog.error(this, "exception in start", e);
            return false;
        }
    }

    public void Stop()  {
        final Callable<Void> callable = () -> {
            stopAgentNative();
            return null;
        };

        try {
            // Waits for the native stop but ignores its outcome apart from logging an exception.
            mExecutorService.submit(callable).get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLog.error(this, "exception in stop", e);
        }
    }

    public void NotifyEvent(final Event event) {
        AppLog.info(this, "NotifyEvent: " + event);

        final Callable<Void> callable = () -> {
            notifyAgentEvent(event.ordinal());
            return null;
        };

        try {
            final Future<Void> f = mExecutorService.submit(callable);
            f.get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLog.error(this, "exception in stop", e);
        }
    }

    public void RefreshAcidexData() {
        final Callable<Void> callable = () -> {
            refreshAcidexData();
            return null;
        };

        try {
            final Future<Void> f = mExecutorService.submit(callable);
            f.get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLog.error(this, "exception in stop", e);
        }
    }

    public void NotifyNetworkChangeEvent(boolean isWifiOrCellularConnected) {
        final Callable<Void> callable = () -> {
            notifyNetworkChangeEvent(isWifiOrCellularConnected);
            return null;
        };

        try {
            final Future<Void> f = mExecutorService.submit(callable);
            f.get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLog.error(this, "exception in notifyNetworkChangeEvent", e);
        }
    }

    public String GetApiKey(final String apiKeyName) {
        // Returns the native value, or null after a timeout or exception.
        final Callable<String> callable = () -> getApiKey(apiKeyName);

        try {
            final Future<String> f = mExecutorService.submit(callable);
            return f.get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLog.error(this, "exception in getApiKey", e);
            return null;
        }
    }

    public void setVerboseLog(boolean isVerboseLogging) {
        // Called directly on the caller's thread, not through the executor, so it can run
        // alongside a queued native call.
        setVerboseLogging(isVerboseLogging);
    }

    public void Destroy() {
        // Queued tasks still run, but new submissions are rejected and end in each method's catch
        // block.
        mExecutorService.shutdown();
    }

    // Functions to invoke ztna agent native methods using JNI call
    private native boolean startAgentNative(ZtnaKnoxConfigurator ztnaKnoxConfigurator, ZtnaVpnConfigurator ztnaVpnConfigurator);
    private native void stopAgentNative();

    // Functions to invoke ztna agent event callback native methods using JNI call
    private native void notifyAgentEvent(int eventId);
    private native void notifyNetworkChangeEvent(boolean isWifiOrCellularConnected);
    private native void refreshAcidexData();

    private native void setVerboseLogging(boolean isVerboseLogging);
    private native String getApiKey(String apiKeyName);
}
