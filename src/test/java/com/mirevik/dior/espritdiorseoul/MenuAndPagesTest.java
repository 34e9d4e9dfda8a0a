/*
 * Tests the menu's opening and closing, the info and credits pages, and the email prompt before
 * the first browse, all on the loaded app. The email tests clear the saved preferences so that the
 * prompt shows again. They also replace AsyncTask's default executor with a list, so the
 * subscription request is counted but not sent. The @After method puts the serial executor back
 * for the tests that follow.
 */
package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPagesTest extends LoadedApp {

    @Test
    public void menuClosesOpensAndBackShowsTheHomeScreenWithIt() {
        // LoadedApp's setup waits for the menu to slide open, so it starts opened.
        assertTrue(activity.isMenuOpened());
        click(R.id.menuParentView);
        assertFalse(activity.isMenuOpened());
        ((ViewGroup) view(R.id.menuParentView)).getChildAt(2).performClick(); // the part that shows while folded
        idle(1000);
        assertTrue(activity.isMenuOpened());

        // From an open point with the menu closed, back returns to the home screen and opens the
        // menu again.
        activity.goToNumero(3);
        activity.closeMenu(null);
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.imageViewIntro).getVisibility());
        assertEquals(View.GONE, view(R.id.mainLayout).getVisibility());
        assertTrue(activity.isMenuOpened());
    }

    @Test
    public void exhibitionInfoAndCreditsLoadTheirPages() throws Exception {
        WebView webView = view(R.id.webView);
        click(R.id.buttonExpoInfo);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("file:///android_asset/ContenusHTML/en/presentation.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isMenuOpened());

        activity.openMenu(null);
        idle(1000);
        click(R.id.btnCredits);
        assertEquals("file:///android_asset/ContenusHTML/en/credits.html", shadowOf(webView).getLastLoadedUrl());
        // Opening both assets proves the loaded URLs name pages that exist in the package.
        activity.getAssets().open("ContenusHTML/en/presentation.html").close();
        activity.getAssets().open("ContenusHTML/en/credits.html").close();
    }

    @After
    public void sendRequestsAgain() {
        // The default executor is static, so without this a recording executor would stay in place
        // for later tests in the same JVM.
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Keeps the requests that AsyncTask would send (the subscription's) instead of sending them. */
    private List<Runnable> recordRequests() {
        List<Runnable> requests = new ArrayList<>();
        // Each task that AsyncTask.execute would run is added to the list and never run, so the
        // tests can count requests.
        AsyncTask.setDefaultExecutor(requests::add);
        return requests;
    }

    @Test
    public void emailIsAskedBeforeTheFirstBrowseOnly() {
        List<Runnable> requests = recordRequests();
        // Clearing the preferences removes email_asked, which LoadedApp set, so the prompt shows
        // again.
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        click(R.id.buttonNumeros);
        assertEquals(View.VISIBLE, view(R.id.AskEmailLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.numerosView).getVisibility());

        Button next = view(R.id.btnAskEmailNext);
        EditText email = view(R.id.editTextEmail);
        // Next reads ignore for text that is not an address and next for one that is. Choosing No
        // forces ignore and disables the field, and Yes brings the label back.
        email.setText("not an address");
        assertEquals(activity.getString(R.string.askEmail_ignore), next.getText().toString());
        email.setText("visitor@example.org");
        assertEquals(activity.getString(R.string.askEmail_next), next.getText().toString());
        click(R.id.btnAskEmailNo);
        assertEquals(activity.getString(R.string.askEmail_ignore), next.getText().toString());
        assertFalse(email.isEnabled());
        click(R.id.btnAskEmailYes);
        assertEquals(activity.getString(R.string.askEmail_next), next.getText().toString());

        click(R.id.btnAskEmailNext);
        // One request: the address is sent once, when the visitor agrees.
        assertEquals(1, requests.size());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("email_asked", false));
        assertEquals(View.GONE, view(R.id.AskEmailLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.numerosView).getVisibility());

        click(R.id.btnCloseNumeros);
        activity.openMenu(null);
        idle(1000);
        click(R.id.buttonPlans);
        // The prompt shows only once; with email_asked saved, the plans open directly.
        assertEquals(View.GONE, view(R.id.AskEmailLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.plansView).getVisibility());
    }

    private void answerEmail(int browseButton, String address, int choice) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        click(browseButton);
        ((EditText) view(R.id.editTextEmail)).setText(address);
        click(choice);
        click(R.id.btnAskEmailNext);
    }

    @Test
    public void declinedOrIgnoredAddressIsNotSent() {
        List<Runnable> requests = recordRequests();
        answerEmail(R.id.buttonNumeros, "visitor@example.org", R.id.btnAskEmailNo);
        assertEquals(View.VISIBLE, view(R.id.numerosView).getVisibility());
        click(R.id.btnCloseNumeros);
        activity.openMenu(null);
        idle(1000);
        answerEmail(R.id.buttonPlans, "not an address", R.id.btnAskEmailYes); // the button reads ignore
        assertEquals(View.VISIBLE, view(R.id.plansView).getVisibility());
        // Neither the declined valid address nor the accepted invalid one queued a request.
        assertTrue(requests.isEmpty());
    }
}
