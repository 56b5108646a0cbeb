/*
 * Exercises the app's download flow under Robolectric, from a browser-style link to finished files
 * on disk. A local HTTP server serves two random 300 KB media files. A gate server in front of it
 * forwards each request but holds back everything past the first 64 KB until the test releases a
 * permit on `passes`. Each test opens the link through `DownloadRequestActivity`, follows the
 * intent it starts to `MainActivity`, and answers dialogs. It polls the main looper with `until`
 * while download threads run, so each release is what lets one response finish. `tearDown` waits
 * for the notification to clear before destroying the activity, then frees any gate thread still
 * blocked.
 */
package kr.ixtevio.zoneplayer.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.stub.server.CourseSiteServer;
import kr.ixtevio.zoneplayer.DownloadRequestActivity;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The download tab, started from a download link as the course site's page starts it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {

    /**
     * The folder's root is also the server's document root, and the media files go under its media
     * folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private CourseSiteServer server;
    /** In front of the stand-in server: holds each file's answer after its first 64 KB until let through. */
    private HttpServer gate;
    /**
     * Starts with zero permits, so every gate response stops after 64 KB; one `release()` lets
     * exactly one waiting response send its rest.
     */
    private final Semaphore passes = new Semaphore(0);
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run; the tests only compare downloaded files
        // with these files on disk.
        Random random = new Random(3);
        folder.newFolder("media");
        for (String name : new String[]{"L1.mp4", "L2.mp4"}) {
            // 300 KB is 307200 bytes, and 65536 / 307200 is 21.3 %, matching the "21 %" the tests
            // wait for while a response is held at the gate, shown as 0.1 MB of 0.3 MB.
            byte[] media = new byte[300 * 1024];
            random.nextBytes(media);
            Files.write(folder.getRoot().toPath().resolve("media/" + name), media);
        }
        // Port 0 lets the system choose a free port, which the gate reads back through
        // `getBaseURL()`.
        server = new CourseSiteServer(0, folder.getRoot());
        server.start();
        gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.createContext("/", exchange -> {
            // Sends the same path and query on to the server and passes the client's Range header
            // along with them.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseURL() + exchange.getRequestURI()).openConnection();
            connection.setRequestProperty("Range", exchange.getRequestHeaders().getFirst("Range"));
            // The whole body is read first, so its full length can go in the response headers
            // before any of it is sent.
            byte[] body = connection.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(connection.getResponseCode(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Requires a body of at least 64 KB, which both 300 KB files meet.
                out.write(body, 0, 64 * 1024);
                out.flush();
                // Blocks this handler thread, not the main looper, so the app sees a partial
                // download of exactly 65536 bytes until the test releases a permit.
                passes.acquireUninterruptibly();
                out.write(body, 64 * 1024, body.length - 64 * 1024);
            }
        });
        // A cached pool keeps one blocked response from holding up other requests.
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.start();

        // The device: on Wi-Fi, and the system binds the download service for the app.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent service = new Intent(app, DownloadService4.class);
        // The service is created directly and its binder is registered, so a `bindService` call
        // for this component receives this binder.
        IBinder binder = Robolectric.buildService(DownloadService4.class, service).create().get().onBind(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService4.class), binder);
    }

    @After
    public void tearDown() {
        // The tab lets the service go (its notification goes a second later) before the screen closes,
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // `until` advances the main looper each round, which lets the delayed notification removal
        // run.
        until(() -> shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // and the row icons take taps again
        // `main` stays null when a test fails before `openLink` builds the activity.
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Frees any gate handler still waiting on a permit, so `stop` and the handler threads can
        // finish.
        passes.release(100);
        gate.stop(0);
        server.stop();
    }

    /** zoneplayer://download?data=<Base64 JSON> with the inline lectures L1 and L2 of course C1. */
    private Uri downloadLink() {
        StringBuilder contents = new StringBuilder();
        for (String id : new String[]{"L1", "L2"}) {
            // A comma goes before every entry but the first. Each `downurl` points at the gate's
            // port rather than the server's, so every download passes through the gate.
            contents.append(contents.length() > 0 ? "," : "").append("{\"sitename\":\"Test Academy\",\"filename\":\"/media/")
                    .append(id).append(".mp4\",\"filetitle\":\"Lecture ").append(id)
                    .append("\",\"courseid\":\"C1\",\"coursename\":\"Course 1\",\"lectureid\":\"").append(id)
                    .append("\",\"downurl\":\"http://127.0.0.1:").append(gate.getAddress().getPort()).append("/download\",\"iscert\":\"0\",\"duration-time\":\"600\"}");
        }
        String json = "{\"siteid\":\"59\",\"userid\":\"guest\",\"contents\":[" + contents + "]}";
        // NO_WRAP keeps the Base64 on one line, and `Uri.encode` escapes its '+', '/' and '=' so
        // the query value comes back unchanged.
        String data = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
        return Uri.parse("zoneplayer://download?data=" + Uri.encode(data));
    }

    /** Opens the link as the browser does, and follows the activities it starts to the download tab. */
    private DownloadManager6 openLink() {
        // The assertion checks that the manifest routes this link to `DownloadRequestActivity`.
        Intent link = new Intent(Intent.ACTION_VIEW, downloadLink()).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DownloadRequestActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        if (main != null) {
            main.pause();   // the link's page and the request's window come over it
        }
        // `setup()` drives the activity through create, start and resume. The activity it starts
        // may come later, so the next line waits for it.
        Activity request = Robolectric.buildActivity(DownloadRequestActivity.class, link).setup().get();
        until(() -> shadowOf(request).peekNextStartedActivity() != null);
        Intent next = shadowOf(request).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        // The first link builds `MainActivity` from the intent; a later one delivers it through
        // `newIntent` to the running instance.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, next).setup();
        } else {
            main.newIntent(next).resume();
        }
        // The cast fails with ClassCastException if the fragment in `R.id.content` is not a
        // `DownloadManager6`.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (DownloadManager6) main.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the main looper, letting its clock go on, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Gives up after 20 s of wall time. Each round moves the looper's clock on by 100 ms and
        // sleeps 10 ms, so download and gate threads get real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the dialog on screen, which is then answered with OK. */
    static String answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before OK is clicked, and `idle()` then runs whatever the click
        // posted.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private ViewGroup rows() {
        return main.get().findViewById(R.id.layout_download);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadLinkQueuesBothLecturesAndDownloadsThemOneAfterTheOther() throws Exception {
        openLink();
        // The message is formatted with "2" and "2" from the two lectures in the link.
        assertEquals(app.getString(R.string.message_add_download_0, "2", "2"), answerDialog());
        assertEquals(2, rows().getChildCount());
        assertEquals("Lecture L1", text(rows().getChildAt(0), R.id.tv_lecture_seq_name));
        assertEquals("Course 1", text(rows().getChildAt(1), R.id.tv_course_name));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first row reaching 21 % while the second shows no rate means the lectures download
        // one at a time.
        until(() -> text(rows().getChildAt(0), R.id.tv_rate).equals("21 %"));
        assertEquals("0.1 MB / 0.3 MB", text(rows().getChildAt(0), R.id.tv_progress));
        assertEquals("", text(rows().getChildAt(1), R.id.tv_rate));
        assertEquals(app.getString(R.string.notification_content_text),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // Each running lecture is long-pressed for its delete and finishes while the question is
        // open: it leaves the list for the box, and confirming finds nothing left to delete.
        rows().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        passes.release();
        until(() -> rows().getChildCount() == 1);
        assertEquals(app.getString(R.string.dialog_confirm_delete), answerDialog());
        until(() -> text(rows().getChildAt(0), R.id.tv_rate).equals("21 %"));
        rows().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first question for L2 is answered at once. The one still showing after L2 finishes
        // carries the active-download text.
        answerDialog();
        passes.release();
        until(() -> rows().getChildCount() == 0);
        assertEquals(app.getString(R.string.dialog_confirm_delete_active), answerDialog());
        ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
        // Sorting by lecture_id puts L1 at index 0 and L2 at index 1, which the loop below relies
        // on.
        assertEquals(2, db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC").size());
        for (String id : new String[]{"L1", "L2"}) {
            File file = new File(db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC").get(id.equals("L1") ? 0 : 1).filePath);
            assertArrayEquals(Files.readAllBytes(folder.getRoot().toPath().resolve("media/" + id + ".mp4")), Files.readAllBytes(file.toPath()));
        }

        // Opening the same link again is refused as already present: nothing is queued, and the
        // site record is kept.
        openLink();
        assertEquals(app.getString(R.string.dialog_already_exist), answerDialog());
        assertEquals(0, rows().getChildCount());
        assertNotNull(db.getAllSiteInfo().get(0));
    }

    private static int icon(ImageView view) {
        // `getCreatedFromResId` gives the drawable resource the view was set from, which tells the
        // pause icon from the download icon.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRowPausesAndResumesAndAWaitingRowIsDeleted() throws Exception {
        openLink();
        answerDialog();
        until(() -> text(rows().getChildAt(0), R.id.tv_rate).equals("21 %"));
        ImageView pauseResume = rows().getChildAt(0).findViewById(R.id.iv_pause_resume);
        assertEquals(R.drawable.ic_pause_circle_outline, icon(pauseResume));

        // After the pause, the release lets the gate send the rest. `mActiveDownload` being null
        // shows that no download is running.
        pauseResume.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        passes.release();
        until(() -> DownloadManager6.mActiveDownload == null);
        assertEquals(R.drawable.ic_file_download, icon(pauseResume));
        File file = new File(ContentFileManager.getInstance(app).getCurrentPath(), "59/C1/L1.mp4");
        // Only the held-back 64 KB reached the file, so the pause stopped writing before the rest
        // of the body arrived.
        assertEquals(64 * 1024, file.length());
        assertEquals("21 %", text(rows().getChildAt(0), R.id.tv_rate));

        // Deleting the waiting L2 leaves one row and one queued request in the database.
        rows().getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dialog_confirm_delete), answerDialog());
        assertEquals(1, rows().getChildCount());
        ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
        assertEquals(1, db.getDownloadReqInfo().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the icon takes taps again
        // The resumed request also passes the gate and stops after 64 KB, so one more release is
        // needed. The finished file must equal the source byte for byte.
        pauseResume.performClick();
        passes.release();
        until(() -> rows().getChildCount() == 0);
        assertArrayEquals(Files.readAllBytes(folder.getRoot().toPath().resolve("media/L1.mp4")), Files.readAllBytes(file.toPath()));
        // Only L1 is recorded as a file, and the request table is empty once it finishes.
        assertEquals("L1", db.getFileInfoBySiteID("59").get(0).lectureID);
        assertEquals(1, db.getFileInfoBySiteID("59").size());
        assertEquals(0, db.getDownloadReqInfo().size());
    }
}
