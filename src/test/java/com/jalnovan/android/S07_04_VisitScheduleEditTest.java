/*
 * Robolectric tests of the visit schedule edit screen, reached the way a user reaches it. The
 * detail screen is opened, its edit button starts the edit screen for result, and that intent
 * builds the edit activity under a controller so child screens' results can be fed back. Each test
 * changes fields or picks values through the pickers and child lists, presses save, waits for the
 * matching modify call, and reads the stored schedule back. All-day schedules are saved with
 * ws_modify_schedule_for_all_day and timed ones with ws_modify_schedule_for_date_time.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalnovan.android.common.CRMMultiCustomerPersonsListActivity;
import com.jalnovan.android.common.CRMMultiUserGroupListActivity;
import com.jalnovan.android.common.CRMMultiUserMemberListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S07_04_VisitScheduleEditTest {
    /**
     * Schedule ids shared with the map test; setUp moves both to today.
     */
    static final String TIMED = S07_01_VisitScheduleMapTest.TIMED;
    static final String ALL_DAY = S07_01_VisitScheduleMapTest.ALL_DAY;
    private StubServer server;
    /**
     * Kept so returnResult can deliver the child screens' results to the edit screen.
     */
    private ActivityController<S07_04_VisitScheduleEditActivity> controller;
    private S07_04_VisitScheduleEditActivity screen;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        moveSchedule(server, TIMED, today());
        moveSchedule(server, ALL_DAY, today());
        loginToTop();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopAfterTasks(server);
    }

    private Map<String, Object> stored(String uuid) {
        // Looks the schedule up in the stub store by its ScheduleUUID; tests put values on the
        // result before opening the screen and read the saved values from it afterwards.
        return server.store().find(server.store().schedules, "ScheduleUUID", uuid);
    }

    /** Detail screen → edit button (the schedule is editable) → the edit screen with the detail's intent. */
    private void openEdit(String uuid) {
        Intent intent = new Intent().putExtra("com.jalnovan.android.VisitScheduleDetailActiviy.SCHEDULE_UUID", uuid);
        S07_03_VisitScheduleDetailActivity detail = open(S07_03_VisitScheduleDetailActivity.class, intent);
        waitForCalls(server, "ws_get_participant_list_for_schedule", 1);
        detail.findViewById(R.id.common_action_bar_button_right).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        // 21 is the detail screen's request code for editing.
        assertEquals(21, edit.requestCode);
        // Built from the detail's intent, so the edit screen gets the same schedule id.
        controller = Robolectric.buildActivity(S07_04_VisitScheduleEditActivity.class, edit.intent).setup();
        screen = controller.get();
        // the screen's start-up has ended: its version check, then its resend (whose progress dialog,
        // shown later, would become the latest dialog a step reads)
        waitUntil(() -> startedUp(screen));
    }

    private static boolean startedUp(S07_04_VisitScheduleEditActivity screen) {
        // True once the resend task has finished and no task of the screen is still running.
        return taskFinished(screen, "resendDataTask") && tasksEnded(screen);
    }

    private void save() {
        screen.findViewById(R.id.visit_schedule_edit_button_save).performClick();
    }

    @Test
    public void editsAndSavesAnAllDaySchedule() {
        openEdit(ALL_DAY);
        ((EditText) screen.findViewById(R.id.visit_schedule_edit_edit_title)).setText("Delivery check");
        ((EditText) screen.findViewById(R.id.visit_schedule_edit_edit_content)).setText("bring the papers");
        save();
        // Saving an all-day schedule uses the all-day modify call, after which the screen finishes
        // with RESULT_OK.
        waitForCalls(server, "ws_modify_schedule_for_all_day", 1);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Delivery check", stored(ALL_DAY).get("Title"));
        assertEquals("bring the papers", stored(ALL_DAY).get("Content"));
        // the day stays the day shown
        String day = today().format(stubserver.Store.DATE);
        // The date shown and both stored days, StartDay and EndDay, stay on today.
        assertEquals(day, ((TextView) screen.findViewById(R.id.visit_schedule_edit_spinner_start_date)).getText().toString());
        assertEquals(day, stored(ALL_DAY).get("StartDay"));
        assertEquals(day, stored(ALL_DAY).get("EndDay"));
    }

    @Test
    public void keepsAnAllDayDayWestOfUtc() {
        // The app's zone is set to New York before opening; saving without changes must still
        // leave the date shown and both stored days on today.
        com.jalnovan.android.common.CRMSystemPropertyUtil.getCRMSharedPreference().edit().putString("SPKEY_TIME_ZONE", "America/New_York").commit();
        openEdit(ALL_DAY);
        save();
        waitForCalls(server, "ws_modify_schedule_for_all_day", 1);
        String day = today().format(stubserver.Store.DATE);
        assertEquals(day, ((TextView) screen.findViewById(R.id.visit_schedule_edit_spinner_start_date)).getText().toString());
        assertEquals(day, stored(ALL_DAY).get("StartDay"));
        assertEquals(day, stored(ALL_DAY).get("EndDay"));
    }

    @Test
    public void anEmptyTitleIsRefused() {
        openEdit(TIMED);
        ((EditText) screen.findViewById(R.id.visit_schedule_edit_edit_title)).setText("");
        // A blank title stops the save at an alert: the screen stays open and no modify call is
        // made.
        save();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(0, calls(server, "ws_modify_schedule_for_date_time"));
    }

    @Test
    public void picksTheMissingEndOfAnAllDaySchedule() {
        // The stored end day is blanked before opening; an all-day schedule's end picker is a
        // plain DatePickerDialog, and the day picked there is the one saved.
        stored(ALL_DAY).put("EndDay", "");
        openEdit(ALL_DAY);
        screen.findViewById(R.id.visit_schedule_edit_spinner_end_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the - 1.
        picker.getDatePicker().updateDate(today().getYear(), today().getMonthValue() - 1, today().getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save();
        waitForCalls(server, "ws_modify_schedule_for_all_day", 1);
        assertEquals(today().format(stubserver.Store.DATE), stored(ALL_DAY).get("EndDay"));
    }

    @Test
    public void picksTheMissingEndOfATimedSchedule() {
        // The stored finish moment is blanked; a timed schedule's end picker is an AlertDialog
        // that holds a date picker and a time picker.
        stored(TIMED).put("FinishedAt", "");
        openEdit(TIMED);
        // the end picker: 15:30 Tokyo on the schedule's day
        screen.findViewById(R.id.visit_schedule_edit_spinner_end_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.custom_item_datetime_picker_date);
        TimePicker time = picker.findViewById(R.id.custom_item_datetime_picker_time);
        // Both pickers must be present in the dialog, or the updates below would fail.
        assertTrue(date != null && time != null);
        date.updateDate(today().getYear(), today().getMonthValue() - 1, today().getDayOfMonth());
        time.setHour(15);
        time.setMinute(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save();
        // Tokyo is nine hours ahead of UTC, so 15:30 there is stored as 06:30 on the same date;
        // the trailing colon leaves the seconds unchecked.
        waitForCalls(server, "ws_modify_schedule_for_date_time", 1);
        // UTC; the seconds are those of the picker's starting moment
        assertTrue(((String) stored(TIMED).get("FinishedAt")).startsWith(today().format(stubserver.Store.DATE) + " 06:30:"));
    }

    @Test
    public void setsTheBranchAndTakesItsAddress() {
        openEdit(TIMED);
        // The branch button starts the branch setting screen for result.
        screen.findViewById(R.id.visit_schedule_edit_button_set_customer_branch).performClick();
        ShadowActivity.IntentForResult branch = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(S03_10_CustomerBranchSettingActivity.class.getName(), branch.intent.getComponent().getClassName());
        // the branch picker answers with the other company's branch
        String p = "com.jalnovan.android.CustomerBranchSettingActiviy.";
        // The result carries company, branch, address and float coordinates under keys that begin
        // with p.
        Intent picked = new Intent()
                .putExtra(p + "SELECTED_CUSTOMER_COMPANY_UUID", "b1000000-0000-4000-8000-000000000002")
                .putExtra(p + "SELECTED_CUSTOMER_COMPANY_NAME", "丸の内工業株式会社")
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_UUID", "b2000000-0000-4000-8000-000000000003")
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_NAME", "本社")
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_ADDRESS", "東京都千代田区丸の内2-7-3")
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_ADDRESS_LAT", 35.6795f)
                .putExtra(p + "SELECTED_CUSTOMER_BRANCH_ADDRESS_LNG", 139.764f);
        // Returning the result raises the replace-address question, and OK copies the branch
        // address into the visit place.
        returnResult(controller, branch.intent, Activity.RESULT_OK, picked);
        // "replace the visit address?" → OK
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("東京都千代田区丸の内2-7-3", ((TextView) screen.findViewById(R.id.visit_schedule_edit_text_visit_place)).getText().toString());
        save();
        waitForCalls(server, "ws_modify_schedule_for_date_time", 1);
        // The save stores the new branch id together with its address.
        assertEquals("b2000000-0000-4000-8000-000000000003", stored(TIMED).get("CustomerBranchUUID"));
        assertEquals("東京都千代田区丸の内2-7-3", stored(TIMED).get("Address"));
        // The float 35.6795f widened to double is not exactly 35.6795, hence the 1e-4 tolerance.
        assertEquals(35.6795, ((Number) stored(TIMED).get("Lat")).doubleValue(), 1e-4);
    }

    @Test
    public void picksParticipantsFromAGroup() {
        openEdit(TIMED);
        screen.findViewById(R.id.visit_schedule_edit_button_set_participant_list).performClick();
        ShadowActivity.IntentForResult groups = shadowOf(screen).getNextStartedActivityForResult();
        // The group list gets its own controller so the member list's result can be returned to
        // it.
        ActivityController<CRMMultiUserGroupListActivity> groupController =
                Robolectric.buildActivity(CRMMultiUserGroupListActivity.class, groups.intent).setup();
        CRMMultiUserGroupListActivity groupScreen = groupController.get();
        waitForCalls(server, "ws_get_group_list", 1);
        ListView groupList = groupScreen.findViewById(R.id.activity_common_user_group_list_group);
        waitForRows(groupList, 2);
        // Clicking group 0 starts its member list for result.
        groupList.performItemClick(groupList.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult members = shadowOf(groupScreen).getNextStartedActivityForResult();
        CRMMultiUserMemberListActivity memberScreen = open(CRMMultiUserMemberListActivity.class, members.intent);
        ListView memberList = memberScreen.findViewById(R.id.activity_common_user_group_list_member);
        assertEquals(2, memberList.getAdapter().getCount());
        // user01 is ticked already; tick user02 as well
        memberList.getChildAt(1).findViewById(R.id.activity_common_user_list_row_checkbox).performClick();
        // each screen is left once its own start-up (version check, resend) has ended: a task of a screen
        // left running would hide the next screen's progress dialog and leave its own up
        waitUntil(() -> tasksEnded(memberScreen));
        memberScreen.onBackPressed();
        // Back sets each list's result, which is then fed to the screen below it: member list to
        // group list, and group list to the edit screen.
        returnResult(groupController, members.intent, shadowOf(memberScreen).getResultCode(), shadowOf(memberScreen).getResultIntent());
        waitUntil(() -> tasksEnded(groupScreen));
        groupScreen.onBackPressed();
        returnResult(controller, groups.intent, shadowOf(groupScreen).getResultCode(), shadowOf(groupScreen).getResultIntent());
        // The round trip leaves two participants on the edit screen.
        assertEquals(2, ((ListView) screen.findViewById(R.id.visit_schedule_edit_list_participant_list)).getAdapter().getCount());
        save();
        waitForCalls(server, "ws_modify_schedule_for_date_time", 1);
        // Participants are stored as user ids, in this order.
        assertEquals(List.of("a1000000-0000-4000-8000-000000000001", "a1000000-0000-4000-8000-000000000002"),
                stored(TIMED).get("Participants"));
    }

    @Test
    public void picksCustomerPersonsOfTheBranch() {
        openEdit(TIMED);
        screen.findViewById(R.id.visit_schedule_edit_button_set_customer_list).performClick();
        ShadowActivity.IntentForResult persons = shadowOf(screen).getNextStartedActivityForResult();
        // The person list loads customers with ws_get_customer_list and must show two rows.
        CRMMultiCustomerPersonsListActivity personScreen = open(CRMMultiCustomerPersonsListActivity.class, persons.intent);
        waitForCalls(server, "ws_get_customer_list", 1);
        ListView list = personScreen.findViewById(R.id.activity_common_customer_persons_list_customer);
        waitForRows(list, 2);
        // the schedule's person is ticked; tick the next one
        list.getChildAt(1).findViewById(R.id.activity_common_customer_list_row_checkbox).performClick();
        // The set button ends the person list with the people ticked, and that result goes back to
        // the edit screen.
        personScreen.findViewById(R.id.activity_common_customer_persons_list_button_set).performClick();
        returnResult(controller, persons.intent, shadowOf(personScreen).getResultCode(), shadowOf(personScreen).getResultIntent());
        assertEquals(2, ((ListView) screen.findViewById(R.id.visit_schedule_edit_list_customer_list)).getAdapter().getCount());
        save();
        waitForCalls(server, "ws_modify_schedule_for_date_time", 1);
        // The saved schedule holds both customers.
        assertEquals(2, ((List<?>) stored(TIMED).get("Customers")).size());
    }
}
