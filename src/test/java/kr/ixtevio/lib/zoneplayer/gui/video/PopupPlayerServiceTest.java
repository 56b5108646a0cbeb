package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.google.android.exoplayer2.Player;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.stub.server.CourseSiteServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The window player: from a playing ExoPlayer2Activity into the window and back, and its close control. */
@RunWith(RobolectricTestRunner.class)
public class PopupPlayerServiceTest {

    /**
     * Each test gets a fresh directory, which the server serves as its media folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CourseSiteServer server;

    @Before
    public void setUp() throws Exception {
        // Makes ConnectivityManager report an active, connected Wi-Fi network to any code that
        // asks it.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // From here on, Settings.canDrawOverlays answers true: the permission a window drawn over
        // other apps needs.
        ShadowSettings.setCanDrawOverlays(true);
        // ten minutes of 8-bit mono sound as the lecture P1
        byte[] samples = new byte[4000 * 600];
        // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence. At 4000 samples a
        // second, 4000 * 600 = 2,400,000 bytes makes the ten minutes.
        Arrays.fill(samples, (byte) 128);
        // 4000 Hz, 8 bits, one channel, unsigned, little-endian. With one byte per frame, the
        // frame length passed below equals samples.length.
        AudioFormat format = new AudioFormat(4000f, 8, 1, false, false);
        // The server serves this file as /media/P1.wav, which is the address the tests put in
        // their links.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, new File(folder.getRoot(), "P1.wav"));
        // Port 0 lets the system pick a free port; getBaseURL then gives the address actually
        // bound.
        server = new CourseSiteServer(0, folder.getRoot());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each round sleeps 10 ms of real time, so ExoPlayer's own playback thread can work, and
     * advances the main looper by 20 ms. 1500 rounds cap the wait at about 15 s of real time. The
     * final assert fails the test if the condition never held.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setClass overwrites any component, so both a fresh link and the service's return intent open
     * ExoPlayer2Activity. setup() takes it through create, start and resume.
     */
    private static ExoPlayer2Activity start(Intent intent) {
        return Robolectric.buildActivity(ExoPlayer2Activity.class, intent.setClass(RuntimeEnvironment.getApplication(),
                ExoPlayer2Activity.class)).setup().get();
    }

    private ServiceController<PopupPlayerService> startedPopup() {
        // Removes the next started service from the shadow's queue, so each call consumes one
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PopupPlayerService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with the intent the app sent, flags 0 and start id 1.
        return Robolectric.buildService(PopupPlayerService.class, started).create().startCommand(0, 1);
    }

    /** The window player's window among the windows shown, or null. */
    private static View popupWindow(PopupPlayerService service) {
        // Walks every view currently added through the service's WindowManager.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews())
            if (view.findViewById(R.id.btn_popup_close) != null)
                return view;
        return null;
    }

    @Test
    public void popupButtonGoesOnInTheWindowAndReturnGoesBackToThePlayerThere() throws Exception {
        // The mrl is URL-encoded so that its own colon, slashes and query stay one parameter
        // value.
        ExoPlayer2Activity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://play?siteid=59&userid=guest"
                + "&pid=P1&playtitle=P1&mrl=" + Uri.encode(server.getBaseURL() + "/media/P1.wav"))));
        // Waiting past 20 s of playback makes the later seek back to this spot tell apart from a
        // restart at zero.
        runUntil(() -> activity.player != null && activity.player.getCurrentPosition() > 20000);

        // held still, so that the position the player shows is the one it is at
        activity.player.setPlayWhenReady(false);
        // One second of looper time lets the pause settle before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Truncated to whole seconds: 21,480 ms gives 21, and the returning player is expected to
        // seek to 21,000 ms.
        long shownSeconds = activity.player.getCurrentPosition() / 1000;
        activity.findViewById(R.id.player_more).performClick();
        // The overflow menu's popup window exists only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_popup_player).performClick();
        // Handing over to the window finishes the full-screen player.
        assertTrue(activity.isFinishing());

        ServiceController<PopupPlayerService> popup = startedPopup();
        popupWindow(popup.get()).findViewById(R.id.btn_popup_return).performClick();
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
        // Destroying the service is what removes its window, which the next assert checks.
        popup.destroy();
        assertNull(popupWindow(popup.get()));

        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals("action_return_from_popup", back.getAction());
        // The intent the service sent carries the return action, and it is started as-is.
        ExoPlayer2Activity returned = start(back);
        long[] seekedTo = {-1};
        // Only seek discontinuities are recorded, so the position set when the player opens is
        // what gets compared.
        returned.player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK)
                    seekedTo[0] = newPosition.positionMs;
            }
        });
        runUntil(() -> seekedTo[0] >= 0);
        assertEquals(shownSeconds * 1000, seekedTo[0]);
    }

    @Test
    public void closeStopsTheWindowPlayer() {
        ZonePlayerData data = new ZonePlayerData();
        data.mrl = server.getBaseURL() + "/media/P1.wav";
        // The service is started directly here with its data, without the activity's hand-over.
        data.playCurTime = "10";
        new PopupPlayerService().startService(app, data);
        ServiceController<PopupPlayerService> popup = startedPopup();

        popupWindow(popup.get()).findViewById(R.id.btn_popup_close).performClick();

        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
        // Close must not queue any activity start, unlike return.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
