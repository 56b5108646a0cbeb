package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void boxOpensSiteCourseAndLecturesThenSortsReordersSwipesAndDeletes() throws Exception {
        String[] names = {"Cells", "Atoms", "Bonds"};                   // lecture order 1, 2, 0
        int[] order = {1, 2, 0};
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            ZoneDownloadReqData req = new ZoneDownloadReqData();
            req.siteID = "59";
            req.siteName = "Test Academy";
            req.userID = "guest";
            req.courseID = "C1";
            req.courseName = "Course 1";
            req.lectureID = "L" + (i + 1);
            req.lectureName = names[i];
            req.lectureSeq = order[i];
            req.fileName = "/media/L" + (i + 1) + ".mp4";
            files[i] = folder.newFile("L" + (i + 1) + ".mp4");
            req.filePath = files[i].getPath();
            db.addFileInfoDetail(req);
        }
        SettingsManager.setTapTargetFloatMenu(app, true);               // the menu hint was seen before
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();

        assertEquals(List.of("Test Academy"), texts(R.id.rv_site, R.id.tv_site_name));
        tapRow(R.id.rv_site, 0, R.id.row_site);
        assertEquals(List.of("Course 1"), texts(R.id.rv_course, R.id.tv_course_name));
        tapRow(R.id.rv_course, 0, R.id.row_course);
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
