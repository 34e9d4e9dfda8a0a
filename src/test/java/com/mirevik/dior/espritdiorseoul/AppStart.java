/*
 * Drives the launch step by step as the platform would, building each activity from the intent the
 * previous one started. The main looper is advanced by hand so the intro's timed hand-over and the
 * animations finish. The server runs for the whole sequence and is stopped in the finally block
 * even when a step fails.
 */
package com.mirevik.dior.espritdiorseoul;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import dataserver.DataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as the launcher would (not a test: README's start
 * command runs it). Serves the data-server stand-in, lets the intro hand on, waits until the
 * package is loaded, and saves screenshots of the intro and of the main screen under target/;
 * then opens the second launcher entry, the music player, and saves its screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.RealViewAnimator.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        DataServer server = new DataServer(DataServer.FILES);
        Host.reset(server.url());
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The launch intent names the intro activity, and its component gives the class that
            // start builds.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity intro = start(launch);
            screenshot(intro, "target/screenshot-intro.png");

            // Three seconds of looper time pass the intro's timed hand-over, after which it has
            // started the main activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Robolectric records started activities without launching them, so the recorded
            // intent is built here by hand.
            ABMAccesPrincipal main = (ABMAccesPrincipal) start(shadowOf(intro).getNextStartedActivity());
            Host.waitFor(() -> ABMPointInformation.dataLoaded
                    && main.findViewById(R.id.accessGranted).getVisibility() == View.VISIBLE);
            // Lets the menu's opening animation finish before the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            screenshot(main, "target/screenshot-main.png");
            // Stops the repeating server scan so it does not keep running once the method ends.
            main.cancelScanForServer();

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Index 1 is the second activity that the package manager lists for this package's
            // launcher category.
            ActivityInfo second = app.getPackageManager().queryIntentActivities(launcher, 0).get(1).activityInfo;
            Activity player = start(new Intent(launcher).setClassName(second.packageName, second.name));
            screenshot(player, "target/screenshot-player.png");
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Resolves the class by name from the intent's component, so whatever activity the intent
        // names can be built. setup takes it to the resumed state.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
