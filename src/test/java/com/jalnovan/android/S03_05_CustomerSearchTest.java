/*
 * Tests for the customer search screen against a StubServer, logged in as user01. The first test
 * fills the form, picks a saved condition and checks the extras passed to the map screen. The
 * second checks that the action bar's right button starts person registration.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.loginUser01;
import static com.jalnovan.android.S03TestSupport.openFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_05_CustomerSearchTest {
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

    /** The search screen as the menu starts it. */
    private S03_05_CustomerSearchActivity open() {
        // A plain intent with no extras, as the menu starts it; the null third argument is passed
        // as it stands.
        return openFor(S03_05_CustomerSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S03_05_CustomerSearchActivity.class), null);
    }

    @Test
    public void searchesOnMapWithFieldsAndSavedCondition() {
        S03_05_CustomerSearchActivity screen = open();
        Spinner saved = screen.findViewById(R.id.customer_search_spinner_refinement);
        // the saved conditions have loaded and the task's onPostExecute has put them in the spinner
        waitUntil(() -> AppTestSupport.screenLoaded(screen, "hasDataLoaded")
                && saved.getAdapter().getCount() == 3);
        assertEquals("選択なし", ((TextView) saved.getAdapter().getView(0, null, saved)).getText().toString());
        assertEquals("東京商事", ((TextView) saved.getAdapter().getView(2, null, saved)).getText().toString());

        ((EditText) screen.findViewById(R.id.customer_search_text_customer_company_name)).setText(" 東京商事 ");
        ((EditText) screen.findViewById(R.id.customer_search_text_customer_branch_name)).setText("本社");
        ((CheckBox) screen.findViewById(R.id.customer_search_check_important)).setChecked(true);
        saved.setSelection(1);
        // the spinner's selection has reached the screen (its onItemSelected keeps the condition's UUID)
        waitUntil(() -> !"".equals(ReflectionHelpers.getField(screen, "selectedSearchSaveUUID")));
        // The click handler is called directly with a null view.
        screen.onSearchClicked(null);

        Intent next = waitForNextStarted(screen);
        assertEquals(S03_06_CustomerMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("東京商事", next.getStringExtra("com.jalnovan.android.CustomerListActiviy.CUSTOMER_COMPANY_NAME"));
        assertEquals("本社", next.getStringExtra("com.jalnovan.android.CustomerListActiviy.CUSTOMER_BRANCH_NAME"));
        // The defaults are chosen against the expected values: false for IMPORTANT_FLAG and true
        // for MY_CUSTOMER_FLAG. Each assertion therefore passes only if the extra was really put,
        // as true and false respectively.
        assertTrue(next.getBooleanExtra("com.jalnovan.android.CustomerListActiviy.IMPORTANT_FLAG", false));
        assertFalse(next.getBooleanExtra("com.jalnovan.android.CustomerListActiviy.MY_CUSTOMER_FLAG", true));
        assertEquals("a3000000-0000-4000-8000-000000000001",
                next.getStringExtra("com.jalnovan.android.CustomerListActiviy.SEARCH_SAVED_UUID"));
    }

    @Test
    public void addButtonOpensPersonRegistration() {
        S03_05_CustomerSearchActivity screen = open();
        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        Intent next = waitForNextStarted(screen);
        assertEquals(S03_07_CustomerPersonRegistrationActivity.class.getName(), next.getComponent().getClassName());
    }
}
