/*
 * Reads and writes Android system properties through reflection on the hidden
 * android.os.SystemProperties class. Both methods reject a null key with IllegalArgumentException.
 * Other failures are logged: get then returns an empty string, and set returns false.
 */
package com.cisco.common.utility;

import com.cisco.common.logging.AppLog;

import java.lang.reflect.Method;

public class SystemPropertyUtil {


    public static String get(String propertyName) throws IllegalArgumentException {

        if (propertyName == null) {
            throw new IllegalArgumentException("Invalid null key");
        }

        String propertyValue = "";

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get =c.getMethod("get", String.class);
            // The class object is passed as the receiver, and Java ignores the receiver for static
            // methods.
            propertyValue = (String)get.invoke(c, propertyName);

        } catch (Exception ex) {
            AppLog.error(SystemPropertyUtil.class, "failed to get system property \"" + propertyName+ "\"", ex);
        }

        // Callers cannot tell a failed read from a property that is unset or empty.
        return propertyValue;

    }


    public static final String VPN_STATUS_VALUE_CONNECTED = "ok";

	public static boolean set(String propertyName, String value) throws IllegalArgumentException {

        if (propertyName == null) {
            throw new IllegalArgumentException("Invalid null key");
        }

		boolean result = false;
		
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method set =c.getMethod("set", String.class, String.class);
			set.invoke(c, propertyName, value);
			// This is reached only when the invocation did not throw.
			result = true;
			
		} catch (Exception ex) {
            AppLog.error(SystemPropertyUtil.class, "failed to set system property \"" + propertyName+ "\"", ex);            
		}
		
		return result;
	}
	
}
