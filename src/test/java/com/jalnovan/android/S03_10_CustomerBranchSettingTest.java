/*
 * Robolectric tests for the branch setting screen, reached from person registration with a company
 * already passed in, from a long press on the customer map in register-only mode, and from the
 * customer detail screen for editing. Each test starts its own stub server and logs in user 01.
 * The device geocoder's answer is set before a screen asks for an address. Results are handed back
 * by hand through returnResult. The assertions check the branch rows in the server's store, the
 * result extras, and which web service requests were sent. They also check the map's markers after
 * it gets the result, and the alerts for a missing address and for a registration the server
 * refuses.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.returnResult;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static com.jalnovan.android.S03TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.maps.model.LatLng;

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
public class S03_10_CustomerBranchSettingTest {
    private StubServer server;
    /** What the map started on the long press. */
    private Intent startedByMap;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        loginUser01();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads any TextView, including the EditText fields, as a plain string.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The screen's own state: its meta info (labels, custom item rows) is loaded and shown, and its other
     * tasks (the address lookup, the version check) have run to their end.
     */
    private static boolean formLoaded(S03_10_CustomerBranchSettingActivity screen) {
        return AppTestSupport.screenLoaded(screen, "hasCustomerBranchMetaInfoLoaded");
    }

    /** The branch screen as the person registration's branch button starts it, with a company picked. */
    private ActivityController<S03_10_CustomerBranchSettingActivity> openFromPersonRegistration() {
        // The UUID and name extras stand for the company already picked on the person registration
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S03_10_CustomerBranchSettingActivity.class);
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID", COMPANY_TOKYO);
        intent.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社");
        // Unlike openFor, this returns the controller so a result can later be handed back to the
        // screen.
        return controllerFor(S03_10_CustomerBranchSettingActivity.class, intent, S03_07_CustomerPersonRegistrationActivity.class);
    }

    /** Long press on the map → the branch screen in register-only mode, with the company picked through S03_08. */
    private S03_10_CustomerBranchSettingActivity registerFromMap(ActivityController<S03_06_CustomerMapActivity> map) {
        // The answer is set before the long press, so the address the branch screen shows is this
        // one, as checked at 294.
        DeviceGeocoder.answer("東京都中央区八重洲1-1-1", 35.6803, 139.7655);
        // The press uses the same coordinates that the geocoder answer is tied to.
        googleMap(map.get()).performMapLongClick(new LatLng(35.6803, 139.7655));
        ShadowActivity.IntentForResult started = shadowOf(map.get()).getNextStartedActivityForResult();
        // Request code 6 is the map's request for the branch screen.
        assertEquals(6, started.requestCode);
        startedByMap = started.intent;
        ActivityController<S03_10_CustomerBranchSettingActivity> controller =
                controllerFor(S03_10_CustomerBranchSettingActivity.class, started.intent, S03_06_CustomerMapActivity.class);
        S03_10_CustomerBranchSettingActivity screen = controller.get();
        assertEquals("東京都中央区八重洲1-1-1", text(screen, R.id.customer_branch_setting_edit_customer_branch_address));
        // the company's return rebuilds the custom item rows from the meta info: pick it once that is loaded
        waitUntil(() -> formLoaded(screen));
        // This starts S03_08 for a result, but the test never opens it and builds the picked
        // company's result itself.
        screen.onSetCustomerCompanyClicked(null);
        ShadowActivity.IntentForResult company = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(S03_08_CustomerSettingActivity.class.getName(), company.intent.getComponent().getClassName());
        Intent picked = new Intent();
        picked.putExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID", COMPANY_TOKYO);
        picked.putExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社");
        // The map has not passed a company, so one is supplied here as if S03_08 had returned it.
        returnResult(controller, company.intent, Activity.RESULT_OK, picked);
        type(screen, R.id.customer_branch_setting_edit_customer_branch_name, "八重洲営業所");
        return screen;
    }

    @Test
    public void registersBranchAtLongPressedPointAndMapShowsIt() {
        // The map is created around the same server, so its markers come from the same store the
        // branch is registered into.
        ActivityController<S03_06_CustomerMapActivity> map = mapAtTokyoStation(server, 2);
        S03_10_CustomerBranchSettingActivity screen = registerFromMap(map);
        ((CheckBox) screen.findViewById(R.id.customer_branch_setting_check_customer_branch_importance_flag)).setChecked(true);
        screen.onRegisterClicked(null);
        waitUntil(screen::isFinishing);
        Map<String, Object> branch = server.store().find(server.store().branches, "CustomerBranchName", "八重洲営業所");
        assertEquals(COMPANY_TOKYO, branch.get("CustomerCompanyUUID"));
        // The latitude of the long-pressed point is stored, compared within 1e-4.
        assertEquals(35.6803, ((Number) branch.get("Lat")).doubleValue(), 1e-4);
        assertEquals(1, ((Number) branch.get("Important_Flag")).intValue());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The map gets the branch screen's result as the answer to the intent it started at the
        // long press.
        returnResult(map, startedByMap, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The marker count is awaited because the map redraws only after it receives the result.
        waitUntil(() -> googleMap(map.get()).getMarkers().size() == 3);
    }

    @Test
    public void refusedRegistrationStaysWithAlertInsteadOfReturningSuccess() {
        ActivityController<S03_06_CustomerMapActivity> map = mapAtTokyoStation(server, 2);
        S03_10_CustomerBranchSettingActivity screen = registerFromMap(map);
        // Removing the company after it was picked makes the server refuse the registration.
        server.store().companies.remove(server.store().company(COMPANY_TOKYO));   // removed meanwhile
        screen.onRegisterClicked(null);
        waitUntil(() -> latestAlert() != null);
        // The alert joins the server's message and the screen's own register error with a newline.
        assertEquals("顧客企業が見つかりません。\n" + screen.getString(R.string.customer_branch_setting_error_register), latestAlert());
        // On refusal the screen stays open rather than returning a success result.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void registersBranchAtCurrentAddressForPersonRegistration() {
        DeviceGeocoder.answer("東京都港区芝公園4-2-8", 35.6586, 139.7454);
        ActivityController<S03_10_CustomerBranchSettingActivity> controller = openFromPersonRegistration();
        S03_10_CustomerBranchSettingActivity screen = controller.get();
        // The fix has the same coordinates as the geocoder answer, so the address field gets that
        // answer.
        AppTestSupport.deliverLocation(screen, 35.6586, 139.7454);
        // The address text and the loaded flag are awaited together, since the lookup and the meta
        // info load finish independently.
        waitUntil(() -> text(screen, R.id.customer_branch_setting_edit_customer_branch_address).equals("東京都港区芝公園4-2-8")
                && formLoaded(screen));
        // The company name label shows the name passed in the intent extras.
        assertEquals("東京商事株式会社", text(screen, R.id.customer_branch_setting_text_customer_company_name_set_label));
        type(screen, R.id.customer_branch_setting_edit_customer_branch_name, "芝公園支店");
        type(screen, R.id.customer_branch_setting_edit_customer_branch_tel, "03-4444-0001");
        screen.onRegisterClicked(null);
        waitUntil(screen::isFinishing);

        Map<String, Object> branch = server.store().find(server.store().branches, "CustomerBranchName", "芝公園支店");
        assertEquals("東京都港区芝公園4-2-8", branch.get("Address"));
        // The fix's longitude is stored with the branch.
        assertEquals(139.7454, ((Number) branch.get("Lng")).doubleValue(), 1e-4);
        assertEquals("03-4444-0001", branch.get("Tel"));
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the new row's UUID, its name, and the company UUID passed in.
        assertEquals(branch.get("CustomerBranchUUID"), result.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID"));
        assertEquals("芝公園支店", result.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_NAME"));
        assertEquals(COMPANY_TOKYO, result.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID"));
    }

    @Test
    public void registerWithoutAddressShowsAlert() {
        // With a null address, the lookup ends empty.
        DeviceGeocoder.answer(null, 0, 0);
        S03_10_CustomerBranchSettingActivity screen = openFromPersonRegistration().get();
        // the address lookup (no fix comes: it ends empty) would overwrite what is typed before it ends
        waitUntil(() -> formLoaded(screen));
        // The address is cleared explicitly so the check does not depend on whatever the lookup
        // left there.
        type(screen, R.id.customer_branch_setting_edit_customer_branch_address, "");
        type(screen, R.id.customer_branch_setting_edit_customer_branch_name, "芝公園支店");
        screen.onRegisterClicked(null);
        // The alert is read right after the click, with no wait, because the check is made before
        // any request.
        assertEquals(screen.getString(R.string.customer_branch_setting_error_customer_branch_address), latestAlert());
        // No register request may be sent with an empty address.
        assertFalse(server.requests().contains("ws_register_customer_branch"));
    }

    @Test
    public void picksExistingBranchThroughBranchSelect() {
        ActivityController<S03_10_CustomerBranchSettingActivity> controller = openFromPersonRegistration();
        S03_10_CustomerBranchSettingActivity screen = controller.get();
        waitUntil(() -> formLoaded(screen));
        type(screen, R.id.customer_branch_setting_edit_customer_branch_name, "新宿");
        screen.findViewById(R.id.common_action_bar_button_right).performClick();
        ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 17 is the branch screen's request for the branch select screen, here
        // searched with the typed name.
        assertEquals(17, search.requestCode);
        S03_11_CustomerBranchSelectActivity select =
                openFor(S03_11_CustomerBranchSelectActivity.class, search.intent, S03_10_CustomerBranchSettingActivity.class);
        ListView list = select.findViewById(R.id.customer_branch_select_list_customer_branch);
        waitUntil(() -> AppTestSupport.screenLoaded(select, "hasCustomerBranchLoaded") && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // The select screen's result is read only once it is finishing.
        waitUntil(select::isFinishing);
        returnResult(controller, search.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        EditText address = screen.findViewById(R.id.customer_branch_setting_edit_customer_branch_address);
        assertEquals("東京都新宿区西新宿2-8-1", address.getText().toString());
        // A picked branch locks its address field.
        assertFalse(address.isEnabled());
        // Registering with a picked branch only returns it: the UUID, address and latitude come
        // back, and no register request is sent.
        screen.onRegisterClicked(null);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(BRANCH_SHINJUKU, result.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID"));
        assertEquals("東京都新宿区西新宿2-8-1", result.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS"));
        // The latitude extra is a float, so both the expected value and the tolerance are floats.
        assertEquals(35.6896f, result.getFloatExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT", 0), 1e-4f);
        assertFalse(server.requests().contains("ws_register_customer_branch"));
    }

    @Test
    public void editsBranchFromCustomerDetail() {
        Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), S03_02_CustomerDetailActivity.class);
        detailIntent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_COMPANY_UUID", COMPANY_TOKYO);
        detailIntent.putExtra("com.jalnovan.android.CustomerDetailActiviy.CUSTOMER_BRANCH_UUID", BRANCH_SHINJUKU);
        // The detail screen is opened with no calling activity.
        S03_02_CustomerDetailActivity detail = openFor(S03_02_CustomerDetailActivity.class, detailIntent, null);
        // The right action bar button is clicked only after the branch's address has been shown.
        waitUntil(() -> text(detail, R.id.customer_detail_text_company_address).contains("西新宿"));
        detail.findViewById(R.id.common_action_bar_button_right).performClick();
        // The captured intent opens the branch screen in edit mode for the Shinjuku branch.
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();

        S03_10_CustomerBranchSettingActivity screen =
                openFor(S03_10_CustomerBranchSettingActivity.class, edit.intent, S03_02_CustomerDetailActivity.class);
        assertEquals("新宿支店", text(screen, R.id.customer_branch_setting_edit_customer_branch_name));
        // In edit mode the address is shown in a text view, not in the editable address field.
        assertEquals("東京都新宿区西新宿2-8-1", text(screen, R.id.customer_branch_setting_text_customer_branch_address));
        type(screen, R.id.customer_branch_setting_edit_customer_branch_name, "新宿営業所");
        type(screen, R.id.customer_branch_setting_edit_customer_branch_fax, "03-2222-0002");
        // The name and fax are typed first, then the meta info is awaited before registering.
        waitUntil(() -> formLoaded(screen));
        screen.onRegisterClicked(null);
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> branch = server.store().branch(BRANCH_SHINJUKU);
        assertEquals("新宿営業所", branch.get("CustomerBranchName"));
        assertEquals("03-2222-0002", branch.get("Fax"));
        // The edit keeps the stored address and changes only the name and the fax.
        assertEquals("東京都新宿区西新宿2-8-1", branch.get("Address"));
        // Editing sends the update request rather than the register request.
        assertTrue(server.requests().contains("ws_update_customer_branch"));
    }
}
