/*
 * Holds the global SDK switches for debug, Android and file logging, along with app identity read
 * from the package manager. init sets the flags, then brings up ContextUtils and Logger in that
 * order.
 */
package com.alraro.argear.sdk.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alraro.argear.sdk.utils.ContextUtils;

public class SdkConfig {
    public enum BuildType {
        DEBUG,
        COMMON,
        RELEASE,
    }

    /**
     * These defaults apply until init runs, so Android logging works before init.
     */
    private static boolean debugEnabled = true;
    private static boolean loggingEnabled = true;
    private static boolean fileLoggingEnabled = false;

    private static String appLabel = "unknown";
    private static String versionName = "unknown";
    private static int versionCode;
    private static String packageName = "unknown";

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    public static void init(Context context, BuildType buildType, boolean enabled) {
        if (enabled) {
            debugEnabled = true;
            loggingEnabled = true;
        } else {
            debugEnabled = false;
            loggingEnabled = false;
        }
        // File logging is turned off on every init, so the Logger.init call below finds its
        // condition false and starts no worker thread.
        fileLoggingEnabled = false;

        loadAppInfo(context);
        ContextUtils.init(context);
        Logger.init(context);
    }

    /**
     * Stops the file logger about 5 seconds later unless Logger.init runs again first.
     */
    public static void flush() {
        Logger.scheduleStop();
    }

    /**
     * If the package can't be found, the fields keep their 'unknown' or zero defaults.
     */
    private static void loadAppInfo(Context context) {
        try {
            packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            appLabel = pm.getApplicationLabel(info.applicationInfo).toString();
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
    }
}
