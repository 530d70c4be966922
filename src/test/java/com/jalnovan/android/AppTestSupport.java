package com.jalnovan.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalnovan.android.common.CRMSystemPropertyUtil;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the screen tests: starts the stand-in servers in-process and drives the login screen. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in servers on a free port and points the app's server settings at them. */
    public static StubServer startServer() throws Exception {
        // an earlier test's screens may still have work queued: let it end before this test starts
        drainBackgroundTasks();
        resetAppFlags();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device's network: one validated, unrestricted connection
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        StubServer server = StubServer.start(0);
        String host = "localhost:" + server.port();
        CRMSystemPropertyUtil.getCRMSharedPreference().edit()
                .putString("SPKEY_SERVER_IP", host)
                .putString("SPKEY_BUSINESS_CARD_SERVER_IP", host)
                .commit();
        return server;
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent waitForNextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the launcher screen, logs in as the given user and returns the login screen. */
    public static S00_01_LoginActivity login(String id, String password) {
        S00_01_LoginActivity login = Robolectric.buildActivity(S00_01_LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // tap Login once the screen's own session check is over: a check finishing after the login would
        // clear the new session's cookie (the version check can hide the shared progress dialog before it ends)
        waitUntil(() -> sessionCheckDone(login));
        ((EditText) login.findViewById(R.id.login_text_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_text_password)).setText(password);
        login.onLoginButtonClicked(new View(login));
        return login;
    }

    /** Starts the activity of the intent (as the app would) and returns it once created and resumed. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
    /**
     * The time (UTC, as the stand-in stores it) that a test means by "minutesAgo (at most 180) minutes ago, today":
     * now less those minutes or, where that is earlier, 180 - minutesAgo seconds after Tokyo's midnight, so that
     * it stays inside today (Tokyo) in the same order (in the day's first three minutes it may lie ahead of now).
     */
    public static String todayMinutesAgo(int minutesAgo) {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Asia/Tokyo"));
        java.time.ZonedDateTime ago = now.minusMinutes(minutesAgo);
        java.time.ZonedDateTime early = now.truncatedTo(java.time.temporal.ChronoUnit.DAYS).plusSeconds(180 - minutesAgo);
        return (ago.isAfter(early) ? ago : early).withZoneSameInstant(java.time.ZoneOffset.UTC).format(stubserver.Store.DATE_TIME);
    }
    /** Puts into the stand-in's store a visit of the user to the branch today (checked in minutesAgo, out 5 minutes later when checkedOut) and returns its ReportUUID. */
    public static String addVisitToday(StubServer server, String userUUID, String branchUUID, int minutesAgo, boolean checkedOut) {
        java.util.Map<String, Object> branch = server.store().branch(branchUUID);
        String reportUUID = java.util.UUID.randomUUID().toString();
        String[] ops = {java.util.UUID.randomUUID().toString(), checkedOut ? java.util.UUID.randomUUID().toString() : ""};
        String[] at = {todayMinutesAgo(minutesAgo), todayMinutesAgo(minutesAgo - 5)};
        for (int i = 0; i < (checkedOut ? 2 : 1); i++) {
            server.store().operations.add(new java.util.HashMap<>(java.util.Map.of("OperationUUID", ops[i], "UserUUID", userUUID,
                    "OperationType", 3 + i, "ReportUUID", reportUUID,
                    "ExecutedAt", at[i], "ExecutedAtTZ", "Asia/Tokyo",
                    "Address", branch.get("Address"), "Lat", branch.get("Lat"), "Lng", branch.get("Lng"), "Canceled", 0)));
        }
        java.util.Map<String, Object> report = new java.util.HashMap<>(java.util.Map.of("ReportUUID", reportUUID, "UserUUID", userUUID,
                "ReportTypeId", 1, "CustomerBranchUUID", branchUUID, "FormatUUID", "", "StartOperationUUID", ops[0],
                "EndOperationUUID", ops[1], "Address", branch.get("Address"), "Lat", branch.get("Lat"), "Lng", branch.get("Lng")));
        report.putAll(java.util.Map.of("Comment", "", "Customers", new java.util.ArrayList<>(), "Pictures", new java.util.ArrayList<>(),
                "BusinessCards", new java.util.ArrayList<>(), "CustomItem", new java.util.HashMap<>(), "Canceled", 0,
                "UpdatedAt", at[0]));
        server.store().reports.add(report);
        return reportUUID;
    }
    /** The device's part: the address the Geocoder answers for any location. */
    public static void address(String line) {
        android.location.Address address = new android.location.Address(java.util.Locale.ENGLISH);
        address.setFeatureName(line);
        DeviceGeocoder.setFromLocation(java.util.List.of(address));
    }

    /** Resets the app's process-wide flags (login state, URL-scheme launch) as a fresh process would have them. */
    public static void resetAppFlags() {
        try {
            for (String name : new String[]{"hasLoggedIn", "hasLoggedOut", "isExitingApp", "hasOpenedByURLScheme"}) {
                java.lang.reflect.Field f = com.jalnovan.android.common.BaseActivity.class.getDeclaredField(name);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
            for (String name : new String[]{"URLSchemeModule", "URLSchemeFunction", "URLSchemeUUID1", "URLSchemeUUID2"}) {
                java.lang.reflect.Field f = com.jalnovan.android.common.BaseActivity.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in as user01, opens Top from the login's intent and waits until Top has stored the labels and actions. */
    public static Intent loginToTop() {
        // what an earlier run left running ends first (it would log out through the shared cookie handler)
        waitUntil(AppTestSupport::tasksIdle);
        resetAppFlags();
        // a fresh cookie store (the JVM-wide handler would still hold the last run's session), set before any
        // request so that no two of the app's first requests race to install their own
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalnovan.android.SHARED_PREFERENCE_FOR_COOKIE_FILE_KEY", 0).edit().clear().commit();
        java.net.CookieHandler.setDefault(new java.net.CookieManager(
                new com.jalnovan.android.common.CRMCookieStore(RuntimeEnvironment.getApplication()), null));
        Intent next = waitForNextStarted(login("user01", "pass01"));
        java.io.File dir = RuntimeEnvironment.getApplication().getFilesDir();
        new java.io.File(dir, "actionList.dat").delete();
        new java.io.File(dir, "labelList.dat").delete();
        org.robolectric.android.controller.ActivityController<S02_01_TopActivity> top =
                Robolectric.buildActivity(S02_01_TopActivity.class, next).setup();
        waitUntil(() -> new java.io.File(dir, "actionList.dat").exists() && new java.io.File(dir, "labelList.dat").exists()
                && topLoaded(top.get()));
        // the user goes on from Top to another screen
        top.pause().stop();
        return next;
    }

    /** Waits until the server has answered the key count times and the screens' own tasks have ended (no progress up). */
    public static void waitForCalls(StubServer server, String key, int count) {
        try {
            waitUntil(() -> server.requests().stream().filter(key::equals).count() >= count && !progressShowing() && tasksIdle()
                    && screensSettled());
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + key + " x" + count + "; progress " + progressShowing() + "; calls " + server.requests());
        }
    }

    /** True when no AsyncTask thread is running (all parked, waiting for work). */
    public static boolean tasksIdle() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AsyncTask") && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no AsyncTask that a live screen holds in a field is still running: each has ended with
     * its onPostExecute, which is where the screens set the flags they check before taking the next
     * fix, tap or pan.
     */
    public static boolean screensSettled() {
        for (Stage stage : Stage.values()) {
            if (stage == Stage.DESTROYED) continue;
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (!tasksEnded(a)) return false;
            }
        }
        return true;
    }

    /** True when every AsyncTask the screen holds in a field has ended (or never started). */
    public static boolean tasksEnded(Activity screen) {
        try {
            for (Class<?> c = screen.getClass(); c != Activity.class; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (!android.os.AsyncTask.class.isAssignableFrom(f.getType()) || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) f.get(screen);
                    if (task != null && task.getStatus() == android.os.AsyncTask.Status.RUNNING) return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the list shows n rows and its screen's tasks have ended (some fill the rows on their own thread). */
    public static void waitForRows(android.widget.ListView list, int n) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == n && tasksEnded((Activity) list.getContext()));
    }

    /** Lets the screens' background work end, then stops the server (nothing is left to run into the next test). */
    public static void stopAfterTasks(StubServer server) {
        try {
            waitUntil(AppTestSupport::tasksIdle);
        } finally {
            server.stop();
            drainBackgroundTasks();
        }
    }

    /** How many times the server has been called with the key. */
    public static int calls(StubServer server, String key) {
        return (int) server.requests().stream().filter(key::equals).count();
    }

    /** True while one of the app's progress dialogs is showing on a resumed screen. */
    public static boolean progressShowing() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.progress_bar) != null && (d.getOwnerActivity() == null
                    || androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(d.getOwnerActivity())
                    == androidx.test.runner.lifecycle.Stage.RESUMED)) {
                return true;
            }
        }
        return false;
    }

    /** The device's part: hands a location fix to the activity's own LocationCallback. */
    public static void deliverLocation(Activity activity, double lat, double lng) {
        try {
            java.lang.reflect.Field f = com.jalnovan.android.common.BaseActivity.class.getDeclaredField("locationCallback");
            f.setAccessible(true);
            com.google.android.gms.location.LocationCallback callback = (com.google.android.gms.location.LocationCallback) f.get(activity);
            if (callback == null) {
                Class<?> c = activity.getClass();
                while (!java.util.Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().equals("createLocationCallback"))) {
                    c = c.getSuperclass();
                }
                java.lang.reflect.Method m = c.getDeclaredMethod("createLocationCallback");
                m.setAccessible(true);
                callback = (com.google.android.gms.location.LocationCallback) m.invoke(activity);
            }
            android.location.Location location = new android.location.Location("fused");
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            callback.onLocationResult(com.google.android.gms.location.LocationResult.create(java.util.List.of(location)));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves a seeded schedule to a day (Tokyo): all-day on that date, timed 10:00-11:00 Tokyo. */
    public static void moveSchedule(StubServer server, String scheduleUUID, java.time.LocalDate day) {
        java.util.Map<String, Object> sc = server.store().find(server.store().schedules, "ScheduleUUID", scheduleUUID);
        String d = day.format(stubserver.Store.DATE);
        if (((Number) sc.get("AllDay")).intValue() == 1) {
            sc.put("StartDay", d);
            sc.put("EndDay", d);
        } else {
            sc.put("StartedAt", d + " 01:00:00");
            sc.put("FinishedAt", d + " 02:00:00");
        }
    }

    /** Today in the app's default zone (Tokyo). */
    public static java.time.LocalDate today() {
        return java.time.LocalDate.now(java.time.ZoneId.of("Asia/Tokyo"));
    }

    /** The user leaves the started screen with a result: the caller pauses, gets the result, resumes. */
    public static void returnResult(org.robolectric.android.controller.ActivityController<? extends Activity> caller,
                                    Intent started, int resultCode, Intent data) {
        caller.pause();
        shadowOf(caller.get()).receiveResult(started, resultCode, data);
        caller.resume();
        // the resumed screen's version check and resend run to their end
        waitUntil(() -> tasksIdle() && tasksEnded(caller.get()));
    }

    /**
     * Waits (up to 30 s) until the background tasks this test's screens queued on AsyncTask's shared serial
     * executor have run, so none of them runs on into the next test (where it would use the next test's
     * server, cookies and looper). Call after stopping the server.
     */
    public static void drainBackgroundTasks() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            done.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until an alert with this message is showing and returns it. */
    public static android.app.AlertDialog shownAlert(String message) {
        android.app.AlertDialog[] found = new android.app.AlertDialog[1];
        waitUntil(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d instanceof android.app.AlertDialog && d.isShowing()
                        && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                    found[0] = (android.app.AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Logs in as user01 and opens the one Top that the login starts; returns it once its own load has ended. */
    public static S02_01_TopActivity openTop(StubServer server) {
        S02_01_TopActivity top = open(S02_01_TopActivity.class, waitForNextStarted(login("user01", "pass01")));
        waitUntil(() -> server.requests().contains("ws_get_report_type_list") && topLoaded(top));
        return top;
    }

    /** True when each named boolean field of the screen (its own load flags) is set and its tasks have ended. */
    public static boolean screenLoaded(Activity screen, String... flags) {
        for (String flag : flags) {
            if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(screen, flag)) return false;
        }
        return tasksEnded(screen);
    }

    /**
     * Top's own gate for fixes: its data loaded, nothing being sent, no customer reload under way (a
     * reload started meanwhile is skipped), its tasks ended.
     */
    public static boolean topLoaded(S02_01_TopActivity top) {
        return !org.robolectric.util.ReflectionHelpers.<Boolean>getField(top, "isRegister")
                && !org.robolectric.util.ReflectionHelpers.<Boolean>getField(top, "isLoadingCustomerList")
                && screenLoaded(top, "hasAllDataLoaded");
    }

    /** True once the screen's task in the field has run to its end (its onPostExecute included). */
    public static boolean taskFinished(Activity screen, String field) {
        android.os.AsyncTask<?, ?, ?> task = org.robolectric.util.ReflectionHelpers.getField(screen, field);
        return task != null && task.getStatus() == android.os.AsyncTask.Status.FINISHED;
    }

    /** True once the screen's task in the field has started (its onPreExecute has run, e.g. started the location service and cleared the last fix). */
    public static boolean taskStarted(Activity screen, String field) {
        android.os.AsyncTask<?, ?, ?> task = org.robolectric.util.ReflectionHelpers.getField(screen, field);
        return task != null && task.getStatus() != android.os.AsyncTask.Status.PENDING;
    }

    /** True once the login screen's session check (ws_login_check) has run to its end. */
    public static boolean sessionCheckDone(S00_01_LoginActivity login) {
        android.os.AsyncTask<?, ?, ?> check = org.robolectric.util.ReflectionHelpers.getField(login, "loginStatusTask");
        return check == null || check.getStatus() == android.os.AsyncTask.Status.FINISHED;
    }
}
