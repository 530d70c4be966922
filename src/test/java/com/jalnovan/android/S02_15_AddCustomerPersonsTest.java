/*
 * Tests the screen that adds contact persons from another company's branch to a check-out.
 * openFromCheckOut passes labels and a shown list and a ticked list that both hold 伊藤. The first
 * test searches a company through S03_09 (request 16), picks its branch through S03_11, waits for
 * that branch's persons, ticks them and checks both lists returned on select. The second test
 * covers the empty-name refusal and the company reset button.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_15_AddCustomerPersonsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /** The intent S02_07's add-persons button builds: the check-out's labels, its person list and the ticked ones. */
    private S02_15_AddCustomerPersonsActivity openFromCheckOut() {
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("LblCustomerCompanyName", "会社名");
        meta.put("LblCustomerBranchName", "拠点名");
        HashMap<String, Object> ito = new HashMap<>();
        ito.put("CustomerUUID", "b3000000-0000-4000-8000-000000000004");
        ito.put("LastName", "伊藤");
        // The same 伊藤 map is in both lists, so he starts out shown and ticked.
        ArrayList<Map<String, ?>> shown = new ArrayList<>(List.of(ito));
        ArrayList<Map<String, ?>> ticked = new ArrayList<>(List.of(ito));
        Intent intent = new Intent()
                .putExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.REPORT_META_INFO", (Serializable) meta)
                .putExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.CUSTOMER_LIST_DATA", shown)
                .putExtra("com.jalnovan.android.S02_15_AddCustomerPersonsActivity.SELECTED_CUSTMORS", ticked);
        return open(S02_15_AddCustomerPersonsActivity.class, intent);
    }

    private static List<String> uuids(Intent result, String key) {
        List<String> out = new ArrayList<>();
        // Collects CustomerUUID values in list order, so callers can compare both the order and
        // the contents.
        for (Object m : (List<?>) result.getSerializableExtra(key)) out.add((String) ((Map<?, ?>) m).get("CustomerUUID"));
        return out;
    }

    @Test
    public void addsPersonsOfAnotherCompanysBranch() {
        S02_15_AddCustomerPersonsActivity screen = openFromCheckOut();
        assertEquals("会社名", ((TextView) screen.findViewById(R.id.add_customer_persons_text_customer_company_name_label)).getText().toString());
        ((EditText) screen.findViewById(R.id.add_customer_persons_edit_customer_company_name)).setText("東京");
        screen.findViewById(R.id.add_customer_persons_button_customer_company_search).performClick();
        ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(S03_09_CustomerSelectActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(16, search.requestCode);
        // The typed company name is passed on to the search screen unchanged.
        assertEquals("東京", search.intent.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.CUSTOMER_COMPANY_NAME"));
        // the company picked on S03_09
        shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社"));
        assertEquals("東京商事株式会社", ((TextView) screen.findViewById(R.id.add_customer_persons_text_customer_company_name)).getText().toString());
        // The branch button only appears once a company has been chosen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_customer_persons_button_customer_branch_set).getVisibility());

        screen.findViewById(R.id.add_customer_persons_button_customer_branch_set).performClick();
        ShadowActivity.IntentForResult branch = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(S03_11_CustomerBranchSelectActivity.class.getName(), branch.intent.getComponent().getClassName());
        assertEquals("b1000000-0000-4000-8000-000000000001",
                branch.intent.getStringExtra("com.jalnovan.android.CustomerBranchSelectActiviy.CUSTOMER_COMPANY_UUID"));
        shadowOf(screen).receiveResult(branch.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_UUID", "b2000000-0000-4000-8000-000000000001")
                .putExtra("com.jalnovan.android.CustomerBranchSelectActiviy.SELECTED_CUSTOMER_BRANCH_NAME", "本社"));
        ListView list = screen.findViewById(R.id.add_customer_persons_list_customer);
        // the branch's persons loaded: the screen's task has run its onPostExecute (the list refresh)
        waitUntil(() -> AppTestSupport.tasksEnded(screen) && list.getChildCount() == 3);   // "none" + 鈴木 + 高橋
        ToggleButton none = list.getChildAt(0).findViewById(R.id.add_costomer_persons_customer_list_switch);
        // The "none" row starts ticked because no person of the new branch is ticked yet.
        assertTrue(none.isChecked());
        ((ToggleButton) list.getChildAt(1).findViewById(R.id.add_costomer_persons_customer_list_switch)).performClick();
        ((ToggleButton) list.getChildAt(2).findViewById(R.id.add_costomer_persons_customer_list_switch)).performClick();
        // Ticking any person clears "none".
        assertFalse(none.isChecked());

        screen.findViewById(R.id.add_customer_persons_button_select).performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // The shown list puts the branch's persons 0001 and 0002 before the existing 0004. The
        // ticked list keeps 0004 first and appends 0001 and 0002 in tap order.
        assertEquals(List.of("b3000000-0000-4000-8000-000000000001", "b3000000-0000-4000-8000-000000000002",
                "b3000000-0000-4000-8000-000000000004"), uuids(result, "com.jalnovan.android.S02_15_AddCustomerPersonsActivity.CUSTOMER_LIST_DATA"));
        assertEquals(List.of("b3000000-0000-4000-8000-000000000004", "b3000000-0000-4000-8000-000000000001",
                "b3000000-0000-4000-8000-000000000002"), uuids(result, "com.jalnovan.android.S02_15_AddCustomerPersonsActivity.SELECTED_CUSTMORS"));
    }

    @Test
    public void searchNeedsACompanyNameAndResetReturnsToTheSearch() {
        S02_15_AddCustomerPersonsActivity screen = openFromCheckOut();
        screen.findViewById(R.id.add_customer_persons_button_customer_company_search).performClick();
        // An empty company name brings up an error dialog instead of the search, so no screen is
        // started.
        assertEquals(screen.getString(R.string.add_customer_persons_error_customer_company_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.add_customer_persons_edit_customer_company_name)).setText("丸の内");
        screen.findViewById(R.id.add_customer_persons_button_customer_company_search).performClick();
        // The search intent started by the second click is answered with a different company than
        // in the first test.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000002")
                .putExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME", "丸の内工業株式会社"));
        // The company set button resets to the search state: the name field is shown again and
        // emptied, and the branch button is hidden.
        screen.findViewById(R.id.add_customer_persons_button_customer_company_set).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_customer_persons_edit_customer_company_name).getVisibility());
        assertEquals("", ((EditText) screen.findViewById(R.id.add_customer_persons_edit_customer_company_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.add_customer_persons_button_customer_branch_set).getVisibility());
    }
}
