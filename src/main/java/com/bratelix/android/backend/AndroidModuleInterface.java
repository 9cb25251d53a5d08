package com.bratelix.android.backend;

/**
 * Java side of the native backend module (gaa-backend): JSON-RPC 2.0 messages go to it as text,
 * and its replies come back through SensorConnManager.sjNotifyResponseId.
 */
public class AndroidModuleInterface {

    /**
     * Native methods. Calling either before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void init();

    public static native void sendMessage(String message);
}
