package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2Test;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.stub.server.CourseSiteServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the player tests share: the course site stand-in serving one folder, the media the device
 * holds (registered with Robolectric's media player, 10 minutes each), a Wi-Fi network, and
 * starting a player the way a caller does, by an explicit ACTION_VIEW intent carrying a link.
 */
final class PlayerTestSupport {

    static final int DURATION = 600_000;

    /** The device's media player with a playback speed, which Robolectric's one lacks. */
    @Implements(MediaPlayer.class)
    public static class RatedMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final File folder;
    final CourseSiteServer server;
    final String base;
    private final List<ActivityController<? extends AppCompatActivity>> started = new ArrayList<>();
    /** The modes of the reports that the LMS of lms(...) got, in order. */
    final List<String> lmsModes = new CopyOnWriteArrayList<>();
    private HttpServer lms;

    PlayerTestSupport(File folder) throws IOException {
        this.folder = folder;
        Files.write(new File(folder, "P1.mp4").toPath(), new byte[] {0, 0, 0, 24});
        Files.write(new File(folder, "P1.smi").toPath(), ("<SAMI><BODY>\n<SYNC Start=0><P Class=KRCC>Hello lecture\n"
                + "<SYNC Start=3000><P Class=KRCC>Second line\n</BODY></SAMI>\n").getBytes(StandardCharsets.UTF_8));
        server = new CourseSiteServer(0, folder);
        server.start();
        base = server.getBaseURL();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The device holds the media at this address, as a player would find it. */
    static String media(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return url;
    }

    /** A downloaded lecture in the box (site 59, user guest) with its file; returns its file-id. */
    String downloadedLecture(String lectureID) throws IOException {
        ZoneDownloadReqData req = ContentsDatabase2Test.request("59", "C1", lectureID, "Lecture " + lectureID, 0);
        req.filePath = new File(folder, lectureID + ".mp4").getPath();
        Files.write(new File(req.filePath).toPath(), new byte[] {0, 0, 0, 24});
        return String.valueOf(ContentsDatabase2.getInstance(context).addFileInfoDetail(req));
    }

    /** The link the box builds to play a downloaded lecture: URL-encoded JSON with a file:// mrl. */
    String downloadPlayLink(String fileID, String lectureID) {
        String json = "{\"code\":\"1\",\"siteid\":\"59\",\"userid\":\"guest\",\"playtitle\":\"Lecture " + lectureID
                + "\",\"file-id\":\"" + fileID + "\",\"mrl\":\"" + media("file://" + new File(folder, lectureID + ".mp4").getPath()) + "\"}";
        return "zoneplayer://download-play?" + Uri.encode(json);
    }

    <T extends AppCompatActivity> ActivityController<T> start(Class<T> player, String link) {
        Intent intent = new Intent(context, player).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        ActivityController<T> controller = Robolectric.buildActivity(player, intent).setup();
        started.add(controller);
        return controller;
    }

    static MediaPlayer player(AppCompatActivity activity) {
        return ReflectionHelpers.getField(activity, "player");
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on with the real one: the
     * players post delayed messages and also work on their own threads and timers.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Leaves the player and comes back, and the device's player fails to load the lecture again. */
    static void resumeFailingToLoad(ActivityController<? extends AppCompatActivity> controller) {
        AppCompatActivity activity = controller.get();
        controller.pause().resume();
        waitFor("the new preparation", () -> shadowOf(player(activity)).getState() == ShadowMediaPlayer.State.PREPARED);
        shadowOf(player(activity)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        waitFor("the failed player released", () -> player(activity) == null);
    }

    /** Drags the seek bar's thumb from where it stands to millis and lets it go. */
    static void dragSeekBar(AppCompatActivity activity, int millis) {
        RangeSeekBar<Integer> bar = activity.findViewById(R.id.player_seek_bar);
        float from = screenX(bar, bar.getSelectedMaxValue()), to = screenX(bar, millis);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 5, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 5, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 5, 0));
    }

    private static float screenX(RangeSeekBar<Integer> bar, int millis) {
        Class<?> served = org.florescu.android.rangeseekbar.RangeSeekBar.class;
        double normalized = ReflectionHelpers.callInstanceMethod(served, bar, "valueToNormalized", ClassParameter.from(Number.class, millis));
        return ReflectionHelpers.callInstanceMethod(served, bar, "normalizedToScreen", ClassParameter.from(double.class, normalized));
    }

    /** The player dialog on screen, as the player's PlayerDialog shows it. */
    static AlertDialog dialog() {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The progress the stand-in server keeps for the lecture from its LMS reports, as its play info gives it back. */
    JSONObject savedProgress(String pid) {
        try {
            return new JSONObject(new String(HttpUtility.getInstance().get(base + "/info?SiteID=59&UserID=guest&PID=" + pid,
                    null, null).getHttpResponseBody(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The address of an LMS that answers a report of a mode in answers with its body, and any other with success. */
    String lms(Map<String, String> answers) throws IOException {
        lms = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lms.createContext("/lms", ex -> {
            String mode = Uri.parse(ex.getRequestURI().toString()).getQueryParameter("mode");
            lmsModes.add(mode);
            byte[] body = answers.getOrDefault(mode, "{\"code\":\"1\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        lms.start();
        return "http://127.0.0.1:" + lms.getAddress().getPort() + "/lms";
    }

    /** Closes the players still open, so that their timers do not run on into the next test. */
    void stop() {
        for (ActivityController<? extends AppCompatActivity> controller : started) {
            MediaPlayer player = player(controller.get());
            if (player != null && shadowOf(player).getDataSource() == null)
                continue; // Robolectric's player cannot tell a duration without media
            Lifecycle.State state = controller.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED))
                controller.pause();
            if (state != Lifecycle.State.DESTROYED)
                controller.stop().destroy();
        }
        server.stop();
        if (lms != null)
            lms.stop(0);
        ShadowMediaPlayer.resetStaticState();
    }
}
