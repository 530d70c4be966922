/*
 * Robolectric tests for the company select screen, opened the way the persons screen opens it,
 * with a keyword extra and a fresh stub server and login per test. One test lists two matches and
 * picks the second, then checks the returned UUID and name and that no kana extra is set. Another
 * checks that a keyword with no match shows the empty view. A third empties the cookie store so
 * the list call fails with the server's session message, and confirming the alert starts the login
 * screen.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_09_CustomerSelectTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        loginUser01();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Company select as the persons screen (S02_15) starts it with a keyword. */
    private S03_09_CustomerSelectActivity open(String keyword) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S03_09_CustomerSelectActivity.class);
        // The key keeps this exact spelling, and the select screen reads the keyword from it.
        intent.putExtra("com.jalnovan.android.CustomerSelectActiviy.CUSTOMER_COMPANY_NAME", keyword);
        return openFor(S03_09_CustomerSelectActivity.class, intent, S02_15_AddCustomerPersonsActivity.class);
    }

    /** The screen's own flag: the list task has run to its end (the rows are filled on its thread, shown after). */
    private static boolean loaded(S03_09_CustomerSelectActivity screen) {
        return AppTestSupport.screenLoaded(screen, "hasCustomerLoaded");
    }

    @Test
    public void findsCompaniesByKeywordAndPicksOne() {
        S03_09_CustomerSelectActivity screen = open("株式会社");
        ListView list = screen.findViewById(R.id.customer_select_list_company);
        // Both the flag and the row count are needed: the flag says the task ended, the count that
        // the adapter holds the rows.
        waitUntil(() -> loaded(screen) && list.getAdapter().getCount() == 2);
        assertEquals("東京商事株式会社", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.customer_list_row_text_customer_company_name)).getText().toString());
        // Position 1 is the second row, the Marunouchi company, whose UUID and name come back in
        // the result.
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(COMPANY_MARUNOUCHI, result.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_UUID"));
        assertEquals("丸の内工業株式会社", result.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME"));
        assertFalse(result.hasExtra("com.jalnovan.android.CustomerSelectActiviy.SELECTED_CUSTOMER_COMPANY_NAME_KANA"));
    }

    @Test
    public void noMatchShowsEmptyView() {
        S03_09_CustomerSelectActivity screen = open("該当なし");
        // Waiting for the recorded list request as well as the flag makes sure the search really
        // ran before the empty state is checked.
        waitUntil(() -> server.requests().contains("ws_get_customer_company_list") && loaded(screen));
        // The empty view is shown only after loading, so it gets its own wait.
        waitUntil(() -> screen.findViewById(R.id.customer_select_text_no_company).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) screen.findViewById(R.id.customer_select_list_company)).getAdapter().getCount());
    }

    @Test
    public void expiredSessionLogsOutWithServerMessage() {
        ((java.net.CookieManager) java.net.CookieHandler.getDefault()).getCookieStore().removeAll();
        S03_09_CustomerSelectActivity screen = open("株式会社");
        waitUntil(() -> latestAlert() != null);
        assertEquals("セッションが無効です。再度ログインしてください。", latestAlert());
        confirmAlert();
        // Confirming the alert leads the screen to start the login activity next.
        assertEquals(S00_01_LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
