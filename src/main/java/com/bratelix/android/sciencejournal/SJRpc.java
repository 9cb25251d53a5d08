/*
 * Sends JSON-RPC 2.0 messages to the backend through AndroidModuleInterface and matches the
 * replies, which arrive as "SJ_VST_RPC_RESP" broadcasts. Requests run one at a time on a request
 * thread. A blocking request registers its id in mRequests and waits there, and the response
 * thread, which receives the broadcasts, looks up the id from EXTRA_ID and wakes the waiter.
 * Callers of sendMessage are never blocked themselves, but every later request queues behind a
 * blocked one until its reply arrives.
 */
package com.bratelix.android.sciencejournal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.bratelix.android.backend.AndroidModuleInterface;
import com.bratelix.android.backend.VstBroadcastManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SJRpc extends BroadcastReceiver {
    private static SJRpc sInstance;
    /**
     * Static, so ids stay unique across instances that Init makes after a destroy.
     */
    private static Integer sjMsgCount = 1000;
    private Context mContext;
    public Handler mRequestHandler;
    private final HandlerThread mRequestThread;
    private final HandlerThread mResponseThread;
    /**
     * Written on the request thread and read on the response thread, hence the synchronized
     * wrapper; it maps an id to the lock object waited on.
     */
    public Map<Integer,Integer> mRequests = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Set by onDestroy; Init then builds a fresh instance instead of returning this one.
     */
    public boolean finalized = false;

    private SJRpc(Context baseContext) {
        mContext = baseContext;
        mResponseThread = new HandlerThread("SJ VST RPC RESPONSE THREAD");
        mResponseThread.start();

        mRequestThread = new HandlerThread("SJ VST RPC REQUEST THREAD");
        mRequestThread.start();

        VstBroadcastManager vbm = VstBroadcastManager.getInstance(mContext);

        vbm.registerReceiver( this,
                new IntentFilter("SJ_VST_RPC_RESP"),
                mResponseThread.getLooper());

        mRequestHandler = new Handler( mRequestThread.getLooper() );
    }

    /**
     * Must run before Instance() is used; later calls return the same instance and ignore the new
     * context, until the service's destroy finishes it, and then a new one is made.
     */
    public static SJRpc Init(Context baseContext) {
        if( sInstance == null || sInstance.finalized ) {
            sInstance = new SJRpc( baseContext );
        }
        return sInstance;
    }

    public static SJRpc Instance() {
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A reply without EXTRA_ID reads as 0, which getNextId never issues, so it wakes nobody.
        int msgId = intent.getIntExtra("EXTRA_ID", 0 );
        onVstRpcResponse( msgId );

    }

    public void onDestroy() {
        // Guarded so a repeated destroy does not unregister twice; after this, posts to the
        // request handler are no longer run.
        if( finalized == false ) {
            mResponseThread.quitSafely();
            mRequestThread.quitSafely();
            VstBroadcastManager vbm = VstBroadcastManager.getInstance(mContext);
            vbm.unregisterReceiver( this );
        }
        finalized = true;
    }

    public void onVstRpcResponse(final int id) {
        // Ids that were never registered, such as those of non-blocking requests, are ignored.
        if( mRequests.containsKey(id) ) {
            Integer reqId = mRequests.get(id);
            // Locks the very Integer object the waiter holds, taken from the map; a fresh
            // Integer.valueOf for the same id need not be the same object.
            synchronized( reqId ) {
                reqId.notifyAll();
            }
            // Removing by value works because key and value are the same id.
            mRequests.remove( reqId );
        }
    }

    /**
     * Ids start at 1001. The class is locked, not sjMsgCount, which each call replaces.
     */
    public int getNextId() {
        synchronized( SJRpc.class ) {
            sjMsgCount = sjMsgCount + 1;
            return sjMsgCount;
        }
    }


    public void sendMessage(final String message, final int msgId, final String tag, final boolean block) {
        mRequestHandler.post( new Runnable() {
            @Override
            public void run() {
                Integer reqId = Integer.valueOf( msgId );
                // The id is registered, and its lock held, before the message goes out, so a
                // reply cannot arrive before the wait starts.
                if( block ) {
                    mRequests.put( msgId, reqId );
                }
                synchronized( reqId ) {
                    AndroidModuleInterface.sendMessage(message);
                    if( block ) {
                        try {
                            reqId.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public void sendMessage(String method, String params, boolean block) {
        try {
            JSONObject arg;
            arg = new JSONObject();
            int msgId = getNextId();
            arg.put( "id", msgId );
            arg.put( "jsonrpc", "2.0" );
            // org.json drops a key whose value is null, so a null params leaves "params" out of
            // the message.
            arg.put( "params", params );
            arg.put( "method", method );

            // If building the object throws, the error is printed and nothing is sent, and the id
            // drawn is simply skipped.
            sendMessage(arg.toString(),msgId,method,block);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void sendMessage(String method, boolean param, boolean block) {
        try {
            JSONObject arg;
            arg = new JSONObject();
            int msgId = getNextId();
            arg.put( "id", msgId );
            arg.put( "jsonrpc", "2.0" );
            arg.put( "params", param );
            arg.put( "method", method );

            sendMessage(arg.toString(),msgId,method,block);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only block decides whether the call blocks; b2 is not used.
     */
    public void sendMessage(String method, int param, boolean block, boolean b2) {
        try {
            JSONObject arg;
            arg = new JSONObject();
            int msgId = getNextId();
            arg.put( "id", msgId );
            arg.put( "jsonrpc", "2.0" );
            arg.put( "params", param );
            arg.put( "method", method );

            sendMessage(arg.toString(), msgId, method, block);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void sendMessage(String method, JSONObject params, boolean block ) {
        try {
            JSONObject arg;
            arg = new JSONObject();
            int msgId = getNextId();
            arg.put( "id", msgId );
            arg.put( "jsonrpc", "2.0" );
            arg.put( "params", params );
            arg.put( "method", method );

            sendMessage(arg.toString(),msgId,method,block);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The runnable joins the request queue, so it runs only after queued messages are sent and any
     * blocked request has its reply.
     */
    public void run(Runnable runnable) {
        mRequestHandler.post(runnable);
    }
}
