/*
 * Tests MediaPlayer2Activity against a PlayerTestSupport site over a temporary folder. The
 * RatedMediaPlayer shadow is installed for every test so speed changes reach the player. Each test
 * starts from a downloaded lecture L1 or a streamed P1 link, then checks saved study progress,
 * speed limits and rate time, A-B repeat, LMS report retries and refusals, the headset key, and
 * the wake lock. play() and playReportingTo() set the controller and activity fields that the
 * tests then drive; the tests poll with waitFor or advance the main Looper's clock to move
 * playback forward.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.dialog;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.media;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.message;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.player;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.resumeFailingToLoad;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** MediaPlayer2Activity playing lectures: study progress, speed, A-B repeat, LMS reports, keys, wake lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTestSupport.RatedMediaPlayer.class)
public class MediaPlayer2ActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlayerTestSupport site;
    private String fileID;
    /**
     * Set by play() or playReportingTo(), so every test calls one of them before using it.
     */
    private ActivityController<MediaPlayer2Activity> controller;
    private MediaPlayer2Activity activity;

    @Before
    public void setUp() throws Exception {
        site = new PlayerTestSupport(folder.getRoot());
        // Every test gets a downloaded L1, and its file id is used both to build download links
        // and to query ContentsDatabase2.
        fileID = site.downloadedLecture("L1");
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private void play() {
        controller = site.start(MediaPlayer2Activity.class, site.downloadPlayLink(fileID, "L1"));
        activity = controller.get();
        // Returns only once the media player exists and is playing, so callers never act on an
        // activity that is still loading.
        waitFor("playback", () -> player(activity) != null && player(activity).isPlaying());
    }

    @Test
    public void downloadPlaySavesStudyProgressForItsFileOnClose() {
        play();
        // Advances the main Looper's clock by 42 seconds, moving playback forward without waiting
        // in real time.
        ShadowLooper.idleMainLooper(42, TimeUnit.SECONDS);
        // Pausing is what triggers saving the progress for this file.
        controller.pause();
        // playCurTime is stored in whole seconds as a string, so 42 s of play is saved as "42".
        waitFor("the saved progress", () -> "42".equals(ContentsDatabase2.getInstance(activity).getFileInfoDetail(fileID).playCurTime));
        ZoneDownloadData lecture = ContentsDatabase2.getInstance(activity).getFileInfoDetail(fileID);
        // The progress rate stored for this file after 42 s of play must be 7.
        assertEquals(7, lecture.progressRate);
    }

    private void rate(boolean up, int times) {
        ViewGroup buttons = activity.findViewById(R.id.player_controller_right);
        // Child 0 of player_controller_right raises the speed and child 2 lowers it; the child in
        // between is not clicked.
        for (int i = 0; i < times; i++)
            buttons.getChildAt(up ? 0 : 2).performClick();
    }

    private String shownRate() {
        return ((TextView) activity.findViewById(R.id.player_rate)).getText().toString();
    }

    @Test
    public void speedButtonsStayWithinTheLimitsAndRateTimeCountsAtThatRate() {
        play();
        // Eight presses down run past the floor, so the label must stop at 0.5.
        rate(false, 8);
        assertEquals("X 0.5", shownRate());
        // Twenty presses up run past the cap, which without admin mode is 2.0.
        rate(true, 20);
        assertEquals("X 2.0", shownRate());
        // The player's own speed must match the label, not just the text.
        assertEquals(2.0f, player(activity).getPlaybackParams().getSpeed(), 0.001f);

        // The session data is a static field, read by reflection.
        ZonePlayerData data = ReflectionHelpers.getStaticField(MediaPlayer2Activity.class, "data");
        float normal = data.mNormalTime, rated = data.mRateTime;
        waitFor("rate ticks", () -> data.mNormalTime >= normal + 2);
        // Rate time counts speed × normal time, so at 2.0 each second of normal time adds two; for
        // example, 2 → 4 normal gives 4 → 8 rated.
        assertEquals(2.0f, (data.mRateTime - rated) / (data.mNormalTime - normal), 0.01f);
    }

    @Test
    public void fourTimesSpeedOnlyInAdminMode() {
        // Enabling 4x before play() means the activity reads it at start.
        ConfigurationManager.setAllowRate4x(site.context, true);
        play();
        // Forty presses are more than enough to reach the higher cap, so the label must stop at
        // 4.0.
        rate(true, 40);
        assertEquals("X 4.0", shownRate());
        assertEquals(4.0f, player(activity).getPlaybackParams().getSpeed(), 0.001f);
    }

    @Test
    public void repeatSectionLoopsBetweenItsTwoPoints() {
        play();
        // After 2 s the first repeat click marks point A.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.player_repeat).performClick();
        int a = player(activity).getCurrentPosition();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The second click, six seconds later, marks point B, about 8000 ms.
        activity.findViewById(R.id.player_repeat).performClick();
        int b = player(activity).getCurrentPosition();
        // Without the loop, 3 more seconds would put the position near 11000, past B, so a
        // position inside [A, B) shows the loop took effect.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        int position = player(activity).getCurrentPosition();
        assertTrue(a + " <= " + position + " < " + b, position >= a && position < b);
    }

    /** Streams lecture P1, reporting every period seconds to lmsURL. */
    private void playReportingTo(String lmsURL, int period) {
        // lmsreqtime is the report period in seconds, and the mrl goes through media() before
        // encoding.
        controller = site.start(MediaPlayer2Activity.class, "zoneplayer://play?siteid=59&userid=guest&pid=P1&playtitle=P1&mrl="
                + Uri.encode(media(site.base + "/media/P1.mp4")) + "&lmsurl=" + Uri.encode(lmsURL) + "&lmsreqtime=" + period);
        activity = controller.get();
        waitFor("playback", () -> player(activity) != null && player(activity).isPlaying());
    }

    @Test
    public void closingReportIsSentAgainWhileTheLMSAnswersFailure() throws Exception {
        // The site answers every close report with code 0; pausing sends the first one.
        playReportingTo(site.lms(Collections.singletonMap("close", "{\"code\":\"0\",\"message\":\"Not saved, retry in 1 minute\"}")), 60);
        controller.pause();
        // Waits until exactly five close reports have reached the site.
        waitFor("five tries", () -> Collections.frequency(site.lmsModes, "close") == 5);
    }

    @Test
    public void lmsRefusalShowsTheServersMessage() throws Exception {
        // A period of 31 seconds keeps the start report from being sent right away.
        playReportingTo(site.lms(Collections.singletonMap("start", "{\"code\":\"0\",\"message\":\"Study time is over\"}")), 31);
        // This waits in real time, not Looper time, because the report is sent on a timer.
        Thread.sleep(30_000); // the first report goes out after one period
        // The dialog must show the server's own message text.
        assertEquals("Study time is over", message(dialog()));
    }

    @Test
    public void headsetPlayPauseBeforeThePlayerExistsIsHandled() {
        Intent link = new Intent(site.context, MediaPlayer2Activity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(site.downloadPlayLink(fileID, "L1")));
        // Only create() runs, so no media player exists yet when the key arrives.
        MediaPlayer2Activity created = Robolectric.buildActivity(MediaPlayer2Activity.class, link).create().get();
        MediaSessionCompat.Callback session = ReflectionHelpers.getField(created, "mMediaSessionCallback");
        // The session callback must still consume a play/pause key, returning true without needing
        // a player.
        assertTrue(session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))));
    }

    @Test
    public void pauseReleasesTheScreenLockThatResumeTook() {
        play();
        // resume took this lock during play().
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        // The same lock object must be released on pause.
        assertFalse(lock.isHeld());
        controller.resume();
        // Resume takes a new or reacquired lock, so the latest one is checked.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leavingAfterTheResumedLectureFailedToLoad() {
        play();
        // Resumes the activity so that loading the lecture fails.
        resumeFailingToLoad(controller);
        controller.pause();
        // Even after that failure, leaving must release the screen lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
