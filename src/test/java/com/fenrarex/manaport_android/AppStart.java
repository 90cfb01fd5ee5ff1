/*
 * Starts the app through the manifest's launcher intent, with BackendStandIn serving the sample
 * status file, and saves a 480 by 800 PNG of the first screen. The backend is stopped in finally
 * even when startup throws. NATIVE graphics mode lets Robolectric draw real pixels, so the picture
 * is not blank.
 */
package com.fenrarex.manaport_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendStandIn;

/**
 * Starts the app: the backend stand-in on 127.0.0.1, the app pointed at it, the launcher activity
 * that the manifest declares, and a picture of its screen in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn("stubs/backend/status.txt");
        Utils.baseUrl = backend.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class is looked up from the intent rather than named, so the test follows
            // whichever activity the manifest marks as launcher.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            writeScreen(activity, "target/start-screen.png");
        } finally {
            backend.stop();
        }
    }

    static void writeScreen(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is given a fixed size through measure and layout before draw, since no
        // real window supplies its dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
