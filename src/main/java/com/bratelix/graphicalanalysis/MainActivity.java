package com.bratelix.graphicalanalysis;

import android.os.Bundle;

import com.bratelix.android.common.GdxEnvCommon;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova loads config.xml, its plugins and the page that config.xml names.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugins tell the app's flavour from it.
        GdxEnvCommon.init(getApplicationContext());
        // super.onCreate reads launchUrl from config.xml, so this must come after it.
        loadUrl(launchUrl);
    }
}
