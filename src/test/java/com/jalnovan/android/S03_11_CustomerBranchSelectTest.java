/*
 * Robolectric tests of the customer-branch pick screen, run against a StubServer that is started
 * fresh and logged in as user01 before each test and stopped after it. Each test opens the screen
 * through open(), passing a company id or none, a name filter and the calling screen. It waits for
 * the screen's load flag and the expected row count, then checks the rows, the pick and the result
 * intent. The caller class changes what a pick does. From the branch-setting screen, finishing
 * comes some time after the click and returns full branch details. From the add-persons screen,
 * the screen finishes at once and never asks the server for the branch.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_11_CustomerBranchSelectTest {
    /**
     * Created in setUp and stopped in tearDown, so no test sees another's store edits or request
     * log.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Login comes after the server start, so every test runs as user01 against this server.
        loginUser01();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Branch select as the branch screen's search button starts it. */
    private S03_11_CustomerBranchSelectActivity open(String companyUUID, String branchName, Class<? extends Activity> caller, int rows) {
        // The company id is put only when non-null, so open(null, ...) leaves the extra out and
        // the screen lists by location instead, as the near-fix test needs; the branch name is put
        // even when null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S03_11_CustomerBranchSelectActivity.class);
        if (companyUUID != null) {
            intent.putExtra("com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_COMPANY_UUID", companyUUID);
        }
        intent.putExtra("com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_BRANCH_NAME", branchName);
        // The caller class tells the screen which screen started it, and that decides how a pick
        // is handled.
        S03_11_CustomerBranchSelectActivity screen = openFor(S03_11_CustomerBranchSelectActivity.class, intent, caller);
        // the screen's own flag: the list task has run to its end (the rows are filled on its thread, shown after)
        waitUntil(() -> AppTestSupport.screenLoaded(screen, "hasCustomerBranchLoaded") && list(screen).getAdapter().getCount() == rows);
        return screen;
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.customer_branch_select_list_customer_branch);
    }

    /**
     * Builds a fresh row through the adapter with no recycled view, so the text read does not
     * depend on what the ListView has laid out.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsCompanyBranchesWithAddressesAndPicksOne() {
        // Company-scoped with an empty filter: both of the company's branches are expected.
        S03_11_CustomerBranchSelectActivity screen = open(COMPANY_TOKYO, "", S03_10_CustomerBranchSettingActivity.class, 2);
        ListView list = list(screen);
        assertEquals(2, list.getAdapter().getCount());
        // A row's name shows the branch name followed by its company name in brackets.
        assertEquals("新宿支店 (東京商事株式会社)", row(list, 0, R.id.customer_branch_select_list_row_text_customer_branch_name));
        assertEquals("東京都新宿区西新宿2-8-1", row(list, 0, R.id.customer_branch_select_list_row_text_customer_branch_address));
        assertEquals("東京都千代田区丸の内1-9-1", row(list, 1, R.id.customer_branch_select_list_row_text_customer_branch_address));

        // Position 1 picks the second row; from this caller the screen finishes later, not within
        // the click, hence the wait on isFinishing.
        list.performItemClick(null, 1, 1);
        waitUntil(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(BRANCH_TOKYO_HQ, result.getStringExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_UUID"));
        assertEquals("東京商事株式会社", result.getStringExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME"));
        assertEquals("1", result.getStringExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_IMPORTANCE_FLAG"));
        // Longitude travels as a float extra, so it is compared within 1e-4 rather than exactly.
        assertEquals(139.7671f, result.getFloatExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG", 0), 1e-4f);
        // The custom items come back as one serializable list, two entries for this branch.
        assertEquals(2, ((List<?>) result.getSerializableExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOM_ITEMS")).size());
    }

    @Test
    public void listsBranchesNearTheLastFix() {
        // A fix is delivered to the customer search screen first; with no company id the branch
        // screen then lists the branches near that fix.
        AppTestSupport.deliverLocation(openFor(S03_05_CustomerSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S03_05_CustomerSearchActivity.class), null), 35.6812, 139.7671);
        ListView list = list(open(null, "", S03_10_CustomerBranchSettingActivity.class, 2));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("本社 (東京商事株式会社)", row(list, 0, R.id.customer_branch_select_list_row_text_customer_branch_name));
        assertEquals("東京都千代田区丸の内2-7-3", row(list, 1, R.id.customer_branch_select_list_row_text_customer_branch_address));
    }

    @Test
    public void pickForAddPersonsReturnsAtOnceWithoutBranchRequest() {
        // A null name filter from the add-persons caller.
        S03_11_CustomerBranchSelectActivity screen = open(COMPANY_TOKYO, null, S02_15_AddCustomerPersonsActivity.class, 2);
        list(screen).performItemClick(null, 0, 0);
        // Checked with no wait: for this caller the pick finishes the screen within the click
        // itself.
        assertTrue(screen.isFinishing());
        assertEquals(BRANCH_SHINJUKU, shadowOf(screen).getResultIntent()
                .getStringExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_UUID"));
        // The request log is read only after all of the screen's tasks have ended, so a late
        // branch request would still show up.
        waitUntil(() -> AppTestSupport.tasksEnded(screen));
        assertFalse(server.requests().contains("ws_get_customer_branch"));
    }

    @Test
    public void branchNameWithBracketIsMatchedAsTyped() {
        // The store is edited before the screen opens, so its load already sees the bracketed
        // name.
        server.store().branch(BRANCH_SHINJUKU).put("CustomerBranchName", "新宿(西口)");
        // The filter holds an unbalanced opening bracket and still has to match the edited branch:
        // one row, no other screen started, and the no-branch text kept hidden.
        S03_11_CustomerBranchSelectActivity screen = open(COMPANY_TOKYO, "(西口", S03_10_CustomerBranchSettingActivity.class, 1);
        assertEquals(1, list(screen).getAdapter().getCount());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.GONE, screen.findViewById(R.id.customer_branch_select_text_no_customer_branch).getVisibility());
    }
}
