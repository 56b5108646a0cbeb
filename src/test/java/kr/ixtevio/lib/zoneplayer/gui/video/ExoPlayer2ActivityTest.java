package kr.ixtevio.lib.zoneplayer.gui.video;

import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Deep links played by ExoPlayer2Activity against the stand-in course server, and the sound mode. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2ActivityTest {
    /**
     * Its root is given to PlayerTestSupport and is also where writeLecture puts E1.wav, so the
     * lecture a test writes is the one the links' media URL names.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PlayerTestSupport site;
    /**
     * Robolectric's application, used to resolve links, read started services, popups and
     * notifications, and set stored configuration.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a new site over the fresh folder for each test, so recorded progress and LMS requests
     * never carry over between tests.
     */
    @Before
    public void setUp() throws IOException {
        site = new PlayerTestSupport(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Stops the site after every test, whether it passed or failed.
        site.stop();
    }

    /** A mono 8-bit PCM WAV lecture of the given length, as the server's E1. */
    private void writeLecture(int seconds) throws IOException {
        // At 4000 samples per second with one byte per sample, size is both the sample count and
        // the data length; for example, 3 seconds gives 12000 bytes, which the player reads as
        // 3000 ms.
        int rate = 4000, size = rate * seconds;
        // DataOutputStream writes big-endian, while WAV fields are little-endian, so every number
        // below goes through reverseBytes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), "E1.wav")))) {
            out.writeBytes("RIFF");
            // The RIFF size counts everything after this field: the 36 header bytes that follow
            // plus the data, so 12000 data bytes give 12036.
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1)); // PCM
            out.writeShort(Short.reverseBytes((short) 1)); // mono
            out.writeInt(Integer.reverseBytes(rate));
            // Byte rate is rate × 1 channel × 1 byte per sample, so it equals the sample rate.
            out.writeInt(Integer.reverseBytes(rate)); // bytes per second
            out.writeShort(Short.reverseBytes((short) 1)); // block align
            out.writeShort(Short.reverseBytes((short) 8)); // bits
            out.writeBytes("data");
            // The data chunk length must equal samples.length, or the player would compute a
            // different duration.
            out.writeInt(Integer.reverseBytes(size));
            byte[] samples = new byte[size];
            // 8-bit PCM is unsigned with silence at 128, so a sine of amplitude 60 keeps every
            // sample between 68 and 188, well inside a byte.
            for (int i = 0; i < size; i++) samples[i] = (byte) (128 + 60 * Math.sin(i / 3.0));
            out.write(samples);
        }
    }

    /** Starts the link as the app does: an implicit VIEW intent resolved through the manifest. */
    private ExoPlayer2Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves through the manifest's intent filters, as a browser click would, so a missing
        // or wrong filter fails here rather than being bypassed.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        // Fails the test if the link resolves to any other activity.
        assertEquals(ExoPlayer2Activity.class.getName(), target.activityInfo.name);
        // Makes the intent explicit with the resolved component, which Robolectric.buildActivity
        // needs to start the activity.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        ActivityController<ExoPlayer2Activity> controller = Robolectric.buildActivity(ExoPlayer2Activity.class, intent);
        // setup() runs the activity through create, start and resume, so playback may already be
        // starting when this returns.
        return controller.setup().get();
    }

    private String lmsLink() {
        String base = site.base;
        // The mrl and lmsurl values are encoded so that their own slashes, colons and query
        // characters stay inside one parameter. lmsreqtime=1 makes the activity report every
        // second, so the end report arrives quickly.
        return "zoneplayer://play?siteid=59&userid=guest&pid=E1&playtitle=Lecture%20one&mrl="
                + Uri.encode(base + "/media/E1.wav") + "&lmsurl=" + Uri.encode(base + "/lms") + "&lmsreqtime=1";
    }

    /** The player's end-reached dialog (PlayerDialog id 3) is up. */
    private static boolean endReachedShown(ExoPlayer2Activity activity) {
        // Only dialog id 3 counts as the end having been reached.
        return dialogShown(activity, 3);
    }

    private static boolean dialogShown(ExoPlayer2Activity activity, int id) {
        // Every player dialog shares one fragment tag, so the dialog_id argument is what tells
        // them apart.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG");
        // A dialog that is found but no longer added counts as not shown, so a dismissed dialog is
        // never mistaken for the current one.
        return dialog != null && dialog.isAdded() && dialog.getArguments().getInt("dialog_id") == id;
    }

    @Test
    public void playLinkPlaysToTheEnd() throws Exception {
        writeLecture(3);
        // A 3-second lecture keeps the test short while still reaching the end report.
        ExoPlayer2Activity activity = open(lmsLink());

        waitFor("the end", () -> endReachedShown(activity));
        // The allowed error is 100 ms because decoding of the 12000-byte file may round the
        // duration.
        assertEquals(3000, activity.player.getDuration(), 100);
        // At the end, the position must have caught up with the duration within the same 100 ms.
        assertEquals(activity.player.getDuration(), activity.player.getCurrentPosition(), 100);
        // The title comes from playtitle, whose %20 must be decoded to a space.
        assertEquals("Lecture one", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        // the end report went to the LMS with the last position
        waitFor("the end report", () -> "3".equals(site.savedProgress("E1").optString("playcurtime")));
    }

    @Test
    public void infoLinkPlaysWhatTheInfoNames() throws Exception {
        writeLecture(2);
        // The link gives no mrl or title, so both have to come from the response at infourl.
        ExoPlayer2Activity activity = open("zoneplayer://play?infourl=" + Uri.encode(site.base + "/info")
                + "&siteid=59&userid=guest&pid=E1");

        waitFor("the end", () -> endReachedShown(activity));
        // The title here differs from lmsLink's "Lecture one", so it can only have come from the
        // info response.
        assertEquals("Lecture E1", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        // A 2-second file gives a 2000 ms duration, which confirms the info named this E1.wav.
        assertEquals(2000, activity.player.getDuration(), 100);
    }

    /** With a progress time the study timer follows the furthest position, asking the player on its own thread. */
    @Test
    public void studyTimerFollowsTheFurthestPositionOnThePlayerThread() throws Exception {
        // Ten minutes, so playback is still running while the furthest position is polled.
        writeLecture(600);
        ExoPlayer2Activity activity = open("zoneplayer://play?siteid=59&userid=guest&pid=E1&progresstime=0&mrl="
                + Uri.encode(site.base + "/media/E1.wav"));

        // mMaxTime is private and read by reflection; any value above zero shows the study timer
        // has sampled the player at least once.
        waitFor("the furthest position", () -> ReflectionHelpers.<Long>getField(activity, "mMaxTime") > 0);
        // The test fails if the player logged any "wrong thread" warning, which would mean the
        // timer read the position from another thread.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SimpleExoPlayer"))
            assertFalse(item.msg, item.msg.contains("wrong thread"));
    }

    @Test
    public void requiredNewerVersionShowsTheUpdateAndDoesNotPlay() throws Exception {
        // The lecture exists, so if playback stays off it is because of reqversion=99, not a
        // missing file.
        writeLecture(2);
        ExoPlayer2Activity activity = open("zoneplayer://play?siteid=59&userid=guest&pid=E1&reqversion=99&mrl="
                + Uri.encode(site.base + "/media/E1.wav"));

        // Waits for dialog id 8 to show, which this test treats as the update dialog.
        waitFor("the update dialog", () -> dialogShown(activity, 8));
        // Gives any delayed start half a second to be posted, and the following idle runs it, so
        // the assertion also covers late starts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The player never received playWhenReady, so nothing played behind the dialog.
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void pauseLetsTheScreenSleepAndResumeAppliesTheSavedBrightness() throws Exception {
        writeLecture(600);
        // setClass skips manifest resolution, because this test is about the lifecycle, not link
        // routing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://play?siteid=59&userid=guest&pid=E1&mrl="
                + Uri.encode(site.base + "/media/E1.wav"))).setClass(app, ExoPlayer2Activity.class);
        // The controller is kept so pause and resume can be driven step by step.
        ActivityController<ExoPlayer2Activity> controller = Robolectric.buildActivity(ExoPlayer2Activity.class, intent).setup();
        ExoPlayer2Activity activity = controller.get();
        waitFor("playback", () -> activity.player.getPlayWhenReady() && activity.player.getCurrentPosition() > 0);
        // While playing, the activity holds a wake lock to keep the screen on.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Pausing must release that same latest lock.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Set before resume so the resumed activity has to read it back from ConfigurationManager.
        ConfigurationManager.setPlayerBrightness(app, 0.3f);
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The window attributes are read from ViewRootImpl by reflection; the assertion below
        // expects resume to have applied the brightness to them.
        Object window = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
        // 0.3 must match exactly, so the stored value has to reach the window unchanged.
        assertEquals(0.3f, ReflectionHelpers.<WindowManager.LayoutParams>getField(window, "mWindowAttributes").screenBrightness, 0);
        // Waits until resume has started a source again, so teardown does not race with that
        // start.
        waitFor("the resumed start", () -> ReflectionHelpers.getField(activity, "mCurrentSourceURL") != null);
        // Runs the full shutdown so the activity's resources are released before the site stops.
        controller.pause().stop().destroy();
    }

    /** Left at once, before the one-second start-up step ends: that step starts nothing. */
    @Test
    public void leavingAtOnceStartsNothing() throws Exception {
        writeLecture(2);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://play?siteid=59&userid=guest&pid=E1&mrl="
                + Uri.encode(site.base + "/media/E1.wav"))).setClass(app, ExoPlayer2Activity.class);
        // The start-up step runs on AsyncTask's pool, so its completed-task count shows when that
        // step has finished.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The count before launch is the baseline; any increase after it means the step ran.
        long done = tasks.getCompletedTaskCount();
        // The whole lifecycle runs in one chain, so the activity is destroyed before the
        // one-second step can finish.
        Robolectric.buildActivity(ExoPlayer2Activity.class, intent).setup().pause().stop().destroy();
        // Waits until the pool has completed at least one more task.
        waitFor("the start-up step", () -> tasks.getCompletedTaskCount() > done);
        // Runs whatever the step posted back to the main thread; the test passes as long as
        // nothing throws against the destroyed activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Restarted by the system after its process died, the sound-mode service holds no session, and stops. */
    @Test
    public void soundModeServiceStopsWithoutASession() {
        // Clears the service's static session state, as a new process would have it.
        ReflectionHelpers.setStaticField(PlayerForegroundService.class, "data", null);
        ReflectionHelpers.setStaticField(PlayerForegroundService.class, "player", null);
        // A null intent, as when the system restarts the service; the test passes if create, start
        // and destroy all run without throwing.
        Robolectric.buildService(PlayerForegroundService.class, null).create().startCommand(0, 1).destroy();
    }

    @Test
    public void soundModeHandsPlaybackToTheForegroundService() throws Exception {
        writeLecture(600);
        // Uses the LMS link, so the service can later report study time to the site.
        ExoPlayer2Activity activity = open(lmsLink());
        // playing: the time has advanced
        waitFor("playback", () -> activity.player.getPlayWhenReady() && activity.player.getCurrentPosition() > 0);

        // Opens the more menu, which appears as a PopupWindow that Robolectric records.
        activity.findViewById(R.id.player_more).performClick();
        PopupWindow moreMenu = shadowOf(app).getLatestPopupWindow();
        // Choosing the sound player hands playback over, so the activity must be finishing
        // afterwards.
        moreMenu.getContentView().findViewById(R.id.layout_sound_player).performClick();
        assertTrue(activity.isFinishing());

        // The activity started the service; its intent is replayed here because Robolectric does
        // not run the service by itself.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<PlayerForegroundService> controller = Robolectric.buildService(PlayerForegroundService.class, start);
        // Start ids go 1, 2, 3, 4 as each later intent is delivered to the same service.
        PlayerForegroundService service = controller.create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The service must have gone to the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification controls = shadowOf(nm).getNotification(PlayerForegroundService.NOTIFICATION_ID);
        // The RemoteViews are inflated into a real view so their buttons can be clicked.
        View shown = controls.contentView.apply(app, new FrameLayout(app));

        // play/pause pauses the player the service now holds
        shown.findViewById(R.id.view_play_pause).performClick();
        // Clicking a notification button only records a started-service intent, so it is fed back
        // to the service by hand.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // activity.player is the player the service now controls, so pausing through the
        // notification shows up here.
        assertFalse(activity.player.getPlayWhenReady());
        shown.findViewById(R.id.view_play_pause).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // A second click toggles it back to playing.
        assertTrue(activity.player.getPlayWhenReady());

        // the service reports on its own: its study time passes what the activity played
        Thread.sleep(3000);
        // Close is sent only after three seconds of playing through the service, so the service
        // has study time to report.
        shown.findViewById(R.id.view_close).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        // Close must stop the service itself.
        assertEquals(PlayerForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping also removes the controls notification.
        assertNull(shadowOf(nm).getNotification(PlayerForegroundService.NOTIFICATION_ID));
        controller.destroy();
        // A studytime of at least 2 seconds can only come from the service's own report, since
        // playback ran through it after the activity finished.
        waitFor("the service's report", () -> site.savedProgress("E1").optInt("studytime") >= 2);
    }
}
