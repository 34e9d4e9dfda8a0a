/*
 * Robolectric tests of the exhibition point screen, driven through the activity and helpers
 * inherited from LoadedApp. Each test opens a point with goToNumero, or uses the menu, then reads
 * back what the screen built: the children of the screens row, the HTML given to the legend and
 * detail WebViews, the detail overlay's visibility, and the intents the share buttons start. A
 * share can only reach an app that installShareApp has registered for ACTION_SEND, and
 * withNoMatchingAppNothingIsSent depends on no such app being registered.
 */
package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PointScreenTest extends LoadedApp {

    /**
     * The row the point's screens are added to; the tests read its children by position, from the
     * full-size first image at index 0 onwards.
     */
    private LinearLayout screens() {
        return view(R.id.scrollLayout);
    }

    /** Installs an app that takes ACTION_SEND, as a device with that app would have it. */
    private void installShareApp(String packageName) throws Exception {
        // The component must be known to the shadow package manager before a filter can be
        // attached to it. Adding both data types lets an image share and a text-only share resolve
        // to this one app.
        ComponentName app = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void pointFillsItsScreensAndLegend() {
        activity.goToNumero(6);
        // Advances the clock by a second so the point's content is in place before it is read.
        idle(1000);
        // point 6: the full-size first image, then its screens: an image and a video
        assertEquals(3, screens().getChildCount());
        assertFalse(screens().getChildAt(0) instanceof ImageButton);
        assertFalse(screens().getChildAt(1) instanceof ImageButton);
        // Of the three children only the last, the video screen, is an ImageButton.
        assertTrue(screens().getChildAt(2) instanceof ImageButton);
        assertEquals("6", shownPoint());

        // The data of the last load is the legend HTML the activity built; it must carry the
        // English body class and contain no leftover "$[" marker.
        String legend = shadowOf((WebView) view(R.id.webViewLegend)).getLastLoadDataWithBaseURL().data;
        assertTrue(legend.contains("<body class=\"en\">"));
        assertTrue(legend.contains("Legend of point 6."));
        assertFalse(legend.contains("$["));
    }

    @Test
    public void tappingAnImageWithADetailShowsTheDetail() {
        activity.goToNumero(4);
        idle(1000);
        // Index 3 counts the full-size image at index 0, so it is the second image screen; its
        // detail is empty and must leave the overlay hidden.
        screens().getChildAt(3).performClick(); // image2: an empty detail
        assertEquals(View.GONE, view(R.id.viewDetail).getVisibility());

        screens().getChildAt(1).performClick();
        assertEquals(View.VISIBLE, view(R.id.viewDetail).getVisibility());
        String detail = shadowOf((WebView) view(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data;
        assertTrue(detail.contains("Detail of point 4."));
        // Tapping the overlay itself closes it again.
        click(R.id.viewDetail);
        assertEquals(View.GONE, view(R.id.viewDetail).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // insertImage decodes the image as a device does
    public void sharableScreenIsSentToTheMatchingApp() throws Exception {
        // With false the media store refuses the image, which sets up the text-only case asserted
        // below.
        MediaStoreProvider.install(false);
        installShareApp("com.example.twitter");
        activity.goToNumero(5);
        idle(1000);
        ImageView screen = (ImageView) screens().getChildAt(1);
        HorizontalScrollView scroll = view(R.id.viewScrollCenter);
        // Brings the chosen screen's left edge to the start of the centre scroller, which makes it
        // the current screen the share button refers to.
        scroll.scrollTo(screen.getLeft(), 0);
        // a device's next frame tells the scroll listeners; Robolectric draws no frame
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(View.VISIBLE, view(R.id.btnShare).getVisibility());

        click(R.id.btnShare);
        assertEquals(View.VISIBLE, view(R.id.sharePopup).getVisibility());
        view(R.id.btnTwitterSP).performClick(); // the media store can't take the image: the text goes alone
        Intent textOnly = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", textOnly.getType());
        assertEquals("Point 5 of the exhibition#EspritDiorSeoul", textOnly.getStringExtra(Intent.EXTRA_TEXT));

        // Reinstalling with true lets the image be stored, so the same tap now also sends the
        // image's URI.
        MediaStoreProvider.install(true);
        view(R.id.btnTwitterSP).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.twitter", sent.getPackage());
        assertEquals("Point 5 of the exhibition#EspritDiorSeoul", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The stream extra must be exactly the URI the provider reports it stored.
        assertEquals(MediaStoreProvider.stored(), sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void withNoMatchingAppNothingIsSent() {
        // No share app is installed here, so nothing resolves ACTION_SEND, no activity starts and
        // a toast is shown instead.
        activity.goToNumero(5);
        click(R.id.btnTwitter);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Can't find twitter", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exhibitionIsSharedFromTheMenu() throws Exception {
        installShareApp("com.example.twitter");
        // No point is opened first, so the exhibition itself is shared: its string resource as
        // text and the poster drawable as an android.resource URI.
        click(R.id.btnTwitter);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.twitter", sent.getPackage());
        assertEquals(activity.getString(R.string.shareExhibitionText), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("android.resource://com.mirevik.dior.espritdiorseoul/" + R.drawable.poster,
                sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
