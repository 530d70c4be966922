/*
 * Drives the customer detail screen under Robolectric against a local StubServer. Most tests log
 * in with the files Top would leave, open the head-office detail, and wait until both the branch
 * and its monthly visit history are shown. They check the fields, custom items, map marker and
 * persons, plus the intents fired from the address, marker, URL, e-mail, phone and person rows.
 * They also cover month expansion, check-in and check-out, a check-in without an address, a
 * check-out without a fix, and a request without a session. setUp does not log in, so each test
 * decides whether a session exists.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.AppTestSupport.deliverLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMSystemPropertyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_02_CustomerDetailTest {
    /**
     * These are the same company and head-office UUIDs as the list tests, and every detail here is
     * opened for this pair.
     */
    static final String COMPANY = "b1000000-0000-4000-8000-000000000001";
    static final String HEAD_OFFICE = "b2000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // The geocoder answer applies to every test; the no-address test replaces it with null
        // after setUp.
        DeviceGeocoder.answer("東京都千代田区丸の内1-9-1");
    }

    @After
    public void tearDown() {
        server.stop();
        // Draining after every test keeps one test's background work out of the next.
        AppTestSupport.drainBackgroundTasks();
    }

    private void loginAndTop() {
        // This reuses the list tests' login, which writes the label, action and time-zone files
        // without a Top running.
        S03_01_CustomerListTest.loginWithTopData(server);
    }

    /** The intent every caller (S03_01's menu, a map info window, a report's company name) builds. */
    private S03_02_CustomerDetailActivity openDetail() {
        Intent intent = new Intent().putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", COMPANY)
                .putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", HEAD_OFFICE);
        // The wait also needs a non-empty company name and at least one month group, so the views
        // themselves are filled, not just the flags, before any assertion reads them.
        S03_02_CustomerDetailActivity screen = open(S03_02_CustomerDetailActivity.class, intent);
        // the screen's own flags for the branch and the month summary, set with their tasks' onPostExecute
        waitUntil(() -> AppTestSupport.screenLoaded(screen, "hasCustomerBranchLoaded", "hasHistoryLoaded")
                && ((TextView) screen.findViewById(R.id.customer_detail_text_company_name)).length() > 0
                && ((ExpandableListView) screen.findViewById(R.id.customer_detail_list_history)).getExpandableListAdapter().getGroupCount() > 0);
        return screen;
    }

    private static String text(View screen, int id) {
        // The cast fails the test if the id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(S03_02_CustomerDetailActivity screen) {
        // The GoogleMap is reached through the map fragment inside the screen.
        return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.customer_detail_fragment_map)).getGoogleMap();
    }

    @Test
    public void showsTheBranchWithContactsCustomItemsMapAndPersons() {
        loginAndTop();
        S03_02_CustomerDetailActivity screen = openDetail();
        View root = screen.getWindow().getDecorView();
        assertEquals("東京商事株式会社 (本社)", text(root, R.id.customer_detail_text_company_name));
        assertEquals("東京都千代田区丸の内1-9-1", text(root, R.id.customer_detail_text_company_address));
        assertEquals("URL", text(root, R.id.customer_detail_text_company_url_label));
        assertEquals("http://tokyo-shoji.example.jp", text(root, R.id.customer_detail_text_company_url));
        assertEquals("03-1111-0001", text(root, R.id.customer_detail_text_company_phone));
        assertEquals("03-1111-0002", text(root, R.id.customer_detail_text_company_fax));
        // Two custom items appear as two child views of the custom layout.
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.customer_detail_layout_custom)).getChildCount());
        assertEquals(1, map(screen).getMarkers().size());
        // There is one marker, at the branch latitude to within 1e-4.
        assertEquals(35.6812, map(screen).getMarkers().get(0).getPosition().latitude, 1e-4);
        ListView persons = screen.findViewById(R.id.customer_detail_list_customer);
        assertEquals(2, persons.getAdapter().getCount());
        // The second person row is built directly from the adapter and must contain the second
        // person's surname.
        assertTrue(((TextView) persons.getAdapter().getView(1, null, persons)
                .findViewById(R.id.activity_common_customer_list_row_no_link_text_customer)).getText().toString().contains("高橋"));
    }

    @Test
    public void opensTheMapContactsTheBranchAndOpensAPerson() {
        loginAndTop();
        S03_02_CustomerDetailActivity screen = openDetail();
        screen.findViewById(R.id.customer_detail_text_company_address).performClick();
        Intent mapIntent = waitForNextStarted(screen);
        assertEquals(S02_04_MapActivity.class.getName(), mapIntent.getComponent().getClassName());
        // Tapping the address opens the map screen with the branch's map entry as a serializable
        // extra, and tapping the marker opens the same screen.
        assertEquals(HEAD_OFFICE, ((Map<?, ?>) mapIntent.getSerializableExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP")).get("CustomerBranchUUID"));
        map(screen).performMarkerClick(map(screen).getMarkers().get(0));
        assertEquals(S02_04_MapActivity.class.getName(), waitForNextStarted(screen).getComponent().getClassName());

        screen.findViewById(R.id.customer_detail_text_company_url).performClick();
        Intent web = waitForNextStarted(screen);
        // The URL opens as ACTION_VIEW on the shown address, the e-mail as a mailto: URI, and the
        // phone as ACTION_CALL with a tel: URI of the shown number.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://tokyo-shoji.example.jp", web.getDataString());
        screen.findViewById(R.id.customer_detail_text_company_email).performClick();
        assertEquals("mailto:info@tokyo-shoji.example.jp", waitForNextStarted(screen).getDataString());
        screen.findViewById(R.id.customer_detail_text_company_phone).performClick();
        Intent call = waitForNextStarted(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03-1111-0001", call.getDataString());

        ListView persons = screen.findViewById(R.id.customer_detail_list_customer);
        // Clicking position 0 with a null view opens the first person, whose UUID ends in 1.
        persons.performItemClick(null, 0, 0);
        Intent person = waitForNextStarted(screen);
        assertEquals(S03_04_CustomerPersonDetailActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("b3000000-0000-4000-8000-000000000001",
                person.getStringExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID"));
    }

    @Test
    public void browsesVisitsByMonthAndOpensAReport() {
        // a second visit to the branch in the same month
        server.store().reports.get(1).put("CustomerBranchUUID", HEAD_OFFICE);
        // The edit is made before login and opening because the history is loaded when the screen
        // opens.
        loginAndTop();
        S03_02_CustomerDetailActivity screen = openDetail();
        ExpandableListView history = screen.findViewById(R.id.customer_detail_list_history);
        // Both visits fall in one month, so there is a single group whose label ends with the
        // visit count, 2, in parentheses.
        assertEquals(1, history.getExpandableListAdapter().getGroupCount());
        TextView month = (TextView) history.getExpandableListAdapter().getGroupView(0, false, null, history);
        assertEquals("2024-5 (2)", month.getText().toString());

        // Flat position 0 is the group header, so clicking it expands the group, and the wait lets
        // the expansion take effect.
        history.performItemClick(null, 0, 0);
        waitUntil(() -> history.isGroupExpanded(0));
        assertEquals(2, history.getExpandableListAdapter().getChildrenCount(0));
        View row = history.getExpandableListAdapter().getChildView(0, 1, true, null, history);
        assertEquals("訪問", text(row, R.id.common_history_list_text_action));
        // With the group expanded, flat position 0 is the header, 1 the first report and 2 the
        // second, so position 2 opens the report ending in 1.
        history.performItemClick(null, 2, 0);   // the second report of the month
        Intent report = waitForNextStarted(screen);
        assertEquals(S02_05_ReportDetailActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("d1000000-0000-4000-8000-000000000001", report.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));
    }

    /**
     * This picks the action at the given position in the latest dialog, presses OK on the
     * confirmation that follows, and idles the looper so the confirmation's work runs.
     */
    private void pickAction(int position) {
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView actionList = actions.findViewById(R.id.activity_common_action_list_dialog_action_list);
        actionList.performItemClick(actionList.getAdapter().getView(position, null, actionList), position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksInHereThenChecksOut() {
        loginAndTop();
        // Working status is switched on after login and before the screen opens.
        CRMSystemPropertyUtil.setWorkingStatus(true);
        S03_02_CustomerDetailActivity screen = openDetail();
        Button check = screen.findViewById(R.id.customer_detail_list_button_check);
        // The same button reads check-in here and check-out once this branch is checked in.
        assertEquals("チェックイン", check.getText().toString());
        check.performClick();
        pickAction(0);
        waitUntil(() -> AppTestSupport.taskStarted(screen, "registerCheckInTask"));
        deliverLocation(screen, 35.6812, 139.7671);
        assertEquals(S02_01_TopActivity.class.getName(), waitForNextStarted(screen).getComponent().getClassName());
        Map<String, Object> report = server.store().reports.get(server.store().reports.size() - 1);
        assertEquals(HEAD_OFFICE, report.get("CustomerBranchUUID"));
        // After check-in, the new report's UUID is kept under the last-report preference key.
        assertEquals(report.get("ReportUUID"), CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LAST_REPORT_UUID", ""));

        // The detail is opened again so the button reflects the checked-in state now stored in the
        // preferences.
        S03_02_CustomerDetailActivity again = openDetail();
        Button checkOut = again.findViewById(R.id.customer_detail_list_button_check);
        assertEquals("チェックアウト", checkOut.getText().toString());
        checkOut.performClick();
        waitUntil(() -> AppTestSupport.taskStarted(again, "registerCheckOutTask"));
        deliverLocation(again, 35.6812, 139.7671);
        Intent checkOut1 = waitForNextStarted(again);
        assertEquals(S02_07_CheckOut1Activity.class.getName(), checkOut1.getComponent().getClassName());
        // The check-out intent carries the company name without the branch suffix and the name of
        // action 0.
        assertEquals("東京商事株式会社", checkOut1.getStringExtra("com.jalnovan.android.S02_07_CheckOut1Activity.CUSTOMER_COMPANY_NAME"));
        assertEquals("訪問", checkOut1.getStringExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_TYPE_NAME"));
        assertNotNull(checkOut1.getParcelableExtra("com.jalnovan.android.S02_07_CheckOut1Activity.REPORT_CREATION_LOCATION"));
    }

    @Test
    public void checkInWithoutAnAddressOffersTheResendAndCancelClearsIt() {
        loginAndTop();
        CRMSystemPropertyUtil.setWorkingStatus(true);
        // With a null geocoder answer, the fix arrives without an address.
        DeviceGeocoder.answer(null);
        S03_02_CustomerDetailActivity screen = openDetail();
        int before = server.store().reports.size();
        screen.findViewById(R.id.customer_detail_list_button_check).performClick();
        pickAction(0);
        waitUntil(() -> AppTestSupport.taskStarted(screen, "registerCheckInTask"));
        deliverLocation(screen, 35.6812, 139.7671);
        // Without an address the check-in is queued for resending and the user is asked whether to
        // resend, so the queue file holds one entry.
        waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(screen.getString(R.string.alert_resend_confirm)));
        assertEquals(1, ((List<?>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat")).size());
        // Cancelling empties the queue, leaves nothing checked in, adds no report on the server
        // and starts no screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((List<?>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat")).size());
        assertFalse(CRMSystemPropertyUtil.isCheckedIn());
        assertEquals(before, server.store().reports.size());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void withoutASessionTheServerAnswers300AndTheUserIsLoggedOut() {
        // There is no login here, so the screen's first request runs without a session.
        Intent intent = new Intent().putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", COMPANY)
                .putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", HEAD_OFFICE);
        S03_02_CustomerDetailActivity screen = open(S03_02_CustomerDetailActivity.class, intent);
        // A non-empty message is required because the progress dialog, also an AlertDialog, has
        // none.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        assertEquals("セッションが無効です。再度ログインしてください。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // OK on the session alert returns to the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(S00_01_LoginActivity.class.getName(), waitForNextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void checkOutWithoutAFixAlertsAndFreesTheScreen() {
        loginAndTop();
        CRMSystemPropertyUtil.setWorkingStatus(true);
        // checked in here earlier (the state the check-in leaves)
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_REPORT_UUID", "d1000000-0000-4000-8000-000000000001")
                .putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", HEAD_OFFICE).putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", 1).commit();
        S03_02_CustomerDetailActivity screen = openDetail();
        screen.findViewById(R.id.customer_detail_list_button_check).performClick();
        // No fix is ever delivered, so the check-out ends on the location-error alert.
        // String.valueOf makes a missing message compare as "null", which keeps the wait polling.
        waitUntil(() -> screen.getString(R.string.communication_error_location)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Once the alert shows, no progress dialog may remain and no screen may have been started.
        assertFalse(AppTestSupport.progressShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
