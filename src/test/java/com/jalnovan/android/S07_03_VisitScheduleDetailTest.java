/*
 * Robolectric tests of the visit schedule detail screen opened for one schedule id. They cover its
 * texts and lists, opening the customer branch, a schedule with no participants, an unknown id,
 * and check-in followed by check-out from the same button. setUp moves only the timed schedule to
 * today. Each opening waits for the call-th ws_get_participant_list_for_schedule request, counted
 * from the server's start.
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
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.common.CRMSystemPropertyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S07_03_VisitScheduleDetailTest {
    static final String TIMED = S07_01_VisitScheduleMapTest.TIMED;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        moveSchedule(server, TIMED, today());
        loginToTop();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopAfterTasks(server);
    }

    private S07_03_VisitScheduleDetailActivity openDetail(String uuid) {
        // The first opening in a test waits for participant call 1.
        return openDetail(uuid, 1);
    }

    private S07_03_VisitScheduleDetailActivity openDetail(String uuid, int call) {
        // An explicit intent that names the detail class and carries the schedule id as its only
        // extra.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), S07_03_VisitScheduleDetailActivity.class);
        intent.putExtra("com.jalnovan.android.VisitScheduleDetailActiviy.SCHEDULE_UUID", uuid);
        S07_03_VisitScheduleDetailActivity screen = open(S07_03_VisitScheduleDetailActivity.class, intent);
        // call is counted from the server's start, so a second opening in the same test must pass
        // 2.
        waitForCalls(server, "ws_get_participant_list_for_schedule", call);
        return screen;
    }

    private static String text(android.app.Activity a, int id) {
        // Reads the text of a TextView found by id; a view of another type makes the cast throw
        // ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheScheduleAndOpensItsCompany() {
        S07_03_VisitScheduleDetailActivity screen = openDetail(TIMED);
        waitForCalls(server, "ws_get_participant_list_for_schedule", 1);
        assertEquals("東京商事 定例訪問", text(screen, R.id.visit_schedule_detail_text_title));
        // The start is shown as month/day followed by the time: today's MM/dd, then 10:00, for the
        // timed schedule.
        assertEquals(today().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd")) + " 10:00", text(screen, R.id.visit_schedule_detail_text_start_date_time));
        assertTrue(text(screen, R.id.visit_schedule_detail_text_visit_company).contains("東京商事株式会社"));
        // The stored schedule gives one participant row and one customer row.
        assertEquals(1, ((ListView) screen.findViewById(R.id.visit_schedule_detail_list_participant)).getAdapter().getCount());
        assertEquals(1, ((ListView) screen.findViewById(R.id.visit_schedule_detail_list_customer)).getAdapter().getCount());

        screen.findViewById(R.id.visit_schedule_detail_text_visit_company).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the company opens the customer detail with the schedule's branch id.
        assertEquals("b2000000-0000-4000-8000-000000000001", next.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));
    }

    @Test
    public void showsAScheduleWithoutParticipants() {
        // The stored participant list is emptied before opening; the screen must still show the
        // title and must neither close nor start another screen.
        server.store().find(server.store().schedules, "ScheduleUUID", TIMED).put("Participants", new ArrayList<>());
        S07_03_VisitScheduleDetailActivity screen = openDetail(TIMED);
        waitForCalls(server, "ws_get_participant_list_for_schedule", 1);
        assertEquals("東京商事 定例訪問", text(screen, R.id.visit_schedule_detail_text_title));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anUnknownScheduleAlertsAndCloses() {
        // An id the store does not hold: the screen shows its not-found alert and finishes once OK
        // is pressed.
        S07_03_VisitScheduleDetailActivity screen = openDetail("d4000000-0000-4000-8000-00000000dead");
        waitForCalls(server, "ws_get_participant_list_for_schedule", 1);
        assertEquals("予定が見つかりません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checksInAndThenOutAtThisSchedule() {
        SharedPreferences prefs = CRMSystemPropertyUtil.getCRMSharedPreference();
        // The working flag is set and the geocoder is given an address before the screen opens.
        prefs.edit().putBoolean("SPKEY_IS_WORKING", true).commit();
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
        S07_03_VisitScheduleDetailActivity screen = openDetail(TIMED);
        waitForCalls(server, "ws_get_participant_list_for_schedule", 1);

        screen.findViewById(R.id.visit_schedule_detail_button_check).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the fix arrives once the check-in has asked for updates
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After OK on the check-in alert and the idle, the delivered fix lets the check-in finish
        // and the top screen open.
        deliverLocation(screen, 35.6812, 139.7671);
        Intent top = waitForNextStarted(screen);
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
        // The check-in keeps its schedule id and report id in preferences, and the store holds
        // that report.
        assertEquals(TIMED, prefs.getString("SPKEY_CHECK_IN_SCHEDULE_UUID", ""));
        String reportUUID = prefs.getString("SPKEY_REPORT_UUID", "");
        assertTrue(server.store().report(reportUUID) != null);

        // back at the schedule, the same button checks out: the first check-out screen opens
        S07_03_VisitScheduleDetailActivity again = openDetail(TIMED, 2);
        // Participant call 2 here, because the first opening made call 1.
        again.findViewById(R.id.visit_schedule_detail_button_check).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        deliverLocation(again, 35.6812, 139.7671);
        Intent checkOut = waitForNextStarted(again);
        assertEquals(S02_07_CheckOut1Activity.class.getName(), checkOut.getComponent().getClassName());
        // The check-out screen receives the schedule's customer branch id.
        assertEquals("b2000000-0000-4000-8000-000000000001",
                checkOut.getStringExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID"));
    }
}
