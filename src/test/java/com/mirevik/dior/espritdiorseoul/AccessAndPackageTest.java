/*
 * Tests ABMAccesPrincipal's access check against a local DataServer: the screen shown when a
 * server answers or not, the timer that scans again, and the download, unzip and load of the
 * language package. Each test resets the app's static state through Host before it opens the
 * activity. tearDown closes the activity and stops whichever server the test made. Host.waitFor
 * runs the main looper while the network work goes on on real threads.
 */
package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import dataserver.DataServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AccessAndPackageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataServer server;
    private ActivityController<ABMAccesPrincipal> controller;
    private ABMAccesPrincipal activity;

    @After
    public void tearDown() {
        // Host.close skips a null controller, so a test that failed before opening still tears
        // down.
        Host.close(controller);
        if (server != null)
            server.stop();
    }

    /**
     * Order matters: Host.reset has to record the server URL before the activity is built, because
     * opening it starts the scan.
     */
    private void start(DataServer dataServer) {
        server = dataServer;
        Host.reset(server.url());
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(ABMAccesPrincipal.class).setup();
        activity = controller.get();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void serverThatAnswersOkGrantsAccess() throws Exception {
        server = new DataServer(DataServer.FILES);
        Host.reset(server.url());
        ABMPointInformation.dataLoaded = true; // no package download here
        open();
        Host.waitFor(() -> visibility(R.id.accessGranted) == View.VISIBLE);

        assertEquals(View.GONE, visibility(R.id.textAccessDenied));
        assertEquals(server.url(), ABMUtils.activeServerPath);
    }

    @Test
    public void withNoServerAccessIsDeniedAndTheTimerScansAgain() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the first scan is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Host.reset("http://127.0.0.1:" + port + "/");
        // Lowered from the 11 that Host.reset sets, so the activity scans again soon after the
        // first refusal.
        ABMAccesPrincipal.CHECK_INTERVAL = 1;
        ABMPointInformation.dataLoaded = true; // no package download here
        open();
        // Gives the first scan time to begin. Otherwise serverScanInProgress could still be false
        // from reset, and the wait would pass at once.
        Thread.sleep(500);
        Host.waitFor(() -> !ABMAccesPrincipal.serverScanInProgress);
        assertEquals(View.VISIBLE, visibility(R.id.textAccessDenied));
        assertNull(ABMUtils.activeServerPath);

        // Uses the same port as the refused one, so the next timed scan reaches it without
        // changing the server list.
        server = new DataServer(DataServer.FILES, port);
        Host.waitFor(() -> visibility(R.id.accessGranted) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.textAccessDenied));
    }

    @Test
    public void languagePackageIsDownloadedUnzippedAndLoaded() throws Exception {
        start(new DataServer(DataServer.FILES));
        Host.waitFor(() -> ABMPointInformation.dataLoaded);

        assertTrue(new File(activity.getFilesDir(), "points-en.xml").isFile());
        assertTrue(new File(activity.getFilesDir(), "point18/image1.png").isFile());
        // The package served from DataServer.FILES holds 18 points, the last being point18 checked
        // above.
        assertEquals(18, ABMPointInformation.sharedInstance.numberOfPoints());
    }

    @Test
    public void cancelledDownloadReleasesTheWakeLock() throws Exception {
        Host.reset();
        open();
        try (ServerSocket silent = new ServerSocket(0)) { // takes the connection and never answers
            ABMUtils.activeServerPath = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // Against the silent socket the download hangs while holding the wake lock, until it
            // is cancelled.
            activity.downloadLangPackage(activity.getString(R.string.langExtension));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            activity.cancelLangPackageDownload(); // what cancelling the progress dialog does
        }
        // The lock may be released after the cancel returns, so it is polled instead of asserted
        // at once.
        Host.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void failedDownloadShowsTheAlert() throws Exception {
        File root = tmp.newFolder();
        // Serves only the access-check file, so access is granted but the package download fails.
        Files.copy(new File(DataServer.FILES, "checkDiorAccessAndroid1.0.0.txt").toPath(), root.toPath().resolve("checkDiorAccessAndroid1.0.0.txt"));
        start(new DataServer(root));
        Host.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // A ProgressDialog is also an AlertDialog, so the wait skips the download's progress
            // dialog until the failure alert becomes the latest.
            return alert != null && !(alert instanceof ProgressDialog);
        });

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.downloadFailedTitle), shadowOf(alert).getTitle().toString());
    }
}
