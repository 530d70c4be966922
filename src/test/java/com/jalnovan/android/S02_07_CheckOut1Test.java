/*
 * Robolectric tests for the first check-out screen, each run against a stub server that is started
 * and logged into before the test and stopped after it. checkInAndOpenCheckOut1 rebuilds the state
 * a head-office check-in leaves: a visit report on the server and its keys in the shared
 * preferences. It then opens the screen with the extras Top's check-out button passes, and
 * S02_08_CheckOut2Test reuses it as its starting point. The tests read the labels the screen shows
 * and toggle person rows. They then check the private selectedCustomers list and the intent the
 * screen starts for the second check-out screen.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnovan.android.common.CRMSystemPropertyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_07_CheckOut1Test {
    /**
     * Branch UUID used in three places: as the visit's branch on the server, in the check-in
     * preference key and in the CUSTOMER_BRANCH_UUID extra, so all three name the same branch.
     */
    static final String HEAD_OFFICE = "b2000000-0000-4000-8000-000000000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // login returns the login screen, and waitForNextStarted waits for the screen it starts,
        // so each test begins logged in.
        waitForNextStarted(login("user01", "pass01"));
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a fresh one.
        server.stop();
    }

    /**
     * The state Top leaves after a check-in at the head office (a live report, the check-in keys), then the
     * check-out screen opened with the extras Top's check-out button passes; returns it once loaded.
     */
    static S02_07_CheckOut1Activity checkInAndOpenCheckOut1(StubServer server) {
        // The returned report UUID is stored below as both the current and the last report, as a
        // live check-in leaves them.
        String report = addVisitToday(server, "a1000000-0000-4000-8000-000000000001", HEAD_OFFICE, 20, false);
        // commit() writes the preferences synchronously, so every check-in key is in place before
        // the screen opens and reads it.
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_REPORT_UUID", report)
                .putString("SPKEY_LAST_REPORT_UUID", report).putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", 2)
                .putString("SPKEY_CHECK_IN_REPORT_TYPE_NAME", "商談")
                .putString("SPKEY_CHECK_IN_CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putString("SPKEY_CHECK_IN_CUSTOMER_BRANCH_UUID", HEAD_OFFICE).commit();
        Location here = new Location("fused");
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        // Each extra key is the activity's full class name, a dot, then the field name; a key
        // spelt differently would not be found by the screen.
        String p = "com.jalnovan.android.S02_07_CheckOut1Activity.";
        Intent intent = new Intent().putExtra(p + "REPORT_TYPE_ID", 2).putExtra(p + "REPORT_TYPE_NAME", "商談")
                .putExtra(p + "CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putExtra(p + "CUSTOMER_COMPANY_NAME", "東京商事株式会社")
                .putExtra(p + "CUSTOMER_BRANCH_UUID", HEAD_OFFICE).putExtra(p + "CUSTOMER_BRANCH_NAME", "本社")
                .putExtra(p + "REPORT_CREATION_LOCATION", here);
        S02_07_CheckOut1Activity screen = open(S02_07_CheckOut1Activity.class, intent);
        ListView list = screen.findViewById(R.id.check_out_1_list_customer);
        // the rows are read in the background; the labels, formats and rows are shown when the load ends
        waitUntil(() -> list.getAdapter().getCount() >= 3 && tasksEnded(screen));
        return screen;
    }

    /**
     * Idling the main looper for 50 ms first runs queued main-thread work, so the row read back
     * reflects any earlier click.
     */
    private static ToggleButton toggle(ListView list, int row) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return list.getChildAt(row).findViewById(R.id.check_out_1_customer_list_switch);
    }

    /** J37: the visit under review; persons met picked and unpicked, the one in charge in the branch colour. */
    @Test
    public void reviewsTheVisitAndPicksThePersonsMet() {
        S02_07_CheckOut1Activity screen = checkInAndOpenCheckOut1(server);
        // The header joins the company and branch names as "company (branch)".
        assertEquals("東京商事株式会社 (本社)", ((TextView) screen.findViewById(R.id.check_out_1_text_customer_company)).getText().toString());
        assertEquals("商談", ((TextView) screen.findViewById(R.id.check_out_1_text_action)).getText().toString());
        assertEquals("訪問先", ((TextView) screen.findViewById(R.id.check_out_1_text_customer_company_label)).getText().toString());
        ListView list = screen.findViewById(R.id.check_out_1_list_customer);
        assertEquals(3, list.getAdapter().getCount());
        // Called only for its idle, so the rows are laid out before row 1's text is read.
        toggle(list, 0);
        TextView suzuki = list.getChildAt(1).findViewById(R.id.check_out_1_customer_list_text_customer);
        assertTrue(suzuki.getText().toString().contains("鈴木"));
        // Row 1 is the person drawn in #FF2800; the test calls this the branch colour.
        assertEquals(Color.parseColor("#FF2800"), suzuki.getCurrentTextColor());
        // Row 0 starts checked. The steps below show it is checked exactly while no person row is
        // picked.
        assertTrue(toggle(list, 0).isChecked());

        // Picking rows 1 and 2 clears row 0. Unpicking row 1 then leaves only row 2's person
        // (…002) picked, and unpicking row 2 sets row 0 again.
        toggle(list, 1).performClick();
        toggle(list, 2).performClick();
        assertFalse(toggle(list, 0).isChecked());
        toggle(list, 1).performClick();
        // selectedCustomers is private, so it is read by reflection; each entry is a map of the
        // person's fields keyed like "CustomerUUID".
        List<Map<String, ?>> picked = org.robolectric.util.ReflectionHelpers.getField(screen, "selectedCustomers");
        assertEquals(1, picked.size());
        assertEquals("b3000000-0000-4000-8000-000000000002", picked.get(0).get("CustomerUUID"));
        toggle(list, 2).performClick();
        assertTrue(toggle(list, 0).isChecked());
    }

    /** J38: a report format picked and the second check-out screen opened with it. */
    @Test
    public void picksAFormatAndGoesOn() {
        S02_07_CheckOut1Activity screen = checkInAndOpenCheckOut1(server);
        Spinner formats = screen.findViewById(R.id.check_out_1_spinner_format);
        // Three formats are offered; position 2 is picked, and its UUID (f…002) must reach the
        // next screen as FORMAT_UUID.
        assertEquals(3, formats.getAdapter().getCount());
        formats.setSelection(2);
        // Idling lets the spinner's selection listener run before the person is picked and Select
        // is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.check_out_1_list_customer);
        toggle(list, 1).performClick();
        screen.onSelectButtonClicked(null);
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_08_CheckOut2Activity.class.getName(), next.getComponent().getClassName());
        String p = "com.jalnovan.android.S02_08_CheckOut2Activity.";
        assertEquals("f0000000-0000-4000-8000-000000000002", next.getStringExtra(p + "FORMAT_UUID"));
        assertEquals(2, next.getIntExtra(p + "REPORT_TYPE_ID", 0));
        // Only row 1's person was picked, so the list passed on has one entry.
        assertEquals(1, ((List<?>) next.getSerializableExtra(p + "CUSTOMER_LIST")).size());
        assertNotNull(next.getSerializableExtra(p + "REPORT_CREATION_UTC_DATE"));
        // REPORT_META_INFO carries the same label text the first screen shows above the customer.
        assertEquals("訪問先", ((Map<?, ?>) next.getSerializableExtra(p + "REPORT_META_INFO")).get("LblReportVisited"));
    }

    /**
     * Wraps Robolectric's shadowOf, since this file has no static import of it.
     */
    private static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper looper) {
        return org.robolectric.Shadows.shadowOf(looper);
    }

    /** A person the server sends without a CustomerUUID can be picked and unpicked (the screen stays responsive). */
    @Test
    public void unpicksAPersonWithoutUUID() {
        // A copy of person …002 with an empty CustomerUUID, put first in the server's list so it
        // becomes row 1 and pushes the others down.
        Map<String, Object> nameless = new java.util.HashMap<>(server.store().person("b3000000-0000-4000-8000-000000000002"));
        nameless.put("CustomerUUID", "");
        server.store().persons.add(0, nameless);
        S02_07_CheckOut1Activity screen = checkInAndOpenCheckOut1(server);
        ListView list = screen.findViewById(R.id.check_out_1_list_customer);
        // Row 1 (the nameless copy) is picked and unpicked, then row 2, now person …001, is
        // picked.
        toggle(list, 1).performClick();
        toggle(list, 1).performClick();
        toggle(list, 2).performClick();
        List<Map<String, ?>> picked = org.robolectric.util.ReflectionHelpers.getField(screen, "selectedCustomers");
        // The last selected entry is row 2's person, which shows a pick made after unpicking the
        // nameless row still lands in the list.
        assertEquals("b3000000-0000-4000-8000-000000000001", picked.get(picked.size() - 1).get("CustomerUUID"));
    }
}
