/*
 * Robolectric tests for the settings screen opened from the login screen, run against a StubServer
 * on port 8080. They check what the screen writes to the app's shared preferences, which requests
 * reach the stub server, and which alerts appear. setUp seeds the server keys before any screen
 * opens, and tearDown stops the server and drains background tasks so that no work leaks into the
 * next test. Every test reaches the screen through openSettings, which follows the activity the
 * login screen starts.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.CRMTimeZone;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S00_01_SettingTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetAppFlags();
        // The server returned by startServer is stopped straight away. The tests use the one
        // started below, which they keep in the field so they can stop it or edit its store.
        startServer().stop();
        // the settings screen writes the chosen server (the only entry: localhost:8080) as soon as it opens
        server = StubServer.start(8080);
        // commit writes synchronously, so both keys already point at the stub server when the
        // screen first reads them.
        prefs().edit().putString("SPKEY_SERVER_IP", "localhost:8080").putString("SPKEY_BUSINESS_CARD_SERVER_IP", "localhost:8080").commit();
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    private static SharedPreferences prefs() {
        return CRMSystemPropertyUtil.getCRMSharedPreference();
    }

    /**
     * Returns an empty string when no alert has been shown, so callers can compare or call
     * length() without a null check.
     */
    private static String alertText() {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    /** Login → Settings button → the settings screen. */
    private S00_01_SettingActivity openSettings() {
        // The Settings handler is called directly with a throwaway View. getNextStartedActivity
        // consumes the intent it recorded, and the screen is opened from that same intent.
        S00_01_LoginActivity login = open(S00_01_LoginActivity.class, new Intent());
        login.onSettingButtonClicked(new View(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(S00_01_SettingActivity.class.getName(), next.getComponent().getClassName());
        return open(S00_01_SettingActivity.class, next);
    }

    @Test
    public void choosesTheTimeZoneAndReloadsTheList() {
        S00_01_SettingActivity screen = openSettings();
        Spinner zones = screen.findViewById(R.id.setting_spinner_time_zone);
        // The spinner is filled asynchronously from ws_get_time_zone_list, so the test waits for
        // all three stub zones.
        waitUntil(() -> zones.getCount() >= 3);
        // sorted by UTC offset: New York (-5), UTC (0), Tokyo (+9); the default zone is selected
        assertEquals("America/New_York", ((CRMTimeZone) zones.getItemAtPosition(0)).getTimeZone());
        assertEquals("Asia/Tokyo", ((CRMTimeZone) zones.getSelectedItem()).getTimeZone());
        // Position 1 is UTC after the offset sort. The preference is written by the selection
        // listener, hence the wait.
        zones.setSelection(1);
        waitUntil(() -> "UTC".equals(prefs().getString("SPKEY_TIME_ZONE", null)));

        // With one zone removed from the stub store, the reload must shrink the list to two. That
        // makes two ws_get_time_zone_list calls in all: one on open and one on reload.
        server.store().timeZones.remove(0);
        screen.onReloadTimeZoneButtonClicked(null);
        waitUntil(() -> zones.getCount() == 2);
        assertEquals(2, server.requests().stream().filter("ws_get_time_zone_list"::equals).count());
    }

    @Test
    public void failedTimeZoneFetchAlertsAndLogsOut() {
        // With the server down before the screen opens, the opening time zone fetch fails. Its
        // alert's positive button must lead back to the login screen.
        server.stop();
        S00_01_SettingActivity screen = openSettings();
        AlertDialog alert = shownAlert(screen.getString(R.string.communication_error_logout));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(S00_01_LoginActivity.class.getName(), waitForNextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void configuresSsoAndCopiesTheAppUuid() {
        // The SAML field is given surrounding spaces, and Close must store it trimmed to idp01.
        S00_01_SettingActivity screen = openSettings();
        ((EditText) screen.findViewById(R.id.setting_edit_text_saml)).setText("  idp01  ");
        ((CheckBox) screen.findViewById(R.id.setting_checkbox_robot_id)).performClick();
        // The fetch button is visible before the fetch, and the test expects it hidden once a UUID
        // is shown.
        Button get = screen.findViewById(R.id.setting_button_get_app_uuid);
        assertEquals(View.VISIBLE, get.getVisibility());
        get.performClick();
        TextView uuid = screen.findViewById(R.id.setting_text_app_uuid);
        waitUntil(() -> uuid.getVisibility() == View.VISIBLE);
        // the screen writes the text 500 ms after showing the field (its own delayed post)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil(() -> uuid.getText().length() > 0);
        String stored = prefs().getString("SPKEY_APP_UUID", "");
        // The stored UUID must be the first entry of the stub store's applicationUuids, and the
        // field must show the same value.
        assertEquals(server.store().applicationUuids.get(0), stored);
        assertEquals(stored, uuid.getText().toString());
        assertEquals(View.GONE, get.getVisibility());
        // Tapping the shown UUID copies it to the clipboard, and the test reads it back from the
        // primary clip.
        uuid.performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(stored, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Close saves the form: the trimmed SAML value and robot ID 1 for the checked box. Then
        // the screen finishes.
        screen.onCloseButtonClicked(null);
        assertEquals("idp01", prefs().getString("SPKEY_SAML_PARAM", null));
        assertEquals(1, prefs().getInt("SPKEY_ROBOT_ID", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedAppUuidFetchAlertsAndLogsOut() {
        S00_01_SettingActivity screen = openSettings();
        // Waiting for the time zone list lets the opening fetch succeed first. Otherwise its own
        // failure would raise the same logout alert and hide what the UUID fetch does.
        waitUntil(() -> ((Spinner) screen.findViewById(R.id.setting_spinner_time_zone)).getCount() > 0);
        server.stop();
        screen.findViewById(R.id.setting_button_get_app_uuid).performClick();
        // the fetch's own end (the login screen's crash-report question is an alert too)
        waitUntil(() -> tasksEnded(screen) && (shadowOf(screen).peekNextStartedActivity() != null || alertText().length() > 0));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.communication_error_logout), String.valueOf(shadowOf(alert).getMessage()));
        // A failed fetch leaves the stored app UUID empty.
        assertEquals("", prefs().getString("SPKEY_APP_UUID", ""));
    }

    /** J07: the server list (one entry here) → the four server keys. */
    @Test
    public void choosesTheServer() {
        // With no stored server name, the spinner must still select the single entry, Local
        // server.
        prefs().edit().remove("SPKEY_SERVER_NAME").commit();
        S00_01_SettingActivity screen = openSettings();
        Spinner servers = screen.findViewById(R.id.setting_spinner_server);
        assertEquals("Local server", servers.getSelectedItem());
        // Selecting the entry writes four keys: the name, both IP keys and the Japanese name.
        servers.setSelection(0);
        waitUntil(() -> "Local server".equals(prefs().getString("SPKEY_SERVER_NAME", null)));
        assertEquals("localhost:8080", prefs().getString("SPKEY_SERVER_IP", null));
        assertEquals("localhost:8080", prefs().getString("SPKEY_BUSINESS_CARD_SERVER_IP", null));
        assertEquals("ローカルサーバー", prefs().getString("SPKEY_SERVER_NAME_JP", null));
    }

    /** J10: max customers (10-1000, checked on Close) and the timeout in seconds (clamped). */
    @Test
    public void setsLimits() {
        // Limits are checked on Close. A max of 5 is below the lower bound of 10, so the screen
        // alerts, stays open and puts 100 back in the field.
        S00_01_SettingActivity screen = openSettings();
        EditText max = screen.findViewById(R.id.setting_edit_text_customer_max_number);
        EditText timeout = screen.findViewById(R.id.setting_edit_text_connection_timeout_unit);
        max.setText("5");
        screen.onCloseButtonClicked(null);
        assertEquals(screen.getString(R.string.setting_error_lower_customer_max_number), alertText());
        assertFalse(screen.isFinishing());
        assertEquals("100", max.getText().toString());
        // The alert is dismissed so that the next Close is judged on its own.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        max.setText("250");
        // The timeout is typed in seconds and stored in milliseconds, so 45 becomes 45000.
        timeout.setText("45");
        screen.onCloseButtonClicked(null);
        assertTrue(screen.isFinishing());
        assertEquals(250, prefs().getInt("SPKEY_CUSOMER_MAX_NUMBER", 0));
        assertEquals(45000, prefs().getInt("SPKEY_TIME_OUT_MSEC", 0));

        // A fresh login and settings screen reads the saved values back, so the field shows 45.
        S00_01_SettingActivity again = openSettings();
        EditText timeout2 = again.findViewById(R.id.setting_edit_text_connection_timeout_unit);
        assertEquals("45", timeout2.getText().toString());
        timeout2.setText("5");
        // Done on the keyboard saves without Close. A value of 5 is raised to 30, which is stored
        // as 30000 ms and written back into the field.
        timeout2.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(30000, prefs().getInt("SPKEY_TIME_OUT_MSEC", 0));
        assertEquals("30", timeout2.getText().toString());
    }

    /** J11: Clear saved data drops the unsent queue and the check-in. */
    @Test
    public void clearsSavedData() throws Exception {
        java.io.File queue = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "resendOperation.dat");
        // An empty archived list is enough to create the unsent queue file.
        com.jalnovan.android.common.CRMFileManager.archiveObjectToFilesDir(new java.util.ArrayList<>(), "resendOperation.dat");
        // Setting a report UUID and a check-in report type makes isCheckedIn true, which the
        // assert confirms before the clear.
        prefs().edit().putString("SPKEY_REPORT_UUID", "r-1").putInt("SPKEY_CHECK_IN_REPORT_TYPE_ID", 1).commit();
        assertTrue(queue.exists() && CRMSystemPropertyUtil.isCheckedIn());
        S00_01_SettingActivity screen = openSettings();
        // Clearing must delete the queue file and end the check-in state.
        screen.onClearSavedDataButtonClicked(null);
        assertFalse(queue.exists());
        assertFalse(CRMSystemPropertyUtil.isCheckedIn());
    }

    /** J12: the licence opens full screen; Back closes it before leaving the screen. */
    @Test
    public void showsTheLicence() {
        S00_01_SettingActivity screen = openSettings();
        // Tapping the licence text shows a PopupWindow. The first Back only dismisses it, and the
        // second one finishes the screen.
        screen.findViewById(R.id.setting_text_license).performClick();
        android.widget.PopupWindow window = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        screen.onBackPressed();
        assertFalse(window.isShowing());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
