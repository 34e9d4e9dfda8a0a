/*
 * Serves the media store authority so that MediaStore.Images.Media.insertImage finds a provider.
 * insert answers a URI or null according to the static takesImages flag, openFile gives an empty
 * temporary file to write the image into, and update reports one row. install must run before the
 * code under test, and it clears the last stored URI so each test starts with none.
 */
package com.mirevik.dior.espritdiorseoul;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/** The device's media store, as small as MediaStore.Images.Media.insertImage needs: it stores one image. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Static so that a test can read it through stored() after the code under test has called
     * insert.
     */
    private static Uri stored;
    private static boolean takesImages;

    /** takesImages false: a store that can't insert (full, say), whose insert answers null. */
    static void install(boolean takesImages) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Robolectric registers the created provider under the authority set in info.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
        stored = null;
        MediaStoreProvider.takesImages = takesImages;
    }

    /** The address of the image stored last. */
    static String stored() {
        // String.valueOf turns a null URI into the text "null", so a refused insert can still be
        // compared as a string.
        return String.valueOf(stored);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the segment 1 to the URI that insert was called with.
        stored = takesImages ? Uri.withAppendedPath(uri, "1") : null;
        return stored;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Each call gets a new empty temp file, and parseMode turns a mode string such as "w"
            // into open flags.
            File file = File.createTempFile("media", ".jpg");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            // Wrapped because openFile may only throw FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
