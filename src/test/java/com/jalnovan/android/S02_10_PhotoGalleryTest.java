/*
 * Robolectric tests for the photo picker screen. setUp starts the stub server, logs in, installs a
 * device media store and adds seven 400×300 blue photos with ids 1 to 7, and only id 7 is rotated.
 * openGallery opens the screen with an empty intent and waits for the list task, the adapter and
 * every on-screen thumbnail. The tests then tap check marks through tick, press the select button
 * and read the photo list out of the result intent through picked. tearDown stops the server and
 * then drains the app's background tasks.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_10_PhotoGalleryTest {
    /**
     * Each test gets a new server from setUp, and tearDown stops it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        waitForNextStarted(login("user01", "pass01"));
        // seven photos in the gallery, oldest (id 1) first; the newest is turned by 90 degrees
        DeviceMediaStore.install();
        // Only the last photo gets orientation 90, so the tests can tell whether a picked entry
        // came from id 7.
        for (int i = 1; i <= 7; i++) photo(i, i == 7 ? 90 : 0);
    }

    /** Puts the photo with the given id into the gallery, added i minutes after the first. */
    private static void photo(int i, int orientation) throws Exception {
        ContentValues values = new ContentValues();
        // Each photo is 60 seconds newer than the one before it, e.g. id 1 at base+60 and id 7 at
        // base+420. A newest-first grid therefore starts with id 7, which is what every test
        // expects.
        values.put(MediaStore.Images.Media.DATE_ADDED, 1700000000L + 60L * i);
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The store has to hand out ids 1, 2, 3… in insertion order. A skipped or reused id fails
        // here, before any test relies on positions.
        assertEquals(i, android.content.ContentUris.parseId(uri));
        // Writes real image bytes behind the uri, which is why picksPhotosByTapping can require a
        // file length above zero.
        DeviceMediaStore.takePhoto(RuntimeEnvironment.getApplication(), uri, 400, 300, android.graphics.Color.BLUE);
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /** S02_08's photo button: no extras, request 13. */
    private ActivityController<S02_10_PhotoGalleryActivity> openGallery() {
        ActivityController<S02_10_PhotoGalleryActivity> controller = Robolectric.buildActivity(S02_10_PhotoGalleryActivity.class, new Intent()).setup();
        GridView grid = controller.get().findViewById(R.id.photo_gallery_grid_body);
        // the photo list's task has run its onPostExecute (the grid refresh) and every cell's thumbnail has loaded
        waitUntil(() -> AppTestSupport.tasksEnded(controller.get()) && grid.getAdapter().getCount() == 7 && grid.getChildCount() > 5
                && thumbnailsLoaded(grid));
        return controller;
    }

    /** Every cell on screen has its thumbnail loaded (its spinner hidden). */
    private static boolean thumbnailsLoaded(GridView grid) {
        // Only cells attached to the grid are checked. Items that are scrolled off and not yet
        // bound are not checked.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.photo_gallery_item_progress).getVisibility() == android.view.View.VISIBLE) return false;
        return true;
    }

    private static void tick(GridView grid, int position) {
        // position is a child index, not an adapter position. The two match only while the grid
        // shows its first item at the top.
        grid.getChildAt(position).findViewById(R.id.photo_gallery_item_button_check).performClick();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, ?>> picked(Activity screen) {
        // The cast is unchecked. A wrong extra type shows up only when a test reads an element.
        return (List<Map<String, ?>>) shadowOf(screen).getResultIntent()
                .getSerializableExtra("com.jalnovan.android.S02_08_CheckOut2Activity.PHOTO_LIST");
    }

    @Test
    public void picksPhotosByTapping() {
        S02_10_PhotoGalleryActivity screen = openGallery().get();
        GridView grid = screen.findViewById(R.id.photo_gallery_grid_body);
        // Ticks cells 0, 2 and 1, then unticks 1. That leaves cells 0 and 2, which are ids 7 and 5
        // in newest-first order.
        tick(grid, 0);
        tick(grid, 2);
        tick(grid, 1);
        tick(grid, 1);   // untick
        // Alpha 1.0 is the ticked look. Unticking cell 1 must not touch cell 2's mark.
        assertEquals(1.0f, grid.getChildAt(2).findViewById(R.id.photo_gallery_item_button_check).getAlpha(), 0);
        screen.onSelectButtonClicked(null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<Map<String, ?>> photos = picked(screen);
        // Two picks come back in tap order. The first keeps photo 7's 90-degree orientation, and
        // the second is id 5.
        assertEquals(2, photos.size());
        assertEquals(7L, photos.get(0).get("KEY_IMAGE_ID"));
        assertTrue(new java.io.File(((Uri) photos.get(0).get("KEY_IMAGE_URI")).getPath()).length() > 0);
        assertEquals(90, photos.get(0).get("KEY_IMAGE_ORIENTATION"));
        assertEquals(5L, photos.get(1).get("KEY_IMAGE_ID"));
    }

    @Test
    public void takesTheNewestFiveAndRefusesASixth() {
        S02_10_PhotoGalleryActivity screen = openGallery().get();
        GridView grid = screen.findViewById(R.id.photo_gallery_grid_body);
        screen.findViewById(R.id.photo_gallery_button_recent).performClick();
        // Runs the work the recent button posted to the main looper before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        // the rebound cells have reloaded their thumbnails and marks
        waitUntil(() -> thumbnailsLoaded(grid) && grid.getChildAt(4).findViewById(R.id.photo_gallery_item_button_check).getAlpha() == 1.0f);
        // A sixth tick is refused, and the dialog message is formatted with the limit 5.
        tick(grid, 5);
        assertEquals(screen.getString(R.string.photo_gallery_error_photo_number, 5),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        screen.onSelectButtonClicked(null);
        List<Map<String, ?>> photos = picked(screen);
        assertEquals(5, photos.size());
        // Picking the most recent photos gives ids 7 down to 3, newest first.
        assertEquals(List.of(7L, 6L, 5L, 4L, 3L), photos.stream().map(p -> p.get("KEY_IMAGE_ID")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void shootsANewPhotoAndTheGridShowsItOnReturn() throws Exception {
        ActivityController<S02_10_PhotoGalleryActivity> controller = openGallery();
        S02_10_PhotoGalleryActivity screen = controller.get();
        screen.onPhotoButtonClicked(null);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app saves its shot into the media store; the user comes back
        controller.pause();
        photo(8, 0);
        controller.resume();
        GridView grid = screen.findViewById(R.id.photo_gallery_grid_body);
        waitUntil(() -> AppTestSupport.tasksEnded(screen) && grid.getAdapter().getCount() == 8 && thumbnailsLoaded(grid));
        // Photo 8 has the latest date added, so it sorts to adapter position 0.
        assertEquals(8L, ((Map<?, ?>) grid.getAdapter().getItem(0)).get("KEY_IMAGE_ID"));
    }
}
