/*
 * Exercises the customer history screen for one branch against a stub server, logged in during
 * setUp. openHistory builds the intent as Top's History button does and keeps the opened screen
 * and its list in fields, which the tests then drive. The first test adds two visits today and
 * expects them grouped with the store's earlier visit by month, expands today's month and opens
 * one report; the second follows the map, the right button and the mail and phone handlers to the
 * intents they start.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.MapFragment;
import com.google.android.libraries.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_06_CustomerHistoryTest {
    /**
     * Prefix of the extra keys the history screen reads.
     */
    private static final String P = "com.jalnovan.android.CustomerHistoryActiviy.";
    private static final String BRANCH = "b2000000-0000-4000-8000-000000000001";
    private StubServer server;
    /**
     * Both fields are set only by openHistory, so a test must call it before touching either.
     */
    private S02_06_CustomerHistoryActivity screen;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the history of the head office as Top's History button does. */
    private void openHistory() {
        // A copy, so adding the company name does not change the store's branch.
        HashMap<String, Object> customer = new HashMap<>(server.store().branch(BRANCH));
        customer.put("CustomerCompanyName", "東京商事株式会社");
        Intent intent = new Intent().putExtra(P + "CUSTOMER_DATA", customer)
                .putExtra(P + "CUSTOMER_LABEL", new HashMap<>(Map.of("LblCustomerBranchAddress", "住所")))
                .putExtra(P + "CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putExtra(P + "CUSTOMER_BRANCH_UUID", BRANCH);
        screen = open(S02_06_CustomerHistoryActivity.class, intent);
        list = screen.findViewById(R.id.customer_history_list_history);
    }

    /** J35: visits counted by month; a month's reports; a report opens. */
    @Test
    public void browsesVisitsByMonthAndOpensAReport() {
        // Two visits today by different users; the one kept is the user whose name the child row
        // check looks for.
        String today = addVisitToday(server, "a1000000-0000-4000-8000-000000000002", BRANCH, 30, true);
        addVisitToday(server, "a1000000-0000-4000-8000-000000000001", BRANCH, 90, true);
        openHistory();
        // the months are read in the background: wait for the load's end (the list told of them)
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2
                && screenLoaded(screen, "hasHistoryLoaded"));
        // Months are counted in the Tokyo zone, so "now" is taken there to name the current month.
        java.time.LocalDate now = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Tokyo"));
        // The month is not zero-padded and the count is in brackets, so month 3 with two visits
        // reads "<year>-3 (2)".
        String thisMonth = now.getYear() + "-" + now.getMonthValue() + " (2)";
        String[] months = {((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)).getText().toString(),
                ((TextView) list.getExpandableListAdapter().getGroupView(1, false, null, list)).getText().toString()};
        // The order of the two months is not fixed, so the current month's index is found by
        // matching its text.
        int group = months[0].equals(thisMonth) ? 0 : 1;
        assertEquals(thisMonth, months[group]);
        assertEquals("2024-5 (1)", months[1 - group]);

        // Clicking a group's flat position expands it.
        list.performItemClick(new View(screen), group, 0);
        waitUntil(() -> list.isGroupExpanded(group));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(group));
        View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
        assertEquals("訪問", ((TextView) row.findViewById(R.id.common_history_list_text_action)).getText().toString());

        int child = ((TextView) row.findViewById(R.id.common_history_list_text_name)).getText().toString().contains("花子") ? 0 : 1;
        // No group is expanded before this one, so its children follow right after it: group 1,
        // child 0 is flat position 2.
        list.performItemClick(new View(screen), group + 1 + child, 0);
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_05_ReportDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(today, next.getStringExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID"));
    }

    /** J36: the full map, the customer's detail, a mail and a call. */
    @Test
    public void opensTheMapTheDetailMailAndCall() {
        openHistory();
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.customer_history_fragment_map)).getGoogleMap();
        // Any tap on the small map opens the full map for this customer, passing the branch map
        // whose Address is checked.
        map.performMapClick(new LatLng(35.68, 139.76));
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_04_MapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("東京都千代田区丸の内1-9-1", ((Map<?, ?>) next.getSerializableExtra("com.jalnovan.android.S02_04_MapActivity.CUSTOMER_MAP")).get("Address"));

        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        next = waitForNextStarted(screen);
        assertEquals(S03_02_CustomerDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BRANCH, next.getStringExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID"));

        // The handlers are called directly with a null view; each starts an intent built from the
        // branch's mail address or phone number.
        screen.onCompanyEMailTextClicked(null);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, next.getAction());
        assertEquals("mailto:info@tokyo-shoji.example.jp", next.getDataString());

        screen.onCompanyPhoneTextClicked(null);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, next.getAction());
        assertEquals("tel:03-1111-0001", next.getDataString());
    }
}
