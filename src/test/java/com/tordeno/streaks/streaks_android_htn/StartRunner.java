package com.tordeno.streaks.streaks_android_htn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a device would: the local API server on a free loopback port, then
 * HTLauncherActivity under Robolectric (the app's host here), following each activity it starts.
 * Each screen reached is written as a PNG under target/screens/. Run with: mvn -B -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        System.setProperty("streaks.api", server.baseUrl());
        File screens = new File("target/screens");
        screens.mkdirs();

        Activity activity = Robolectric.buildActivity(HTLauncherActivity.class).setup().get();
        for (int step = 1; activity != null; step++) {
            ServerTestSupport.await(() -> true);
            File png = new File(screens, step + "-" + activity.getClass().getSimpleName() + ".png");
            writeScreen(activity, png);
            System.out.println("Screen " + step + ": " + activity.getClass().getSimpleName() + " (" + png + ")");
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null
                    : (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    private static void writeScreen(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
