package com.mirevik.dior.espritdiorseoul;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import dataserver.DataServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** ABMAccesPrincipal as it joins itself, with its package loaded from the data-server stand-in. */
abstract class LoadedApp {
    DataServer server;
    ActivityController<ABMAccesPrincipal> controller;
    ABMAccesPrincipal activity;

    @Before
    public void openWithPackage() throws Exception {
        server = new DataServer(DataServer.FILES);
        Host.reset(server.url());
        controller = Robolectric.buildActivity(ABMAccesPrincipal.class).setup();
        activity = controller.get();
        Host.waitFor(() -> ABMPointInformation.dataLoaded);
        idle(3000); // the menu slides open
        // the visitor was asked for an email before (the email tests ask anew)
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("email_asked", true).commit();
    }

    @After
    public void close() {
        Host.close(controller);
        server.stop();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the view, then lets its animations end. */
    void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String shownPoint() {
        return ((Button) view(R.id.btnChoixNumero)).getText().toString();
    }
}
