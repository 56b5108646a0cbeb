package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/** The box: site, course and lecture lists from the database, used from the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BoxTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** The fragments are kept as single instances, so the activity must let go of them. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void boxOpensSiteCourseAndLecturesThenSortsReordersSwipesAndDeletes() throws Exception {
        File[] files = {addLecture("L1", "Cells", 1, 0), addLecture("L2", "Atoms", 2, 0), addLecture("L3", "Bonds", 0, 0)};
        openLectures();
        assertEquals(List.of("Bonds", "Cells", "Atoms"), texts(R.id.rv_lecture, R.id.tv_lecture_name));

        Spinner sort = main.findViewById(R.id.spinner_sort);
        sort.setSelection(2);                                             // lecture name
        idle(0);
        assertEquals(List.of("Atoms", "Bonds", "Cells"), texts(R.id.rv_lecture, R.id.tv_lecture_name));
        sort.setSelection(0);                                             // own order
        idle(0);

        RecyclerView list = main.findViewById(R.id.rv_lecture);
        drag(list, 0, 2);                                                 // "Bonds" by its handle to the end
        assertEquals(List.of("Cells", "Atoms", "Bonds"), texts(R.id.rv_lecture, R.id.tv_lecture_name));
        controller.pause();                                               // the order is saved on pause
        Thread.sleep(500);
        controller.resume();
        assertEquals(List.of("Cells", "Atoms", "Bonds"), texts(R.id.rv_lecture, R.id.tv_lecture_name));

        View row = list.getChildAt(1);
        View action = row.findViewById(R.id.row_action);
        swipe(list, row, -2 * action.getWidth());
        assertEquals(-action.getWidth(), row.findViewById(R.id.row_lecture).getTranslationX(), 0.5f);
        row.findViewById(R.id.iv_action_delete).performClick();           // its delete action asks
        idle(0);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        main.findViewById(R.id.fab1).performClick();                      // select mode
        main.findViewById(R.id.fab2).performClick();                      // select all
        main.findViewById(R.id.fab3).performClick();                      // delete
        idle(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() > 0; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC").isEmpty());
        for (File file : files) {
            assertFalse(file.exists());
        }
    }

    @Test
    public void tappedLectureGoesToThePlayerAndShowsItsProgressACertifiedOneStopsAtItsCertificate() throws Exception {
        File wav = addLecture("L1", "Sound", 0, 0);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            int rate = 4000, size = rate * 2;                                // two seconds of 8-bit mono PCM
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeInt(Integer.reverseBytes(1 | 1 << 16));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(1 | 8 << 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            for (int i = 0; i < size; i++) out.write(128 + (int) (60 * Math.sin(i / 3.0)));
        }
        addLecture("L2", "Certified", 1, 1);
        openLectures();
        RecyclerView list = main.findViewById(R.id.rv_lecture);

        list.getChildAt(0).findViewById(R.id.row_lecture).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("download-play", play.getData().getHost());
        assertEquals(ExoPlayer2Activity.class.getName(), app.getPackageManager().resolveActivity(play, 0).activityInfo.name);
        controller.pause();
        ActivityController<ExoPlayer2Activity> player = Robolectric.buildActivity(ExoPlayer2Activity.class, play).setup();
        String fileID = db.getAllFileInfoDetail("59", "C1", "lecture_id", "ASC").get(0).fileID;
        for (int i = 0; i < 500 && db.getFileInfoDetail(fileID).progressRate < 100; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(100, db.getFileInfoDetail(fileID).progressRate);
        player.pause().stop().destroy();
        controller.resume();
        idle(300);
        assertEquals(100, ((ProgressBar) list.getChildAt(0).findViewById(R.id.pb_progress)).getProgress());

        list.getChildAt(1).findViewById(R.id.row_lecture).performClick();
        idle(0);
        assertEquals(app.getString(R.string.dialog_invalid_certificate_term),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A downloaded lecture of course C1 of site 59, as DownloadService4 stores it; returns its file. */
    private File addLecture(String id, String name, int seq, int isCert) throws Exception {
        ZoneDownloadReqData req = new ZoneDownloadReqData();
        req.siteID = "59";
        req.siteName = "Test Academy";
        req.userID = "guest";
        req.courseID = "C1";
        req.courseName = "Course 1";
        req.lectureID = id;
        req.lectureName = name;
        req.lectureSeq = seq;
        req.isCert = isCert;
        req.studyTime = "0";
        req.fileName = "/media/" + id + ".mp4";
        req.filePath = folder.newFile(id + ".mp4").getPath();
        db.addFileInfoDetail(req);
        return new File(req.filePath);
    }

    /** Starts the app on the box and opens the site and then its course. */
    private void openLectures() {
        SettingsManager.setTapTargetFloatMenu(app, true);               // the menu hint was seen before
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertEquals(List.of("Test Academy"), texts(R.id.rv_site, R.id.tv_site_name));
        tapRow(R.id.rv_site, 0, R.id.row_site);
        assertEquals(List.of("Course 1"), texts(R.id.rv_course, R.id.tv_course_name));
        tapRow(R.id.rv_course, 0, R.id.row_course);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("download-dialog")).getDialog();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> texts(int listId, int textId) {
        idle(300);
        RecyclerView list = main.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private void tapRow(int listId, int position, int contentId) {
        RecyclerView list = main.findViewById(listId);
        list.getChildAt(position).findViewById(contentId).performClick();
        idle(300);
    }

    /** Presses a row's handle and moves the finger down to another row, as a user drags. */
    private void drag(RecyclerView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.iv_reorder);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        float toY = list.getChildAt(to).getBottom() - 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, y + (toY - y) * step / 10));
            idle(20);
        }
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, toY));
        idle(1000);
    }

    /** Moves a finger across a row by dx, as a user swipes; the list draws a frame after each step. */
    private void swipe(RecyclerView list, View row, float dx) {
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x + dx * step / 10, y));
            idle(20);
            list.draw(canvas);
        }
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x + dx, y));
        for (int i = 0; i < 10; i++) {
            idle(100);
            list.draw(canvas);
        }
    }

    private static MotionEvent event(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
