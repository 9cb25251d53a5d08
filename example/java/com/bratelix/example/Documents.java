package com.bratelix.example;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The system's document storage, which is host here: content:// documents kept as files and named
 * by the last segment of their uri. Register it with Robolectric.setupContentProvider.
 */
public class Documents extends ContentProvider {
    public static final String AUTHORITY = "com.bratelix.example.documents";

    public static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private File file(Uri uri) {
        return new File(getContext().getFilesDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
        // A missing file gives a cursor with the two columns and no rows, not null; getFileName on
        // such a uri yields an empty name.
        if (file(uri).exists()) {
            cursor.addRow(new Object[] {file(uri).length(), uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode("w") includes create and truncate, so an output stream makes the file; reading
        // a file that is not there throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
