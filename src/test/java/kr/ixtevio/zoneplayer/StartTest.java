/*
 * Drives the first-start activities under Robolectric. It covers SplashActivity with and without
 * the needed permissions, GuideActivity through its slides and permission buttons, and
 * IntroActivity's timed hand-off. Started activities are read one intent per call from the
 * application shadow's queue. click() finds a button by its visible text and is also used by
 * MainActivityTest.
 */
package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The start: Splash routes to Guide or Main, the guide asks for the permissions, Intro opens Main. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashOpensGuideWhilePermissionsAreMissingAndMainOnceGranted() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With neither the overlay permission nor the listed permissions granted, the splash
        // routes to the guide.
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());

        grantAll();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void guideButtonsAskForThePermissionsAndItsEndOpensMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        click(guide, "Next");                                   // welcome slide -> overlay slide
        // The overlay slide's button opens the system overlay-permission screen rather than an app
        // activity.
        click(guide, app.getString(R.string.intro_1_button));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());

        click(guide, "Next");                                   // -> media permission slide
        // Done on the media slide before the permissions are granted shows a toast and starts
        // nothing.
        click(guide, "Done");
        assertEquals(app.getString(R.string.intro_2_button_message), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        click(guide, app.getString(R.string.intro_2_button));
        String[] asked = shadowOf(guide).getLastRequestedPermission().requestedPermissions;
        // The guide asks for exactly the list SplashActivity exposes, in the same order.
        assertEquals(Arrays.asList(SplashActivity.getPermissionsArrayWES()), Arrays.asList(asked));
        grantAll();
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The answer is delivered by hand, all granted, with request code 1, in place of the
        // system dialog's reply.
        guide.onRequestPermissionsResult(1, asked, granted);
        assertTrue(SettingsManager.getCheckIntro(app));

        // Once the intro is marked checked, Done opens MainActivity and finishes the guide.
        click(guide, "Done");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void introOpensMainAfterItsSecond() throws InterruptedException {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertNull(nextStarted());
        Intent next = null;
        // Polls up to 50 times with 100 ms of real sleep between idles, about five seconds. If
        // nothing starts in that time, next stays null and the test fails.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = nextStarted();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    private void grantAll() {
        // Grants both kinds: the overlay permission through the settings shadow and the runtime
        // permissions through the application shadow.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(SplashActivity.getPermissionsArrayWES());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps the visible view showing the text, as a user would. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // performClick returns false when the view has no click listener, so a matching but
        // unclickable label fails here as well.
        assertTrue("no button " + text, view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first visible match in depth-first order wins, and contentEquals compares
        // characters, so a styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
