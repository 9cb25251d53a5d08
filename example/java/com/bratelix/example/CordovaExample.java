/*
 * Runs one session of the web layer against NativeFileSystem through CordovaBridge, with Documents
 * as the storage. It seeds a document, picks it, exports a new document and writes base64 text
 * into it, reads the file back, asks its name, and then cancels a second pick. The system
 * properties text, pick and save replace the defaults. Each plugin call is followed by picker()
 * and answer() where a picker opens, because answer replies to the intent that picker() last
 * stored.
 */
package com.bratelix.example;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web layer's calls to NativeFileSystem, through the plugins that Cordova creates from
 * config.xml: pick a document, create one and write the given text into it, read its name, and
 * cancel a pick. Run it with the README's command; it prints each callback as the web layer gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text", "Time (s),Force (N)\n0,1.25\n");
        String picked = System.getProperty("pick", "run1.gambl");
        String saved = System.getProperty("save", "run2.gambl");

        CordovaBridge bridge = new CordovaBridge(true);
        ContentResolver resolver = bridge.activity.getContentResolver();
        // Registering the provider under AUTHORITY lets the activity's resolver reach every
        // Documents.uri; it must happen before the first openOutputStream below.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // Opening and closing a write stream creates the empty file, so the picked uri later has a
        // size and a name to query.
        resolver.openOutputStream(Documents.uri(picked)).close();
        System.out.println("VSTScienceJournal loaded: " + bridge.plugin("VSTScienceJournal").getServiceName());
        CordovaPlugin files = bridge.plugin("NativeFileSystem");

        bridge.exec(files, "chooseEntry", "[[]]");
        System.out.println("  the picker offers " + String.join(", ", bridge.picker().getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        bridge.answer(Activity.RESULT_OK, Documents.uri(picked));

        // The arguments are an empty string, the suggested file name and the mime type.
        bridge.exec(files, "exportEntry", new JSONArray().put("").put(saved).put("application/x-gambl").toString());
        // The created document takes the title that the picker suggests, as a user who keeps that
        // name would, and is made empty before the answer so that the plugin can query it.
        Uri created = Documents.uri(bridge.picker().getStringExtra(Intent.EXTRA_TITLE));
        resolver.openOutputStream(created).close();
        bridge.answer(Activity.RESULT_OK, created);

        // write takes its content as base64 of the UTF-8 bytes, so the CSV text is encoded twice
        // here.
        String base64 = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        bridge.exec(files, "write", new JSONArray().put(created.toString()).put(base64).toString());
        try (InputStream in = resolver.openInputStream(created)) {
            System.out.println("  " + created + " now holds: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        bridge.exec(files, "getFileName", new JSONArray().put(created.toString()).toString());

        bridge.exec(files, "chooseEntry", "[[]]");
        // No document is picked, but picker() still has to run so that answer has the intent to
        // reply to; a null uri sends no data intent.
        bridge.picker();
        bridge.answer(Activity.RESULT_CANCELED, null);
    }
}
