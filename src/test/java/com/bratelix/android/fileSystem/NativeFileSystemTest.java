/*
 * Drives the NativeFileSystem plugin through CordovaBridge as the web layer calls it, with
 * Documents as the storage. The tests cover picking and cancelling, exporting and then writing,
 * writing to a given document, reading names, refusing an unknown action, and the picker's mime
 * types for each app flavour. Each test builds a new bridge, and callbacks are read by index from
 * bridge.results in the order they arrive, so index 0 is the first callback of that test.
 */
package com.bratelix.android.fileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.bratelix.android.common.GdxEnvCommon;
import com.bratelix.example.CordovaBridge;
import com.bratelix.example.Documents;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web layer's calls to NativeFileSystem, on the plugin that Cordova creates from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class NativeFileSystemTest {
    private CordovaBridge bridge;
    private CordovaPlugin files;
    private ContentResolver resolver;

    @Before
    public void createPlugin() throws Exception {
        bridge = new CordovaBridge(false);
        files = bridge.plugin("NativeFileSystem");
        resolver = bridge.activity.getContentResolver();
        // The provider is registered before any document() call, so that Documents.uri resolves
        // through the activity's resolver.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    }

    private Uri document(String name) throws Exception {
        Uri uri = Documents.uri(name);
        // Opening in write mode creates the file empty, so query and openFile find it.
        resolver.openOutputStream(uri).close();
        return uri;
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Asserts that the nth callback succeeded, then drops the three characters "OK " that
     * CordovaBridge puts before the message and parses the rest as JSON, so "OK {...}" gives the
     * object with its uri and fileName fields.
     */
    private JSONObject result(int n) throws Exception {
        assertTrue(bridge.results.get(n).startsWith("OK "));
        return new JSONObject(bridge.results.get(n).substring(3));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void chooseEntryOpensThePickerAndGivesThePickedDocument() throws Exception {
        Uri picked = document("run1.gambl");
        assertTrue(bridge.exec(files, "chooseEntry", "[[]]"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, bridge.picker().getAction());
        bridge.answer(Activity.RESULT_OK, picked);
        // The pick result only exists once the picker is answered, so it is the first callback.
        assertEquals(picked.toString(), result(0).getString("uri"));
        assertEquals("run1.gambl", result(0).getString("fileName"));
    }

    @Test
    public void aCancelledPickGivesNoUri() throws Exception {
        bridge.exec(files, "chooseEntry", "[[]]");
        bridge.picker();
        bridge.answer(Activity.RESULT_CANCELED, null);
        // isNull holds for a uri that is JSON null and for one that is absent, so either passes.
        assertTrue(result(0).isNull("uri"));
    }

    @Test
    public void exportEntryThenWriteFillsTheCreatedDocument() throws Exception {
        Uri other = document("other.gambl");
        assertTrue(bridge.exec(files, "exportEntry", "[\"\", \"run2.gambl\", \"application/x-gambl\"]"));
        Intent picker = bridge.picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/x-gambl", picker.getType());
        // The created document takes the picker's suggested title, and fileName below shows that
        // title is run2.gambl.
        Uri created = document(picker.getStringExtra(Intent.EXTRA_TITLE));
        bridge.answer(Activity.RESULT_OK, created);
        assertEquals("run2.gambl", result(0).getString("fileName"));

        // write is given the other document's uri, yet the text lands in the exported document and
        // other stays empty: after an export, write targets the created document, and its callback
        // is the second result.
        bridge.exec(files, "write", new JSONArray().put(other.toString()).put(base64("t,x\n0,1.5\n")).toString());
        assertEquals("t,x\n0,1.5\n", read(created));
        assertEquals("", read(other));
        assertTrue(bridge.results.get(1).startsWith("OK"));
    }

    @Test
    public void writeWithoutAnExportGoesToTheGivenDocument() throws Exception {
        Uri notes = document("notes.txt");
        bridge.exec(files, "write", new JSONArray().put(notes.toString()).put(base64("hello")).toString());
        assertEquals("hello", read(notes));
        // A document that cannot be opened gets an error, and no success.
        bridge.exec(files, "write", new JSONArray().put("content://nowhere/notes.txt").put(base64("hello")).toString());
        assertEquals(2, bridge.results.size());
        assertTrue(bridge.results.get(1).startsWith("ERROR"));
    }

    @Test
    public void getFileNameGivesTheDisplayNameOrNothing() throws Exception {
        Uri notes = document("notes.txt");
        bridge.exec(files, "getFileName", new JSONArray().put(notes.toString()).toString());
        // A document that is not there gets a result with an empty fileName rather than an error,
        // since query returns a cursor with no rows.
        bridge.exec(files, "getFileName", new JSONArray().put(Documents.uri("missing").toString()).toString());
        assertEquals("notes.txt", result(0).getString("fileName"));
        assertEquals("", result(1).getString("fileName"));
    }

    @Test
    public void anUnknownActionIsNotTaken() throws Exception {
        // exec returns false and no callback is sent, so results stays empty.
        assertFalse(bridge.exec(files, "delete", "[]"));
        assertTrue(bridge.results.isEmpty());
    }

    @Test
    public void chooseEntryOffersTheMimeTypesOfTheAppFlavour() throws Exception {
        // The graphical flavour comes from MainActivity.onCreate calling GdxEnvCommon.init, before
        // any flavour() call here.
        assertOffers("*/x-gambl",
                "application/x-gambl", "application/vnd.bratelix.ga4", "application/xml", "text/xml", "*/*");
        flavour("com.bratelix.spectralanalysis");
        assertOffers("*/xml", "application/vnd.bratelix.sa4", "application/xml", "text/xml", "*/*");
        flavour("com.bratelix.instrumentalanalysis");
        assertOffers("*/xml", "application/vnd.bratelix.ia4", "application/xml", "text/xml", "*/*");
        flavour("com.example.other");
        // A package of no known flavour gets no type and an empty, non-null array of mime types,
        // since assertArrayEquals fails on a null array.
        assertOffers(null);
    }

    /** The app's start sets the graphical flavour; the other flavours are other apps' packages. */
    private static void flavour(String packageName) {
        // Only getPackageName is changed; init replaces the kept context, so the flavour holds for
        // later calls until the next flavour().
        GdxEnvCommon.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        });
    }

    private void assertOffers(String type, String... mimeTypes) throws Exception {
        // Each check runs a new chooseEntry and reads the newest picker, leaving earlier pickers
        // unanswered.
        bridge.exec(files, "chooseEntry", "[[]]");
        Intent picker = bridge.picker();
        assertEquals(type, picker.getType());
        assertArrayEquals(mimeTypes, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }
}
