package com.bratelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bratelix.android.common.GdxEnvCommon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * The part of Cordova's WebView bridge that can run here, under Robolectric: Cordova's own
 * CordovaActivity parses res/xml/config.xml at its start, plugins are created from its entries as
 * PluginManager does, actions are called with JSON arguments as the JS bridge calls them, and each
 * callback's status and message is kept in results (and printed when echo is set).
 */
public class CordovaBridge {
    public final List<String> results = new CopyOnWriteArrayList<>();
    public final Host activity;
    private final boolean echo;
    private Intent picker;

    /** The app's Cordova activity; the app's start initializes GdxEnvCommon before any plugin runs. */
    public static class Host extends CordovaActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GdxEnvCommon.init(this);
        }

        /** Creates the plugin of a config.xml feature and initializes it, as PluginManager does. */
        public CordovaPlugin plugin(String service) throws ReflectiveOperationException {
            for (PluginEntry entry : pluginEntries) {
                if (entry.service.equals(service)) {
                    CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass)
                            .getDeclaredConstructor().newInstance();
                    plugin.privateInitialize(service, cordovaInterface, null, preferences);
                    return plugin;
                }
            }
            return null;
        }
    }

    public CordovaBridge(boolean echo) {
        this.echo = echo;
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** Calls an action with its arguments as JSON text; returns whether the plugin took it. */
    public boolean exec(CordovaPlugin plugin, String action, String jsonArgs) throws JSONException {
        return plugin.execute(action, jsonArgs, new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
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
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        return picker;
    }

    /** Answers that picker, as the system does: a document, or none when cancelled. */
    public void answer(int resultCode, Uri document) {
        shadowOf(activity).receiveResult(picker, resultCode, document == null ? null : new Intent().setData(document));
    }
}
