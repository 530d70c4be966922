/*
 * Runs the login screen in SSO mode against the stub server, which also answers as the identity
 * provider. It covers the web sign-in in a WebView, the sign-in through the robot-ID app and its
 * return link, and the alert for a missing App UUID. The tests act as the device and the other app
 * themselves: they fetch the start URL, take the session cookie from its answer, then hand the
 * cookie to the app through the cookie store or the return URL.
 */
package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.jalnovan.android.common.CRMSystemPropertyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class S00_01_SSOLoginTest {
    /**
     * The user UUID the app should store after either sign-in as user02 succeeds.
     */
    static final String USER02 = "a1000000-0000-4000-8000-000000000002";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetAppFlags();
        server = startServer();
        // The SAML parameter and the App UUID become the saml2 and application_uuid values of the
        // SSO start URL.
        CRMSystemPropertyUtil.getCRMSharedPreference().edit()
                .putString("SPKEY_SAML_PARAM", "user02").putString("SPKEY_APP_UUID", "app-uuid-1").commit();
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.drainBackgroundTasks();
    }

    /** The identity provider's sign-in as a browser does it: GET the start URL, keep the session cookie it sets. */
    private static String signInAtIdp(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location and Set-Cookie headers can be
        // read directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals("/home/index", c.getHeaderField("Location"));
        // Keeps only the cookie's name=value, the part before the first ';': "SID=abc; Path=/"
        // gives "SID=abc".
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** Login (SSO mode: ID and password disabled) → Login button → the SSO screen. */
    private S00_01_SSOLoginActivity startSso(S00_01_LoginActivity login) {
        // A disabled ID field is how SSO mode shows on the login screen.
        assertFalse(((EditText) login.findViewById(R.id.login_text_id)).isEnabled());
        // Login is pressed only after the screen's own session check has ended.
        waitUntil(() -> sessionCheckDone(login));
        login.onLoginButtonClicked(null);
        Intent next = waitForNextStarted(login);
        assertEquals(S00_01_SSOLoginActivity.class.getName(), next.getComponent().getClassName());
        return open(S00_01_SSOLoginActivity.class, next);
    }

    /** J05: the web sign-in ends on /home/index; its cookie becomes the app's session and Login goes on to Top. */
    @Test
    public void signsInThroughWebSso() throws Exception {
        // The controller is kept so the login screen can be paused and resumed once the SSO screen
        // finishes.
        ActivityController<S00_01_LoginActivity> loginScreen = Robolectric.buildActivity(S00_01_LoginActivity.class).setup();
        S00_01_SSOLoginActivity sso = startSso(loginScreen.get());
        WebView web = sso.findViewById(R.id.setting_webview);
        String start = shadowOf(web).getLastLoadedUrl();
        // The start URL names the host as localhost, while the server listens on 127.0.0.1.
        assertEquals("http://" + server.host().replace("127.0.0.1", "localhost") + "/crm?saml2=user02&application_uuid=app-uuid-1", start);

        // the WebView (device): follows the IdP, stores its cookie and starts the home page
        String cookie = signInAtIdp(start);
        // Keeps everything before /crm, so only the path changes, to /home/index.
        String home = start.substring(0, start.indexOf("/crm")) + "/home/index";
        android.webkit.CookieManager.getInstance().setCookie(home, cookie);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starting the home page is what makes the SSO screen take the cookie and finish.
        client.onPageStarted(web, home, null);
        assertTrue(sso.isFinishing());

        // Coming back to the login screen makes it go on with the new session to Top.
        loginScreen.pause().resume();
        Intent top = waitForNextStarted(loginScreen.get());
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(USER02, CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_USER_UUID", null));
    }

    /** J06: a robot-ID page → asked once → the robot-ID app is launched; its return link carries the cookie → Top. */
    @Test
    public void signsInThroughTheRobotIdApp() throws Exception {
        S00_01_SSOLoginActivity sso = startSso(open(S00_01_LoginActivity.class, new Intent()));
        WebView web = sso.findViewById(R.id.setting_webview);
        String start = shadowOf(web).getLastLoadedUrl();
        // A finished page under /robotid/ stands for the robot-ID page and brings up the question.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://idp.example.com/robotid/start");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sso.getString(R.string.sso_login_alert_run_app), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Yes is remembered as SPKEY_ROBOT_ID = 1.
        assertEquals(1, CRMSystemPropertyUtil.getCRMSharedPreference().getInt("SPKEY_ROBOT_ID", -1));
        Intent robot = shadowOf(sso).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, robot.getAction());
        assertTrue(robot.getDataString().startsWith("robotid://login?param="));
        // The part after "param=" is parsed as JSON carrying the start URL and the app's return
        // scheme.
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(
                robot.getDataString().substring("robotid://login?param=".length())).getAsJsonObject();
        assertEquals(start, json.get("sso_begin_url").getAsString());
        assertEquals("jalnovan://home", json.get("url_scheme").getAsString());

        // the robot-ID app (another app): signs in at sso_begin_url and returns to the app's URL scheme with the cookie
        String cookie = signInAtIdp(start);
        // The return link carries the cookie in its cookie query value, as the robot-ID app would
        // send it.
        S00_01_LoginActivity login = open(S00_01_LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jalnovan://home?cookie=" + cookie)));
        Intent top = waitForNextStarted(login);
        assertEquals(S02_01_TopActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(USER02, CRMSystemPropertyUtil.getCRMSharedPreference().getString("SPKEY_LOGIN_USER_UUID", null));
    }

    /** J05 without an App UUID: alert, then back to Login. */
    @Test
    public void ssoWithoutAppUuidAlertsAndLogsOut() {
        // With the App UUID removed, opening the SSO screen shows the no-App-UUID alert.
        CRMSystemPropertyUtil.getCRMSharedPreference().edit().remove("SPKEY_APP_UUID").commit();
        S00_01_SSOLoginActivity sso = startSso(open(S00_01_LoginActivity.class, new Intent()));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sso.getString(R.string.sso_login_error_no_app_uuid), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the alert leads back to the login screen.
        assertEquals(S00_01_LoginActivity.class.getName(), waitForNextStarted(sso).getComponent().getClassName());
    }
}
