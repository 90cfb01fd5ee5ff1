/*
 * Tests the licence screen that the launcher opens. The screen is prefilled with the key that
 * AppTestBase saved. A key the backend refuses, or a check that gets no answer, leaves the saved
 * "KEY-1" in place and shows a toast. The last test tells an unreachable server apart from having
 * no network at all.
 */
package com.fenrarex.manaport_android;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ActivationActivityTest extends AppTestBase {

    private Activity launch() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that the manifest's launcher entry is this activity, so the tests drive the
        // real start screen.
        assertEquals(ActivationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
    }

    /** Enters the key, taps the button and waits until the check has finished. */
    private static void activate(Activity activity, String key) throws Exception {
        ((EditText) activity.findViewById(R.id.license_key_input)).setText(key);
        activity.findViewById(R.id.license_key_login_button).performClick();
        // finishTasks waits for the background check and runs the result it posts, so the toast
        // exists before the assertions read it.
        finishTasks();
    }

    private String savedKey() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_license_key", null);
    }

    @Test
    public void opensWithTheSavedKey() throws Exception {
        EditText field = launch().findViewById(R.id.license_key_input);
        assertEquals("KEY-1", field.getText().toString());
    }

    @Test
    public void refusedKeyShowsLicenceErrorAndKeepsPreviousKey() throws Exception {
        Activity activity = launch();
        activate(activity, "KEY-2");
        assertEquals(activity.getString(R.string.error_license_key), ShadowToast.getTextOfLatestToast());
        assertEquals("KEY-1", savedKey());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unansweredCheckExplainsWhetherTheNetworkIsMissing() throws Exception {
        Activity activity = launch();
        // Nothing answers at this address, so the check gets no body while the device still
        // reports a network; HttpHandler leaves its stored status at 0.
        Utils.baseUrl = "http://127.0.0.1:1";
        activate(activity, "KEY-2");
        assertEquals(activity.getString(R.string.error_json_null_login), ShadowToast.getTextOfLatestToast());

        setOffline();
        activate(activity, "KEY-3");
        assertEquals(activity.getString(R.string.error_no_network_connection_login), ShadowToast.getTextOfLatestToast());
        assertEquals("KEY-1", savedKey());
    }
}
