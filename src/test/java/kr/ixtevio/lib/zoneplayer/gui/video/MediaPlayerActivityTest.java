/*
 * Tests MediaPlayerActivity with zoneplayer links served by a PlayerTestSupport site over a
 * temporary folder. playLink builds a streamed P1 link with an LMS URL, a 30-second report period
 * and any extra query text. Each test starts the activity through site.start, then waits for
 * playback or advances the main Looper's clock to move time forward. The tests check the site's
 * saved progress, dialogs, toasts, ContentsDatabase2 bookmarks, subtitles and the wake lock. Some
 * tests drive the player's controls and others read the results of DRM, parse and LMS failures.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.dialog;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.dragSeekBar;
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
import android.app.AlertDialog;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;


import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** MediaPlayerActivity playing zoneplayer links against the course site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlayerTestSupport site;

    @Before
    public void setUp() throws Exception {
        // Builds a new site for every test, so LMS modes and saved progress start empty.
        site = new PlayerTestSupport(folder.getRoot());
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private String playLink(String more) {
        // more is appended raw, so callers pass it starting with & and already encoded.
        return "zoneplayer://play?siteid=59&userid=guest&pid=P1&playtitle=Lecture%20One&mrl="
                + Uri.encode(media(site.base + "/media/P1.mp4")) + "&lmsurl=" + Uri.encode(site.base + "/lms") + "&lmsreqtime=30" + more;
    }

    @Test
    public void playLinkPlaysAndReportsToTheLMS() {
        ActivityController<MediaPlayerActivity> controller = site.start(MediaPlayerActivity.class, playLink(""));
        MediaPlayerActivity activity = controller.get();
        waitFor("playback", () -> player(activity) != null && player(activity).isPlaying());
        assertEquals("Lecture One", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());

        // Five seconds of Looper time move both the player and the time label forward.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        int position = player(activity).getCurrentPosition();
        assertTrue("time advances: " + position, position >= 5000);
        // The label shows minutes:seconds, so 5000 ms reads "0:05".
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.player_time)).getText().toString());

        // The play button toggles playback, so two clicks return to playing.
        activity.findViewById(R.id.player_play).performClick();
        assertFalse(player(activity).isPlaying());
        activity.findViewById(R.id.player_play).performClick();
        assertTrue(player(activity).isPlaying());

        activity.findViewById(R.id.player_fast_forward).performClick();
        // A fast-forward must jump at least 10 seconds past the earlier position.
        waitFor("skip", () -> player(activity).getCurrentPosition() >= position + 10_000);
        // Seeks by dragging the seek bar to 300000 ms, as a user would.
        dragSeekBar(activity, 300_000);
        // Waits for the position to settle within 5 seconds of the target.
        waitFor("seek", () -> Math.abs(player(activity).getCurrentPosition() - 300_000) < 5_000);

        // Leaving the player sends the closing report with the play time, which the site keeps.
        String playTime = String.valueOf(player(activity).getCurrentPosition() / 1000);
        // Pausing sends the closing report with this position; integer division means 300400 ms
        // becomes "300".
        controller.pause();
        waitFor("the LMS report", () -> site.savedProgress("P1").optString("playcurtime").equals(playTime));
    }

    @Test
    public void playCurTimeAsksToResumeAndYesResumesThere() {
        // A stored time of 95 s makes the activity ask whether to resume before playing.
        MediaPlayerActivity activity = site.start(MediaPlayerActivity.class, playLink("&playcurtime=95")).get();
        AlertDialog resume = dialog();
        // 95 s is shown as 1:35, one minute and 35 seconds.
        assertTrue(message(resume), message(resume).contains("1:35"));
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Choosing yes must start playback at or after 95000 ms.
        waitFor("playback at 95 s", () -> player(activity).isPlaying() && player(activity).getCurrentPosition() >= 95_000);
    }

    @Test
    public void bookmarkAddedIsSavedForTheFileAndListed() throws Exception {
        // Bookmarks are kept per downloaded file, so this test plays L1 from the download
        // database.
        String fileID = site.downloadedLecture("L1");
        MediaPlayerActivity activity = site.start(MediaPlayerActivity.class, site.downloadPlayLink(fileID, "L1")).get();
        waitFor("playback", () -> player(activity) != null && player(activity).isPlaying());
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);

        activity.findViewById(R.id.player_bookmark).performClick();
        // A second bookmark at the same second must be refused with the toast, not saved twice.
        activity.findViewById(R.id.player_bookmark).performClick(); // again at the same second
        assertEquals(activity.getString(R.string.toast_message_already_bookmark), ShadowToast.getTextOfLatestToast());
        ArrayList<BookmarkData> saved = ContentsDatabase2.getInstance(activity).getFileInfoDetail(fileID).arrayListBookmark;
        // Only one bookmark is stored, at second 7.
        assertEquals(1, saved.size());
        assertEquals("7", saved.get(0).startTime);
        activity.findViewById(R.id.player_bookmark_list).performClick();
        // The bookmark list view is private and read by reflection after the list button opens it.
        ListView list = ReflectionHelpers.getField(activity, "mListViewBookmark");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("7", ((BookmarkData) list.getAdapter().getItem(0)).startTime);
    }

    @Test
    public void smiSubtitleTextShowsAtItsTime() {
        // The subtitle URL and charset come as extra link parameters.
        MediaPlayerActivity activity = site.start(MediaPlayerActivity.class, playLink("&subtitlesurl="
                + Uri.encode(site.base + "/sub/P1.smi") + "&subtitlescharset=UTF-8")).get();
        TextView subtitles = activity.findViewById(R.id.subtitles_view);
        // Waits until playback runs and the first cue's text is shown.
        waitFor("the first cue", () -> player(activity).isPlaying() && subtitles.getText().toString().equals("Hello lecture"));
        // Four more seconds reach the next cue, whose text must replace the first.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("Second line", subtitles.getText().toString());
    }

    @Test
    public void drmServerRefusalShowsTheDrmErrorAndFinishes() {
        // A DRM auth URL and id make the activity check its licence with the site before playing.
        MediaPlayerActivity activity = site.start(MediaPlayerActivity.class, playLink("&drmauthurl="
                + Uri.encode(site.base + "/tomato/drm") + "&drmauthtime=60&drmauthid=D1")).get();
        AlertDialog error = dialog();
        // The error dialog shows the refusal text from the site.
        assertEquals("No licence for this device", message(error));
        assertFalse(player(activity).isPlaying());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the button click so that the activity can finish.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkWithoutMrlShowsTheParseError() {
        // The link has no mrl, so parsing it fails.
        site.start(MediaPlayerActivity.class, "zoneplayer://play?siteid=59&userid=guest&playtitle=x");
        // The parse error dialog's message must carry the code -1009.
        assertTrue(message(dialog()).contains("-1009"));
    }

    @Test
    public void closingReportIsSentAgainWhileTheLMSAnswersFailure() throws Exception {
        // The site answers every close report with code 0 and a retry message.
        String lms = site.lms(Collections.singletonMap("close", "{\"code\":\"0\",\"message\":\"Not saved, retry in 1 minute\"}"));
        ActivityController<MediaPlayerActivity> controller = site.start(MediaPlayerActivity.class, "zoneplayer://play?siteid=59&userid=guest"
                + "&pid=P1&playtitle=P1&mrl=" + Uri.encode(media(site.base + "/media/P1.mp4")) + "&lmsurl=" + Uri.encode(lms) + "&lmsreqtime=60");
        waitFor("playback", () -> player(controller.get()) != null && player(controller.get()).isPlaying());
        controller.pause();
        // Pausing starts the close reports; the test waits until exactly five have reached the
        // site.
        waitFor("five tries", () -> Collections.frequency(site.lmsModes, "close") == 5);
    }

    @Test
    public void leavingAfterTheResumedLectureFailedToLoadReleasesTheScreenLock() {
        ActivityController<MediaPlayerActivity> controller = site.start(MediaPlayerActivity.class, playLink(""));
        MediaPlayerActivity activity = controller.get();
        waitFor("playback", () -> player(activity) != null && player(activity).isPlaying());
        // Resumes the activity so that loading the lecture fails.
        resumeFailingToLoad(controller);
        controller.pause();
        // Even after that failure, leaving must release the screen lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void headsetPlayPauseBeforeThePlayerExistsIsHandled() {
        Intent link = new Intent(site.context, MediaPlayerActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(playLink("")));
        // Only create() runs, so no media player exists when the key arrives.
        MediaPlayerActivity created = Robolectric.buildActivity(MediaPlayerActivity.class, link).create().get();
        MediaSessionCompat.Callback session = ReflectionHelpers.getField(created, "mMediaSessionCallback");
        // The callback must still consume the play/pause key and return true.
        assertTrue(session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))));
    }
}
