package kr.ixtevio.lib.zoneplayer.gui.video;

import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.media;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.player;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.start;
import static kr.ixtevio.lib.zoneplayer.gui.video.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import kr.ixtevio.lib.zoneplayer.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** MediaPlayerActivity playing the links of issue 6, against the course site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlayerTestSupport site;

    @Before
    public void setUp() throws Exception {
        site = new PlayerTestSupport(folder.getRoot());
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private String playLink(String more) {
        return "zoneplayer://play?siteid=59&userid=guest&pid=P1&playtitle=Lecture%20One&mrl="
                + Uri.encode(media(site.base + "/media/P1.mp4")) + "&lmsurl=" + Uri.encode(site.base + "/lms") + "&lmsreqtime=1" + more;
    }

    @Test
    public void playLinkPlaysAndReportsToTheLMS() {
        ActivityController<MediaPlayerActivity> controller = start(MediaPlayerActivity.class, playLink(""));
        MediaPlayerActivity activity = controller.get();
        waitFor("playback", () -> player(activity) != null && player(activity).isPlaying());
        assertEquals("Lecture One", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        int position = player(activity).getCurrentPosition();
        assertTrue("time advances: " + position, position >= 5000);
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.player_time)).getText().toString());

        activity.findViewById(R.id.player_play).performClick();
        assertFalse(player(activity).isPlaying());
        activity.findViewById(R.id.player_play).performClick();
        assertTrue(player(activity).isPlaying());

        activity.findViewById(R.id.player_fast_forward).performClick();
        waitFor("skip", () -> player(activity).getCurrentPosition() >= position + 10_000);

        // Leaving the player sends the closing report with the play time, which the site keeps.
        String playTime = String.valueOf(player(activity).getCurrentPosition() / 1000);
        controller.pause();
        waitFor("the LMS report", () -> site.savedPlayTime("P1").equals(playTime));
    }
}
