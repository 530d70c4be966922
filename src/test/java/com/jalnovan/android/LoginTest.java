/*
 * Drives the login screen against a stub server started for each test. A good login opens Top and
 * stores the ID. A wrong password, a blank one, an unreachable server and maintenance each show
 * their own error text. A valid session resumes without typing, the help and privacy links open
 * the browser, and the crash-report question is asked once and its answer stored. Checks wait on
 * the server's request log and on the screen's tasks ending, because the login's calls finish
 * later than the click.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.open;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static com.jalnovan.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalnovan.android.common.CRMSystemPropertyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A new stub server for each test; its requests() list holds the service names called, which
     * the tests search.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppFlags();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Stops the server, then drains the app's background tasks so none carries over into the
        // next test.
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /**
     * Reads the login screen's error line; an empty string means no error has been shown yet,
     * which the waits rely on.
     */
    private static String error(S00_01_LoginActivity screen) {
        return ((TextView) screen.findViewById(R.id.login_text_error_message)).getText().toString();
    }

    @Test
    public void logsInWithIdAndPasswordAndOpensTop() {
        S00_01_LoginActivity screen = login("user01", "pass01");
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_01_TopActivity.class.getName(), next.getComponent().getClassName());
        // The ID typed is kept in the app's shared preferences under SPKEY_LOGIN_ID.
        assertEquals("user01", CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_ID", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        S00_01_LoginActivity screen = login("user01", "wrong");
        // the login's answer handled (the text is set when the login task ends)
        waitUntil(() -> server.requests().contains("ws_login") && AppTestSupport.tasksEnded(screen) && error(screen).length() > 0);
        // The shown text is also the assertion message, so a failure prints what the screen
        // displayed.
        assertTrue(error(screen), error(screen).contains("パスワード"));
        // The wrong password must not leave the login screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordShowsTheAppsMessageAndSendsNothing() {
        // A password of spaces alone counts as empty: the app's own message shows, and no ws_login
        // request is sent.
        S00_01_LoginActivity screen = login("user01", "  ");
        assertEquals(screen.getString(R.string.login_error_no_input), error(screen).trim());
        assertTrue(!server.requests().contains("ws_login"));
    }

    @Test
    public void unreachableServerShowsAnErrorText() {
        // The server is stopped before the login, so every call the screen makes fails to connect.
        server.stop();
        S00_01_LoginActivity screen = login("user01", "pass01");
        waitUntil(() -> AppTestSupport.tasksEnded(screen) && error(screen).length() > 0);
        // The communication-error text is formatted with the login error title as its argument.
        assertEquals(screen.getString(R.string.communication_error_server, screen.getString(R.string.login_error_title)), error(screen));
    }

    @Test
    public void maintenanceShowsTheMaintenanceText() {
        server.maintenance = true;
        S00_01_LoginActivity screen = login("user01", "pass01");
        // the session check already shows this text: wait for the login's own answer
        waitUntil(() -> AppTestSupport.tasksEnded(screen) && error(screen).length() > 0);
        assertEquals(screen.getString(R.string.communication_error_maintenance), error(screen));
    }

    /** J02: a later start of the app finds the still-valid session and goes to Top without typing. */
    @Test
    public void resumesAValidSessionAutomatically() {
        // A first login creates the session; opening the login screen again with a plain intent
        // stands for a later start of the app.
        waitForNextStarted(login("user01", "pass01"));
        S00_01_LoginActivity again = open(S00_01_LoginActivity.class, new Intent());
        Intent next = waitForNextStarted(again);
        assertEquals(S02_01_TopActivity.class.getName(), next.getComponent().getClassName());
        // The resume goes through the session-data request.
        assertTrue(server.requests().contains("ws_get_session_data"));
    }

    /** J03: the help and privacy-policy links open their pages in the browser. */
    @Test
    public void opensHelpAndPrivacyPolicy() {
        S00_01_LoginActivity screen = AppTestSupport.open(S00_01_LoginActivity.class, new Intent());
        // Each click starts a view intent; getNextStartedActivity takes them in order, so the
        // second call sees the privacy-policy intent.
        screen.findViewById(R.id.login_text_help).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(screen.getString(R.string.app_help_url), help.getDataString());
        screen.findViewById(R.id.login_text_privacy_policy).performClick();
        assertEquals(screen.getString(R.string.privacy_policy_url), shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** J04: first start asks about crash reports (Cancel → 0); Settings' checkbox turns them on; OK on a new ask starts the reporter. */
    @Test
    public void asksForCrashReportConsent() {
        S00_01_LoginActivity screen = AppTestSupport.open(S00_01_LoginActivity.class, new Intent());
        android.app.AlertDialog ask = AppTestSupport.shownAlert(screen.getString(R.string.alert_crash_report_setting));
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the button posted on the main looper before the preference is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CRASH_REPORT", -1));
        // Counts the dialogs shown so far, so the loop below looks only at those the second start
        // shows.
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        AppTestSupport.open(S00_01_LoginActivity.class, new Intent());
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs().subList(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size())) {
            assertTrue(!(d instanceof android.app.AlertDialog) || shadowOf((android.app.AlertDialog) d).getMessage() == null
                    || !screen.getString(R.string.alert_crash_report_setting).equals(shadowOf((android.app.AlertDialog) d).getMessage().toString()));   // asked once only
        }

        // Opens Settings as the Settings button would; the intent this starts is handed to open().
        screen.onSettingButtonClicked(null);
        S00_01_SettingActivity settings = AppTestSupport.open(S00_01_SettingActivity.class, shadowOf(screen).getNextStartedActivity());
        settings.findViewById(R.id.setting_checkbox_crash_report).performClick();
        assertEquals(1, CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CRASH_REPORT", -1));

        // Removing the stored answer makes the next start ask again.
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().remove("SPKEY_CRASH_REPORT").commit();
        S00_01_LoginActivity third = AppTestSupport.open(S00_01_LoginActivity.class, new Intent());
        android.app.AlertDialog again = AppTestSupport.shownAlert(third.getString(R.string.alert_crash_report_setting));
        again.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_CRASH_REPORT", -1));
        // Consenting also starts the crash-report library.
        assertTrue(io.fabric.sdk.android.Fabric.isInitialized());
    }
}
