package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.stub.server.CourseSiteServer;

/** The download tab fed by a download link, against the course site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
    private CourseSiteServer server;
    private MainActivity main;
    private ActivityController<MainActivity> mainController;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the row icons take taps again
        if (mainController != null) mainController.pause().stop().destroy();
    }

    @Test
    public void downloadLinkQueuesDownloadsAndListsItsTwoLectures() throws Exception {
        File media = folder.newFolder("media");
        Files.write(new File(media, "L1.mp4").toPath(), new byte[2 * 1024 * 1024]);
        Files.write(new File(media, "L2.mp4").toPath(), new byte[200 * 1024]);
        server = new CourseSiteServer(0, folder.getRoot());
        server.start();
        ConfigurationManager.setUseDownloadNotification(app, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService4.class),
                Robolectric.buildService(DownloadService4.class).create().get().onBind(null));
        String link = link("L1", "L2");

        open(link);                                   // no Wi-Fi and no mobile data allowed: both wait
        assertEquals(app.getString(R.string.message_add_download_0, "2", "2"), dialogText());
        LinearLayout rows = main.findViewById(R.id.layout_download);
        assertEquals(2, rows.getChildCount());
        assertEquals("Lecture L2", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_lecture_seq_name)).getText().toString());

        View pauseResume = rows.getChildAt(0).findViewById(R.id.iv_pause_resume);
        synchronized (Looper.getMainLooper().getQueue()) {
            // The download thread waits at its first report to the row, as on a slow network,
            // while the user starts the first download and taps pause.
            pauseResume.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
            pauseResume.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> DownloadService4.getActiveDownload() == null);
        assertTrue(db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC").isEmpty());
        waitFor(() -> ((TextView) rows.getChildAt(0).findViewById(R.id.tv_rate)).getText().toString().endsWith("%"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pauseResume.performClick();                   // resume; the second one follows it
        waitFor(() -> db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC").size() == 2 && rows.getChildCount() == 0);
        assertEquals(2 * 1024 * 1024, new File(db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC").get(0).filePath).length());

        open(link);
        assertEquals(app.getString(R.string.dialog_already_exist), dialogText());

        open(link("L3"));
        LinearLayout queued = main.findViewById(R.id.layout_download);
        assertEquals(1, queued.getChildCount());
        queued.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickOk();
        assertEquals(0, queued.getChildCount());
        assertEquals(0, db.getDownloadReqInfoCount());
    }

    private String link(String... lectures) {
        StringBuilder contents = new StringBuilder();
        for (String id : lectures) {
            contents.append(contents.length() == 0 ? "" : ",").append("{\"sitename\":\"Test Academy\",\"filename\":\"/media/")
                    .append(id).append(".mp4\",\"filetitle\":\"Lecture ").append(id)
                    .append("\",\"courseid\":\"C1\",\"coursename\":\"Course 1\",\"lectureid\":\"").append(id)
                    .append("\",\"downurl\":\"").append(server.getBaseURL()).append("/download\",\"iscert\":\"0\"}");
        }
        String json = "{\"siteid\":\"59\",\"userid\":\"guest\",\"contents\":[" + contents + "]}";
        return "zoneplayer://download?data=" + Uri.encode(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Opens the link as Android does: DownloadRequestActivity (over MainActivity, if it runs), then
     * the MainActivity it starts, a new one or the running one (singleTask) with the new intent.
     */
    private void open(String link) throws Exception {
        int dialogs = dialogCount();
        if (mainController != null) {
            mainController.pause();
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DownloadRequestActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(DownloadRequestActivity.class, view).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, false);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(next[0], 0).activityInfo.name);
        if (mainController == null) {
            mainController = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        } else {
            mainController.newIntent(next[0]).resume();
        }
        main = mainController.get();
        waitFor(() -> dialogCount() > dialogs, false);
    }

    private int dialogCount() {
        return mainController == null ? 0 : (int) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "download-dialog".equals(f.getTag())).count();
    }

    /** The last dialog shown. */
    private AlertDialog dialog() {
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("download-dialog")).getDialog();
    }

    private String dialogText() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void clickOk() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, true);
    }

    /**
     * Runs the main looper, with its clock going on or standing, and lets the download and parse
     * threads work, until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition, boolean clockGoesOn) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockGoesOn ? 100 : 0));
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }
}
