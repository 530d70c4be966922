/*
 * Robolectric tests for the Top screen after login, run against a StubServer seeded per test. They
 * cover today's dashboard, the work bar, the Now record, check-in and check-out, the check-out
 * reminder service, URL scheme links and the history and map. Tests add operations to the stub
 * store, feed fake location fixes through deliverLocation, and synchronise by waiting on counts of
 * server requests and on topLoaded. onDutyTop and checkedInTop build on each other, so each test
 * starts from a logged-in, on-duty or checked-in screen.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.service.CheckOutNotificationService;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_01_TopTest {
    /**
     * UserUUID of user01 in the stub data, given to seeded operations so they count as that
     * user's.
     */
    static final String USER01 = "a1000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetAppFlags();
        server = startServer();
        // Sets the address that startsAndFinishesWork expects to find in the recorded start
        // operation.
        address("1-9-1 Marunouchi, Chiyoda, Tokyo");
    }

    @After
    public void tearDown() {
        resetAppFlags();
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /** An operation of user01 made minutesAgo minutes ago, today (the server's data). */
    private void operation(int type, int minutesAgo) {
        // The OperationUUID is built from the type and minutes, so two calls with different
        // arguments never collide. The tests treat type 1 as work start, 2 as finish and 5 as a
        // Now record.
        Map<String, Object> op = new HashMap<>();
        op.put("OperationUUID", "test-op-" + type + "-" + minutesAgo);
        op.put("UserUUID", USER01);
        op.put("OperationType", type);
        op.put("ReportUUID", "");
        op.put("ExecutedAt", todayMinutesAgo(minutesAgo));
        op.put("ExecutedAtTZ", "Asia/Tokyo");
        op.put("Address", "Tokyo");
        op.put("Lat", 35.68);
        op.put("Lng", 139.76);
        op.put("Canceled", 0);
        server.store().operations.add(op);
    }

    /** Login → Top, returned once Top's own load (and the history and customer reloads it starts) has ended. */
    private S02_01_TopActivity loginToTop() {
        // login returns the login activity, and waitForNextStarted gives the intent it starts for
        // Top.
        S02_01_TopActivity top = open(S02_01_TopActivity.class, waitForNextStarted(login("user01", "pass01")));
        waitUntil(() -> topLoaded(top));
        return top;
    }

    @Test
    public void topShowsTodaysDashboard() {
        // A start 60 minutes ago and a Now 30 minutes ago give two history rows. Since no finish
        // follows, the work bar shows on, which is progress 10.
        operation(1, 60);
        operation(5, 30);
        S02_01_TopActivity top = loginToTop();
        ListView history = top.findViewById(R.id.top_list_history);
        waitUntil(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
        assertEquals(10, ((SeekBar) top.findViewById(R.id.top_seekbar_working)).getProgress());
        // A fix near Tokyo station makes Top reload the nearby customers with one
        // ws_get_customer_branch_list call.
        deliverLocation(top, 35.6810, 139.7670);
        ListView customers = top.findViewById(R.id.top_list_customer);
        // the list shows blank rows before the fix's reload: wait for that reload to end
        waitUntil(() -> calls("ws_get_customer_branch_list") == 1 && topLoaded(top) && customers.getAdapter().getCount() > 0);
        // nearest first: 東京商事 本社 (about 24 m), then 丸の内工業 本社
        assertEquals("東京商事株式会社", ((Map<?, ?>) customers.getAdapter().getItem(0)).get("CustomerCompanyName"));
        assertEquals("丸の内工業株式会社", ((Map<?, ?>) customers.getAdapter().getItem(1)).get("CustomerCompanyName"));
        assertNotNull(((ImageView) top.findViewById(R.id.top_clock_minute_1)).getDrawable());
    }

    /** J24: a jalnovan://<module>/<function>/<uuid1>/<uuid2> link goes through Login and Top to the record's screen. */
    @Test
    public void urlSchemeLaunchOpensTheLinkedRecord() {
        String report = "d1000000-0000-4000-8000-000000000001";
        // Login is opened with an ACTION_VIEW intent carrying the link. The test waits for its
        // session check, then logs in by hand.
        S00_01_LoginActivity login = open(S00_01_LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("jalnovan://report/detail/" + report)));
        waitUntil(() -> sessionCheckDone(login));
        ((android.widget.EditText) login.findViewById(R.id.login_text_id)).setText("user01");
        ((android.widget.EditText) login.findViewById(R.id.login_text_password)).setText("pass01");
        login.onLoginButtonClicked(null);
        S02_01_TopActivity top = open(S02_01_TopActivity.class, waitForNextStarted(login));
        // Top forwards straight to the report detail with the link's UUID. The assert below shows
        // this happens before any ws_get_last_work_condition request.
        Intent next = waitForNextStarted(top);
        assertEquals(S02_05_ReportDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(report, next.getStringExtra(S02_05_ReportDetailActivity.EXTRA_KEY_REPORT_UUID));
        assertFalse(server.requests().contains("ws_get_last_work_condition"));
        S02_05_ReportDetailActivity detail = open(S02_05_ReportDetailActivity.class, next);
        waitUntil(() -> server.requests().contains("ws_get_report")
                && screenLoaded(detail, "hasReportLoaded"));

        // a second link, to a branch's contact persons, once the session is there
        S00_01_LoginActivity again = open(S00_01_LoginActivity.class, new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("jalnovan://customer/persons/b1000000-0000-4000-8000-000000000001/b2000000-0000-4000-8000-000000000001")));
        // With the session in place, Login starts Top without credentials.
        top = open(S02_01_TopActivity.class, waitForNextStarted(again));
        next = waitForNextStarted(top);
        assertEquals(S03_03_CustomerPersonsListActivity.class.getName(), next.getComponent().getClassName());
        // For a two-UUID persons link, the persons screen receives the second UUID as the branch
        // UUID.
        assertEquals("b2000000-0000-4000-8000-000000000001", next.getStringExtra(S03_03_CustomerPersonsListActivity.EXTRA_KEY_CUSTOMER_BRANCH_UUID));
        S03_03_CustomerPersonsListActivity persons = open(S03_03_CustomerPersonsListActivity.class, next);
        waitUntil(() -> server.requests().contains("ws_get_customer_list")
                && screenLoaded(persons, "hasCustomerLoaded"));
    }

    /** Count of the server's answers to the key so far. */
    private long calls(String key) {
        // Counts the entries equal to the key in the stub server's request log.
        return server.requests().stream().filter(key::equals).count();
    }

    /** Top after its load, with a fix near Tokyo station and the nearby customers listed (on duty). */
    private S02_01_TopActivity onDutyTop() {
        // A start operation an hour ago makes Top load on duty. The fix then triggers the first
        // customer reload, which the wait pins to exactly one call.
        operation(1, 60);
        S02_01_TopActivity top = loginToTop();
        deliverLocation(top, 35.6810, 139.7670);
        ListView customers = top.findViewById(R.id.top_list_customer);
        waitUntil(() -> calls("ws_get_customer_branch_list") == 1 && topLoaded(top) && customers.getAdapter().getCount() > 0);
        return top;
    }

    /** J18: drag the work bar to ON, then back to OFF. */
    @Test
    public void startsAndFinishesWork() {
        S02_01_TopActivity top = loginToTop();
        SeekBar bar = top.findViewById(R.id.top_seekbar_working);
        // setProgress does not fire touch callbacks, so onStopTrackingTouch is called by hand. 7
        // snaps to 10 (on).
        bar.setProgress(7);
        top.onStopTrackingTouch(bar);
        // Starting work needs a fix, and the recorded operation carries the address set in setUp.
        deliverLocation(top, 35.6810, 139.7670);
        ListView history = top.findViewById(R.id.top_list_history);
        waitUntil(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1 && topLoaded(top));
        assertEquals(10, bar.getProgress());
        // The newest operation in the stub store is the one just sent.
        Map<String, Object> start = server.store().operations.get(server.store().operations.size() - 1);
        assertEquals(1L, ((Number) start.get("OperationType")).longValue());
        assertEquals("1-9-1 Marunouchi, Chiyoda, Tokyo", start.get("Address"));

        // 3 snaps to 0 (off), and a second fix lets the finish request go out as operation type 2.
        bar.setProgress(3);
        top.onStopTrackingTouch(bar);
        deliverLocation(top, 35.6811, 139.7671);
        waitUntil(() -> calls("ws_finish_work_operation") == 1 && topLoaded(top));
        assertEquals(0, bar.getProgress());
        Map<String, Object> finish = server.store().operations.get(server.store().operations.size() - 1);
        assertEquals(2L, ((Number) finish.get("OperationType")).longValue());
    }

    /** J19: the Now button sends the current location and the history shows it. */
    @Test
    public void recordsTheCurrentLocation() {
        S02_01_TopActivity top = onDutyTop();
        // Now waits for a fix, then records a type 5 operation. The history grows from the start
        // row to two rows.
        top.findViewById(R.id.top_button_now).performClick();
        deliverLocation(top, 35.6812, 139.7671);
        waitUntil(() -> ((ListView) top.findViewById(R.id.top_list_history)).getAdapter().getCount() == 2 && topLoaded(top));
        Map<String, Object> now = server.store().operations.get(server.store().operations.size() - 1);
        assertEquals(5L, ((Number) now.get("OperationType")).longValue());
        assertEquals(2, ((ListView) top.findViewById(R.id.top_list_history)).getAdapter().getCount());
    }

    /** J21 (+J110 start): tap a nearby customer, check in with the preselected action; the reminder service starts. */
    @Test
    public void checksInAtTheChosenCustomer() {
        S02_01_TopActivity top = checkedInTop();
        // The newest report is the check-in: branch 003, the second-nearest customer, with report
        // type 1. Its UUID is also stored as the current report.
        Map<String, Object> report = server.store().reports.get(server.store().reports.size() - 1);
        assertEquals("b2000000-0000-4000-8000-000000000003", report.get("CustomerBranchUUID"));
        assertEquals(1L, ((Number) report.get("ReportTypeId")).longValue());
        assertEquals(report.get("ReportUUID"), CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", null));
        Intent service = null;
        // Reads every started service and keeps the last one, which is the reminder started by the
        // check-in.
        for (Intent started; (started = shadowOf(top).getNextStartedService()) != null; ) service = started;
        assertEquals(CheckOutNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals(CRMSystemPropertyUtil.getCurrentCheckOutNotificationDistance(),
                service.getIntExtra(CheckOutNotificationService.EXTRA_KEY_NOTIFICATION_INTERVAL, -1));
    }

    /** Top checked in at 丸の内工業 本社 (second nearest customer) with the first action. */
    private S02_01_TopActivity checkedInTop() {
        S02_01_TopActivity top = onDutyTop();
        ListView customers = top.findViewById(R.id.top_list_customer);
        // Row 1 is the second-nearest customer. Clicking it selects that customer for the
        // check-in.
        customers.performItemClick(customers.getAdapter().getView(1, null, customers), 1, 1);
        top.findViewById(R.id.top_button_checkin).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the company, the branch and the preselected action.
        assertEquals(top.getString(R.string.alert_checkin_customer, "丸の内工業株式会社", "本社", "訪問"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the positive button's handler before the fix is delivered.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        deliverLocation(top, 35.6796, 139.7641);
        // the check-in's answer handled and the reload it starts ended
        waitUntil(() -> calls("ws_check_in_operation") == 1 && CRMSystemPropertyUtil.isCheckedIn()
                && top.findViewById(R.id.top_button_checkout).isEnabled() && topLoaded(top));
        return top;
    }

    /** J22: Check out takes a fix and opens the first check-out screen with the visit's data. */
    @Test
    public void checkOutOpensTheReportScreen() {
        S02_01_TopActivity top = checkedInTop();
        top.findViewById(R.id.top_button_checkout).performClick();
        // Check-out needs a fix. The extras below use the activity's class name as a key prefix.
        deliverLocation(top, 35.6796, 139.7641);
        Intent next = waitForNextStarted(top);
        assertEquals(S02_07_CheckOut1Activity.class.getName(), next.getComponent().getClassName());
        String x = "com.jalnovan.android.S02_07_CheckOut1Activity.";
        assertEquals(1, next.getIntExtra(x + "REPORT_TYPE_ID", 0));
        assertEquals("丸の内工業株式会社", next.getStringExtra(x + "CUSTOMER_COMPANY_NAME"));
        assertEquals("b2000000-0000-4000-8000-000000000003", next.getStringExtra(x + "CUSTOMER_BRANCH_UUID"));
        // The creation location passed on is the fix just delivered, within 1e-6 degrees.
        assertEquals(35.6796, ((android.location.Location) next.getParcelableExtra(x + "REPORT_CREATION_LOCATION")).getLatitude(), 1e-6);
        assertFalse(progressShowing());
    }

    /** J22 without a fix: an alert, the screen stays usable (no progress left up). */
    @Test
    public void checkOutWithoutAFixAlerts() {
        S02_01_TopActivity top = checkedInTop();
        // No fix is delivered, so the location step fails with the location alert, no activity
        // starts and the progress dialog is gone.
        top.findViewById(R.id.top_button_checkout).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && top.getString(R.string.communication_error_location).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertFalse(progressShowing());
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    /** J110: after a check-in the reminder service notifies once the user is farther away than the distance setting (1 km). */
    @Test
    public void remindsToCheckOutAfterMovingAway() {
        S02_01_TopActivity top = checkedInTop();
        Intent started = null;
        for (Intent next; (next = shadowOf(top).getNextStartedService()) != null; ) started = next;
        // The service is built from the same intent Top sent, so it gets the 1 km distance
        // setting.
        CheckOutNotificationService service = Robolectric.buildService(CheckOutNotificationService.class, started).create().startCommand(0, 1).get();
        android.app.NotificationManager nm = top.getSystemService(android.app.NotificationManager.class);
        // At about 400 m the user is still inside 1 km, so this fix must raise no notification.
        // Only the 1.7 km fix must raise one.
        service.onLocationChanged(location(35.6830, 139.7641));   // about 400 m from the check-in
        service.onLocationChanged(location(35.6950, 139.7641));   // about 1.7 km
        waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(top.getString(R.string.notification_check_out_title), shadowOf(n).getContentTitle().toString());
        // The service stores the latitude of the fix that triggered the reminder.
        waitUntil(() -> Math.abs(CRMSystemPropertyUtil.getCRMSharedPreference().getFloat("SPKEY_CHECK_OUT_NOTIFICATION_LAT", 0) - 35.6950f) < 1e-4);
    }

    private static android.location.Location location(double lat, double lng) {
        // A bare gps fix with only latitude and longitude set.
        android.location.Location l = new android.location.Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** J20: switch to the current address and back, pull to refresh, and the list reloads by itself after a move. */
    @Test
    public void choosesTheVisitTargetAndRefreshesTheList() {
        S02_01_TopActivity top = onDutyTop();
        TextView address = top.findViewById(R.id.top_text_address);
        // The address button switches the list to the current address text. Pressing it again
        // switches back and reloads the customers, which is the second call.
        top.findViewById(R.id.top_button_address).performClick();
        waitUntil(() -> address.getVisibility() == android.view.View.VISIBLE && address.getText().toString().contains("Marunouchi"));
        top.findViewById(R.id.top_button_address).performClick();
        waitUntil(() -> calls("ws_get_customer_branch_list") == 2 && topLoaded(top)
                && top.findViewById(R.id.top_list_customer).getVisibility() == android.view.View.VISIBLE);
        // A pull to refresh makes the third call.
        top.onRefresh();
        // Top takes fixes again once its reload has ended
        waitUntil(() -> calls("ws_get_customer_branch_list") == 3 && topLoaded(top));
        // Moving about 7 km west reloads the list without user action, which is the fourth call.
        // The Shinjuku branch becomes the nearest row.
        deliverLocation(top, 35.6896, 139.6930);   // near the Shinjuku branch, 7 km west
        ListView customers = top.findViewById(R.id.top_list_customer);
        waitUntil(() -> calls("ws_get_customer_branch_list") == 4 && customers.getAdapter().getCount() > 0
                && "新宿支店".equals(((Map<?, ?>) customers.getAdapter().getItem(0)).get("CustomerBranchName")));
    }

    /** J23: a check-in row of today's history opens its report; Map shows the day on the map screen. */
    @Test
    public void opensTodaysHistory() {
        S02_01_TopActivity top = onDutyTop();
        // Adds a check-in visit 30 minutes ago at branch 001 and returns its report UUID. The
        // refresh then loads it into the history.
        String report = AppTestSupport.addVisitToday(server, USER01, "b2000000-0000-4000-8000-000000000001", 30, true);
        top.onRefresh();
        waitUntil(() -> calls("ws_get_customer_branch_list") == 2 && topLoaded(top));
        top.findViewById(R.id.top_button_now).performClick();
        deliverLocation(top, 35.6812, 139.7671);
        ListView history = top.findViewById(R.id.top_list_history);
        waitUntil(() -> history.getAdapter().getCount() == 4 && topLoaded(top));
        // Row 1 is the visit's check-in row, and clicking it opens the report detail with the same
        // UUID.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);   // the check-in row
        Intent detail = shadowOf(top).getNextStartedActivity();
        assertEquals(S02_05_ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(report, detail.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));
        // Row 0 is the work start row, and clicking it starts no activity.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);   // the work start row: nothing
        assertNull(shadowOf(top).getNextStartedActivity());
        top.findViewById(R.id.top_button_map).performClick();
        Intent map = shadowOf(top).getNextStartedActivity();
        assertEquals(S02_04_MapActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the day's records, the same 4 shown in the history.
        assertEquals(4, ((java.util.List<?>) map.getSerializableExtra("com.jalnovan.android.S02_04_MapActivity.REPORT_LIST")).size());
        open(S02_04_MapActivity.class, map);
    }
}
