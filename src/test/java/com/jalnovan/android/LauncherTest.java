/*
 * Checks that the launcher intent resolves to the login screen alone, that the application object
 * is the app's CRMApplication, and that the login screen builds with its ID and password fields.
 */
package com.jalnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.jalnovan.android.common.CRMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app starts at the launcher activity that the manifest names: the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        // Limited to the app's own package, so only its launcher entries count.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.jalnovan.android");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one match is required; a second launcher activity would fail here.
        assertEquals(1, found.size());
        assertEquals(S00_01_LoginActivity.class.getName(), found.get(0).activityInfo.name);
        assertTrue(RuntimeEnvironment.getApplication() instanceof CRMApplication);

        // setup() takes the activity through create, start and resume, so the layout is inflated
        // before the fields are looked up.
        Activity login = Robolectric.buildActivity(S00_01_LoginActivity.class).setup().get();
        EditText id = login.findViewById(R.id.login_text_id);
        EditText password = login.findViewById(R.id.login_text_password);
        assertNotNull(id);
        assertNotNull(password);
    }
}
