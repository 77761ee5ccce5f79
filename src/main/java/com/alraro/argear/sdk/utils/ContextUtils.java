package com.alraro.argear.sdk.utils;

import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own.
 */
public class ContextUtils {

    private static Context appContext;

    public static void init(Context context) {
        // The application context is kept rather than the given one, so no activity is held.
        appContext = context.getApplicationContext();
    }
}
