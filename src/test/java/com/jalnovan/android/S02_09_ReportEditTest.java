/*
 * Robolectric tests for the report edit screen, opened from two places: a queued offline check-out
 * picked on the resend list, and a sent report opened through the detail screen's Edit item.
 * Editing the queued check-out rewrites that entry's request parameters in resendOperation.dat and
 * sends nothing. Editing a sent report calls ws_update_report once a location is delivered. The
 * tests also cover the stop on a blank required item and a server refusal. setUp logs in with
 * Top's data and fixes the geocoder answer; tearDown stops the server and drains background tasks.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.deliverLocation;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMRegisterObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class S02_09_ReportEditTest {
    /**
     * The sent report the edit tests change; the store's copy is read back after saving.
     */
    static final String REPORT1 = "d1000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        S03_01_CustomerListTest.loginWithTopData(server);
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
    }

    @After
    public void tearDown() {
        server.stop();
        // Draining background tasks keeps a task from one test running into the next.
        AppTestSupport.drainBackgroundTasks();
    }

    /** The first custom item row's text field (訪問結果). */
    private static EditText firstCustomField(Activity screen) {
        LinearLayout custom = screen.findViewById(R.id.report_edit_layout_custom);
        // The first custom item row's text field is found by searching its view tree.
        return findEditText(custom.getChildAt(0));
    }

    /**
     * Depth-first search returning the first EditText found, the view itself included, or null
     * when the tree has none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void editsAQueuedCheckOutWithoutSending() {
        // Queues an offline visit on the device and returns its check-out entry, whose resend ID
        // is checked after the edit.
        CRMRegisterObject checkOut = S02_14_ResendReportListTest.queueOfflineVisit(server);
        S02_14_ResendReportListActivity list = open(S02_14_ResendReportListActivity.class, new Intent());
        // The resend list shows five queued entries; position 1 is the check-out to edit.
        waitUntil(() -> ((android.widget.ListView) list.findViewById(R.id.resend_report_list_report)).getAdapter().getCount() == 5);
        ((android.widget.ListView) list.findViewById(R.id.resend_report_list_report)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();

        S02_09_ReportEditActivity screen = open(S02_09_ReportEditActivity.class, intent);
        LinearLayout custom = screen.findViewById(R.id.report_edit_layout_custom);
        waitUntil(() -> loaded(screen) && custom.getChildCount() == 2);
        assertEquals("カタログ説明", ((EditText) screen.findViewById(R.id.report_edit_edit_comment)).getText().toString());
        assertEquals("東京商事株式会社 (本社)", ((TextView) screen.findViewById(R.id.report_edit_text_customer_company)).getText().toString());
        assertEquals("好感触", firstCustomField(screen).getText().toString());

        ((EditText) screen.findViewById(R.id.report_edit_edit_comment)).setText("カタログと価格表を説明");
        ((EditText) screen.findViewById(R.id.report_edit_edit_todo)).setText("見積を送る");
        firstCustomField(screen).setText("前向きに検討");
        // The request count before saving; it must stay the same, since a queued check-out is
        // edited without a server call.
        int requests = server.requests().size();
        screen.findViewById(R.id.report_edit_button_check_out).performClick();
        waitUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(requests, server.requests().size());
        List<?> queue = (List<?>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
        // The queue still has five entries, and entry 1 keeps its resend ID, so the edit rewrote
        // that entry in place.
        assertEquals(5, queue.size());
        Map<String, ?> params = ((CRMRegisterObject) queue.get(1)).getRequestParams();
        assertEquals(checkOut.getResendID(), ((CRMRegisterObject) queue.get(1)).getResendID());
        assertEquals("カタログと価格表を説明", params.get("report_comment"));
        assertEquals("見積を送る", params.get("report_todo"));
        // Custom items are stored as parameters named "custom_" plus the item key; next_action,
        // left untouched, is still 2.
        assertEquals("前向きに検討", params.get("custom_visit_result"));
        assertEquals("2", String.valueOf(params.get("custom_next_action")));
    }

    /** The edit intent S02_05 builds from its loaded report (right button → Edit). */
    private Intent editIntentFromReportDetail() {
        Map<String, Object> report = server.store().report(REPORT1);
        ((List<Object>) report.get("Pictures")).add("e1000000-0000-4000-8000-000000000002");
        report.put("BusinessCards", new ArrayList<>(List.of(
                Map.of("FrontPictureUUID", "e1000000-0000-4000-8000-000000000002", "BackPictureUUID", ""),
                Map.of("FrontPictureUUID", "e1000000-0000-4000-8000-000000000001", "BackPictureUUID", ""))));
        S02_05_ReportDetailActivity detail = open(S02_05_ReportDetailActivity.class,
                new Intent().putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", REPORT1));
        // the report and its branch have loaded (the detail screen's own flag, its tasks' onPostExecute run)
        waitUntil(() -> AppTestSupport.screenLoaded(detail, "hasCustomerBranchLoaded"));
        // Choosing the Edit menu item makes the detail screen start the edit screen for a result.
        detail.onContextItemSelected(new RoboMenuItem(R.id.report_detail_menu_edit));
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(S02_09_ReportEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        return edit.intent;
    }

    /** The screen's own end of load: the meta info read and its task's onPostExecute (rows, cards, photos) run. */
    private static boolean loaded(S02_09_ReportEditActivity screen) {
        return AppTestSupport.screenLoaded(screen, "hasReportMetaInfoLoaded");
    }

    /** The preview shows the photo its LoadPhotoTask has ended with (onPreExecute leaves it empty). */
    private static boolean previewLoaded(S02_09_ReportEditActivity screen) {
        // photoPreviewImageView is a private field of the preview layout, read by reflection.
        ImageView image = ReflectionHelpers.getField(screen.findViewById(R.id.report_edit_layout_preview), "photoPreviewImageView");
        return image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    private S02_09_ReportEditActivity openEdit(Intent intent) {
        S02_09_ReportEditActivity screen = open(S02_09_ReportEditActivity.class, intent);
        // Also waits for the second photo and the second card, the last images the screen's load
        // fills.
        waitUntil(() -> loaded(screen) && ((LinearLayout) screen.findViewById(R.id.report_edit_layout_custom)).getChildCount() == 2
                && ((ImageView) screen.findViewById(R.id.report_edit_image_photo_2)).getDrawable() != null
                && ((ImageView) screen.findViewById(R.id.report_edit_business_card_2)).getDrawable() != null);
        return screen;
    }

    @Test
    public void editsASentReportAndSavesIt() {
        S02_09_ReportEditActivity screen = openEdit(editIntentFromReportDetail());
        assertEquals("新製品の紹介", ((EditText) screen.findViewById(R.id.report_edit_edit_comment)).getText().toString());
        assertEquals("カタログを送付する", ((EditText) screen.findViewById(R.id.report_edit_edit_todo)).getText().toString());
        assertEquals("好感触", firstCustomField(screen).getText().toString());

        // Tapping a photo shows the preview layout with that photo once its load task ends;
        // tapping a card opens the card preview dialog.
        screen.findViewById(R.id.report_edit_image_photo_2).performClick();
        waitUntil(() -> screen.findViewById(R.id.report_edit_layout_preview).getVisibility() == View.VISIBLE && previewLoaded(screen));
        screen.findViewById(R.id.report_edit_business_card_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("S03_13_CustomerBusinessCardPreviewActivity"));

        ((EditText) screen.findViewById(R.id.report_edit_edit_comment)).setText("新製品と価格の紹介");
        ((EditText) screen.findViewById(R.id.report_edit_edit_todo)).setText("見積書を送る");
        firstCustomField(screen).setText("前向き");
        screen.findViewById(R.id.report_edit_button_check_out).performClick();
        // The location is delivered only after registerCheckOutTask has started, and the save then
        // runs through to finishing the screen.
        waitUntil(() -> AppTestSupport.taskStarted(screen, "registerCheckOutTask"));
        deliverLocation(screen, 35.6812, 139.7671);
        waitUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> report = server.store().report(REPORT1);
        assertEquals("新製品と価格の紹介", report.get("Comment"));
        assertEquals("前向き", ((Map<?, ?>) report.get("CustomItem")).get("visit_result"));
        assertEquals("見積書を送る", server.store().todoOfReport(REPORT1).get("ToDo"));
        // A direct save leaves the resend queue empty.
        assertEquals(0, ((List<?>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat")).size());
    }

    @Test
    public void aBlankRequiredCustomItemStopsTheSave() {
        S02_09_ReportEditActivity screen = openEdit(editIntentFromReportDetail());
        firstCustomField(screen).setText("");
        screen.findViewById(R.id.report_edit_button_check_out).performClick();
        // Idling lets the alert be shown; the blank required item stops the save before
        // ws_update_report is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.check_out_error_custom_item_blank, "訪問結果"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server.requests().contains("ws_update_report"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aServerRefusalShowsItsMessageAndKeepsTheScreen() {
        S02_09_ReportEditActivity screen = openEdit(editIntentFromReportDetail());
        server.store().report(REPORT1).put("Canceled", 1);   // cancelled meanwhile on another device
        screen.findViewById(R.id.report_edit_button_check_out).performClick();
        waitUntil(() -> AppTestSupport.taskStarted(screen, "registerCheckOutTask"));
        deliverLocation(screen, 35.6812, 139.7671);
        // The update is sent and refused; the test waits for the server's "報告が見つかりません。" message in
        // the alert.
        waitUntil(() -> server.requests().contains("ws_update_report") && ShadowAlertDialog.getLatestAlertDialog() != null
                && "報告が見つかりません。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(screen.isFinishing());
        // A refused update is not queued for resending.
        assertEquals(0, ((List<?>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat")).size());
    }
}
