/*
 * Holds one log record in public fields and renders it as a logcat-like line: timestamp, first
 * letter of the severity name, tag, process info and message.
 */
package com.cisco.common.logging;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ACLogEntry {
    public long     timeMs;
    public AppLog.Severity severity;
    public String   tag;
    public String   message;
    public String   processInfo;
    public String   module;

    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private static final Calendar CALENDAR = Calendar.getInstance();

    @Override
    public String toString() {
        // The shared calendar and format are not thread-safe: one entry formats at a time.
        synchronized (CALENDAR) {
            CALENDAR.setTimeInMillis(timeMs);
            return DATE_FORMAT.format(CALENDAR.getTime())
                   + " "
                   + severity.value().charAt(0)
                   + "/"
                   + tag
                   + "("
                   + processInfo
                   + "): "
                   + message;
        }
    }
}
