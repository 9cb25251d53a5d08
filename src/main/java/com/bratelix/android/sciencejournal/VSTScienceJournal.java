/*
 * Cordova plugin that only runs the base CordovaPlugin initialization and adds nothing of its own.
 */
package com.bratelix.android.sciencejournal;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class VSTScienceJournal extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }


}
