/*
 * Static logging front end: each method builds a prefix from the caller's class, or in debug mode
 * from the calling stack frame, and passes severity, text and optional throwable to one pluggable
 * ILogger. The logger defaults to an AndroidLogger tagged GLOBAL_LOG_TAG and setLogger replaces it
 * for every later call from any thread; SetDebugMode switches the prefix format for all calls.
 */
package com.cisco.common.logging;

public class AppLog {
    public static final String GLOBAL_LOG_TAG = "AnyConnect";

    public static void SetDebugMode(boolean debug) { sIsDebugMode = debug; }

    private static boolean                         sIsDebugMode;
    // Inject your own logger to channel AppLog messages
    // to your application defined logging mechanisms.
    public interface ILogger { void log(Severity severity, String message, Throwable tr); }

    public static void         setLogger(ILogger l) { sLogger = l; }
    /**
     * Initialized at class load, so logging works before setLogger is ever called.
     */
    private static ILogger     sLogger = new AndroidLogger(AppLog.GLOBAL_LOG_TAG);

    private AppLog() {
    }

    // Logging functions
    //
    // --------------------------------------------------------------------------------------

    public static void info(Class cls, String message) {
        // This overload always uses the plain class-name prefix and ignores debug mode, unlike the
        // other logging methods here.
        String msg = cls.getSimpleName() + ": " + message;
        sLogger.log(Severity.DBG_INFO, msg, null);
    }

    public static long getThreadId() { return Thread.currentThread().getId(); }

    public static String getLogPrefix(String className) {
        // In debug mode the prefix reads like "[main-1] Foo.java:N Foo::bar ", naming thread,
        // thread id and the caller's file, line, class and method, and className goes unused;
        // otherwise it is just "Foo: ".
        if (sIsDebugMode) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // index 4 is the frame of the code that called the logging method
            StackTraceElement frame = stackTrace[4];
            String fileName = frame.getFileName();
            String fullClassName = frame.getClassName();
            String simpleClassName =
                fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
            String methodName = frame.getMethodName();
            int lineNumber = frame.getLineNumber();
            return "[" + Thread.currentThread().getName() + "-"
                + getThreadId() + "] " + fileName + ":" + lineNumber
                + " " + simpleClassName + "::" + methodName + " ";
        } else {
            return className + ": ";
        }
    }

    public static void info(Object obj, String message) {
        String className = obj.getClass().getSimpleName();
        sLogger.log(Severity.DBG_INFO, getLogPrefix(className) + message, null);
    }

    public static void warn(Object obj, String message) {
        String className = obj.getClass().getSimpleName();
        sLogger.log(Severity.DBG_WARN, getLogPrefix(className) + message, null);
    }

    public static void warn(Class cls, String message) {
        String className = cls.getSimpleName();
        sLogger.log(Severity.DBG_WARN, getLogPrefix(className) + message, null);
    }

    public static void warn(Object obj, String message, Throwable tr) {
        String className = obj.getClass().getSimpleName();
        sLogger.log(Severity.DBG_WARN, getLogPrefix(className) + message, tr);
    }

    public static void warn(Class cls, String message, Throwable tr) {
        String className = cls.getSimpleName();
        sLogger.log(Severity.DBG_WARN, getLogPrefix(className) + message, tr);
    }

    public static void error(Class cls, String message) {
        String className = cls.getSimpleName();
        sLogger.log(Severity.DBG_ERROR, getLogPrefix(className) + message, null);
    }

    public static void error(Object obj, String message) {
        String className = obj.getClass().getSimpleName();
        sLogger.log(Severity.DBG_ERROR, getLogPrefix(className) + message, null);
    }

    public static void error(Object obj, String message, Throwable tr) {
        String className = obj.getClass().getSimpleName();
        sLogger.log(Severity.DBG_ERROR, getLogPrefix(className) + message, tr);
    }

    public static void error(Class cls, String message, Throwable tr) {
        String className = cls.getSimpleName();
        sLogger.log(Severity.DBG_ERROR, getLogPrefix(className) + message, tr);
    }

    /**
     * Listed from most to least severe; value() supplies the display name whose first letter
     * ACLogEntry prints.
     */
    public enum Severity {
        DBG_ERROR("Error"),
        DBG_WARN("Warning"),
        DBG_INFO("Info"),
        DBG_TRACE("Trace"),
        ;

        private String mValue;
        Severity(String value) {
            this.mValue = value;
        }
        public String value() { return mValue; }
    }

}
