package com.fenrarex.manaport_android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backend.BackendStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the backend stand-in on 127.0.0.1, behind the licence check: each test
 * starts with the preferences that an accepted key leaves (key, data sources ivory and demo,
 * ivory chosen, notification level "0") and a copy of the sample status file whose data is ten
 * minutes old, so that every load fetches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context context;
    protected File statusFile;
    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        statusFile = File.createTempFile("status", ".txt");
        statusFile.deleteOnExit();
        writeStatus(new String(Files.readAllBytes(Paths.get("stubs/backend/status.txt")), StandardCharsets.UTF_8));
        backend = new BackendStandIn(statusFile.getPath());
        Utils.baseUrl = backend.start();

        Utils.clearAllTimeStamps();
        Utils.setHttpStatusCode(0);
        Utils.setPTRrefreshing(false);
        Utils.setPreviousFragment("");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("savedLicense", true)
                .putString("key_license_key", "KEY-1")
                .putString("key_data_source", "ivory")
                .putString("key_notification_level", "0")
                .commit();
        context.getSharedPreferences("OpcoPreference", Context.MODE_PRIVATE).edit()
                .putString("opcoJson", "{\"access\":[\"demo\",\"ivory\"]}")
                .commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Replaces the status file; its data is dated ten minutes back. */
    protected void writeStatus(String text) throws Exception {
        Files.write(statusFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        statusFile.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
    }

    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }

    protected static ManaHomeActivity startHome() {
        return Robolectric.buildActivity(ManaHomeActivity.class).setup().get();
    }

    protected static Fragment shownFragment(ManaHomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
