/*
 * Checks the intro's timed hand-over: it starts ABMAccesPrincipal after about two seconds of
 * main-looper time, and not before.
 */
package com.mirevik.dior.espritdiorseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RealViewAnimator.class)
public class IntroTest {

    @Test
    public void introHandsOnToTheMainScreenAfterTwoSeconds() {
        ShadowActivity intro = shadowOf(Robolectric.setupActivity(ABMIntroActivity.class));
        // 1.9 s is just under the delay, so nothing may have started. The next 2 s bring the total
        // to 3.9 s, past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(intro.getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ABMAccesPrincipal.class.getName(), intro.getNextStartedActivity().getComponent().getClassName());
    }
}
