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
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppFlags();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String error(S00_01_LoginActivity screen) {
        return ((TextView) screen.findViewById(R.id.login_text_error_message)).getText().toString();
    }

    @Test
    public void logsInWithIdAndPasswordAndOpensTop() {
        S00_01_LoginActivity screen = login("user01", "pass01");
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_01_TopActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("user01", CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_ID", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        S00_01_LoginActivity screen = login("user01", "wrong");
        waitUntil(() -> server.requests().contains("ws_login") && error(screen).length() > 0);
        assertTrue(error(screen), error(screen).contains("パスワード"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordShowsTheAppsMessageAndSendsNothing() {
        S00_01_LoginActivity screen = login("user01", "  ");
        assertEquals(screen.getString(R.string.login_error_no_input), error(screen).trim());
        assertTrue(!server.requests().contains("ws_login"));
    }

    @Test
    public void unreachableServerShowsAnErrorText() {
        server.stop();
        S00_01_LoginActivity screen = login("user01", "pass01");
        waitUntil(() -> error(screen).length() > 0);
        assertEquals(screen.getString(R.string.communication_error_server, screen.getString(R.string.login_error_title)), error(screen));
    }

    @Test
    public void maintenanceShowsTheMaintenanceText() {
        server.maintenance = true;
        S00_01_LoginActivity screen = login("user01", "pass01");
        waitUntil(() -> error(screen).length() > 0);
        assertEquals(screen.getString(R.string.communication_error_maintenance), error(screen));
    }

    /** J02: a later start of the app finds the still-valid session and goes to Top without typing. */
    @Test
    public void resumesAValidSessionAutomatically() {
        waitForNextStarted(login("user01", "pass01"));
        S00_01_LoginActivity again = open(S00_01_LoginActivity.class, new Intent());
        Intent next = waitForNextStarted(again);
        assertEquals(S02_01_TopActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests().contains("ws_get_session_data"));
    }
}
