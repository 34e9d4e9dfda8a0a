package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends LoadedApp {

    private String asset(String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page's link does: the WebViewClient that the code set is asked about the URL. */
    private void followLink(WebView webView, String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        idle(1000);
    }

    @Test
    public void numberButtonOpensItsPoint() {
        click(R.id.buttonNumeros);
        assertEquals(View.VISIBLE, view(R.id.numerosView).getVisibility());

        click(R.id.btn5);
        assertEquals("5", shownPoint());
        assertEquals(View.VISIBLE, view(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.numerosView).getVisibility());
        assertEquals(4, ((LinearLayout) view(R.id.scrollLayout)).getChildCount());
    }

    @Test
    public void mapLinkOpensItsPointAndThePointIsMarkedOnTheMap() throws Exception {
        WebView map = view(R.id.webViewPlans);
        assertEquals("file:///android_asset/ContenusHTML/en/map.html", shadowOf(map).getLastLoadedUrl());
        assertTrue(asset("ContenusHTML/en/map.html").contains("href=\"dior:7\""));
        click(R.id.buttonPlans);
        assertEquals(View.VISIBLE, view(R.id.plansView).getVisibility());

        followLink(map, "dior:7");
        assertEquals("7", shownPoint());
        assertEquals("javascript:setActivePoint(7)", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void themeLinkOpensItsPoint() throws Exception {
        WebView themes = view(R.id.webViewThemes);
        assertEquals("file:///android_asset/ContenusHTML/en/themes.html", shadowOf(themes).getLastLoadedUrl());
        assertTrue(asset("ContenusHTML/en/themes.html").contains("href=\"dior:12\""));
        click(R.id.buttonThemes);
        assertEquals(View.VISIBLE, view(R.id.themesView).getVisibility());

        followLink(themes, "dior:12");
        assertEquals("12", shownPoint());
        assertEquals(View.GONE, view(R.id.themesView).getVisibility());
    }

    @Test
    public void mosaicShowsDistinctPointsOpensOneAndGoesBackOnClose() {
        activity.goToNumero(3);
        activity.openMenu(null);
        idle(1000);
        click(R.id.buttonMosaique);
        assertEquals(View.VISIBLE, view(R.id.mosaiqueView).getVisibility());
        int[] buttons = { R.id.bt_mos1, R.id.bt_mos2, R.id.bt_mos3, R.id.bt_mos4, R.id.bt_mos5, R.id.bt_mos6,
                R.id.bt_mos7, R.id.bt_mos8, R.id.bt_mos9, R.id.bt_mos10, R.id.bt_mos11, R.id.bt_mos12 };
        Set<String> points = new HashSet<>();
        for (int id : buttons) {
            ImageButton button = view(id);
            points.add((String) button.getTag());
            assertNotNull(button.getDrawable());
        }
        assertEquals(12, points.size());

        String chosen = (String) view(R.id.bt_mos4).getTag();
        click(R.id.bt_mos4);
        assertEquals(chosen, shownPoint());
        assertEquals(View.GONE, view(R.id.mosaiqueView).getVisibility());

        activity.openMenu(null);
        idle(1000);
        click(R.id.buttonMosaique);
        activity.openMenu(null); // closes the mosaic
        idle(1000);
        assertEquals(View.GONE, view(R.id.mosaiqueView).getVisibility());
        assertEquals(chosen, shownPoint());
        assertEquals(Integer.parseInt(chosen), ABMPointInformation.sharedInstance.getCurrentPointId());
    }
}
