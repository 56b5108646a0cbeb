/*
 * Fills the contents database and the download folder with site 59's lectures, then starts
 * MainActivity on the box. It works the nested site, course and lecture lists as a user would:
 * tapping, sorting, dragging by the handle, swiping open to delete, selecting all from the
 * floating menu and playing a lecture. The helpers idle the looper on simulated time, read row
 * texts through bound view holders and synthesise touch sequences. answerDialog and until from
 * DownloadTabTest answer confirmations and wait for work that ends later. Each test starts from
 * setUp's four lectures.
 */
package kr.ixtevio.zoneplayer.fragment;

import static kr.ixtevio.zoneplayer.fragment.DownloadTabTest.answerDialog;
import static kr.ixtevio.zoneplayer.fragment.DownloadTabTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2Test;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;
import kr.ixtevio.zoneplayer.component.CourseAdapter;
import kr.ixtevio.zoneplayer.component.LectureAdapter;
import kr.ixtevio.zoneplayer.component.SiteAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The box: the downloaded lectures by site, course and lecture, as the user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A singleton per application, so the rows written here are the ones the activity reads.
     */
    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
    /**
     * Reassigned when a test restarts the activity, so tearDown destroys the current one.
     */
    private ActivityController<MainActivity> main;

    /** A lecture downloaded into the box, as DownloadService4 records a finished download. */
    private File downloaded(String courseID, String lectureID, String name, int seq, int isCert) throws Exception {
        // Every lecture goes under site 59. certEndTime is in seconds, ten days ahead (now plus
        // 864000), so a certified lecture is not yet past its end.
        ZoneDownloadReqData req = ContentsDatabase2Test.request("59", courseID, lectureID, name, seq);
        req.durationTime = "600";
        req.isCert = isCert;
        req.certEndTime = System.currentTimeMillis() / 1000 + 10 * 24 * 3600;
        // The file, under the current content path as 59/course/lecture.mp4, holds 1024 zero
        // bytes. Its path is stored with the record, and the delete tests later check that path on
        // disk.
        File file = new File(ContentFileManager.getInstance(app).getCurrentPath(), "59/" + courseID + "/" + lectureID + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1024]);
        req.filePath = file.getPath();
        db.addFileInfoDetail(req);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // Course C1 gets three lectures with seq 1, 2 and 0, added as L1, L2, L3. Course Q&A gets
        // one certified lecture.
        downloaded("C1", "L1", "Writing", 1, 0);
        downloaded("C1", "L2", "Reading", 2, 0);
        downloaded("C1", "L3", "Listening", 0, 0);
        downloaded("Q&A", "L4", "Speaking", 0, 1);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first start's hint over the floating menu, which the user dismisses first.
        ViewGroup decor = (ViewGroup) main.get().getWindow().getDecorView();
        ((TapTargetView) decor.getChildAt(decor.getChildCount() - 1)).dismiss(false);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    private static void idle() {
        // Moves the main looper's clock 500 ms ahead and runs everything that comes due, including
        // work posted with a delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private RecyclerView list(int id) {
        // Idles first so a fragment switch from the previous tap has committed and the list is
        // bound.
        idle();
        return main.get().findViewById(id);
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A view holder is null for a row that is not laid out, so every listed row must fit
            // on screen.
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void tap(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    /** Opens the site, then the course, as the user taps them. */
    private RecyclerView openCourse(int position) {
        RecyclerView sites = list(R.id.rv_site);
        assertEquals(Arrays.asList("Site 59"), texts(sites, R.id.tv_site_name));
        tap(sites, 0, R.id.row_site);
        RecyclerView courses = list(R.id.rv_course);
        assertEquals(Arrays.asList("Course C1", "Course Q&A"), texts(courses, R.id.tv_course_name));
        // Position 0 is course C1 and position 1 is course Q&A, as the assertion above fixes.
        tap(courses, position, R.id.row_course);
        return list(R.id.rv_lecture);
    }

    private void sortBy(int choice) {
        ((Spinner) main.get().findViewById(R.id.spinner_sort)).setSelection(choice);
        idle();
    }

    @Test
    public void sitesCoursesAndLecturesListAndTheSortChangesTheOrder() {
        RecyclerView lectures = openCourse(0);
        sortBy(0);
        assertEquals(Arrays.asList("Listening", "Writing", "Reading"), texts(lectures, R.id.tv_lecture_name));
        sortBy(2);
        assertEquals(Arrays.asList("Listening", "Reading", "Writing"), texts(lectures, R.id.tv_lecture_name));
        sortBy(1);
        assertEquals(Arrays.asList("Writing", "Reading", "Listening"), texts(lectures, R.id.tv_lecture_name));

        // After the real close, the new activity must restore choice 1 both in the list order and
        // in the spinner.
        main.get().finish();   // the user closes the app and opens the lectures again: the sort stays
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList("Writing", "Reading", "Listening"), texts(openCourse(0), R.id.tv_lecture_name));
        assertEquals(1, ((Spinner) main.get().findViewById(R.id.spinner_sort)).getSelectedItemPosition());
    }

    @Test
    public void selectAllAndDeleteRemovesTheLecturesFromListDatabaseAndStorage() {
        RecyclerView lectures = openCourse(0);
        // Taken before the delete so each file can still be checked on disk once its record is
        // gone.
        List<ZoneDownloadData> files = db.getFileInfoByCourseID("59", null, "C1");
        main.get().getFloatingActionMenu().open(false);
        main.get().findViewById(R.id.fab2).performClick();   // select all
        main.get().findViewById(R.id.fab3).performClick();   // delete
        idle();
        assertEquals(app.getString(R.string.dialog_delete_selected), answerDialog());
        until(() -> lectures.getAdapter().getItemCount() == 0);
        assertTrue(db.getFileInfoByCourseID("59", null, "C1").isEmpty());
        for (ZoneDownloadData file : files) {
            assertFalse(new File(file.filePath).exists());
        }
        // Only the Q&A lecture of site 59 remains.
        assertEquals(1, db.getFileInfoBySiteID("59").size());
    }

    /** Touches the list at the view's centre and moves the finger by (dx, dy) in ten steps. */
    private static void drag(RecyclerView list, View from, float dx, float dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        from.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Both locations are in window coordinates. Subtracting the list's origin and adding half
        // the view's size gives the view's centre in the list's own coordinates, where the events
        // are dispatched.
        float x = at[0] - origin[0] + from.getWidth() / 2f;
        float y = at[1] - origin[1] + from.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 ms apart, each a tenth of (dx, dy), then the release on the end point at
        // 550 ms, so the list sees a gradual drag rather than a jump.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 550, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    @Test
    public void aLectureDraggedByItsHandleKeepsItsNewOrder() {
        RecyclerView lectures = openCourse(0);
        sortBy(0);
        View first = lectures.findViewHolderForAdapterPosition(0).itemView;
        // Moving Listening down by 1.3 row heights carries it past Writing's middle, so the two
        // swap and Reading stays last.
        drag(lectures, first.findViewById(R.id.iv_reorder), 0, first.getHeight() * 1.3f);
        assertEquals(Arrays.asList("Writing", "Listening", "Reading"), texts(lectures, R.id.tv_lecture_name));

        main.get().onBackPressed();   // to the courses: the order is saved
        RecyclerView courses = list(R.id.rv_course);
        // The saved order may land later, so the test waits until the database lists L1 (Writing)
        // first for C1.
        until(() -> db.getFileInfoByCourseID("59", null, "C1").get(0).lectureID.equals("L1"));
        tap(courses, 0, R.id.row_course);
        assertEquals(Arrays.asList("Writing", "Listening", "Reading"), texts(list(R.id.rv_lecture), R.id.tv_lecture_name));
    }

    @Test
    public void aSwipedLectureShowsItsDeleteActionWhichDeletesItAlone() {
        RecyclerView lectures = openCourse(0);
        // Taken from the database before the swipe so the file can be checked on disk after the
        // delete.
        File writing = new File(db.getFileInfoByCourseID("59", null, "C1").get(1).filePath);
        View row = lectures.findViewHolderForAdapterPosition(1).itemView;
        View action = row.findViewById(R.id.row_action);
        drag(lectures, row.findViewById(R.id.tv_lecture_name), -row.getWidth() / 2f, 0);
        // ItemTouchHelper moves a swiped row while the list draws, so the list is drawn into a
        // bitmap before the translation is read.
        lectures.draw(new Canvas(Bitmap.createBitmap(lectures.getWidth(), lectures.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(action.getWidth() > 0);
        // The foreground row must rest shifted left by exactly the action's width, within half a
        // pixel.
        assertEquals(-action.getWidth(), row.findViewById(R.id.row_lecture).getTranslationX(), 0.5f);

        row.findViewById(R.id.iv_action_delete).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_delete_selected), answerDialog());
        until(() -> lectures.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Listening", "Reading"), texts(lectures, R.id.tv_lecture_name));
        assertEquals(2, db.getFileInfoByCourseID("59", null, "C1").size());
        assertFalse(writing.exists());
    }

    /** Swipes the row open and taps its delete action, which asks before it deletes. */
    private void swipeDelete(RecyclerView list, int position, int nameId) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        drag(list, row.findViewById(nameId), -row.getWidth() / 2f, 0);
        row.findViewById(R.id.iv_action_delete).performClick();
        idle();
    }

    /** The user leaves the app while a delete runs, and comes back to the box once it has ended. */
    private void leaveUntilTheDeleteEnds() {
        main.pause().stop().destroy();
        // Waits until AsyncTask's shared pool has no running task, then idles so the results they
        // posted are handled before the activity starts again.
        until(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void aSwipedCourseIsDeletedAloneAndTheSelectedOnesAlsoWhenTheUserLeaves() {
        tap(list(R.id.rv_site), 0, R.id.row_site);
        RecyclerView courses = list(R.id.rv_course);
        // Swipes row 0, course C1, open and deletes it. The Q&A course and its lecture stay.
        swipeDelete(courses, 0, R.id.tv_course_name);
        answerDialog();
        until(() -> courses.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Course Q&A"), texts(courses, R.id.tv_course_name));
        assertTrue(db.getFileInfoByCourseID("59", null, "C1").isEmpty());
        assertEquals(1, db.getFileInfoByCourseID("59", null, "Q&A").size());

        main.get().getFloatingActionMenu().open(false);
        main.get().findViewById(R.id.fab2).performClick();   // select all
        main.get().findViewById(R.id.fab3).performClick();   // delete
        idle();
        answerDialog();
        // The remaining course is selected and deleted, and the activity is destroyed at once.
        // Afterwards site 59 has neither files nor course rows.
        leaveUntilTheDeleteEnds();
        assertTrue(db.getFileInfoBySiteID("59").isEmpty());
        assertTrue(db.getCourseInfoDataBySiteID("59").isEmpty());
    }

    @Test
    public void aSwipedSiteIsDeletedBehindItsSpinnerAlsoWhenTheUserLeaves() {
        swipeDelete(list(R.id.rv_site), 0, R.id.tv_site_name);
        answerDialog();
        // The dialog showing after the confirmation is the waiting one.
        Dialog waiting = ShadowDialog.getLatestDialog();
        waiting.onBackPressed();   // the waiting spinner stays while the site's files are deleted
        assertTrue(waiting.isShowing());
        leaveUntilTheDeleteEnds();
        assertEquals(0, list(R.id.rv_site).getAdapter().getItemCount());
        assertTrue(db.getFileInfoBySiteID("59").isEmpty());
    }

    /** Drags the list's first row down by its handle, then taps that row's delete action. */
    private void dragThenDelete(RecyclerView list) {
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        drag(list, row.findViewById(R.id.iv_reorder), 0, row.getHeight() * 1.3f);
        row.findViewById(R.id.iv_action_delete).performClick();
        idle();
        // The delete asks through a dialog fragment with this tag. Dismissing it unanswered leaves
        // the row in place for the next step to open.
        DialogFragment dialog = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("download-dialog");
        assertNotNull(dialog);
        dialog.dismiss();
        idle();
    }

    @Test
    public void aRowDraggedByItsHandleCanStillBeDeleted() {
        RecyclerView sites = list(R.id.rv_site);
        // Each level gets the drag and the delete, then its first row is opened to reach the next
        // level.
        dragThenDelete(sites);
        tap(sites, 0, R.id.row_site);
        RecyclerView courses = list(R.id.rv_course);
        dragThenDelete(courses);
        tap(courses, 0, R.id.row_course);
        dragThenDelete(list(R.id.rv_lecture));
    }

    /** Opens the floating menu and enters select mode, or closes the menu, which leaves it. */
    private void selectMode(boolean on) {
        if (on) {
            main.get().getFloatingActionMenu().open(false);
            // In select mode a tap marks the row selected, as getSelected shows below.
            main.get().findViewById(R.id.fab1).performClick();
        } else {
            main.get().getFloatingActionMenu().close(false);
        }
        idle();
    }

    /** Rows that an earlier row's move or removal shifted, tapped before the list binds them again. */
    @Test
    public void aRowShiftedByAnEarlierRowActsOnItselfWhenTapped() {
        // Site 60 with course C6 and lecture L6 gives the site list a second row to move and
        // remove.
        db.addFileInfoDetail(ContentsDatabase2Test.request("60", "C6", "L6", "Drawing", 0));
        RecyclerView lectures = openCourse(0);
        selectMode(true);
        LectureAdapter lectureAdapter = (LectureAdapter) lectures.getAdapter();
        // Removing the first lecture shifts the others up. The tap on position 1 must select the
        // row now there, giving false, true.
        lectureAdapter.removeItem(lectureAdapter.getItem(0));
        idle();
        tap(lectures, 1, R.id.row_lecture);
        assertEquals(Arrays.asList(false, true), lectureAdapter.getSelected());
        selectMode(false);

        main.get().onBackPressed();
        RecyclerView courses = list(R.id.rv_course);
        selectMode(true);
        CourseAdapter courseAdapter = (CourseAdapter) courses.getAdapter();
        // With C1 removed, Q&A moves to position 0, and the tap there selects it.
        courseAdapter.removeItem(courseAdapter.getItem(0));
        idle();
        tap(courses, 0, R.id.row_course);
        assertEquals(Arrays.asList(true), courseAdapter.getSelected());
        selectMode(false);

        main.get().onBackPressed();
        RecyclerView sites = list(R.id.rv_site);
        assertEquals(Arrays.asList("Site 59", "Site 60"), texts(sites, R.id.tv_site_name));
        View first = sites.findViewHolderForAdapterPosition(0).itemView;
        // Dragging site 59 below site 60 swaps them, and the tap on position 0 then opens site 60,
        // listing only C6.
        drag(sites, first.findViewById(R.id.iv_reorder), 0, first.getHeight() * 1.3f);
        assertEquals(Arrays.asList("Site 60", "Site 59"), texts(sites, R.id.tv_site_name));
        tap(sites, 0, R.id.row_site);
        assertEquals(Arrays.asList("Course C6"), texts(list(R.id.rv_course), R.id.tv_course_name));

        main.get().onBackPressed();
        sites = list(R.id.rv_site);
        selectMode(true);
        SiteAdapter siteAdapter = (SiteAdapter) sites.getAdapter();
        // Site 60, now first, is removed, so site 59 moves up and the tap selects it.
        siteAdapter.removeItem(siteAdapter.getItem(0));
        idle();
        tap(sites, 0, R.id.row_site);
        assertEquals(Arrays.asList(true), siteAdapter.getSelected());
    }

    /** Site 60's site, course and lecture, inserted above a selected row of site 59's lists. */
    @Test
    public void aRowInsertedAboveASelectedRowLeavesTheSelectionOnThatRow() {
        db.addFileInfoDetail(ContentsDatabase2Test.request("60", "C6", "L6", "Drawing", 0));
        RecyclerView sites = list(R.id.rv_site);
        selectMode(true);
        tap(sites, 0, R.id.row_site);
        SiteAdapter siteAdapter = (SiteAdapter) sites.getAdapter();
        // Site 59 is selected at index 0, and inserting site 60 at index 0 carries the selection
        // to index 1.
        siteAdapter.addItem(0, db.getAllSiteInfo().get(1));
        assertEquals(Arrays.asList(false, true), siteAdapter.getSelected());
        selectMode(false);

        tap(sites, 1, R.id.row_site);
        RecyclerView courses = list(R.id.rv_course);
        selectMode(true);
        // Q&A is selected at index 1 before C6 is inserted there, so the selection follows Q&A to
        // index 2.
        tap(courses, 1, R.id.row_course);
        CourseAdapter courseAdapter = (CourseAdapter) courses.getAdapter();
        courseAdapter.addItem(1, db.getCourseInfoDataBySiteID("60").get(0));
        assertEquals(Arrays.asList(false, false, true), courseAdapter.getSelected());
        selectMode(false);

        tap(courses, 0, R.id.row_course);
        RecyclerView lectures = list(R.id.rv_lecture);
        assertEquals(3, lectures.getAdapter().getItemCount());
        selectMode(true);
        tap(lectures, 2, R.id.row_lecture);
        LectureAdapter lectureAdapter = (LectureAdapter) lectures.getAdapter();
        // Three C1 lectures with the third selected. L6 inserted at index 1 pushes the selection
        // to index 3 of four.
        lectureAdapter.addItem(1, db.getFileInfoByCourseID("60", null, "C6").get(0));
        assertEquals(Arrays.asList(false, false, false, true), lectureAdapter.getSelected());
    }

    /** The row that showed an expired course shows the current course bound to it in colour. */
    @Test
    public void aCourseRowReboundAfterAnExpiredCourseShowsTheNextCourseInColour() {
        ZoneDownloadReqData expired = ContentsDatabase2Test.request("59", "R3", "L5", "Grammar", 0);
        expired.isCert = 1;
        // Certified with an end time one day ago, so R3 is the expired course.
        expired.certEndTime = System.currentTimeMillis() / 1000 - 24 * 3600;
        db.addFileInfoDetail(expired);
        tap(list(R.id.rv_site), 0, R.id.row_site);
        RecyclerView courses = list(R.id.rv_course);
        assertEquals(Arrays.asList("Course C1", "Course Q&A", "Course R3"), texts(courses, R.id.tv_course_name));
        CourseAdapter adapter = (CourseAdapter) courses.getAdapter();
        List<CourseInfoData> reversed = new ArrayList<>(adapter.getCourseList());
        Collections.reverse(reversed);
        // The same courses handed back reversed, so C1 and R3 change places while Q&A stays in the
        // middle.
        adapter.updateList(reversed);
        idle();
        assertEquals(Arrays.asList("Course R3", "Course Q&A", "Course C1"), texts(courses, R.id.tv_course_name));
        View r3 = courses.findViewHolderForAdapterPosition(0).itemView;
        View c1 = courses.findViewHolderForAdapterPosition(2).itemView;
        // R3's thumbnail keeps a colour filter, while C1 has none and its name shows the expected
        // text colour.
        assertNotNull(((ImageView) r3.findViewById(R.id.iv_course_thumb)).getColorFilter());
        assertNull(((ImageView) c1.findViewById(R.id.iv_course_thumb)).getColorFilter());
        assertEquals(0xFF212121, ((TextView) c1.findViewById(R.id.tv_course_name)).getCurrentTextColor());
    }

    @Test
    public void aCertifiedLectureStopsAtTheCertificateCheck() {
        RecyclerView lectures = openCourse(1);
        // Position 1 opens course Q&A, whose only lecture, L4, is certified with an end time ten
        // days ahead.
        assertEquals("Course Q&A", ((TextView) main.get().findViewById(R.id.tv_course_name)).getText().toString());
        tap(lectures, 0, R.id.row_lecture);
        idle();
        assertEquals(app.getString(R.string.dialog_invalid_certificate_term), answerDialog());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** A mono 8-bit PCM WAV of the given seconds, as the lecture's downloaded file. */
    private static void writeLecture(File file, int seconds) throws Exception {
        // 4000 one-byte samples per second, so two seconds are 8000 data bytes after a 44-byte
        // header.
        int rate = 4000, size = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header fields in order: RIFF size of 36 plus the data, a 16-byte fmt
        // chunk, format 1 (PCM), one channel, the rate, a byte rate equal to the rate, block align
        // 1, 8 bits, then the data chunk size.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        for (int i = 0; i < size; i++) {
            // Unsigned samples centred on 128 with amplitude 60, so each byte lies between 68 and
            // 188. sin(i / 3) repeats about every 18.85 samples, roughly 212 Hz at this rate.
            wav.put((byte) (128 + 60 * Math.sin(i / 3.0)));
        }
        Files.write(file.toPath(), wav.array());
    }

    @Test
    public void aDownloadedLecturePlaysOnItsDownloadPlayLinkAndItsProgressShowsInTheList() throws Exception {
        // Replaces the 1024 zero bytes of the third C1 record's file with a playable two-second
        // WAV.
        File reading = new File(db.getFileInfoByCourseID("59", null, "C1").get(2).filePath);
        writeLecture(reading, 2);
        RecyclerView lectures = openCourse(0);
        sortBy(0);
        assertEquals("Reading", texts(lectures, R.id.tv_lecture_name).get(2));
        tap(lectures, 2, R.id.row_lecture);
        idle();

        Intent link = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("download-play", link.getData().getHost());
        // The link's query is a JSON object that carries the file URI and the title.
        JSONObject json = new JSONObject(link.getData().getQuery());
        assertEquals("file://" + reading.getPath(), json.getString("mrl"));
        assertEquals("Reading", json.getString("playtitle"));
        // The manifest resolves the link to ExoPlayer2Activity, which is then started with it
        // directly.
        assertEquals(ExoPlayer2Activity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // The box is paused while the player runs and resumed once the player is gone.
        main.pause();
        ActivityController<ExoPlayer2Activity> player = Robolectric.buildActivity(ExoPlayer2Activity.class, link).setup();
        until(() -> {
            Fragment dialog = player.get().getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG");
            return dialog != null && dialog.isAdded();   // the end of the lecture
        });
        player.pause().stop().destroy();
        // After the player is destroyed, the test waits for the database to hold progress 100 for
        // Reading, which the list row must then show.
        until(() -> db.getFileInfoByCourseID("59", null, "C1").get(2).progressRate == 100);
        main.resume();
        idle();
        ProgressBar progress = lectures.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.pb_progress);
        assertEquals(100, progress.getProgress());
    }
}
