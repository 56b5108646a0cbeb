/*
 * Robolectric tests that drive Zoneplayer through its public calls. The listener records each
 * ZoneplayerListener callback as a short string in events. await waits for a matching event and
 * fails after ten seconds. One test plays a ten-second file through start, pause, seek and stop.
 * One checks that stop clears a pending reconnect timer. One checks that a missing file makes
 * load, resume and seek report errors.
 */
package kr.co.ixtevio.zoneplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneplayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final ZoneplayerListener listener = new ZoneplayerListener() {
        public void onFFDataSourceLoaded(ZoneplayerError error, ZoneplayerStreamInfo[] streams) {
            // Logs whether error is null and whether streams is present, so a good load reads
            // "loaded true true" and a missing file reads "loaded false false".
            events.add("loaded " + (error == null) + " " + (streams != null));
        }
        public void onFFResume(NotPlayingException result) { events.add("resume " + (result == null)); }
        public void onFFPause(NotPlayingException result) { events.add("pause " + (result == null)); }
        public void onFFSeek(NotPlayingException result) { events.add("seek " + (result == null)); }
        public void onFFStop() { events.add("stop"); }
        public void onFFUpdateTime(int current, int duration, boolean finished) {
            events.add("time " + current + "/" + duration + " " + finished);
        }
        public void onFFNetworkEvents(long command, long param1, long param2) { events.add("network"); }
    };

    /** Runs the UI thread, where the AsyncTasks post, until an event matching the pattern arrives. */
    private void await(String event) throws InterruptedException {
        // The pattern is a regular expression matched against the whole event string, so "time
        // [1-9]/10 false" accepts any second from 1 to 9 of a ten-second duration.
        for (long end = System.currentTimeMillis() + 10000; !events.stream().anyMatch(e -> e.matches(event));
                Thread.sleep(20)) {
            // Checked before each idle, so a timeout message lists every event seen so far.
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Zoneplayer player() {
        Zoneplayer player = new Zoneplayer(activity);
        player.setMpegListener(listener);
        return player;
    }

    @Test
    public void playsADataSource() throws Exception {
        File media = folder.newFile("lecture.mp4");
        try (RandomAccessFile file = new RandomAccessFile(media, "rw")) {
            // At 125000 bytes a second, 1,250,000 bytes last ten seconds. onFFUpdateTime reports
            // this as x/10 in seconds, and getDuration as 10000 in milliseconds.
            file.setLength(10 * 125000); // ten seconds at the stand-in's nominal 1 Mbit/s
        }
        Zoneplayer player = player();
        player.setDataSource(media.getPath(), activity);
        await("loaded true true");

        player.start();
        await("resume true");
        await("time [1-9]/10 false");
        assertTrue(player.isPlaying());
        assertEquals(10000, player.getDuration());

        player.pause();
        await("pause true");
        assertFalse(player.isPlaying());

        // seekTo takes seconds: 7 gives "time 7/10" and a position of 7000 ms.
        player.seekTo(7);
        await("seek true");
        await("time 7/10 false");
        assertEquals(7000, player.getCurrentPosition());

        player.stop();
        // There is no await here, so the stop callback must already have arrived when stop
        // returns.
        assertTrue(events.contains("stop"));
    }

    @Test
    public void stopCancelsTheReconnectTimer() {
        Zoneplayer player = player();
        player.InstallTCPErrorReconnectTimerTimer(1000, 15000); // as a TCP error event (0/1800) does
        player.stop();
        // After stop cancels the timer, the player no longer reports a network error.
        assertFalse(player.IsNetworkError());
    }

    @Test
    public void reportsWhatCannotPlay() throws Exception {
        Zoneplayer player = player();
        player.setDataSource(new File(folder.getRoot(), "missing.mp4").getPath(), activity);
        await("loaded false false");
        player.start();
        await("resume false");
        player.seekTo(3);
        await("seek false");
    }
}
