/*
 * Starts MainActivity under Robolectric and checks which fragment sits in the content container.
 * It does so after each bottom-tab choice, after back on the first tab, and after a course-list
 * link naming a known or an unknown course. Each test assigns the shared controller, and tearDown
 * destroys whichever activity it holds last.
 */
package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2Test;
import kr.ixtevio.zoneplayer.fragment.CourseFragment;
import kr.ixtevio.zoneplayer.fragment.DownloadManager6;
import kr.ixtevio.zoneplayer.fragment.InformationFragment;
import kr.ixtevio.zoneplayer.fragment.SettingsFragment;
import kr.ixtevio.zoneplayer.fragment.SiteFragment;

/** MainActivity: the four tabs, the two-step back on the box and the course-list link. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by each test before tearDown uses it. A test that starts a second activity destroys the
     * first one itself.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        SettingsManager.setTapTargetFloatMenu(RuntimeEnvironment.getApplication(), true);   // the menu hint was seen
    }

    /** The tabs' fragments are single instances: the activity lets go of them. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void tabsSwitchFragmentsAndBackOnTheBoxAsksThenExits() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(shown(main) instanceof SiteFragment);
        BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
        Class<?>[] tabs = {SiteFragment.class, DownloadManager6.class, SettingsFragment.class, InformationFragment.class};
        // Visits positions 1, 2 and 3 and ends on 0, so the back press below happens on the first
        // tab. Idling after each choice lets the fragment transaction commit before the container
        // is read.
        for (int tab : new int[]{1, 2, 3, 0}) {
            bar.selectTab(tab);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[tab], shown(main).getClass());
        }

        // Back on the first tab only opens the question, so the activity keeps running until its
        // close action is tapped.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        StartTest.click(main, main.getString(R.string.close));   // the question's action
        assertTrue(main.isFinishing());
    }

    @Test
    public void courseListLinkOpensTheCoursesOfItsSiteOrWithUnknownCourseTheBoxAndItsMessage() {
        // Records site 59, course C1 and lecture L1 before the activity starts. The first link
        // therefore names a course the database holds, and the second, courseid 404, names one it
        // does not.
        ContentsDatabase2.getInstance(RuntimeEnvironment.getApplication()).addFileInfoDetail(ContentsDatabase2Test.request("59", "C1", "L1", "Writing", 0));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://course-list?siteid=59&courseid=C1"));
        controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertTrue(shown(controller.get()) instanceof CourseFragment);
        // Destroyed here because the controller field is reassigned below and tearDown sees only
        // the second activity.
        controller.pause().stop().destroy();

        link = new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://course-list?siteid=59&courseid=404"));
        controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_no_course_data), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(controller.get()) instanceof SiteFragment);
    }

    /**
     * The fragment currently in the content container, which each tab and each link replaces.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
