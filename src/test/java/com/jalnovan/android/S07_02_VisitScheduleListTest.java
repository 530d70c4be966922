/*
 * Robolectric tests of the visit schedule list screen. Swiping a row left shows a check button
 * that checks in or out, swiping right shows a delete button, and a picked day must survive
 * recreation. setUp seeds today with the timed and the all-day schedule, sets the working flag and
 * opens the list, so each test starts on a loaded list whose row 0 is the all-day schedule and row
 * 1 the timed one. Check-in and check-out wait for a location fix passed in with deliverLocation
 * before the next screen starts.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalnovan.android.common.CRMSystemPropertyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S07_02_VisitScheduleListTest {
    /**
     * The same two schedule ids as the map test.
     */
    static final String TIMED = S07_01_VisitScheduleMapTest.TIMED;
    static final String ALL_DAY = S07_01_VisitScheduleMapTest.ALL_DAY;
    private StubServer server;
    private S07_02_VisitScheduleListActivity screen;
    /**
     * The app's shared preferences, written directly to set flags and read to check what a
     * check-in stored.
     */
    private final SharedPreferences prefs = CRMSystemPropertyUtil.getCRMSharedPreference();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        moveSchedule(server, TIMED, today());
        moveSchedule(server, ALL_DAY, today());
        loginToTop();
        // The working flag is set before the list opens, and the check-in and check-out paths
        // below run with it on.
        prefs.edit().putBoolean("SPKEY_IS_WORKING", true).commit();
        screen = openList();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopAfterTasks(server);
    }

    private S07_02_VisitScheduleListActivity openList() {
        // Counting before opening makes the wait relative: the list's own first load is n + 1,
        // whatever earlier screens fetched.
        int n = calls(server, "ws_get_schedule_list");
        // as the map's list button starts it
        Intent intent = new Intent().putExtra("com.jalnovan.android.HistoryListActiviy.SEARCH_DATE", new Date());
        S07_02_VisitScheduleListActivity list = open(S07_02_VisitScheduleListActivity.class, intent);
        waitForCalls(server, "ws_get_schedule_list", n + 1);
        return list;
    }

    private View row(int i) {
        // getChildAt indexes the views laid out on screen, not the adapter's items; with only two
        // rows, both are laid out.
        return ((ListView) screen.findViewById(R.id.visit_schedule_list_schedule)).getChildAt(i);
    }

    private void okOnTheDialog() {
        // Confirms the latest alert, then idles the main looper so that work posted by the click
        // runs before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row 1 is the timed schedule (all-day rows come first). */
    private void swipeLeftAndCheck() {
        // Calls the activity's swipe callback directly; the idle lets the row show its check
        // button before it is clicked.
        screen.onListItemLeftSwiped(1, row(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.common_schedule_list_check_button).getVisibility());
        row(1).findViewById(R.id.common_schedule_list_check_button).performClick();
    }

    @Test
    public void checksInBySwipingARowAndOutAgain() {
        // With an address ready from the geocoder, the delivered fix completes the check-in: the
        // top screen opens, and preferences hold the schedule id and a report id that the store
        // knows.
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
        swipeLeftAndCheck();
        okOnTheDialog();
        deliverLocation(screen, 35.6812, 139.7671);
        Intent top = waitForNextStarted(screen);
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(TIMED, prefs.getString("SPKEY_CHECK_IN_SCHEDULE_UUID", ""));
        assertTrue(server.store().report(prefs.getString("SPKEY_REPORT_UUID", "")) != null);

        // the checked-in row checks out: the first check-out screen, no server call
        screen = openList();
        // A fresh list now finds the timed schedule checked in, so the same button checks out; no
        // dialog is confirmed here, only the fix is delivered.
        swipeLeftAndCheck();
        shadowOf(Looper.getMainLooper()).idle();
        deliverLocation(screen, 35.6812, 139.7671);
        Intent checkOut = waitForNextStarted(screen);
        assertEquals(S02_07_CheckOut1Activity.class.getName(), checkOut.getComponent().getClassName());
        // The first check-out screen receives report type 1.
        assertEquals(1, checkOut.getIntExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID", 0));

        // no fix: the check-out stops at the location alert, with its progress closed
        screen = openList();
        swipeLeftAndCheck();
        // String.valueOf turns a missing message into text so contains cannot fail on it; the wait
        // ends only when the tasks are done and the location error alert is up.
        waitUntil(() -> AppTestSupport.tasksEnded(screen) && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(screen.getString(R.string.communication_error_location)));
        assertFalse(AppTestSupport.progressShowing());
    }

    @Test
    public void aCheckInWithoutAddressOffersAResendAndCancelClearsIt() {
        // With a null geocoder answer, the check-in ends by offering a resend with a visible
        // negative button, and by then the app already counts as checked in.
        DeviceGeocoder.answer(null);
        swipeLeftAndCheck();
        okOnTheDialog();
        deliverLocation(screen, 35.6812, 139.7671);
        // the check-in task has run to its end: its answer put up the resend offer
        waitUntil(() -> AppTestSupport.tasksEnded(screen) && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        assertTrue(CRMSystemPropertyUtil.isCheckedIn());
        // The negative button drops the local check-in, and no check-in call ever reached the
        // server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CRMSystemPropertyUtil.isCheckedIn());
        assertEquals(0, calls(server, "ws_check_in_operation"));
    }

    @Test
    public void showsAnAllDayDayWestOfUtc() {
        prefs.edit().putString("SPKEY_TIME_ZONE", "America/New_York").commit();
        // The all-day schedule goes on today in New York and the timed one three days back, so the
        // new list has one row, and that row's date must be the New York day.
        java.time.LocalDate day = java.time.LocalDate.now(java.time.ZoneId.of("America/New_York"));
        moveSchedule(server, ALL_DAY, day);
        moveSchedule(server, TIMED, day.minusDays(3));
        screen = openList();
        ListView rows = screen.findViewById(R.id.visit_schedule_list_schedule);
        waitForRows(rows, 1);
        assertEquals(day.format(stubserver.Store.DATE), ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.common_schedule_list_text_date)).getText().toString());
    }

    @Test
    public void deletesASchedule() {
        // Row 0 is the all-day schedule; the right swipe shows its delete button, and the
        // confirmed delete is followed by a reload that leaves one row.
        screen.onListItemRightSwiped(0, row(0));
        shadowOf(Looper.getMainLooper()).idle();
        row(0).findViewById(R.id.common_schedule_list_delete_button).performClick();
        okOnTheDialog();
        waitForCalls(server, "ws_delete_schedule", 1);
        waitForCalls(server, "ws_get_schedule_list", 2);
        assertNull(server.store().find(server.store().schedules, "ScheduleUUID", ALL_DAY));
        assertEquals(1, ((ListView) screen.findViewById(R.id.visit_schedule_list_schedule)).getAdapter().getCount());
    }

    @Test
    public void keepsThePickedDayAcrossRecreation() {
        // Unlike open, a controller is kept here so the activity can be recreated; this second
        // list makes load 2, after the setUp list's load 1.
        org.robolectric.android.controller.ActivityController<S07_02_VisitScheduleListActivity> c =
                org.robolectric.Robolectric.buildActivity(S07_02_VisitScheduleListActivity.class,
                        new Intent().putExtra("com.jalnovan.android.HistoryListActiviy.SEARCH_DATE", new Date())).setup();
        waitForCalls(server, "ws_get_schedule_list", 2);
        java.time.LocalDate d = today().plusDays(1);
        c.get().findViewById(R.id.visit_schedule_list_text_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Picking tomorrow is load 3 and recreate makes load 4, which must still be for tomorrow:
        // the header shows that day, and the list is empty because nothing is stored for it.
        waitForCalls(server, "ws_get_schedule_list", 3);
        c.recreate();
        waitForCalls(server, "ws_get_schedule_list", 4);
        assertEquals(d.format(stubserver.Store.DATE), ((android.widget.TextView) c.get().findViewById(R.id.visit_schedule_list_text_date)).getText().toString());
        assertEquals(0, ((ListView) c.get().findViewById(R.id.visit_schedule_list_schedule)).getAdapter().getCount());
    }
}
