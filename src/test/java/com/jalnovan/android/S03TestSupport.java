package com.jalnovan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Helpers shared by the customer-screen tests (S03_04 … S03_12). */
final class S03TestSupport {

    static final String COMPANY_TOKYO = "b1000000-0000-4000-8000-000000000001";
    static final String COMPANY_MARUNOUCHI = "b1000000-0000-4000-8000-000000000002";
    static final String BRANCH_TOKYO_HQ = "b2000000-0000-4000-8000-000000000001";
    static final String BRANCH_SHINJUKU = "b2000000-0000-4000-8000-000000000002";
    static final String PERSON_SUZUKI = "b3000000-0000-4000-8000-000000000001";
    static final String PERSON_TAKAHASHI = "b3000000-0000-4000-8000-000000000002";

    private S03TestSupport() {
    }

    /**
     * Logs in as user01 and leaves Top once it has stored the labels every customer screen reads
     * (AppTestSupport.loginToTop), declining the crash-report prompt.
     */
    static void loginUser01() {
        AppTestSupport.loginToTop();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage())
                    .equals(dialog.getContext().getString(R.string.alert_crash_report_setting))) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity as started for result by the caller (getCallingActivity names the caller). */
    static <T extends Activity> T openFor(Class<T> type, Intent intent, Class<? extends Activity> caller) {
        return controllerFor(type, intent, caller).get();
    }

    /** As openFor, keeping the controller (to pause and resume around a result). */
    static <T extends Activity> ActivityController<T> controllerFor(Class<T> type, Intent intent, Class<? extends Activity> caller) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(new ComponentName(controller.get(), caller));
        }
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Search screen (at Tokyo station) → Search → the customer map, once it shows the given number of markers. */
    static ActivityController<S03_06_CustomerMapActivity> mapAtTokyoStation(StubServer server, int markers) {
        S03_05_CustomerSearchActivity search = openFor(S03_05_CustomerSearchActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), S03_05_CustomerSearchActivity.class), null);
        AppTestSupport.deliverLocation(search, 35.6812, 139.7671);
        // Search once the screen's own load (the saved searches it offers) has ended
        AppTestSupport.waitUntil(() -> server.requests().contains("ws_get_customer_branch_search_list")
                && AppTestSupport.screenLoaded(search, "hasDataLoaded"));
        search.onSearchClicked(null);
        ActivityController<S03_06_CustomerMapActivity> map =
                controllerFor(S03_06_CustomerMapActivity.class, AppTestSupport.waitForNextStarted(search), null);
        // the markers are placed and the map's load has ended
        AppTestSupport.waitUntil(() -> googleMap(map.get()).getMarkers().size() == markers
                && AppTestSupport.screenLoaded(map.get(), "hasCustomerDataLoaded"));
        return map;
    }

    static com.google.android.libraries.maps.GoogleMap googleMap(S03_06_CustomerMapActivity screen) {
        return ((com.google.android.libraries.maps.MapFragment) screen.getFragmentManager()
                .findFragmentById(R.id.customer_map_fragment_map)).getGoogleMap();
    }

    /** The message of the alert shown last, or null (the progress dialog has no message). */
    static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
        return message == null || message.length() == 0 ? null : message.toString();
    }

    /** Presses OK on the alert shown last. */
    static void confirmAlert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages of every alert shown so far. */
    static List<String> alertsShown() {
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null) {
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
        }
        return messages;
    }
}
