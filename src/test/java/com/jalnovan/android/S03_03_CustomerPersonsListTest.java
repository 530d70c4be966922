/*
 * Robolectric tests for the customer persons list screen. Each test runs against a StubServer that
 * setUp starts and logs in to as user01, and that tearDown stops before draining background tasks.
 * personsIntent builds the launch intent from a company and a branch UUID. openLoaded opens the
 * screen and blocks until the screen's loaded flag is set and the list holds the expected number
 * of rows, and rowText reads one TextView from an adapter row. The tests check row contents and
 * the detail intent started by a tap, the result returned when the report search screen is the
 * caller, and the alert and empty-state view shown for an unknown branch.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_03_CustomerPersonsListTest {
    /**
     * Package-visible so other tests can build the same persons intent; for this company and
     * branch pair the tests expect exactly two persons.
     */
    static final String COMPANY = "b1000000-0000-4000-8000-000000000001";
    static final String HEAD_OFFICE = "b2000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // The screen returned by login goes to waitForNextStarted, so setUp returns only after the
        // login screen has started its next activity.
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /** The intent S03_01's "persons" menu item (and S06_01's person button) builds. */
    static Intent personsIntent(String company, String branch) {
        // Both extras use the key strings exactly as written, company first and then branch.
        return new Intent().putExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_COMPANY_UUID", company)
                .putExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_BRANCH_UUID", branch);
    }

    /**
     * Waits on both the flag and the row count, so rows are never read before the list refresh.
     * For example, openLoaded(intent, 2) returns only once getCount() is 2.
     */
    private S03_03_CustomerPersonsListActivity openLoaded(Intent intent, int rows) {
        S03_03_CustomerPersonsListActivity screen = open(S03_03_CustomerPersonsListActivity.class, intent);
        ListView list = screen.findViewById(R.id.customer_persons_list_customer);
        // the screen's own end of load: its flag set and its task's onPostExecute (the list refresh) run
        waitUntil(() -> AppTestSupport.screenLoaded(screen, "hasCustomerLoaded")
                && list.getAdapter().getCount() == rows);
        return screen;
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds the row view with no convertView and finds the TextView by id. A missing id gives
        // a NullPointerException, and a view that is not a TextView gives a ClassCastException.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheBranchPersonsAndOpensOne() {
        S03_03_CustomerPersonsListActivity screen = openLoaded(personsIntent(COMPANY, HEAD_OFFICE), 2);
        ListView list = screen.findViewById(R.id.customer_persons_list_customer);
        assertTrue(rowText(list, 0, R.id.customer_persons_list_row_text_customer).contains("鈴木"));
        assertEquals("購買部", rowText(list, 0, R.id.customer_persons_list_row_text_department));
        assertEquals("課長", rowText(list, 1, R.id.customer_persons_list_row_text_title));

        // Clicks row 1 with position and id both 1; the detail intent must then carry the UUID of
        // the second person in the list.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = waitForNextStarted(screen);
        assertEquals(S03_04_CustomerPersonDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b3000000-0000-4000-8000-000000000002",
                next.getStringExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID"));
    }

    @Test
    public void picksAPersonForTheReportSearch() {
        S03_03_CustomerPersonsListActivity screen = openLoaded(personsIntent(COMPANY, HEAD_OFFICE), 2);
        // started for a result by the report search screen
        shadowOf(screen).setCallingActivity(new ComponentName(screen, S06_01_ReportSearchActivity.class));
        ListView list = screen.findViewById(R.id.customer_persons_list_customer);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result extras use the list screen's own keys; only the name is checked loosely, with
        // contains, because it holds more than the surname.
        assertEquals("b3000000-0000-4000-8000-000000000001",
                result.getStringExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_UUID"));
        assertTrue(result.getStringExtra("com.jalnovan.android.CustomerPersonsListActiviy.CUSTOMER_NAME").contains("鈴木"));
    }

    @Test
    public void unknownBranchShowsTheServerMessageAndStays() {
        // Opened with open instead of openLoaded, because no rows ever arrive for this branch.
        // String.valueOf keeps the check from throwing while the dialog message is still null.
        S03_03_CustomerPersonsListActivity screen = open(S03_03_CustomerPersonsListActivity.class, personsIntent(COMPANY, "no-such-branch"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("見つかりません"));
        // Staying means two things here: the no-customer text is visible and the screen is not
        // finishing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.customer_persons_list_text_no_customer).getVisibility());
        assertTrue(!screen.isFinishing());
    }
}
