/*
 * Keeps one application context, replaced by each init, and answers the flavour checks by
 * comparing its package name with a fixed name; before init every check is false.
 */
package com.bratelix.android.common;

import android.content.Context;

/**
 * Keeps the application context and tells the app's flavour from its package name.
 */
public class GdxEnvCommon {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static boolean isGraphicalApp() {
        return isApp("com.bratelix.graphicalanalysis");
    }

    public static boolean isSpectralApp() {
        return isApp("com.bratelix.spectralanalysis");
    }

    public static boolean isInstrumentalApp() {
        return isApp("com.bratelix.instrumentalanalysis");
    }

    /**
     * An exact match is required; any other package name is none of the three flavours.
     */
    private static boolean isApp(String packageName) {
        return sContext != null && packageName.equals(sContext.getPackageName());
    }
}
