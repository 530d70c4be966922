/*
 * Robolectric tests of what every screen inherits from BaseActivity: the version-update prompt,
 * keeping and resending a punch that failed, the custom action bar's back and Top navigation, and
 * the location-permission request. Each test starts with cleared process-wide flags and a fresh
 * StubServer. Each ends by stopping that server and draining AsyncTask's serial executor, so no
 * queued work runs into the next test.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import stubserver.StubServer;

/** What every screen shares (common/BaseActivity): version check, resend, resend prompt, action bar, permissions. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * A new server per test; its store is edited before screens load, and its request list records
     * each call key.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // BaseActivity's static flags outlive a test within the JVM, so they are cleared before
        // any screen is built.
        resetAppFlags();
        server = startServer();
    }

    @After
    public void tearDown() {
        // The server is stopped before the drain, as drainBackgroundTasks expects; the drain waits
        // up to 30 s for queued tasks.
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /**
     * Idling the main looper after the click lets its handlers run (started activities, new
     * dialogs) before the test checks them.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts StubServer calls with the key, e.g. 1 after one ws_single_operation request.
     */
    private long calls(String key) {
        return server.requests().stream().filter(key::equals).count();
    }

    /** J104: a newer version on the server → the update prompt; OK opens the store page, Cancel leaves the app. */
    @Test
    public void newerVersionPromptsForTheUpdate() {
        // The server's Mobile version is set so the login screen's version check finds a newer one
        // and shows the update prompt.
        server.store().settings.put("Mobile", "1.8.1.0");
        S00_01_LoginActivity login = open(S00_01_LoginActivity.class, new Intent());
        AlertDialog prompt = shownAlert(login.getString(R.string.alert_version_up_confirm));
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        // OK opens the market details page for the app's package.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals("market://details?id=com.jalnovan.android", store.getDataString());

        // A fresh login screen shows the prompt again; Cancel starts the login activity with an
        // exit intent, and a screen built from that intent finishes at once.
        S00_01_LoginActivity again = open(S00_01_LoginActivity.class, new Intent());
        press(shownAlert(again.getString(R.string.alert_version_up_confirm)), AlertDialog.BUTTON_NEGATIVE);
        Intent exit = shadowOf(again).getNextStartedActivity();
        assertEquals(S00_01_LoginActivity.class.getName(), exit.getComponent().getClassName());
        S00_01_LoginActivity last = open(S00_01_LoginActivity.class, exit);
        assertTrue(last.isFinishing());
    }

    /** J106 + J105: a "now" punch that could not be sent (no address from the device) is kept on OK,
     *  shown on the Resend button, and sent by it later; Cancel drops a kept punch. */
    @Test
    public void keepsAFailedSendAndResendsItLater() {
        // openTop logs in as user01 and returns only after Top's own load flags and tasks have
        // ended.
        S02_01_TopActivity top = openTop(server);
        // on duty first (the work start is sent with an address)
        address("1-9-1 Marunouchi, Chiyoda, Tokyo");
        android.widget.SeekBar bar = top.findViewById(R.id.top_seekbar_working);
        bar.setProgress(10);
        // The slider is released through the listener method, as the end of a drag would be; the
        // punch then waits for a fix delivered to the activity's LocationCallback.
        top.onStopTrackingTouch(bar);
        deliverLocation(top, 35.6810, 139.7670);
        // Waits for Top's reload of today's operations, so the next tap starts from a settled
        // screen.
        waitUntil(() -> calls("ws_get_operation_list_today") == 1 && topLoaded(top));

        // An empty Geocoder answer leaves the next punch without an address, so it cannot be sent
        // and the resend prompt appears.
        DeviceGeocoder.setFromLocation(java.util.List.of());
        top.findViewById(R.id.top_button_now).performClick();
        deliverLocation(top, 35.6811, 139.7671);
        // OK keeps the punch: the save alert shows, nothing reaches ws_single_operation, Resend
        // shows a count of 1 and resendOperation.dat is written.
        press(shownAlert(top.getString(R.string.alert_resend_confirm)), AlertDialog.BUTTON_POSITIVE);
        shownAlert(top.getString(R.string.alert_save_operation));
        assertEquals(0, calls("ws_single_operation"));
        Button resend = top.findViewById(R.id.top_button_resend);
        assertEquals(top.getString(R.string.top_button_resend, 1), resend.getText().toString());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "resendOperation.dat").exists());

        // a second one, declined: it is dropped
        top.findViewById(R.id.top_button_now).performClick();
        deliverLocation(top, 35.6811, 139.7671);
        // Cancel drops this punch, so the count stays at 1.
        press(shownAlert(top.getString(R.string.alert_resend_confirm)), AlertDialog.BUTTON_NEGATIVE);
        shownAlert(top.getString(R.string.alert_cancel_operation));
        assertEquals(top.getString(R.string.top_button_resend, 1), resend.getText().toString());

        // J105: the device has an address again; Resend sends the kept punch (retry), geocoded now
        address("1-9-1 Marunouchi, Chiyoda, Tokyo");
        // Resend sends the kept punch once, and the button hides when nothing is left to send.
        resend.performClick();
        waitUntil(() -> calls("ws_single_operation") == 1 && resend.getVisibility() != android.view.View.VISIBLE && topLoaded(top));
        // The store's last operation is the one just sent: its type, its retry flag and the
        // address geocoded at resend time are checked, as is the notification the resend posts.
        Map<String, Object> sent = server.store().operations.get(server.store().operations.size() - 1);
        assertEquals(5L, ((Number) sent.get("OperationType")).longValue());
        assertEquals("1", sent.get("RetryFlag"));
        assertEquals("1-9-1 Marunouchi, Chiyoda, Tokyo", sent.get("Address"));
        NotificationManager nm = top.getSystemService(NotificationManager.class);
        assertEquals(top.getString(R.string.notification_resend_title),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
    }

    /** J108: the action bar's left button goes back; its long-press menu goes back or to Top. */
    @Test
    public void actionBarGoesBackOrToTop() {
        // The setting button starts the settings screen, which is built from that started intent.
        S00_01_LoginActivity login = open(S00_01_LoginActivity.class, new Intent());
        login.onSettingButtonClicked(null);
        S00_01_SettingActivity settings = open(S00_01_SettingActivity.class, shadowOf(login).getNextStartedActivity());
        android.view.View left = settings.getActionBar().getCustomView().findViewById(R.id.common_action_bar_button_left);
        assertEquals(settings.getString(R.string.label_s00_01_setting),
                ((android.widget.TextView) settings.getActionBar().getCustomView().findViewById(R.id.common_action_bar_text_title)).getText().toString());
        // The left action-bar button finishes the screen, as back would.
        left.performClick();
        assertTrue(settings.isFinishing());

        // A second settings screen is used for the long-press menu entries.
        S00_01_SettingActivity other = open(S00_01_SettingActivity.class, new Intent(login, S00_01_SettingActivity.class));
        other.onContextItemSelected(new RoboMenuItem(R.id.common_action_bar_menu_top));
        Intent top = shadowOf(other).getNextStartedActivity();
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TOP, screens above an existing Top are closed instead of a new
        // Top being stacked.
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        other.onContextItemSelected(new RoboMenuItem(R.id.common_action_bar_menu_back));
        assertTrue(other.isFinishing());
    }

    /** J109: Login asks for location access; without it a screen that needs a fix offers the location settings. */
    @Test
    public void asksForLocationAccess() {
        // Permissions are denied before Login is built, so Login's start requests them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        S00_01_LoginActivity login = open(S00_01_LoginActivity.class, new Intent());
        assertTrue(java.util.Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Top is built from the login's next intent; without location access, it offers the
        // location settings.
        S02_01_TopActivity top = open(S02_01_TopActivity.class, waitForNextStarted(login("user01", "pass01")));
        AlertDialog offer = shownAlert(top.getString(R.string.alert_location_setting));
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent next = null;
        // Drains every started intent and keeps the last one with the location-settings action,
        // since other intents may be queued before it.
        for (Intent i; (i = shadowOf(top).getNextStartedActivity()) != null; ) if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction())) next = i;
        assertNotNull(next);
    }
}
