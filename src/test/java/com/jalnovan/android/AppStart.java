/*
 * Launches the app under Robolectric the way a device would, and prints each screen it reaches.
 * AppTestSupport starts StubServer, then the package's MAIN/LAUNCHER intent is resolved to its
 * activity class, which is built and has its visible text views dumped to stdout. If that screen
 * is the login activity, the test logs in with the login.id and login.password system properties,
 * defaulting to the seeded user. It then builds the activity the login starts, waits for its tasks
 * (and, for Top, its data load) to end, and prints it too. The server is stopped in finally,
 * whatever step fails.
 */
package com.jalnovan.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the app in its host: the stand-in servers, then the launcher activity the manifest names,
 * and prints the screen shown; then logs in as the seeded user and prints the next screen.
 * Run with {@code mvn -B test -Dtest=AppStart} (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = AppTestSupport.startServer();
        try {
            // setPackage limits the query to this app, so get(0) is its own launcher; an empty
            // result would throw IndexOutOfBoundsException.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0).get(0);
            // asSubclass throws ClassCastException if the resolved class is not an Activity.
            Class<? extends Activity> type =
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the layout is
            // inflated before print walks it.
            Activity screen = Robolectric.buildActivity(type, main).setup().get();
            print(screen);

            // Only the login screen leads on; any other launcher screen is printed and the run
            // ends.
            if (screen instanceof S00_01_LoginActivity) {
                Activity login = AppTestSupport.login(System.getProperty("login.id", "user01"),
                        System.getProperty("login.password", "pass01"));
                // Waits (up to 60 s, then fails) until the login screen starts its next activity;
                // that intent names the class to build.
                Intent next = AppTestSupport.waitForNextStarted(login);
                Activity top = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                // the screen that follows is printed once its own load has ended
                AppTestSupport.waitUntil(() -> AppTestSupport.tasksEnded(top)
                        && (!(top instanceof S02_01_TopActivity) || AppTestSupport.topLoaded((S02_01_TopActivity) top)));
                print(top);
            }
        } finally {
            // Runs even when a step throws, so the server's port is released.
            server.stop();
        }
    }

    /**
     * Prints a header with the activity's class, then walks the decor view tree depth-first.
     */
    private static void print(Activity screen) {
        System.out.println("=== " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without a positive id print an empty name column.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            // An empty text view without a hint is left out; a set hint follows the text in
            // brackets.
            if (text.getText().length() > 0 || text.getHint() != null) {
                System.out.println(String.format("  %-14s %-32s %s%s", view.getClass().getSimpleName(), name,
                        text.getText(), text.getHint() != null ? "  [" + text.getHint() + "]" : ""));
            }
        }
        // Buttons and EditTexts are TextViews and print as such; groups recurse into each child in
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
