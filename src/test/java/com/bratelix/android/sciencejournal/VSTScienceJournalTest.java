/*
 * Builds a CordovaBridge and checks that the plugin registered as VSTScienceJournal is that class.
 * It also checks that the plugin's cordova interface returns the bridge's activity.
 */
package com.bratelix.android.sciencejournal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bratelix.example.CordovaBridge;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VSTScienceJournalTest {

    @Test
    public void cordovaLoadsAndInitializesItFromConfigXml() throws Exception {
        CordovaBridge bridge = new CordovaBridge(false);
        CordovaPlugin plugin = bridge.plugin("VSTScienceJournal");
        assertTrue(plugin instanceof VSTScienceJournal);
        assertSame(bridge.activity, plugin.cordova.getActivity());
    }
}
