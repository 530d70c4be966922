/*
 * Robolectric tests for the second check-out screen. They cover required custom items, business
 * card capture, the card preview with flip and delete, the order of uploads after a check-out,
 * rows built from a saved format without reception, and a rejected check-out. setUp starts the
 * stub server, installs a device media store whose image count the tests check, fixes the
 * geocoder's answer and logs in. openCheckOut2 drives check-out 1 through Select and builds the
 * second screen by hand; it leaves the controller, screen and report fields for the helpers and
 * for tearDown. The capture helpers play the camera's part by writing images and returning results
 * to the capture screen.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalnovan.android.common.CRMBusinessCardCaptureActivity;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.custom.CRMCustomItemBaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_08_CheckOut2Test {
    private StubServer server;
    /**
     * Counts images on the fake device, so tests can see which card photos a capture, delete,
     * cancel or upload leaves behind.
     */
    private DeviceMediaStore media;
    /**
     * Null until a test builds the second screen; tearDown checks for that before ending its
     * lifecycle.
     */
    private ActivityController<S02_08_CheckOut2Activity> controller;
    private S02_08_CheckOut2Activity screen;
    /**
     * UUID of the check-in's report, read before check-out clears its preference key, used to look
     * up what the server saved.
     */
    private String report;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        media = DeviceMediaStore.install();
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        // The screen's lifecycle is ended before the server stops; tests that never built it leave
        // the controller null.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** Check-out 1, loaded, with the format at this spinner position picked (its onItemSelected has kept the format's UUID). */
    private static void pickFormat(S02_07_CheckOut1Activity first, int format) {
        // Waits for check-out 1's own hasCustomerListLoaded flag before the spinner is touched.
        waitUntil(() -> screenLoaded(first, "hasCustomerListLoaded"));
        ((Spinner) first.findViewById(R.id.check_out_1_spinner_format)).setSelection(format);
        // formatListData is read by the same position as the spinner, giving the UUID the
        // selection should store.
        Object uuid = ((Map<?, ?>) ((List<?>) ReflectionHelpers.getField(first, "formatListData")).get(format)).get("FormatUUID");
        // Once selectedFormatUUID equals that UUID, the selection listener has run, so Select
        // sends this format.
        waitUntil(() -> uuid.equals(ReflectionHelpers.getField(first, "selectedFormatUUID")));
    }

    /** The screen's own end of load: the format's meta info read and its task's onPostExecute (the rows) run. */
    private static boolean loaded(S02_08_CheckOut2Activity screen) {
        // hasReportMetaInfoLoaded is the screen's own flag, read through screenLoaded.
        return screenLoaded(screen, "hasReportMetaInfoLoaded");
    }

    /** Check-out 1 with the first person met and the given format, then Select: the second check-out screen, loaded. */
    private void openCheckOut2(int format) {
        S02_07_CheckOut1Activity first = S02_07_CheckOut1Test.checkInAndOpenCheckOut1(server);
        // Kept here because a successful check-out removes this preference key.
        report = CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", null);
        pickFormat(first, format);
        ((android.widget.ListView) first.findViewById(R.id.check_out_1_list_customer)).getChildAt(1)
                .findViewById(R.id.check_out_1_customer_list_switch).performClick();
        first.onSelectButtonClicked(null);
        // The intent check-out 1 started is used to build the second screen; setup() takes it
        // through create, start and resume.
        controller = Robolectric.buildActivity(S02_08_CheckOut2Activity.class, waitForNextStarted(first)).setup();
        screen = controller.get();
        waitUntil(() -> loaded(screen));
    }

    private CRMCustomItemBaseView row(int i) {
        // Custom item rows are the layout's children, in the format's order.
        return (CRMCustomItemBaseView) ((LinearLayout) screen.findViewById(R.id.check_out_2_layout_custom)).getChildAt(i);
    }

    private void checkOutAndWaitForTop() {
        screen.findViewById(R.id.check_out_2_button_check_out).performClick();
        Intent top = waitForNextStarted(screen);
        // A finished check-out returns to Top.
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
    }

    /** J39: comment, to-do and the format's custom items, the required one checked, then sent with the check-out. */
    @Test
    public void writesTheReportWithCustomItems() {
        // Format position 1 has two custom items: row 0 is the required "訪問結果" text, row 1 a
        // spinner.
        openCheckOut2(1);
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.check_out_2_layout_custom)).getChildCount());
        assertEquals("訪問結果", row(0).getTitleLabel().getText().toString());
        assertEquals(View.VISIBLE, row(0).getRequiredLabel().getVisibility());
        ((EditText) screen.findViewById(R.id.check_out_2_edit_comment)).setText("見積を提示");
        ((EditText) screen.findViewById(R.id.check_out_2_edit_todo)).setText("来週電話");
        ((Spinner) row(1).getControlView().getChildAt(0)).setSelection(3);

        // With the required text still blank, the press shows the blank-item alert naming the item
        // and sends no check-out.
        screen.findViewById(R.id.check_out_2_button_check_out).performClick();
        assertNotNull(S02_05_ReportDetailTest.alertSaying(screen.getString(R.string.check_out_error_custom_item_blank, "訪問結果")));
        assertFalse(server.requests().contains("ws_check_out_operation"));

        ((EditText) row(0).getControlView().getChildAt(0)).setText("好感触");
        checkOutAndWaitForTop();
        Map<String, Object> saved = server.store().report(report);
        assertEquals("見積を提示", saved.get("Comment"));
        // The to-do is kept in its own record linked to the report, not in the report map.
        assertEquals("来週電話", server.store().todoOfReport(report).get("ToDo"));
        assertEquals("好感触", ((Map<?, ?>) saved.get("CustomItem")).get("visit_result"));
        assertEquals(3L, ((Number) ((Map<?, ?>) saved.get("CustomItem")).get("next_action")).longValue());
        // Only the person picked on check-out 1 (…001) is sent.
        assertEquals(List.of("b3000000-0000-4000-8000-000000000001"), saved.get("Customers"));
        // Check-out clears the current report key but leaves the last report key pointing at this
        // report.
        assertNull(CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", null));
        assertEquals(report, CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LAST_REPORT_UUID", null));
    }

    /** The camera's part: a photo written into the image the capture screen asked for, then the camera returns. */
    private static void shoot(ActivityController<CRMBusinessCardCaptureActivity> capture, int color) throws Exception {
        // The capture screen asks the camera for a result; the request is taken from the
        // for-result queue.
        ShadowActivity.IntentForResult camera = shadowOf(capture.get()).getNextStartedActivityForResult();
        // The same start is also recorded as a plain started activity, and is taken off here so
        // later reads of the next started screen don't get the camera.
        shadowOf(capture.get()).getNextStartedActivity();
        assertEquals(10, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a 1200×700 image in the given colour to the URI the capture screen passed as
        // EXTRA_OUTPUT, as a camera would.
        DeviceMediaStore.takePhoto(capture.get(), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1200, 700, color);
        // The result carries no data; the capture screen reads the photo from the URI it chose.
        returnResult(capture, camera.intent, Activity.RESULT_OK, null);
        // the capture screen's save task has run its onPostExecute (the shot shown)
        waitUntil(() -> tasksEnded(capture.get()));
    }

    /** The business card button, then the capture screen: the front (and the back) shot, nothing else touched. */
    private ActivityController<CRMBusinessCardCaptureActivity> capture(boolean withBack) throws Exception {
        screen.findViewById(R.id.check_out_2_button_business_card).performClick();
        Intent start = waitForNextStarted(screen);
        assertEquals(CRMBusinessCardCaptureActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<CRMBusinessCardCaptureActivity> capture = Robolectric.buildActivity(CRMBusinessCardCaptureActivity.class, start).setup();
        // The front is shot in white; the switch button turns to the back face, which is shot in
        // light grey.
        shoot(capture, Color.WHITE);
        if (withBack) {
            capture.get().findViewById(R.id.business_card_button_switch_faces).performClick();
            shoot(capture, Color.LTGRAY);
        }
        return capture;
    }

    /** Done on the capture screen, and its result back on the check-out screen. */
    private Intent done(ActivityController<CRMBusinessCardCaptureActivity> capture) {
        capture.get().onDoneButtonClicked(null);
        assertTrue(capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        Intent result = shadowOf(capture.get()).getResultIntent();
        // Delivers the capture screen's result intent to the check-out screen as the answer to its
        // request for the capture activity.
        returnResult(controller, new Intent(screen, CRMBusinessCardCaptureActivity.class), Activity.RESULT_OK, result);
        return result;
    }

    /** J99, J100: front and back photographed; the card engine refuses its licence, so the originals are shown and returned. */
    @Test
    public void capturesACardWithFrontAndBack() throws Exception {
        // Format position 2 is used by each card test.
        openCheckOut2(2);
        ActivityController<CRMBusinessCardCaptureActivity> capture = capture(true);
        ImageView shown = capture.get().findViewById(R.id.business_card_image);
        assertNotNull(shown.getDrawable());
        // The optimise button still shows its "optimize" label and no optimised URI is kept, since
        // the card engine refused its licence and only the originals remain.
        assertEquals(capture.get().getString(R.string.common_activity_business_card_capture_button_optimize),
                ((android.widget.Button) capture.get().findViewById(R.id.business_card_button_switch_opt_modes)).getText().toString());
        assertNull(ReflectionHelpers.getField(capture.get(), "capturedPhotoOptUri"));
        // Front and back each add one image to the device.
        assertEquals(2, media.count());
        Intent result = done(capture);
        Uri front = result.getParcelableExtra(CRMBusinessCardCaptureActivity.EXTRA_KEY_TOP_PICTURE_URI);
        Uri back = result.getParcelableExtra(CRMBusinessCardCaptureActivity.EXTRA_KEY_BACK_PICTURE_URI);
        assertNotNull(front);
        assertNotNull(back);
        // The returned front image has a positive media-store ID.
        assertTrue(result.getLongExtra(CRMBusinessCardCaptureActivity.EXTRA_KEY_TOP_PICTURE_ID, 0) > 0);
        assertNotNull(((ImageView) screen.findViewById(R.id.check_out_2_business_card_1)).getDrawable());
    }

    /** J101: back on the capture screen throws the photos away and returns nothing. */
    @Test
    public void cancelsTheCapture() throws Exception {
        openCheckOut2(2);
        ActivityController<CRMBusinessCardCaptureActivity> capture = capture(false);
        // A front-only capture adds one image; Back on the capture screen removes it and cancels.
        assertEquals(1, media.count());
        capture.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture.get()).getResultCode());
        assertEquals(0, media.count());
    }

    /** J40, J74: two cards captured; the preview flips and deletes one; Back throws the rest away. */
    @Test
    public void addsPreviewsAndDeletesCards() throws Exception {
        openCheckOut2(2);
        // The first card has front and back (two images) and the second only a front (one), so
        // three images exist.
        done(capture(true));
        done(capture(false));
        assertEquals(3, media.count());
        assertNotNull(((ImageView) screen.findViewById(R.id.check_out_2_business_card_2)).getDrawable());

        // Tapping card slot 1 opens the preview dialog fragment, found by its tag once the main
        // looper has idled.
        screen.findViewById(R.id.check_out_2_business_card_1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment preview = (androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("S03_13_CustomerBusinessCardPreviewActivity");
        android.app.Dialog dialog = preview.getDialog();
        ImageView front = dialog.findViewById(R.id.customer_business_card_preview_front_image_View1);
        ImageView back = dialog.findViewById(R.id.customer_business_card_preview_back_image_View1);
        assertNotNull(front.getDrawable());
        assertNotNull(back.getDrawable());
        assertEquals(View.VISIBLE, front.getVisibility());
        // Tapping the front flips to the back, which becomes visible.
        front.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        View delete = dialog.findViewById(R.id.customer_business_card_preview_button_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete removes the card with two images, leaving one image. The remaining card moves to
        // slot 1, and slot 2 is left with a bitmap-less drawable.
        delete.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, media.count());
        assertNotNull(((ImageView) screen.findViewById(R.id.check_out_2_business_card_1)).getDrawable());
        assertNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) screen.findViewById(R.id.check_out_2_business_card_2)).getDrawable()).getBitmap());
        dialog.findViewById(R.id.customer_business_card_preview_button_close).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Back on the check-out screen deletes the remaining card's image too.
        screen.onBackPressed();
        assertEquals(0, media.count());
    }

    /** J41: a photo and two cards (the second without a back) go up after the check-out, through the card service. */
    @Test
    public void submitsWithPhotoAndCards() throws Exception {
        openCheckOut2(2);
        // An 800×600 photo on the device stands as the picked gallery image; the map uses the
        // gallery screen's keys for ID, URI and orientation 0.
        Uri photo = DeviceMediaStore.addPhoto(screen, 800, 600);
        HashMap<String, Object> picked = new HashMap<>(Map.of(S02_10_PhotoGalleryActivity.KEY_IMAGE_ID, android.content.ContentUris.parseId(photo),
                S02_10_PhotoGalleryActivity.KEY_IMAGE_URI, photo, S02_10_PhotoGalleryActivity.KEY_IMAGE_ORIENTATION, 0));
        screen.findViewById(R.id.check_out_2_button_photo).performClick();
        Intent gallery = waitForNextStarted(screen);
        // Returns the gallery's answer as a one-item photo list, which fills the first photo slot.
        returnResult(controller, gallery, Activity.RESULT_OK,
                new Intent().putExtra(S02_08_CheckOut2Activity.EXTRA_KEY_PHOTO_LIST, new ArrayList<>(List.of(picked))));
        assertNotNull(((ImageView) screen.findViewById(R.id.check_out_2_image_photo_1)).getDrawable());
        done(capture(true));
        done(capture(false));
        // the earlier card stays beside the later one
        assertNotNull(((ImageView) screen.findViewById(R.id.check_out_2_business_card_1)).getDrawable());
        assertNotNull(((ImageView) screen.findViewById(R.id.check_out_2_business_card_2)).getDrawable());

        checkOutAndWaitForTop();
        List<String> calls = server.requests();
        int out = calls.indexOf("ws_check_out_operation");
        // The check-out call must come before the photo upload, and the photo upload before the
        // card scan lot is sent.
        assertTrue(out >= 0 && out < calls.indexOf("ws_upload_report_picture"));
        assertTrue(calls.indexOf("ws_upload_report_picture") < calls.indexOf("bcws_send_scan_lot_data"));
        // Each of the two cards sends card data and back-card data, even the card with no back.
        assertEquals(2, calls.stream().filter("bcws_send_card_data"::equals).count());
        assertEquals(2, calls.stream().filter("bcws_send_back_card_data"::equals).count());
        // Card images go to the report only after the card service's end call. The upload-complete
        // call comes last.
        assertTrue(calls.indexOf("bcws_send_end") < calls.indexOf("ws_upload_business_card"));
        assertEquals(2, calls.stream().filter("ws_upload_business_card"::equals).count());
        assertEquals("ws_upload_business_card_complete", calls.get(calls.size() - 1));

        Map<String, Object> saved = server.store().report(report);
        assertEquals(1, ((List<?>) saved.get("Pictures")).size());
        List<?> cards = (List<?>) saved.get("BusinessCards");
        assertEquals(2, cards.size());
        // The first card has a back picture UUID; the second has an empty string.
        assertFalse(((String) ((Map<?, ?>) cards.get(0)).get("BackPictureUUID")).isEmpty());
        assertEquals("", ((Map<?, ?>) cards.get(1)).get("BackPictureUUID"));
        List<Map<String, Object>> scanned = server.store().scannedCards;
        assertEquals(2, scanned.size());
        assertTrue(((byte[]) scanned.get(0).get("BackImage")).length > 0);
        // The second card's scanned back image is an empty byte array, not a missing one.
        assertEquals(0, ((byte[]) scanned.get(1).get("BackImage")).length);
        assertEquals(1, media.count()); // the gallery photo stays, the uploaded card images are gone
    }

    private static void network(boolean validated) {
        // Replaces the active network's capabilities. NOT_RESTRICTED is always set and VALIDATED
        // only when asked, and the test reads a missing VALIDATED as no reception.
        android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        if (validated) shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Opened without reception, the saved format gives the rows; back from the gallery with reception, the loaded format replaces them. */
    @Test
    public void keepsItsRowsWhenTheFormatLoadsLater() {
        // the format list Top saved
        Map<String, Object> format = new HashMap<>(server.store().format("f0000000-0000-4000-8000-000000000001"));
        // Built like the format list Top saves: the format's custom items moved under a copy of
        // the report labels in its "label" map.
        Map<String, Object> label = new HashMap<>(stubserver.Store.mp(server.store().metaLabels, "report"));
        label.put("CustomItem", format.remove("CustomItem"));
        format.put("label", label);
        // Archived as formatList.dat, a one-entry list the screen can build its rows from when it
        // cannot reach the server.
        com.jalnovan.android.common.CRMFileManager.archiveObjectToFilesDir(new ArrayList<>(List.of(format)), "formatList.dat");

        S02_07_CheckOut1Activity first = S02_07_CheckOut1Test.checkInAndOpenCheckOut1(server);
        pickFormat(first, 1);
        first.onSelectButtonClicked(null);
        Intent next = waitForNextStarted(first);
        // Reception is cut before the screen is built, so its first load has only the saved
        // format.
        network(false);
        controller = Robolectric.buildActivity(S02_08_CheckOut2Activity.class, next).setup();
        screen = controller.get();
        LinearLayout rows = screen.findViewById(R.id.check_out_2_layout_custom);
        // the load without reception has ended (its task's onPostExecute built the rows from the saved format)
        waitUntil(() -> tasksEnded(screen) && rows.getChildCount() == 2);

        // With reception back, returning from the gallery with RESULT_CANCELED makes the screen
        // load again; the row count staying at two shows the loaded format replaced the rows
        // instead of adding to them.
        network(true);
        screen.findViewById(R.id.check_out_2_button_photo).performClick();
        returnResult(controller, waitForNextStarted(screen), Activity.RESULT_CANCELED, null);
        waitUntil(() -> loaded(screen));
        assertEquals(2, rows.getChildCount());
    }

    /** A check-out the server rejects (status 500, code 1): its message, the screen stays, nothing is left to resend. */
    @Test
    public void aRejectedCheckOutShowsTheMessageAndStays() {
        openCheckOut2(2);
        // Setting an end operation UUID on the stored report makes the stub answer the check-out
        // with the already-checked-out rejection.
        server.store().report(report).put("EndOperationUUID", "d2000000-0000-4000-8000-000000000002");
        screen.findViewById(R.id.check_out_2_button_check_out).performClick();
        waitUntil(() -> S02_05_ReportDetailTest.alertSaying("既にチェックアウトしています。") != null);
        assertFalse(screen.isFinishing());
        // No screen is started and the current report key stays, so the user can still check out.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(report, CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", null));
        List<?> queue = (List<?>) com.jalnovan.android.common.CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
        // A rejection is not queued for resending: the queue file is absent or empty.
        assertTrue(queue == null || queue.isEmpty());
    }
}
