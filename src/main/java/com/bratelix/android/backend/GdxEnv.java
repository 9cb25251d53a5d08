package com.bratelix.android.backend;

import android.content.Context;

/**
 * The environment that the native backend runs in: the application context, and the Java objects
 * that the native side calls back into.
 */
public class GdxEnv {
    private final Context mContext;

    private GdxEnv(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new instance. Nothing is cached here.
     */
    public static GdxEnv init(Context context) {
        return new GdxEnv(context);
    }

    /**
     * Native. Calling it before its library is loaded throws UnsatisfiedLinkError.
     */
    public static native void initJavaObjectsForJNI();
}
