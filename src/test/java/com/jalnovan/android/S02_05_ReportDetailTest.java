/*
 * Exercises the report detail screen against a stub server, logged in during setUp. Most tests
 * first adjust the stub store (a card, an address, a cleared branch, a moved check-out time) and
 * only then open the screen, because it reads the report on load; openReport and
 * pickBranchAfterwards both wait on shown, which asks the screen whether its report and branch
 * have loaded. Beyond display, the tests follow the screen's hand-offs to other screens, the
 * branch picked afterwards through an activity result, the cancel menu and its time limit, and the
 * alerts that must be acknowledged before the screen finishes. The controller field is written by
 * openReport and read by the test that recreates the screen.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.custom.CRMCustomItemBaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_05_ReportDetailTest {
    /**
     * Same user the stub store and addVisitToday use for the logged-in account's visits.
     */
    static final String USER1 = "a1000000-0000-4000-8000-000000000001";
    /**
     * A report already in the stub store, with the persons, photo and custom items that
     * showsAReport checks.
     */
    static final String REPORT1 = "d1000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Set by each openReport call; pickBranchAfterwards keeps its own controller instead.
     */
    private org.robolectric.android.controller.ActivityController<S02_05_ReportDetailActivity> controller;

    /** Opens the report as a history row of Top does and waits until it is drawn. */
    private S02_05_ReportDetailActivity openReport(String reportUUID) {
        // The extra key as the detail screen reads it, used unchanged by every test that opens a
        // report.
        Intent intent = new Intent().putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
        controller = org.robolectric.Robolectric.buildActivity(S02_05_ReportDetailActivity.class, intent).setup();
        // Runs the work that setup posted to the main looper before polling for the loaded state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        S02_05_ReportDetailActivity screen = controller.get();
        waitUntil(() -> shown(screen));
        return screen;
    }

    /** The screen's own state once loaded: the report drawn, then its branch fetched, its tasks ended. */
    private static boolean shown(S02_05_ReportDetailActivity screen) {
        // Both flags must be set and the screen's tasks ended, so the report is drawn and its
        // branch fetch is over.
        return screenLoaded(screen, "hasReportLoaded", "hasCustomerBranchLoaded");
    }

    /**
     * Throws if the id does not name a TextView on this screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** J30: the report with its times, places, purpose, persons, photo, comment and custom items. */
    @Test
    public void showsAReport() {
        S02_05_ReportDetailActivity screen = openReport(REPORT1);
        assertTrue(text(screen, R.id.report_detail_text_reporter).contains("太郎"));
        assertEquals("東京都千代田区丸の内1-9-1", text(screen, R.id.report_detail_text_check_in_address));
        assertTrue(text(screen, R.id.report_detail_text_check_in_date).startsWith("2024/05/01"));
        // The company line joins company and branch names as "company (branch)".
        assertEquals("東京商事株式会社 (本社)", text(screen, R.id.report_detail_text_customer_company));
        assertEquals("訪問", text(screen, R.id.report_detail_text_action));
        assertEquals("新製品の紹介", text(screen, R.id.report_detail_text_comment));
        ListView persons = screen.findViewById(R.id.report_detail_list_customer);
        assertEquals(1, persons.getAdapter().getCount());
        // The photo arrives after the rest of the report, so the test waits for its drawable.
        waitUntil(() -> ((ImageView) screen.findViewById(R.id.report_detail_image_photo_1)).getDrawable() != null);
        LinearLayout custom = screen.findViewById(R.id.report_detail_layout_custom);
        // Two custom items; the second's first control child holds its value as text.
        assertEquals(2, custom.getChildCount());
        CRMCustomItemBaseView second = (CRMCustomItemBaseView) custom.getChildAt(1);
        assertEquals("次回アクション", second.getTitleLabel().getText().toString());
        assertEquals("再訪問", ((TextView) second.getControlView().getChildAt(0)).getText().toString());
    }

    /** J31: a thumbnail opens the photo overlay; a business card opens the card preview. */
    @Test
    public void enlargesAPhotoAndPreviewsACard() {
        // Written before the screen opens, since cards are read with the report; the back picture
        // is empty, so only the front should show.
        server.store().report(REPORT1).put("BusinessCards", new ArrayList<>(List.of(
                Map.of("FrontPictureUUID", "e1000000-0000-4000-8000-000000000002", "BackPictureUUID", ""))));
        S02_05_ReportDetailActivity screen = openReport(REPORT1);
        View preview = screen.findViewById(R.id.report_detail_layout_preview);
        // INVISIBLE rather than GONE before any thumbnail is tapped.
        assertEquals(View.INVISIBLE, preview.getVisibility());
        // The overlay shows only after the full picture is fetched, which the ws_get_picture
        // request proves.
        screen.findViewById(R.id.report_detail_image_photo_1).performClick();
        waitUntil(() -> preview.getVisibility() == View.VISIBLE);
        assertTrue(server.requests().contains("ws_get_picture"));

        screen.findViewById(R.id.report_detail_image_business_card_1).performClick();
        // Lets the dialog fragment's transaction commit so the tag lookup can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment card = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("S03_13_CustomerBusinessCardPreviewActivity");
        assertNotNull(card);
        ImageView front = card.getDialog().findViewById(R.id.customer_business_card_preview_front_image_View1);
        waitUntil(() -> front.getDrawable() != null);
        assertEquals(View.VISIBLE, front.getVisibility());

        // turned with the preview open: the screen comes back, the preview (whose cards were the screen's) closed
        controller.recreate();
        // The recreated screen loads again from scratch, so the wait uses the new activity from
        // controller.get().
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitUntil(() -> shown(controller.get()));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("S03_13_CustomerBusinessCardPreviewActivity"));
    }

    /** J32: the person met, the company and the start or end point on the map. */
    @Test
    public void opensThePersonTheCompanyAndThePointsOnTheMap() {
        // the visit ends somewhere else than it began
        Map<String, Object> end = server.store().operation("d2000000-0000-4000-8000-000000000002");
        // Written before the screen opens so the check-out point it passes on carries this address
        // rather than the check-in one.
        end.put("Address", "東京都千代田区丸の内2-7-3");
        S02_05_ReportDetailActivity screen = openReport(REPORT1);
        ListView persons = screen.findViewById(R.id.report_detail_list_customer);
        // The click needs the row view, so it is taken from the list's own adapter.
        persons.performItemClick(persons.getAdapter().getView(0, null, persons), 0, 0);
        Intent next = waitForNextStarted(screen);
        assertEquals(S03_04_CustomerPersonDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b3000000-0000-4000-8000-000000000001", next.getStringExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID"));

        // With a branch set, tapping the company opens the customer detail for that branch, not
        // the branch picker.
        screen.findViewById(R.id.report_detail_text_customer_company).performClick();
        next = waitForNextStarted(screen);
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b2000000-0000-4000-8000-000000000001", next.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));

        screen.findViewById(R.id.report_detail_text_check_out_address).performClick();
        next = waitForNextStarted(screen);
        // Robolectric only records the started intent, so the map screen is opened from it here to
        // check the point it was given.
        S02_04_MapActivity map = open(S02_04_MapActivity.class, next);
        GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_fragment_map)).getGoogleMap();
        googleMap.performMarkerClick(googleMap.getMarkers().get(0));
        assertEquals("東京都千代田区丸の内2-7-3", ((TextView) googleMap.getInfoWindowView().findViewById(R.id.map_info_window_report_address)).getText().toString());
    }
    /** Opens one's own checked-out report without a company, taps the company and returns the branch picked on the setting screen. */
    private S02_05_ReportDetailActivity pickBranchAfterwards(String report, String branchUUID) {
        // Clearing the branch makes the company line act as a picker instead of opening the
        // customer detail.
        server.store().report(report).put("CustomerBranchUUID", "");
        Intent intent = new Intent().putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", report);
        // A local controller, so the controller field stays as openReport left it.
        org.robolectric.android.controller.ActivityController<S02_05_ReportDetailActivity> controller =
                org.robolectric.Robolectric.buildActivity(S02_05_ReportDetailActivity.class, intent).setup();
        S02_05_ReportDetailActivity screen = controller.get();
        // Also waits for the reporter name, so the tap below lands on a drawn screen.
        waitUntil(() -> !text(screen, R.id.report_detail_text_reporter).isEmpty() && shown(screen));
        screen.findViewById(R.id.report_detail_text_customer_company).performClick();
        Intent setting = waitForNextStarted(screen);
        assertEquals(S03_10_CustomerBranchSettingActivity.class.getName(), setting.getComponent().getClassName());
        // The picker is told the address of the branch the visit was added at, even though the
        // report's branch was cleared.
        assertEquals("東京都新宿区西新宿2-8-1", setting.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS"));
        String p = "com.jalnovan.android.CustomerBranchSettingActiviy.";
        // Stands for what the picker returns; the branch UUID is the parameter, so callers can
        // pass one the server accepts or rejects.
        Intent picked = new Intent().putExtra(p + "SELECTED_CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putExtra(p + "SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社")
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_UUID", branchUUID)
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_NAME", "新宿支店");
        // Stopping before the result and restarting after follows the order Android uses when
        // returning from another screen, where the result comes before onRestart and onResume.
        controller.pause().stop();
        shadowOf(screen).receiveResult(setting, Activity.RESULT_OK, picked);
        controller.restart().resume();
        return screen;
    }

    /** J33: on one's own checked-out report without a company, the visited branch is set afterwards. */
    @Test
    public void setsTheVisitedBranchAfterwards() {
        String report = addVisitToday(server, USER1, "b2000000-0000-4000-8000-000000000002", 120, true);
        S02_05_ReportDetailActivity screen = pickBranchAfterwards(report, "b2000000-0000-4000-8000-000000000002");
        // The company line changes only once the save has succeeded, so this wait also covers the
        // server round trip.
        waitUntil(() -> text(screen, R.id.report_detail_text_customer_company).equals("東京商事株式会社 (新宿支店)"));
        assertEquals("b2000000-0000-4000-8000-000000000002", server.store().report(report).get("CustomerBranchUUID"));
        // A successful save keeps the screen open.
        assertFalse(screen.isFinishing());
    }

    /** A branch the server rejects (status 500, code 1): its message is shown and the screen closes once it is acknowledged. */
    @Test
    public void aRejectedBranchShowsTheMessageBeforeClosing() {
        String report = addVisitToday(server, USER1, "b2000000-0000-4000-8000-000000000002", 120, true);
        // A branch UUID the stub store does not have, which the stub rejects.
        S02_05_ReportDetailActivity screen = pickBranchAfterwards(report, "b2000000-0000-4000-8000-00000000dead");
        // Waiting on either outcome stops the test hanging if the screen closes without an alert;
        // the asserts then require the alert and an open screen.
        waitUntil(() -> screen.isFinishing() || alertSaying("顧客拠点が見つかりません。") != null);
        android.app.AlertDialog alert = alertSaying("顧客拠点が見つかりません。");
        assertNotNull(alert);
        assertFalse(screen.isFinishing());
        // Acknowledging the alert is what finishes the screen, after the looper runs the click.
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The rejected pick leaves the stored branch empty.
        assertEquals("", server.store().report(report).get("CustomerBranchUUID"));
    }

    /** The alert on screen with this message, or null. */
    static android.app.AlertDialog alertSaying(String message) {
        // Walks every dialog shown so far, skipping closed ones and any that is not an
        // AlertDialog, and returns the first whose message equals the text exactly.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            CharSequence m = d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getMessage() : null;
            if (d.isShowing() && m != null && m.toString().equals(message)) return (android.app.AlertDialog) d;
        }
        return null;
    }

    /** J34: the latest check-out is cancelled from the right button's menu; the visit is checked in again. */
    @Test
    public void cancelsTheLatestCheckOut() {
        // The stub records a check-out a few minutes back; the cancel window is judged on that
        // time.
        String report = addVisitToday(server, USER1, "b2000000-0000-4000-8000-000000000001", 6, true);
        // Marks this report as the last one, which the cancel flow requires and later clears.
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_LAST_REPORT_UUID", report).commit();
        S02_05_ReportDetailActivity screen = openReport(report);
        // The right button opens the menu as a list dialog; idling shows it before it is read.
        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        // Item 1 must be Cancel, so the click below hits it.
        assertEquals("Cancel", ((android.app.AlertDialog) menu).getListView().getAdapter().getItem(1).toString());
        shadowOf((android.app.AlertDialog) menu).clickOnItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming is the second step; only then does the screen finish.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(screen::isFinishing);
        // The cancel clears the end operation in the store, and the preferences then hold the
        // report and branch as checked in again, with the last-report key removed.
        assertEquals("", server.store().report(report).get("EndOperationUUID"));
        android.content.SharedPreferences prefs = CRMSystemPropertyUtil.getCRMSharedPreference();
        assertEquals(report, prefs.getString("SPKEY_REPORT_UUID", null));
        assertEquals("b2000000-0000-4000-8000-000000000001", prefs.getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", null));
        assertFalse(prefs.contains("SPKEY_LAST_REPORT_UUID"));
    }

    /** J34 refused: Cancel chosen from a menu opened before the cancel window passed; the check-out stays. */
    @Test
    public void aCancelAfterTheWindowIsRefused() {
        String report = addVisitToday(server, USER1, "b2000000-0000-4000-8000-000000000001", 20, true);
        // Kept to prove the check-out is still in place after the refused cancel.
        String checkOut = (String) server.store().report(report).get("EndOperationUUID");
        // Moves the check-out fifteen minutes back, in UTC and the store's own format, past the
        // window the screen allows.
        server.store().operation(checkOut).put("ExecutedAt", java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).minusMinutes(15).format(stubserver.Store.DATE_TIME));
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_LAST_REPORT_UUID", report).commit();
        S02_05_ReportDetailActivity screen = openReport(report);
        // Calling the handler directly stands for a menu that was opened while the window was
        // still open and chosen from afterwards.
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.report_detail_menu_cancel));
        // The expected text is the string resource filled with the report label, as the screen
        // builds it.
        assertNotNull(alertSaying(screen.getString(R.string.report_detail_error_cancel_register, CRMSystemPropertyUtil.getLabelName("lbl_cmn_report"))));
        assertEquals(checkOut, server.store().report(report).get("EndOperationUUID"));
    }

    /** A report the server no longer has (status 500, code 1): its message, then the screen closes. */
    @Test
    public void aMissingReportShowsTheMessageAndCloses() {
        // A UUID the stub store does not hold, so the load fails with the server's error.
        Intent intent = new Intent().putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", "d1000000-0000-4000-8000-00000000dead");
        S02_05_ReportDetailActivity screen = open(S02_05_ReportDetailActivity.class, intent);
        // The screen stays open until the alert is acknowledged.
        waitUntil(() -> alertSaying("報告が見つかりません。") != null);
        assertFalse(screen.isFinishing());
        alertSaying("報告が見つかりません。").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
