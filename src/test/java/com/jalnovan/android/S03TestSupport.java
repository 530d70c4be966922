package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers shared by the customer-screen tests (S03_04 … S03_12). */
final class S03TestSupport {

    private S03TestSupport() {
    }

    /** Logs in as user01 through the login screen and returns once Top is being started. */
    static void loginUser01() {
        waitForNextStarted(AppTestSupport.login("user01", "pass01"));
    }

    /** Starts the activity as started for result by the caller (getCallingActivity names the caller). */
    static <T extends Activity> T openFor(Class<T> type, Intent intent, Class<? extends Activity> caller) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(new ComponentName(controller.get(), caller));
        }
        T activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
