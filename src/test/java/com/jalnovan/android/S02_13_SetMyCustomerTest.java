/*
 * Tests the screen that sets which contact persons of a branch the logged-in user is in charge of.
 * openLoaded passes in the company, branch, highlight colour and labels, and waits for the
 * screen's own load flag and two list rows. After toggling rows and pressing select, the tests
 * check the stub server's person store, its request log, the resend queue file, and the redirect
 * to login when the server is in maintenance.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnovan.android.common.CRMFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S02_13_SetMyCustomerTest {
    /**
     * This id is what linking writes into, and unlinking removes from, a person's Users list, as
     * the assertions below check.
     */
    static final String ME = "a1000000-0000-4000-8000-000000000001";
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

    /** The intent S02_07's right button builds for the checked-in branch. */
    private S02_13_SetMyCustomerActivity openLoaded() {
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("LblReportVisited", "訪問先");
        Intent intent = new Intent()
                .putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000001")
                .putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_COMPANY_NAME", "東京商事株式会社")
                .putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_BRANCH_UUID", "b2000000-0000-4000-8000-000000000001")
                .putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.CUSTOMER_BRANCH_NAME", "本社")
                .putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.MY_CUSTOMER_COLOR", "FF2800")
                .putExtra("com.jalnovan.android.S02_13_SetMyCustomerActivity.REPORT_META_INFO", (Serializable) meta);
        S02_13_SetMyCustomerActivity screen = open(S02_13_SetMyCustomerActivity.class, intent);
        ListView list = screen.findViewById(R.id.set_my_customer_list_customer);
        // the screen's own end of load: its flag set, its task's onPostExecute (the list refresh) run, the rows laid out
        waitUntil(() -> AppTestSupport.screenLoaded(screen, "hasCustomerListLoaded")
                && list.getChildCount() == 2);
        return screen;
    }

    private static ToggleButton toggle(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.set_my_customer_customer_list_switch);
    }

    private List<?> usersOf(int person) {
        // The test treats list row n and store person n as the same person: row 0 is 鈴木 and row 1
        // is 高橋.
        return (List<?>) server.store().persons.get(person).get("Users");
    }

    @Test
    public void flipsWhichPersonsIAmInChargeOf() {
        S02_13_SetMyCustomerActivity screen = openLoaded();
        assertEquals("東京商事株式会社 (本社)", ((TextView) screen.findViewById(R.id.set_my_customer_text_customer_company)).getText().toString());
        ListView list = screen.findViewById(R.id.set_my_customer_list_customer);
        assertTrue(toggle(list, 0).isChecked());    // 鈴木: in charge
        assertFalse(toggle(list, 1).isChecked());   // 高橋: not
        TextView suzuki = list.getChildAt(0).findViewById(R.id.set_my_customer_customer_list_text_customer);
        assertEquals(Color.parseColor("#FF2800"), suzuki.getCurrentTextColor());

        // Flipping both rows makes one unlink (row 0) and one link (row 1), so select has to send
        // both requests.
        toggle(list, 0).performClick();
        toggle(list, 1).performClick();
        screen.onSelectButtonClicked(null);
        // The screen finishes only after its network calls, so the test waits rather than checking
        // right away.
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(usersOf(0).contains(ME));
        assertTrue(usersOf(1).contains(ME));
        assertTrue(server.requests().containsAll(List.of("ws_link_person_in_charge", "ws_unlink_person_in_charge")));
        // An empty resend queue shows that neither call was left behind for resending after the
        // server accepted them.
        assertEquals(0, ((List<?>) CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat")).size());
    }

    @Test
    public void maintenanceOnLinkingLogsOut() {
        S02_13_SetMyCustomerActivity screen = openLoaded();
        ListView list = screen.findViewById(R.id.set_my_customer_list_customer);
        toggle(list, 1).performClick();
        // Maintenance is switched on after the list has loaded, so only the link call sent by
        // select meets it.
        server.maintenance = true;
        screen.onSelectButtonClicked(null);
        Intent next = waitForNextStarted(screen);
        assertEquals(S00_01_LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(screen.getString(R.string.communication_error_maintenance),
                next.getStringExtra("com.jalnovan.android.S00_01_LoginActivity.ERROR_MESSAGE"));
    }
}
