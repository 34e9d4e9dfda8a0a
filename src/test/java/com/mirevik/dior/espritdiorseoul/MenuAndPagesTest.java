package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPagesTest extends LoadedApp {

    @Test
    public void menuClosesOpensAndBackShowsTheHomeScreenWithIt() {
        assertTrue(activity.isMenuOpened());
        click(R.id.menuParentView);
        assertFalse(activity.isMenuOpened());
        ((ViewGroup) view(R.id.menuParentView)).getChildAt(2).performClick(); // the part that shows while folded
        idle(1000);
        assertTrue(activity.isMenuOpened());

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
        activity.getAssets().open("ContenusHTML/en/presentation.html").close();
        activity.getAssets().open("ContenusHTML/en/credits.html").close();
    }

    @Test
    public void emailIsAskedBeforeTheFirstBrowseOnly() {
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        click(R.id.buttonNumeros);
        assertEquals(View.VISIBLE, view(R.id.AskEmailLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.numerosView).getVisibility());

        Button next = view(R.id.btnAskEmailNext);
        EditText email = view(R.id.editTextEmail);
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
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("email_asked", false));
        assertEquals(View.GONE, view(R.id.AskEmailLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.numerosView).getVisibility());

        click(R.id.btnCloseNumeros);
        activity.openMenu(null);
        idle(1000);
        click(R.id.buttonPlans);
        assertEquals(View.GONE, view(R.id.AskEmailLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.plansView).getVisibility());
    }
}
