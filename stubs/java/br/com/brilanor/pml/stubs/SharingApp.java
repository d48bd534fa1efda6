/*
 * Serves files from the folder passed to install as read-only content URIs; install must run
 * first, and each URI maps to that folder's file named by its last segment.
 */
package br.com.brilanor.pml.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

/**
 * Stand-in for another app that shares files: serves the user's files of one folder as
 * content://pml.sharing/NAME, with their name, size and type.
 */
public class SharingApp extends ContentProvider {
    public static final String AUTHORITY = "pml.sharing";
    private static File folder;

    public static void install(File userFiles) {
        folder = userFiles;
        Robolectric.setupContentProvider(SharingApp.class, AUTHORITY);
    }

    public static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name));
    }

    private static File file(Uri uri) {
        return new File(folder, new File(uri.getLastPathSegment()).getName());
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(file(uri).getName());
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        if (f.exists()) cursor.addRow(new Object[] { f.getName(), f.length() });
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
