/*
 * Robolectric tests for the menu settings screen, reached from the Top screen's menu, run against
 * a fresh StubServer per test. They check the preferences each control writes, that Top passes the
 * reminder distance to the reminder service, and how the report format list is saved, cleared and
 * fetched. openMenuSettings keeps the Top activity in a field, so a test can drain the services it
 * started before opening Top again.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.service.CheckOutNotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S01_01_MenuSettingTest {
    private StubServer server;
    /**
     * The Top activity that opened the menu. setsTheCheckOutReminderDistance drains its started
     * services.
     */
    private S02_01_TopActivity top;

    @Before
    public void setUp() throws Exception {
        resetAppFlags();
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    private static SharedPreferences prefs() {
        return CRMSystemPropertyUtil.getCRMSharedPreference();
    }

    /** Login → Top → Menu → Settings. */
    private S01_01_MenuSettingActivity openMenuSettings() {
        // Top's own load has ended: nothing of it lands on the settings screen
        top = openTop(server);
        // Opening the menu and clicking item 6 through the adapter's own row view lets the menu's
        // click listener start the settings activity.
        top.onMenuButtonClicked(null);
        ListView menu = top.findViewById(R.id.common_menu_list);
        menu.performItemClick(menu.getAdapter().getView(6, null, menu), 6, 6);
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(S01_01_MenuSettingActivity.class.getName(), next.getComponent().getClassName());
        return open(S01_01_MenuSettingActivity.class, next);
    }

    private static String alertText() {
        // Reports a message only while the latest dialog is a showing AlertDialog. A dismissed
        // alert or a non-alert dialog counts as no text.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()) : "";
    }

    /** J13 + J14: check-in confirmation, check-out timing, best accuracy and the customer range. */
    @Test
    public void setsCheckInAndLocationBehaviour() {
        S01_01_MenuSettingActivity screen = openMenuSettings();
        CheckBox confirm = screen.findViewById(R.id.menu_setting_checkbox_check_in_alert);
        // The check-in confirmation is on by default, so one click stores false.
        assertTrue(confirm.isChecked());
        confirm.performClick();
        assertFalse(prefs().getBoolean("SPKEY_CHECK_IN_ALERT", true));
        RadioButton onSubmission = screen.findViewById(R.id.menu_setting_radio_check_out_data_location_on_submission);
        assertFalse(onSubmission.isChecked());
        // The radio buttons map to 1 (on submission) and 0 (on creation) in
        // SPKEY_CHECK_OUT_DATE_LOCATION_TYPE.
        onSubmission.performClick();
        assertEquals(1, prefs().getInt("SPKEY_CHECK_OUT_DATE_LOCATION_TYPE", -1));
        screen.findViewById(R.id.menu_setting_radio_check_out_data_location_on_creation).performClick();
        assertEquals(0, prefs().getInt("SPKEY_CHECK_OUT_DATE_LOCATION_TYPE", -1));
        screen.findViewById(R.id.menu_setting_checkbox_location_best_accuracy).performClick();
        assertTrue(prefs().getBoolean("SPKEY_LOCATION_BEST_ACCURACY", false));
        Spinner ranges = screen.findViewById(R.id.menu_setting_spinner_customer_ranges);
        // The default range is 1 km. Selecting index 2 stores 3f, written by the spinner listener,
        // hence the wait.
        assertEquals("1 km", ranges.getSelectedItem());
        ranges.setSelection(2);
        waitUntil(() -> prefs().getFloat("SPKEY_CUSTOMER_RANGE", 0) == 3f);
        screen.onCloseButtonClicked(null);
        assertTrue(screen.isFinishing());
    }

    /** J15: the reminder distance (Done on the keyboard) is what Top gives the reminder service. */
    @Test
    public void setsTheCheckOutReminderDistance() {
        S01_01_MenuSettingActivity screen = openMenuSettings();
        EditText distance = screen.findViewById(R.id.menu_setting_edit_text_check_out_notification_unit);
        // The default reminder distance shows as 1.
        assertEquals("1", distance.getText().toString());
        distance.setText("3");
        distance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(3, prefs().getInt("SPKEY_CHECK_OUT_NOTIFICATION_DISTANCE", 0));
        // a cleared field puts the stored distance back instead of failing to parse
        distance.setText("");
        distance.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("3", distance.getText().toString());
        assertEquals(3, prefs().getInt("SPKEY_CHECK_OUT_NOTIFICATION_DISTANCE", 0));
        // Drains the services the first Top started, so the next service read below can only come
        // from the new Top.
        while (shadowOf(top).getNextStartedService() != null) { }
        // The new Top is opened from the settings screen's context and must start the reminder
        // service with the distance just saved.
        S02_01_TopActivity again = open(S02_01_TopActivity.class, new Intent(screen, S02_01_TopActivity.class));
        // A one-element array holds the intent, because the lambda can only capture effectively
        // final locals.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(again).getNextStartedService()) != null);
        Intent service = started[0];
        assertEquals(CheckOutNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals(3, service.getIntExtra(CheckOutNotificationService.EXTRA_KEY_NOTIFICATION_INTERVAL, 0));
    }

    /** J16: clear, then save the report formats for offline use (each format's meta info fetched). */
    @Test
    public void savesAndClearsReportFormats() {
        S01_01_MenuSettingActivity screen = openMenuSettings();
        File formats = new File(RuntimeEnvironment.getApplication().getFilesDir(), "formatList.dat");
        // Clearing first guarantees no format file exists, and it shows the clear-done alert.
        screen.onClearReportFormatsButtonClicked(null);
        assertFalse(formats.exists());
        assertEquals(screen.getString(R.string.menu_setting_clear_format_list), alertText());
        // Counting from the current total isolates the meta info calls made by the save. The stub
        // serves two formats, so two more calls are expected.
        int before = calls(server, "ws_get_report_meta_info");
        screen.onSaveReportFormatsButtonClicked(null);
        waitUntil(() -> screen.getString(R.string.menu_setting_success_format_list).equals(alertText()));
        assertTrue(formats.exists());
        assertEquals(before + 2, calls(server, "ws_get_report_meta_info"));
        // The saved file holds one map per format, two here, and each map carries a label key.
        java.util.List<?> saved = (java.util.List<?>) com.jalnovan.android.common.CRMFileManager.unarchiveObjectFromFilesDir("formatList.dat");
        assertEquals(2, saved.size());
        assertTrue(((java.util.Map<?, ?>) saved.get(0)).containsKey("label"));
    }

    /** J16 failure: the server cannot be reached → the error alert, nothing saved. */
    @Test
    public void savingFormatsWithoutTheServerAlerts() {
        S01_01_MenuSettingActivity screen = openMenuSettings();
        // The clear removes any file from earlier loads, so the assert below shows that the failed
        // save wrote nothing.
        screen.onClearReportFormatsButtonClicked(null);
        server.stop();
        screen.onSaveReportFormatsButtonClicked(null);
        waitUntil(() -> screen.getString(R.string.menu_setting_error_format_list).equals(alertText()));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "formatList.dat").exists());
    }
}
