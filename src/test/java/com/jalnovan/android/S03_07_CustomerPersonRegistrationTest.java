/*
 * Tests for person registration and editing against a StubServer, logged in as user01.
 * openRegister reaches the screen through the search screen's add button and returns its
 * ActivityController, so results from the company and branch pickers can be fed back with
 * returnResult. pickCompanyAndBranch runs the two pickers in order, because the branch picker's
 * intent must carry the company chosen first. The tests check the stored person and the request
 * order after a register, an edit started from the detail screen whose result makes the detail
 * reload, an empty last name caught before any request, and refused register or update calls whose
 * server message heads the alert while the screen stays open.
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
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

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S03_07_CustomerPersonRegistrationTest {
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

    /** Search screen → add button → registration (plain startActivity: register mode). */
    private ActivityController<S03_07_CustomerPersonRegistrationActivity> openRegister() {
        // The search screen is opened first so the registration intent is the one the add button
        // builds.
        S03_05_CustomerSearchActivity search = openFor(S03_05_CustomerSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), S03_05_CustomerSearchActivity.class), null);
        search.findViewById(R.id.common_action_bar_button_right).performClick();
        ActivityController<S03_07_CustomerPersonRegistrationActivity> controller =
                controllerFor(S03_07_CustomerPersonRegistrationActivity.class, waitForNextStarted(search), null);
        S03_07_CustomerPersonRegistrationActivity screen = controller.get();
        // One custom item view means the meta info has been shown; later steps rely on child 0
        // being that item.
        waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.customer_person_registration_layout_custom)).getChildCount() == 1);
        return controller;
    }

    /** Picks the company and branch as S03_08 and S03_10 return them. */
    private void pickCompanyAndBranch(ActivityController<S03_07_CustomerPersonRegistrationActivity> controller, String branchUUID) {
        S03_07_CustomerPersonRegistrationActivity screen = controller.get();
        screen.onSetCustomerCompanyClicked(null);
        // The shadow returns both the intent and the request code; the company picker is expected
        // to use code 5.
        ShadowActivity.IntentForResult company = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(S03_08_CustomerSettingActivity.class.getName(), company.intent.getComponent().getClassName());
        assertEquals(5, company.requestCode);
        Intent picked = new Intent();
        picked.putExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID", COMPANY_TOKYO);
        picked.putExtra("com.jalnovan.android.CustomerSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社");
        // Delivers RESULT_OK with the picked company for that request. The label shows the name
        // right after the call returns.
        returnResult(controller, company.intent, Activity.RESULT_OK, picked);
        assertEquals("東京商事株式会社", text(screen, R.id.customer_person_registration_text_customer_company_name_set_label));

        screen.onSetCustomerBranchClicked(null);
        ShadowActivity.IntentForResult branch = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(S03_10_CustomerBranchSettingActivity.class.getName(), branch.intent.getComponent().getClassName());
        assertEquals(COMPANY_TOKYO, branch.intent.getStringExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID"));
        Intent pickedBranch = new Intent();
        pickedBranch.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_UUID", COMPANY_TOKYO);
        pickedBranch.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_COMPANY_NAME", "東京商事株式会社");
        // The branch name in the result is fixed whatever branchUUID is passed, so the label check
        // also passes for a branch that is not in the store.
        pickedBranch.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_UUID", branchUUID);
        pickedBranch.putExtra("com.jalnovan.android.CustomerBranchSettingActiviy.SELECTED_CUSTOMER_BRANCH_NAME", "新宿支店");
        returnResult(controller, branch.intent, Activity.RESULT_OK, pickedBranch);
        assertEquals("新宿支店", text(screen, R.id.customer_person_registration_text_customer_branch_name_set_label));
    }

    /** The detail's own flag: the person and the summary (the last of its loads) have been shown. */
    private static boolean personLoaded(S03_04_CustomerPersonDetailActivity detail) {
        // Read from the detail screen's own field, so the wait ends only after its last load.
        return AppTestSupport.screenLoaded(detail, "hasCustomerPersonLoaded");
    }

    /** The registration's own flag: its meta info (labels, custom items) is loaded and shown. */
    private static boolean metaInfoLoaded(S03_07_CustomerPersonRegistrationActivity screen) {
        return AppTestSupport.screenLoaded(screen, "hasCustomerMetaInfoLoaded");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void registersPersonInChargeWithCompanyBranchAndCustomItem() {
        ActivityController<S03_07_CustomerPersonRegistrationActivity> controller = openRegister();
        S03_07_CustomerPersonRegistrationActivity screen = controller.get();
        assertEquals("姓", text(screen, R.id.customer_person_registration_text_customer_last_name_label));
        pickCompanyAndBranch(controller, BRANCH_SHINJUKU);
        type(screen, R.id.customer_person_registration_edit_customer_last_name, "中村");
        type(screen, R.id.customer_person_registration_edit_customer_first_name, "四郎");
        type(screen, R.id.customer_person_registration_edit_customer_email, "nakamura@example.jp");
        CRMCustomItemBaseView hobby = (CRMCustomItemBaseView) ((ViewGroup)
                screen.findViewById(R.id.customer_person_registration_layout_custom)).getChildAt(0);
        ((EditText) hobby.getControlView().getChildAt(0)).setText("釣り");
        // In register mode the in-charge box is checked by default. The test expects a link
        // request after the register request.
        assertTrue(((CheckBox) screen.findViewById(R.id.customer_person_registration_check_customer_in_charge)).isChecked());

        screen.onRegisterClicked(null);
        waitUntil(screen::isFinishing);
        // The stored person is found by last name; its branch, mail, custom hobby value and Users
        // list show what was sent.
        Map<String, Object> person = server.store().find(server.store().persons, "LastName", "中村");
        assertEquals(BRANCH_SHINJUKU, person.get("CustomerBranchUUID"));
        assertEquals("nakamura@example.jp", person.get("MailAddress"));
        assertEquals("釣り", ((Map<?, ?>) person.get("CustomItem")).get("hobby"));
        // The in-charge link shows up in Users as a one-element list.
        assertEquals(List.of("a1000000-0000-4000-8000-000000000001"), person.get("Users"));
        // If the link request is missing, indexOf returns -1 and the assertion fails; otherwise
        // the link must come after the register.
        assertTrue(server.requests().indexOf("ws_link_person_in_charge") > server.requests().indexOf("ws_register_customer"));
    }

    @Test
    public void editsPersonAndUnlinksInChargeThenDetailReloads() {
        Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), S03_04_CustomerPersonDetailActivity.class);
        detailIntent.putExtra("com.jalnovan.android.CustomerPersonDetailActiviy.CUSTOMER_PERSON_UUID", PERSON_SUZUKI);
        // The detail is held by a controller so the edit screen's result can be returned to it
        // later.
        ActivityController<S03_04_CustomerPersonDetailActivity> detail =
                controllerFor(S03_04_CustomerPersonDetailActivity.class, detailIntent, null);
        waitUntil(() -> personLoaded(detail.get()));
        detail.get().findViewById(R.id.common_action_bar_button_right).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(detail.get()).getNextStartedActivityForResult();
        // The edit is started for a result with request code 7. Its intent is then opened with the
        // detail class as caller, where register mode passes null.
        assertEquals(7, edit.requestCode);

        S03_07_CustomerPersonRegistrationActivity screen =
                openFor(S03_07_CustomerPersonRegistrationActivity.class, edit.intent, S03_04_CustomerPersonDetailActivity.class);
        assertEquals("鈴木", text(screen, R.id.customer_person_registration_edit_customer_last_name));
        assertEquals("東京商事株式会社", text(screen, R.id.customer_person_registration_text_customer_company_name_set_label));
        CheckBox inCharge = screen.findViewById(R.id.customer_person_registration_check_customer_in_charge);
        assertTrue(inCharge.isChecked());
        type(screen, R.id.customer_person_registration_edit_customer_department, "経理部");
        // Unchecking the box makes the save unlink the person. The test waits for the meta info
        // before clicking register.
        inCharge.setChecked(false);
        waitUntil(() -> metaInfoLoaded(screen));
        screen.onRegisterClicked(null);
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("経理部", server.store().person(PERSON_SUZUKI).get("Department"));
        // After the unlink, Users is an empty list in the store.
        assertEquals(List.of(), server.store().person(PERSON_SUZUKI).get("Users"));
        assertTrue(server.requests().contains("ws_unlink_person_in_charge"));

        // The edit screen's own result intent goes back to the detail, which must reload and show
        // the new department.
        returnResult(detail, edit.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitUntil(() -> "経理部".equals(text(detail.get(), R.id.customer_person_detail_text_department)));
    }

    @Test
    public void registerWithoutLastNameShowsAlertAndSendsNothing() {
        ActivityController<S03_07_CustomerPersonRegistrationActivity> controller = openRegister();
        pickCompanyAndBranch(controller, BRANCH_SHINJUKU);
        type(controller.get(), R.id.customer_person_registration_edit_customer_first_name, "四郎");
        // Only a first name is typed. The alert is asserted without waiting, and no
        // ws_register_customer request may have been sent.
        controller.get().onRegisterClicked(null);
        assertEquals(controller.get().getString(R.string.customer_person_registration_error_customer_last_name), latestAlert());
        assertFalse(server.requests().contains("ws_register_customer"));
    }

    @Test
    public void refusedRegistrationShowsPersonMessageAndStays() {
        ActivityController<S03_07_CustomerPersonRegistrationActivity> controller = openRegister();
        S03_07_CustomerPersonRegistrationActivity screen = controller.get();
        // This branch UUID is not in the store, so the server refuses the register.
        pickCompanyAndBranch(controller, "b2000000-0000-4000-8000-0000000000ff");   // a branch removed meanwhile
        type(screen, R.id.customer_person_registration_edit_customer_last_name, "中村");
        type(screen, R.id.customer_person_registration_edit_customer_first_name, "四郎");
        screen.onRegisterClicked(null);
        waitUntil(() -> latestAlert() != null);
        // The alert is the server's message, a newline, then the register error string; startsWith
        // allows more text after that. The alert itself is passed as the assertion message.
        assertTrue(latestAlert(), latestAlert().startsWith("顧客拠点が見つかりません。\n"
                + screen.getString(R.string.customer_person_registration_error_register)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedUpdateShowsPersonMessageAndStays() {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), S03_07_CustomerPersonRegistrationActivity.class);
        edit.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_COMPANY_UUID", COMPANY_TOKYO);
        edit.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_BRANCH_UUID", BRANCH_TOKYO_HQ);
        edit.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_UUID", PERSON_TAKAHASHI);
        // The edit intent is built by hand; an empty Users list means the person starts with no
        // in-charge link.
        edit.putExtra("com.jalnovan.android.CustomerPersonRegistrationActiviy.CUSTOMER_PERSON_DATA",
                new java.util.HashMap<>(Map.of("LastName", "高橋", "FirstName", "次郎", "Users", List.of())));
        S03_07_CustomerPersonRegistrationActivity screen =
                openFor(S03_07_CustomerPersonRegistrationActivity.class, edit, S03_04_CustomerPersonDetailActivity.class);
        // The person is removed after the screen opens, so the update is refused. The alert must
        // equal the server's message, a newline and the update error string.
        server.store().persons.remove(server.store().person(PERSON_TAKAHASHI));   // removed meanwhile
        waitUntil(() -> metaInfoLoaded(screen));
        screen.onRegisterClicked(null);
        waitUntil(() -> latestAlert() != null);
        assertEquals("顧客が見つかりません。\n" + screen.getString(R.string.customer_person_registration_error_update), latestAlert());
        assertFalse(screen.isFinishing());
    }
}
