/*
 * Checks the launcher path: the launch intent for the app's package opens SplashActivity, which
 * shows the splash drawable in a window with no title bar. It starts nothing at first, then after
 * at least one second starts MainActivity and finishes itself, with no enter transition animation
 * set.
 */
package de.norrolio.obelisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.norrolio.OBELISKtop3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsSplashThenStartsMainActivityAfterOneSecond() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.norrolio.OBELISKtop3");
        // Taken before setup so the one-second bound covers the activity's whole start.
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        View view = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.splash_screen, shadowOf(view.getBackground()).getCreatedFromResId());
        assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

        ShadowActivity shadow = shadowOf(splash);
        assertNull(shadow.peekNextStartedActivity());
        Intent next = null;
        // MainActivity starts only after real time passes, so the test polls every 50 ms and gives
        // up after 10 seconds, leaving next null.
        while (next == null && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(50);
            next = shadow.getNextStartedActivity();
        }
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // 0 means no enter animation resource was set for the transition.
        assertEquals(0, shadow.getPendingTransitionEnterAnimationResourceId());
    }
}
