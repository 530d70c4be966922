/*
 * Robolectric tests for the company setting screen when the person registration screen opens it
 * for a result. Each test gets its own stub server, started in setUp with user 01 logged in and
 * stopped in tearDown. The tests cover registering a new company, checked in the server's store
 * and in the result intent, and picking an existing company through the select screen, whose
 * result is handed back by the test. They also cover the alert when a search is started with no
 * name.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.returnResult;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovan.android.custom.CRMCustomItemBaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_08_CustomerSettingTest {
    /**
     * Replaced in setUp for each test; its store holds the company rows that the assertions look
     * up.
     */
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

    /** The company screen as the person registration's company button starts it (for result, no extras). */
    private ActivityController<S03_08_CustomerSettingActivity> openFromPersonRegistration() {
        // The third argument names S03_07 as the activity that started the screen, with an intent
        // that has no extras.
        ActivityController<S03_08_CustomerSettingActivity> controller = controllerFor(S03_08_CustomerSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S03_08_CustomerSettingActivity.class),
                S03_07_CustomerPersonRegistrationActivity.class);
        // The tests read child 0 of the custom item group, so they must wait until the single row
        // exists.
        waitUntil(() -> customItems(controller.get()).getChildCount() == 1);
        return controller;
    }

    private static ViewGroup customItems(Activity screen) {
        // Each child of this group is cast to CRMCustomItemBaseView by the tests.
        return screen.findViewById(R.id.customer_setting_layout_custom);
    }

    @Test
    public void registersNewCompanyWithKanaAndCustomItem() {
        S03_08_CustomerSettingActivity screen = openFromPersonRegistration().get();
        assertEquals("会社名カナ", ((TextView) screen.findViewById(R.id.customer_setting_text_customer_company_name_kana_label)).getText().toString());
        ((EditText) screen.findViewById(R.id.customer_setting_edit_customer_company_name)).setText("渋谷物産株式会社");
        ((EditText) screen.findViewById(R.id.customer_setting_edit_customer_company_name_kana)).setText("シブヤブッサン");
        // The control view's first child is the spinner for the only custom item, which the store
        // keeps under the key "industry".
        CRMCustomItemBaseView industry = (CRMCustomItemBaseView) customItems(screen).getChildAt(0);
        ((Spinner) industry.getControlView().getChildAt(0)).setSelection(2);   // 商社 (after "no selection")

        // The view argument is unused by the test path, so null is passed instead of clicking a
        // button.
        screen.onRegisterClicked(null);
        waitUntil(screen::isFinishing);
        // The store is read only after the screen is finishing, so the register call has already
        // reached the server.
        Map<String, Object> company = server.store().find(server.store().companies, "CustomerCompanyName", "渋谷物産株式会社");
        assertEquals("シブヤブッサン", company.get("CustomerCompanyKana"));
        assertEquals(2, ((Number) ((Map<?, ?>) company.get("CustomItem")).get("industry")).intValue());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result must carry the UUID the server gave the new row, read back from the store.
        assertEquals(company.get("CustomerCompanyUUID"),
                result.getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID"));
        assertEquals("渋谷物産株式会社", result.getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME"));
    }

    @Test
    public void picksExistingCompanyThroughCompanySelect() {
        ActivityController<S03_08_CustomerSettingActivity> controller = openFromPersonRegistration();
        S03_08_CustomerSettingActivity screen = controller.get();
        EditText name = screen.findViewById(R.id.customer_setting_edit_customer_company_name);
        name.setText("丸の内");
        // The right action bar button starts the select screen for a result with request code 16,
        // passing the typed name as the keyword.
        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(16, search.requestCode);
        assertEquals("丸の内", search.intent.getStringExtra("com.jalnovan.android.CustomerSelectActiviy.CUSTOMER_COMPANY_NAME"));

        // The select screen is opened with the exact intent captured here, so it searches with the
        // same keyword.
        S03_09_CustomerSelectActivity select = openFor(S03_09_CustomerSelectActivity.class, search.intent, S03_08_CustomerSettingActivity.class);
        ListView list = select.findViewById(R.id.customer_select_list_company);
        // the select screen's own flag: its list (rows and their custom items) is loaded and shown
        waitUntil(() -> AppTestSupport.screenLoaded(select, "hasCustomerLoaded") && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Hands the select screen's code and intent back to the setting screen as the answer to
        // the request made at 91.
        returnResult(controller, search.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        assertEquals("丸の内工業株式会社", name.getText().toString());
        // A picked company locks its name field and, per the check at 106, its custom item control
        // as well.
        assertFalse(name.isEnabled());
        assertEquals("マルノウチコウギョウ", ((EditText) screen.findViewById(R.id.customer_setting_edit_customer_company_name_kana)).getText().toString());
        CRMCustomItemBaseView industry = (CRMCustomItemBaseView) customItems(screen).getChildAt(0);
        assertFalse(industry.getControlView().getChildAt(0).isEnabled());
        assertEquals("1", ((com.jalnovan.android.custom.CRMCustomSpinner) industry.getControlView().getChildAt(0)).getSelectedValue());

        // Registering a company that was picked must not add a row, so the count taken before is
        // compared after.
        int companies = server.store().companies.size();
        screen.onRegisterClicked(null);
        // No wait is needed here, because with an existing company the result is set at once.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(COMPANY_MARUNOUCHI, shadowOf(screen).getResultIntent()
                .getStringExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID"));
        assertEquals(companies, server.store().companies.size());
    }

    @Test
    public void searchWithoutNameShowsAlert() {
        S03_08_CustomerSettingActivity screen = openFromPersonRegistration().get();
        // The name field is still empty, so no search may start.
        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        assertEquals(screen.getString(R.string.customer_setting_error_customer_company_name), latestAlert());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
