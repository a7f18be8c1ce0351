/*
 * Starts a StubServer on any free port with the stubs/server-data folder and points the
 * metro.server property at it. It then launches MainActivity under Robolectric and lets its main
 * looper run for about two seconds. Finally it draws the window at 1080x1920 into
 * target/first-screen.png and stops the server.
 */
package com.branero.metro.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.branero.metro.app.activities.MainActivity;
import com.branero.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in server, then the launcher as Android starts it, and a
 * PNG of its first screen. Not part of the test run; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("metro.stub.db", "target/stub-server/db.db");
        // The address actually used comes back from getBaseUrl rather than being built from the
        // port argument.
        StubServer server = StubServer.start(0, new File("stubs/server-data"));
        System.setProperty("metro.server", server.getBaseUrl());
        System.out.println("Stand-in server at " + server.getBaseUrl());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Twenty rounds of a 100 ms sleep followed by a looper idle give background work about two
        // seconds to post its results to the main thread before the capture.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at an exact size so that draw has bounds
        // to render into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + png);
        server.stop();
    }
}
