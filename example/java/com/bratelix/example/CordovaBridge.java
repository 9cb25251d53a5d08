package com.bratelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratelix.graphicalanalysis.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * The web layer and the system around the app's Cordova side, under Robolectric: the app's
 * MainActivity starts as the launcher starts it, plugins come from its Cordova PluginManager,
 * actions are called with JSON arguments as the JS bridge calls them, each callback's status and
 * message is kept in results (and printed when echo is set), and pickers are answered as the
 * system answers them.
 */
public class CordovaBridge {
    /**
     * Each callback adds one entry, "OK <message>" or "ERROR <message>", in the order the
     * callbacks arrive. The list takes adds from any thread.
     */
    public final List<String> results = new CopyOnWriteArrayList<>();
    public final MainActivity activity;
    /** Cordova's web view, the activity's content. */
    public final WebView page;
    private final boolean echo;
    private Intent picker;

    public CordovaBridge(boolean echo) {
        this.echo = echo;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast holds only while the first child of the content view is the WebView. Anything
        // else there throws ClassCastException.
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The page loads, as the system's WebView reports it; else Cordova reports a load timeout.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, page.getUrl(), null);
        client.onPageFinished(page, page.getUrl());
    }

    /** The plugin of a config.xml feature, from the PluginManager of the app's Cordova web view. */
    public CordovaPlugin plugin(String service) {
        return ((CordovaWebViewEngine.EngineView) page).getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** Calls an action with its arguments as JSON text; returns whether the plugin took it. */
    public boolean exec(CordovaPlugin plugin, String action, String jsonArgs) throws JSONException {
        return plugin.execute(action, jsonArgs, new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Every status but OK, NO_RESULT included, is recorded as ERROR.
                String status = result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK" : "ERROR";
                results.add(status + " " + result.getMessage());
                if (echo) {
                    System.out.println(action + " -> " + status + " " + result.getMessage());
                }
            }
        });
    }

    /** The picker that a plugin started last, as the system sees it. */
    public Intent picker() {
        // Each call takes the next intent started for a result off the queue. It is kept so that
        // answer replies to that same request.
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        return picker;
    }

    /** Answers that picker, as the system does: a document, or none when cancelled. */
    public void answer(int resultCode, Uri document) {
        // Call picker() first. Otherwise picker still holds the previous request, or null.
        shadowOf(activity).receiveResult(picker, resultCode, document == null ? null : new Intent().setData(document));
    }
}
