package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ViewAnimator;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for tests: what a device does and Robolectric does not. */
final class Host {
    private Host() {
    }

    /** Lets the real ViewAnimator run its in and out animations, as on a device. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /** Static state lives across tests in one JVM: each test starts from the app's first state. */
    static void reset(String... servers) {
        ABMUtils.activeServerPath = null;
        ABMPointInformation.dataLoaded = false;
        ABMAccesPrincipal.serverScanInProgress = false;
        ABMAccesPrincipal.serverPingsInProgress = 0;
        ABMAccesPrincipal.CHECK_INTERVAL = 11;
        ABMAccesPrincipal.dataServers = servers;
        deleteContents(RuntimeEnvironment.getApplication().getFilesDir());
        // A device has one application: the broadcast manager must hold this test's, not an earlier one's
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void deleteContents(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory())
                deleteContents(file);
            file.delete();
        }
    }

    /** Ends the activity's server scan and unregisters its receivers, which outlive the test. */
    static void close(ActivityController<ABMAccesPrincipal> controller) {
        if (controller != null) {
            controller.get().cancelScanForServer();
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper until done holds; background tasks run on real threads meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }
}
