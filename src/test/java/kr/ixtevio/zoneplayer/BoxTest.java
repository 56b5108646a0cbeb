package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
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

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/** The box: site, course and lecture lists from the database, used from the screen. */
@RunWith(RobolectricTestRunner.class)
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
        main.findViewById(R.id.fab1).performClick();                      // select mode
        main.findViewById(R.id.fab2).performClick();                      // select all
        main.findViewById(R.id.fab3).performClick();                      // delete
        idle(0);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("download-dialog")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        handle.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, handle.getWidth() / 2f, handle.getHeight() / 2f));
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, y + (toY - y) * step / 10));
            idle(20);
        }
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, toY));
        idle(1000);
    }

    /** Moves a finger across a row by dx, as a user swipes. */
    private void swipe(RecyclerView list, View row, float dx) {
        float x = row.getWidth() - 20;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x + dx * step / 10, y));
            idle(20);
        }
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x + dx, y));
        idle(1000);
    }

    private static MotionEvent event(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
