package com.jalnovan.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store (a system provider): images kept as files in the app's cache folder, one
 * row per image with _id, _data, date_added and orientation. Insert, query (in the order asked for),
 * update, delete and file access, as the camera, the gallery and the app use them. Install it with {@link #install()}.
 */
public class DeviceMediaStore extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    /** Registers the media store for this test and returns it. */
    public static DeviceMediaStore install() {
        return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The camera's part: writes a photo of the given size and colour into the image the uri names. */
    public static void takePhoto(android.content.Context context, Uri uri, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Puts a photo into the gallery and returns its uri. */
    public static Uri addPhoto(android.content.Context context, int width, int height) throws IOException {
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        takePhoto(context, uri, width, height, Color.BLUE);
        return uri;
    }

    /** Number of images held. */
    public synchronized int count() {
        return rows.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id + ".jpg");
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values == null ? new ContentValues() : values);
        row.put(MediaStore.Images.Media._ID, id);
        row.put(MediaStore.Images.Media.DATA, file(id).getAbsolutePath());
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        try {
            file(id).createNewFile();
        } catch (IOException e) {
            return null;
        }
        rows.put(id, row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static long idOf(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        MatrixCursor cursor = new MatrixCursor(columns);
        long id = idOf(uri);
        List<ContentValues> found = new ArrayList<>(rows.values());
        if (sortOrder != null) {
            // "<column> [ASC|DESC]", as the gallery asks for its images newest first
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> by = Comparator.comparing(r -> r.getAsLong(order[0]), Comparator.nullsFirst(Comparator.<Long>naturalOrder()));
            found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        for (ContentValues row : found) {
            if (id >= 0 && row.getAsLong(MediaStore.Images.Media._ID) != id) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = MediaStore.Images.Media.ORIENTATION.equals(columns[i]) && !row.containsKey(columns[i]) ? 0 : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(idOf(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = idOf(uri);
        if (rows.remove(id) == null) return 0;
        file(id).delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = idOf(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
