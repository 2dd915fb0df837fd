// Stand-in for the Samsung Knox SDK class of this name (project stubs/); not Samsung's code.
package com.samsung.android.knox;

/**
 * Reports the Knox API level of the simulated device. The Java system property
 * knox.standin.device selects the device: "none" (default, no Knox), "managed" or "unmanaged".
 */
public class EnterpriseDeviceManager {
    // Knox 3.11, the first level the app treats as supporting unmanaged (user space) filtering.
    private static final int KNOX_API_LEVEL = 38;

    public static int getAPILevel() {
        String device = System.getProperty("knox.standin.device", "none");
        if (device.equals("managed") || device.equals("unmanaged")) {
            return KNOX_API_LEVEL;
        }
        throw new UnsupportedOperationException("Knox is not present on this device");
    }
}
