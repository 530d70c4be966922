/*
 * Drives the customer list screen under Robolectric against a local StubServer. Each test logs in,
 * writes the files Top would leave, opens the list with the intent the map's list button builds,
 * and waits until loading has ended and every row is laid out. Rows are found by branch UUID and
 * driven by simulated touches: a tap opens the row's context menu and a leftward drag reveals its
 * check button. The tests cover detail and persons navigation, a check-in then check-out at one
 * branch, and a check-out that never gets a location fix.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.deliverLocation;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.maps.model.LatLng;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.CRMTimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_01_CustomerListTest {
    /**
     * Branch and company UUIDs from the server's test data. The head office belongs to COMPANY,
     * while the persons assertion shows that the Marunouchi branch belongs to the company ending
     * in 2.
     */
    static final String COMPANY = "b1000000-0000-4000-8000-000000000001";
    static final String HEAD_OFFICE = "b2000000-0000-4000-8000-000000000001";
    static final String MARUNOUCHI = "b2000000-0000-4000-8000-000000000003";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Every test starts logged in with Top's files already written, and the device geocoder is
        // fixed to one answer for the whole test.
        loginWithTopData(server);
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
    }

    @After
    public void tearDown() {
        server.stop();
        // Draining after every test keeps this test's background work from running on into the
        // next one.
        AppTestSupport.drainBackgroundTasks();
    }

    /**
     * Logs in and stores what Top stores on its first load (labels, actions, time zones), taken from the
     * stand-in's data, without keeping a Top whose own background work would run on into this screen's.
     */
    static void loginWithTopData(StubServer server) {
        // This only waits for the login screen to start its next activity, and that activity is
        // never built, so no Top runs alongside the list.
        waitForNextStarted(AppTestSupport.login("user01", "pass01"));
        // Zones are keyed by their TimeZone string, so a duplicate id keeps the later entry.
        HashMap<String, CRMTimeZone> zones = new HashMap<>();
        for (Map<String, Object> z : server.store().timeZones) {
            CRMTimeZone tz = new CRMTimeZone();
            tz.setTimeZone((String) z.get("TimeZone"));
            tz.setUTCDiff(((Number) z.get("UtcDiff")).floatValue());
            tz.setTimeZoneName((String) z.get("TimeZoneName"));
            tz.setTimeZoneNameJP((String) z.get("TimeZoneNameJP"));
            zones.put(tz.getTimeZone(), tz);
        }
        ArrayList<HashMap<String, Object>> actions = new ArrayList<>();
        for (Map<String, Object> a : server.store().reportTypes) {
            HashMap<String, Object> m = new HashMap<>(a);
            // Every numeric value becomes a Double, so the archived action maps hold numbers in
            // one type whatever the store uses; for example, a ReportTypeId of 2 is written as
            // 2.0.
            m.replaceAll((k, v) -> v instanceof Number ? (Object) ((Number) v).doubleValue() : v);
            actions.add(m);
        }
        // Each archive goes into the app's files directory under a fixed name, and the labels are
        // copied into a HashMap before writing.
        CRMFileManager.archiveObjectToFilesDir(zones, "timeZoneList.dat");
        CRMFileManager.archiveObjectToFilesDir(new HashMap<>(server.store().labels), "labelList.dat");
        CRMFileManager.archiveObjectToFilesDir(actions, "actionList.dat");
    }

    /** The list intent S03_06's list button builds: filters and the map's center and corners. */
    static Intent listIntent(String company) {
        // With an empty company UUID the tests expect three branches in the area, and with COMPANY
        // two. The min and max LatLngs are the south-west and north-east corners around the
        // center.
        return new Intent().putExtra("com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_UUID", company)
                .putExtra("com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_NAME", "")
                .putExtra("com.jalnovan.android.CustomerListActiviy.CUSTOMER_BRANCH_NAME", "")
                .putExtra("com.jalnovan.android.CustomerListActiviy.IMPORTANT_FLAG", false)
                .putExtra("com.jalnovan.android.CustomerListActiviy.MY_CUSTOMER_FLAG", false)
                .putExtra("com.jalnovan.android.CustomerListActiviy.SAVED_CENTER_LATLNG", new LatLng(35.6812, 139.7671))
                .putExtra("com.jalnovan.android.CustomerListActiviy.SAVED_MIN_LATLNG", new LatLng(35.60, 139.68))
                .putExtra("com.jalnovan.android.CustomerListActiviy.SAVED_MAX_LATLNG", new LatLng(35.76, 139.85));
    }

    /**
     * Waiting on the child count as well as the adapter count means every row has a view, so an
     * adapter position from rowOf can be passed straight to getChildAt.
     */
    private S03_01_CustomerListActivity openList(Intent intent, int rows) {
        S03_01_CustomerListActivity screen = open(S03_01_CustomerListActivity.class, intent);
        ListView list = screen.findViewById(R.id.customer_list_company);
        // the screen's own end of load (its flag set, its task's onPostExecute run) and the rows laid out
        waitUntil(() -> AppTestSupport.screenLoaded(screen, "hasCustomerLoaded")
                && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return screen;
    }

    /** The list position of the branch. */
    private static int rowOf(ListView list, String branch) {
        // This is a linear scan of the adapter's row maps. A branch that is not listed fails the
        // test with an AssertionError carrying its UUID.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (branch.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("CustomerBranchUUID"))) return i;
        throw new AssertionError(branch);
    }

    /** A finger drag on the row from x to x + dx (|dx| under 10 px is a tap). */
    private static void drag(View row, float dx) {
        // The finger goes down at x 200 and up at 200 + dx, 100 ms later. A dx of -150 ends at x
        // 50, which is a leftward swipe, and a dx of 0 is a tap. Idling the main looper runs
        // whatever the row posts.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsBranchesOfTheMapAreaAndOpensDetailOrPersons() {
        S03_01_CustomerListActivity screen = openList(listIntent(""), 3);
        ListView list = screen.findViewById(R.id.customer_list_company);
        View first = list.getChildAt(rowOf(list, HEAD_OFFICE));
        assertEquals("東京商事株式会社 (本社)",
                ((TextView) first.findViewById(R.id.customer_list_row_text_customer_company_name)).getText().toString());
        assertEquals("東京都千代田区丸の内1-9-1",
                ((TextView) first.findViewById(R.id.customer_list_row_text_customer_company_address)).getText().toString());
        assertTrue(server.requests().contains("ws_get_customer_branch_list"));

        // The tap opens the context menu, and the choice is delivered by calling
        // onContextItemSelected with a RoboMenuItem holding the Detail item id.
        drag(first, 0);   // tap → context menu → detail
        screen.onContextItemSelected(new RoboMenuItem(R.id.customer_list_menu_detail));
        Intent detail = waitForNextStarted(screen);
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(HEAD_OFFICE, detail.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));

        int row = rowOf(list, MARUNOUCHI);
        // The long press must report itself consumed. The persons list is started for result, so
        // it is read with getNextStartedActivityForResult, and it carries the Marunouchi branch's
        // company, the one ending in 2.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row));
        screen.onContextItemSelected(new RoboMenuItem(R.id.customer_list_menu_customer_list));
        Intent persons = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(S03_03_CustomerPersonsListActivity.class.getName(), persons.getComponent().getClassName());
        assertEquals("b1000000-0000-4000-8000-000000000002",
                persons.getStringExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_COMPANY_UUID"));

        ((Button) screen.findViewById(R.id.common_action_bar_button_right)).performClick();
        // The right action-bar button finishes the list.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checksInByASwipeThenChecksOutAtTheSameBranch() {
        // Check-in and check-out are only driven here with the working status switched on before
        // the screen opens.
        CRMSystemPropertyUtil.setWorkingStatus(true);
        S03_01_CustomerListActivity screen = openList(listIntent(COMPANY), 2);
        ListView list = screen.findViewById(R.id.customer_list_company);
        int row = rowOf(list, HEAD_OFFICE);
        // A 150 px leftward swipe reveals the check button on the head-office row.
        drag(list.getChildAt(row), -150);
        Button check = list.getChildAt(row).findViewById(R.id.customer_list_row_check_button);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView actionList = actions.findViewById(R.id.activity_common_action_list_dialog_action_list);
        // Clicking action row 1 is what the stored report later records as ReportTypeId 2.
        actionList.performItemClick(actionList.getAdapter().getView(1, null, actionList), 1, 1);   // 商談
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("本社"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fix is delivered only after the check-in task is running, and a completed check-in
        // ends on Top.
        waitUntil(() -> AppTestSupport.taskStarted(screen, "registerCheckInTask"));
        deliverLocation(screen, 35.6812, 139.7671);

        Intent top = waitForNextStarted(screen);
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
        // The newest report is the last one in the store. The preferences keep its UUID and
        // branch, and the later check-out reads that state.
        Map<String, Object> report = server.store().reports.get(server.store().reports.size() - 1);
        assertEquals(HEAD_OFFICE, report.get("CustomerBranchUUID"));
        assertEquals(2L, ((Number) report.get("ReportTypeId")).longValue());
        assertEquals(report.get("ReportUUID"), CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_REPORT_UUID", ""));
        assertEquals(HEAD_OFFICE, CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", ""));

        // back on the list: the checked-in branch's button now checks out
        S03_01_CustomerListActivity again = openList(listIntent(COMPANY), 2);
        ListView list2 = again.findViewById(R.id.customer_list_company);
        // This reuses the row index from the first list, which holds only while the server lists
        // the two branches in the same order.
        drag(list2.getChildAt(row), -150);
        Button checkOut = list2.getChildAt(row).findViewById(R.id.customer_list_row_check_button);
        // The button text now comes from the stored check-out label.
        assertEquals(CRMSystemPropertyUtil.getLabelName("lbl_report_check_out"), checkOut.getText().toString());
        checkOut.performClick();
        waitUntil(() -> AppTestSupport.taskStarted(again, "registerCheckOutTask"));
        deliverLocation(again, 35.6812, 139.7671);
        Intent checkOut1 = waitForNextStarted(again);
        assertEquals(S02_07_CheckOut1Activity.class.getName(), checkOut1.getComponent().getClassName());
        assertEquals(HEAD_OFFICE, checkOut1.getStringExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_BRANCH_UUID"));
        // The type id 2 chosen at check-in carries through to the check-out screen, together with
        // a creation location.
        assertEquals(2, checkOut1.getIntExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_ID", 0));
        assertNotNull(checkOut1.getParcelableExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION"));
    }

    @Test
    public void checkOutWithoutAFixAlertsAndFreesTheScreen() {
        CRMSystemPropertyUtil.setWorkingStatus(true);
        // checked in at the head office earlier (the state the check-in leaves)
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_REPORT_UUID", "d1000000-0000-4000-8000-000000000001")
                .putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", HEAD_OFFICE).putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", 1).commit();
        S03_01_CustomerListActivity screen = openList(listIntent(COMPANY), 2);
        ListView list = screen.findViewById(R.id.customer_list_company);
        int row = rowOf(list, HEAD_OFFICE);
        drag(list.getChildAt(row), -150);
        list.getChildAt(row).findViewById(R.id.customer_list_row_check_button).performClick();
        // No location is ever delivered, so the check-out ends on the location-error alert.
        // String.valueOf turns a missing message into "null", which never matches, so the wait
        // keeps polling.
        waitUntil(() -> screen.getString(R.string.communication_error_location)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Once the alert is up, no progress dialog may remain and no screen may have been started.
        assertFalse(AppTestSupport.progressShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
