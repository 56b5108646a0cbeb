/*
 * Runs MainActivity and works the settings and information tabs through their views. The settings
 * test flips every switch, picks list options and enters skip times, then checks each value after
 * a round trip through another tab. The information test checks the device lines and what repeated
 * taps on the version line open. The helpers idle the main looper after each action, so dialogs
 * and fragment changes are in place before the next step reads them.
 */
package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

/** The settings and information tabs, used from the screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInformationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built when the test instance is made but started only in setUp, after the hint flag is
     * written, so the activity's creation already sees that flag.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final MainActivity main = controller.get();
    private BottomNavigationBar bar;

    @Before
    public void setUp() {
        SettingsManager.setTapTargetFloatMenu(app, true);               // the menu hint was seen before
        controller.setup();
        bar = main.findViewById(R.id.bottom_navigation_bar);
    }

    /** The tabs' fragments are single instances: the activity lets go of them. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsKeepEachValueAndRefuseASkipTimeOutside5To60() {
        ConfigurationManager.setIsAdmin(app, true);
        openTab(2);
        int[] switches = {R.id.sw_use_data, R.id.sw_play_end_alert, R.id.sw_download_notification, R.id.sw_subtitles_track,
                R.id.sw_window_player, R.id.sw_screen_off_play, R.id.sw_home_key_close, R.id.sw_debug,
                R.id.sw_miracast_allow, R.id.sw_capture_allow, R.id.sw_play_rate_4x, R.id.sw_drm_auth_ok};
        // Keeps each switch's state before its click, so the later check can expect the opposite
        // whatever the defaults are.
        boolean[] before = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            Switch sw = main.findViewById(switches[i]);
            before[i] = sw.isChecked();
            sw.performClick();
        }
        main.findViewById(R.id.layout_decoder).performClick();
        chooseItem(1);
        main.findViewById(R.id.layout_rotation).performClick();
        chooseItem(2);
        // 3 falls below the allowed range and 61 above it, and each is refused with its own toast.
        // 30 is accepted and is the value checked afterwards.
        enterSkipTime("3");
        assertEquals(app.getString(R.string.value_5sec_over), ShadowToast.getTextOfLatestToast());
        enterSkipTime("61");
        assertEquals(app.getString(R.string.value_60sec_under), ShadowToast.getTextOfLatestToast());
        enterSkipTime("30");

        // Going to the first tab and back means the checks below follow a round trip through
        // another tab, not just the views as they were clicked.
        openTab(0);
        openTab(2);
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!before[i], ((Switch) main.findViewById(switches[i])).isChecked());
        }
        assertEquals(app.getResources().getStringArray(R.array.decoder_option)[1], text(R.id.tv_decoder_option));
        assertEquals(app.getResources().getStringArray(R.array.rotation_option)[2], text(R.id.tv_rotation));
        assertEquals("30" + app.getString(R.string.seconds), text(R.id.tv_skip_time));
        // The stored skip time is the plain number 30, while the view joins it with the seconds
        // string.
        assertEquals(30, ConfigurationManager.getFastSeekTime(app));
    }

    @Test
    public void informationShowsTheDeviceAndItsVersionTapsOpenTheAdminCodeDialog() {
        // Writes a fixed ANDROID_ID before the tab opens so the shown id can be compared with it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c2a9e11d3b7a4");
        openTab(3);
        assertEquals(String.format(app.getString(R.string.information_version), "1.0"), text(R.id.tv_version));
        assertEquals(Build.MODEL, text(R.id.tv_model_name));
        assertEquals(Build.VERSION.RELEASE, text(R.id.tv_os_version));
        assertEquals("5f0c2a9e11d3b7a4", text(R.id.tv_android_id));

        TextView version = main.findViewById(R.id.tv_version);
        // Seven taps leave the counter one short, as the toast reports. The dialog fragment
        // appears only after the eighth tap.
        for (int tap = 1; tap <= 7; tap++) {
            version.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Admin mode in 1 more taps", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EDIT_TEXT_DIALOG"));
        version.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EDIT_TEXT_DIALOG"));
    }

    private void openTab(int tab) {
        bar.selectTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so the dialog opened by the previous click is showing. Then it taps the item in
     * the latest AlertDialog's list and idles again so the choice reaches the tab.
     */
    private void chooseItem(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the skip-time dialog, whose custom view is cast to the EditText itself, types the
     * value and presses the positive button. A refused value leaves its toast as the latest one.
     */
    private void enterSkipTime(String seconds) {
        main.findViewById(R.id.layout_skip_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(seconds);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
