package com.bratelix.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.bratelix.example.CordovaBridge;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageThatConfigXmlNames() throws Exception {
        CordovaBridge bridge = new CordovaBridge(false);
        assertEquals("https://localhost/index.html", shadowOf(bridge.page).getLastLoadedUrl());
        try (InputStream page = bridge.activity.getAssets().open("www/index.html")) {
            // Reading '<' shows the page is packaged as an asset, not only that its URL was
            // requested.
            assertEquals('<', page.read());
        }
    }
}
