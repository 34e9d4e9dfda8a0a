/*
 * Tests moving between points of the loaded app: the number grid, links in the map and theme
 * pages, and the mosaic of point images. A page link is checked in two halves. The HTML asset must
 * hold the app's link to the point, and the activity's WebViewClient must take that URL, because
 * the test's WebView does not run the pages.
 */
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
        // Reads the page straight from the packaged assets as UTF-8, to find the link markup the
        // page holds.
        try (InputStream in = activity.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens the page's view from its menu button and follows the page's link to the point: the
     * WebViewClient that the code set is asked about the URL, as a tap on the link does.
     */
    private WebView followPageLink(int webViewId, String page, int buttonId, int viewId, int point) throws Exception {
        WebView webView = view(webViewId);
        // Asserted before the button is pressed, so the page is already loaded when the activity
        // opens.
        assertEquals("file:///android_asset/ContenusHTML/en/" + page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(asset("ContenusHTML/en/" + page).contains("href=\"dior:" + point + "\""));
        click(buttonId);
        assertEquals(View.VISIBLE, view(viewId).getVisibility());

        // true means the app handles the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "dior:" + point));
        // One second lets the point change and its animations end before the shown number is read.
        idle(1000);
        assertEquals(String.valueOf(point), shownPoint());
        return webView;
    }

    @Test
    public void numberButtonOpensItsPoint() {
        click(R.id.buttonNumeros);
        assertEquals(View.VISIBLE, view(R.id.numerosView).getVisibility());

        click(R.id.btn5);
        assertEquals("5", shownPoint());
        assertEquals(View.VISIBLE, view(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.numerosView).getVisibility());
        // Point 5 shows four entries in its scroll layout.
        assertEquals(4, ((LinearLayout) view(R.id.scrollLayout)).getChildCount());
    }

    @Test
    public void mapLinkOpensItsPointAndThePointIsMarkedOnTheMap() throws Exception {
        WebView map = followPageLink(R.id.webViewPlans, "map.html", R.id.buttonPlans, R.id.plansView, 7);
        // After the link is followed, the map page is told by script which point is now active.
        assertEquals("javascript:setActivePoint(7)", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void themeLinkOpensItsPoint() throws Exception {
        followPageLink(R.id.webViewThemes, "themes.html", R.id.buttonThemes, R.id.themesView, 12);
        // Following a theme link also closes the themes view.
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
            // Each tag holds a point number as text; a set of size 12 shows that the 12 buttons
            // show 12 different points.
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
        // Closing the mosaic without a choice keeps the chosen point, both on screen and in the
        // shared point data.
        assertEquals(chosen, shownPoint());
        assertEquals(Integer.parseInt(chosen), ABMPointInformation.sharedInstance.getCurrentPointId());
    }
}
