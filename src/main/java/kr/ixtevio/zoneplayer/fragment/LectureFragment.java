/*
 * Shows the downloaded lectures of one course, or of every course when the opening intent has no
 * course ID, and starts playback or deletion of them. The opening intent comes in through
 * getInstance(Bundle). setCourseTitle reads its header fields while the view is built, and
 * onResume reads siteid, courseid and userid from it and loads rows from ContentsDatabase2 in the
 * sort order saved under LECTURE_SORT_KEY. Tapping a row runs playContents, which checks storage,
 * certificate and time limit, may ask a DRM server through DRMAuthAsyncTask, and then hands a
 * JSON-encoded play URI to a player activity or the popup player service. Deletions run in
 * background tasks, and with sort position 0 the on-screen row order is written back to the
 * database on every pause.
 */
package kr.ixtevio.zoneplayer.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.zoneplayer.AppInterface;
import kr.ixtevio.zoneplayer.IActivityListener;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;
import kr.ixtevio.zoneplayer.component.DividerItemDecoration;
import kr.ixtevio.zoneplayer.component.ItemTouchHelperCallback;
import kr.ixtevio.zoneplayer.component.LectureAdapter;
import kr.ixtevio.zoneplayer.widget.CustomDialog;
import kr.ixtevio.zoneplayer.widget.PreferenceUtil;
import kr.ixtevio.zoneplayer.widget.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own adapter, dialog and activity listener, so row taps, swipe deletes,
 * floating action button clicks and dialog answers all come back to the methods below.
 */
public class LectureFragment extends Fragment implements IActivityListener, AppInterface, IntentDataDefine, BaseInterface, BaseDialogListener, LectureAdapter.LectureAdapterListener {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); } // the fragment's activity

    /**
     * One shared fragment object; each getInstance call returns it again instead of creating a new
     * one.
     */
    private static LectureFragment instance;
    /**
     * Reuse clears mIntent, so a caller that wants a course must go through getInstance(Bundle),
     * which sets it again right after this reset.
     */
    public static LectureFragment getInstance() {
        if (instance == null) {
            instance = new LectureFragment();
        } else {
            instance.mIntent = null;
        }
        return instance;
    }
    /**
     * The intent is read from the "intent" parcelable. With null args the reused instance ends
     * with a null mIntent, so no header is filled and onResume loads no rows.
     */
    public static LectureFragment getInstance(Bundle args) {
        instance = getInstance();
        if (args != null) {
            instance.mIntent = args.getParcelable("intent");
        }
        return instance;
    }

    /**
     * Intent whose data URI query holds siteid, courseid, userid and the header fields; while it
     * is null no list is shown.
     */
    private Intent mIntent = null;

    private ContentsDatabase2 mDB;
    private LectureAdapter mAdapter;
    View mCourseTitle;
    RecyclerView mLectureRecycledView;

    private ItemTouchHelperExtension mItemTouchHelper;
    private ItemTouchHelperExtension.Callback mHelperCallback;

    /**
     * Only cleared in onDestroy; the rows on screen live in the adapter.
     */
    private ArrayList<ZoneDownloadData> mListLecture = new ArrayList<>();

    private String mSiteID;
    private String mCourseID;
    private String mUserID;

    Spinner spinnerSort;
    TextView tvCourseName;
    TextView tvEndTime;

    /**
     * Scroll offset saved in onPause and put back at the end of onResume; it is 0 until the first
     * pause.
     */
    int mScrolledY = 0;



    /**
     * mDB is set before initView so that a sort callback reaching refreshList already has the
     * database.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mDB = ContentsDatabase2.getInstance(getContext());

        setHasOptionsMenu(true);
        // inflate for this fragment
        return initView(inflater, container);
    }

    /**
     * Builds the view tree: the header from the intent, a vertical list with dividers and swipe
     * handling, and the sort spinner.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_lecture, container, false);
        // Course Title
        setCourseTitle(view);
        // Lecture List
        mLectureRecycledView = view.findViewById(R.id.rv_lecture);
        mLectureRecycledView.addItemDecoration(new DividerItemDecoration(getContext()));
        mLectureRecycledView.setHasFixedSize(true);
        mAdapter = new LectureAdapter(getContext());
        mAdapter.setOnSelectedListener(this);
        mCourseTitle = view.findViewById(R.id.course_title);
        mLectureRecycledView.setAdapter(mAdapter);
        mLectureRecycledView.setLayoutManager(new LinearLayoutManager(getContext()));
        mLectureRecycledView.setItemAnimator(new DefaultItemAnimator());
        // Swipe handling comes from ItemTouchHelperExtension. The adapter gets the helper so it
        // can close opened rows itself, and closeOpened starts the list with no row open.
        mHelperCallback = new ItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mLectureRecycledView);
        mAdapter.setItemTouchHelperExtension(mItemTouchHelper);
        mItemTouchHelper.closeOpened();
        // The sort spinner is set up only when the fragment has a context; otherwise spinnerSort
        // stays null and the selection listener does nothing.
        if (getContext() != null) {
            spinnerSort = view.findViewById(R.id.spinner_sort);
            ArrayAdapter sortAdapter = new ArrayAdapter(getContext(), R.layout.item_spinner, getResources().getStringArray(R.array.arr_lecture_sort));
            sortAdapter.setDropDownViewResource(R.layout.item_spinner);
            spinnerSort.setAdapter(sortAdapter);
            // The saved position picks both the prompt text and the selected entry, so the order
            // of arr_lecture_sort must match the switch cases in refreshList and onResume.
            int curPosition = PreferenceUtil.getInstance(getContext()).getInt(PreferenceKey.LECTURE_SORT_KEY, 0);
            spinnerSort.setPrompt(getResources().getStringArray(R.array.arr_lecture_sort)[curPosition]);
            spinnerSort.setSelection(curPosition);
            spinnerSort.setOnItemSelectedListener(sortSelectedListener);
        }
        return view;
    }

    /**
     * The new position is saved before refreshList because refreshList reads the sort order back
     * from PreferenceUtil rather than taking it as an argument.
     */
    final AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (spinnerSort != null) {
                spinnerSort.setPrompt(getResources().getStringArray(R.array.arr_lecture_sort)[position]);
                PreferenceUtil.getInstance(getContext()).putInt(PreferenceKey.LECTURE_SORT_KEY, position);
                refreshList();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Fills the header from the intent's data query. When mIntent is null it returns before
     * tvCourseName and tvEndTime are looked up, so they stay null, and onResume touches them only
     * when mIntent is set.
     */
    private void setCourseTitle(View parent) {
        Intent intent = this.mIntent;
        if (intent == null) {
            return;
        }
        CircleImageView thumb = parent.findViewById(R.id.iv_course_thumb);
        tvCourseName = parent.findViewById(R.id.tv_course_name);
        tvEndTime = parent.findViewById(R.id.tv_end_time);
        // getData is used here without a check, so the intent must carry a data URI.
        Uri data = intent.getData();
        data.getQueryParameter("teachername");
        String courseName = data.getQueryParameter("coursename");
        String isCert = data.getQueryParameter("iscert");
        String endTime = data.getQueryParameter("end-time");
        String remainTime = data.getQueryParameter("remain-time");
        String image = data.getQueryParameter("courseimageurl");
        if (StringUtil.isNotBlank(image)) {
            InputStream in = null;
            try {
                in = new URL("file://" + image).openStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (in != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                thumb.setImageBitmap(bitmap);
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        tvCourseName.setText(courseName);
        // With iscert "1" and both end-time and remain-time present, the line shows the end_time
        // label, the end time, the remain_time label, the remaining count and the day suffix. With
        // iscert "1" but either value blank it shows "-", and any other iscert value shows
        // no_expired.
        if (StringUtil.equals(isCert, "1")) {
            if (StringUtil.isNotBlank(endTime) && StringUtil.isNotBlank(remainTime)) {
                tvEndTime.setText(getString(R.string.end_time) + ": " + endTime + " " + getString(R.string.remain_time) + ": " + remainTime + getString(R.string.day));
            } else {
                tvEndTime.setText("-");
            }
        } else {
            tvEndTime.setText(getString(R.string.no_expired));
        }
    }

    /**
     * Turns a time in seconds into "yyyy.MM.dd" in the device time zone.
     */
    private String getFormatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);

        // Calendar.MONTH counts from 0, hence the +1. %02d pads month and day to two digits, so
        // month index 2 and day 5 print as "03" and "05".
        return String.format("%04d.%02d.%02d", year, month + 1, date);
    }

    /**
     * Returns the start of today in local time as seconds since the epoch, the value isValidCert
     * compares against.
     */
    private long getTodayZeroHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        calendar.set(year, month, date, 0, 0, 0);
        // The six-argument Calendar.set leaves the milliseconds field as it was, so it is cleared
        // separately.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Reloads the list each time the fragment comes to the front, so rows changed elsewhere show
     * up. It also refreshes mSiteID, mCourseID and mUserID, which refreshList, onBackPressed and
     * UpdateItemAsyncTask read later.
     */
    @Override
    public void onResume() {
        super.onResume();
        // mAdapter comes from onCreateView and mIntent from getInstance(Bundle); without an intent
        // the list is left as it is.
        if (mAdapter != null && mIntent != null && mListLecture != null) {
            Uri data = mIntent.getData();
            if (data != null) {
                mSiteID = data.getQueryParameter("siteid");
                mCourseID = data.getQueryParameter("courseid");
                mUserID = data.getQueryParameter("userid");
                // A blank courseid means lectures of every course, so the header shows the
                // all_lecture string and a fixed caption instead of course data.
                if (StringUtil.isBlank(mCourseID)) {
                    tvCourseName.setText(getString(R.string.all_lecture));
                    tvEndTime.setText("전체 강좌 강의");
                }

                ArrayList<ZoneDownloadData> newFile = null;
                int curPosition = PreferenceUtil.getInstance(getContext()).getInt(PreferenceKey.LECTURE_SORT_KEY, 0);
                // Same mapping as refreshList: 1 sorts by lecture_id, 2 by lecture_name, 3 and 4
                // by file_id ascending and descending. Any other value, including 0, uses the
                // stored user order, lecture_all_seq for the all-courses list or lecture_seq for
                // one course.
                switch (curPosition) {
                    case 1:
                        newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_id", "ASC");
                        break;
                    case 2:
                        newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_name", "ASC");
                        break;
                    case 3:
                        newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "file_id", "ASC");
                        break;
                    case 4:
                        newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "file_id", "DESC");
                        break;
                    default:
                        if (StringUtil.isBlank(mCourseID)) {
                            newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_all_seq", "ASC");
                        } else {
                            newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_seq", "ASC");
                        }
                        break;
                }
                mAdapter.updateList(newFile);
            }
        }
        if (mLectureRecycledView != null) {
            mLectureRecycledView.setScrollY(mScrolledY);
        }
    }

    /**
     * Only the user-order sort, position 0, saves the order. The other positions are column sorts,
     * and renumbering them would replace the saved sequence with the sorted one.
     */
    @Override
    public void onPause() {
        super.onPause();
        int curPosition = PreferenceUtil.getInstance(getContext()).getInt(PreferenceKey.LECTURE_SORT_KEY, 0);
        if (curPosition == 0) {
            // mAdapter is dereferenced here, so onPause expects onCreateView to have run.
            new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdapter.getLectureList());
        }
        if (mLectureRecycledView != null) {
            mScrolledY = mLectureRecycledView.getScrollY();
        }
    }

    /**
     * Because the shared instance is reused, the next onCreateView builds a new adapter before
     * mAdapter is needed again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListLecture != null) {
            mListLecture.clear();
        }
        if (mAdapter != null) {
            mAdapter = null;
        }
    }

    /**
     * Going back leads to the course list of the same site. The bottom bar switches first, then
     * the course fragment opens with an intent whose courseid is empty.
     */
    @Override
    public void onBackPressed() {
        ((MainActivity) getLifecycleActivity()).switchBottomNavigationBar(MainActivity.ID_BOX_COURSE);

        Bundle data = new Bundle();
        data.putParcelable("intent", makeCourseIntent(mSiteID));
        ((MainActivity) getLifecycleActivity()).switchFragment(MainActivity.ID_BOX_COURSE, data);
    }

    /**
     * fab1 toggles the adapter's select mode, fab2 selects every row, and fab3 asks to delete the
     * selection. The selection is a list of Boolean flags by position, and a toast replaces the
     * dialog when no flag is true.
     */
    @Override
    public void onFABListener(int id) {
        switch (id) {
            case R.id.fab1:
                mAdapter.toggleSelectMode();
                break;
            case R.id.fab2:
                mAdapter.setSelectAll();
                break;
            case R.id.fab3:
                Lib.log(mAdapter.getSelected().toString());
                if (mAdapter.getSelected().contains(true)) {
                    dialogDelete();
                } else {
                    Lib.toaster(getContext(), R.string.toast_no_selected);
                }
                break;
        }
    }

    /**
     * Closing the floating action menu leaves select mode; opening it changes nothing.
     */
    @Override
    public void onFAMListener(boolean isOpened) {
        if (!isOpened) {
            mAdapter.releaseSelectMode();
        }
    }

    /**
     * Handles answers from dialogs shown with this fragment as listener. Only response 1 triggers
     * an action, and request codes other than 16 and 42 are ignored.
     */
    @Override
    public void onDialog(int requestCode, int extraID, int response) {
        switch (requestCode) {
            case 16:
                // extraID is -1 from dialogDelete and the swiped row's position from dialogDeleteItem.
                if (response == 1 && extraID < 0) {
                    new DeleteItemAsyncTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (response == 1) {
                    new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extraID);
                }
                break;
            case 42:
                if (response == 1) {
                    showOverlayPermissionWindow();
                }
                break;
        }
    }

    /**
     * The row's fileID is used to read the file's full record from ContentsDatabase2, and that
     * record, not the adapter's item, is what playContents gets.
     */
    @Override
    public void onItemSelectedListener(int position) {
        ZoneDownloadData data = this.mAdapter.getItem(position);
        ZoneDownloadData downloadData = ContentsDatabase2.getInstance(getLifecycleActivity()).getFileInfoDetail(data.fileID);
        playContents(downloadData);
    }

    /**
     * A swipe delete of one row uses the same dialog code as a bulk delete, with the row position
     * as extraID so that onDialog picks DeleteItemAsyncTask.
     */
    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    /**
     * Writes the on-screen order back as the saved user order, numbering from 0.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<ZoneDownloadData>... params) {
            // Only params[0] is used; a missing list writes nothing.
            if (params == null || params[0] == null) {
                return null;
            }
            int index = 0;
            // The loop walks a shallow clone, so later changes to the adapter's list do not
            // disturb it, but each data object is shared with the adapter and gets its new seq
            // too. Example: rows A, B, C of one course get lectureSeq 0, 1, 2; in the all-courses
            // list they get lectureAllSeq 0, 1, 2 instead.
            for (ZoneDownloadData data : (ArrayList<ZoneDownloadData>) params[0].clone()) {
                if (StringUtil.isBlank(mCourseID)) {
                    data.lectureAllSeq = index++;
                } else {
                    data.lectureSeq = index++;
                }
                // The second argument tells the database which seq column to write, matching the
                // field set just above.
                mDB.updateFileInfoSeq(data, StringUtil.isBlank(mCourseID));
            }
            return null;
        }
    }

    /**
     * Builds the course-list intent for onBackPressed from the player scheme, host course-list,
     * the site ID and an empty courseid. A malformed URI is logged and null is returned.
     */
    private Intent makeCourseIntent(String siteID) {
        String uri = String.format(getResources().getString(R.string.scheme_player) + "://course-list?siteid=%s&courseid=%s", siteID, "");
        Intent intent = null;
        try {
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getContext().getPackageName());
            // The package restriction and the browser application extra keep the intent inside
            // this app.
            intent.setPackage(getContext().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Runs the checks in order and stops at the first that fails, showing its dialog: free space
     * on the storage holding the file, certificate term for certified files, then the study-time
     * limit. Only after all pass does playback start, through DRMAuthAsyncTask for certified files
     * or straight from the local file otherwise.
     */
    private void playContents(ZoneDownloadData data) {
        // The file counts as external when its path contains the external SD card path; any other
        // path is checked against internal storage.
        String type = StringUtil.contains(data.filePath, ContentFileManager.getInstance(getContext()).mExtSDCardPath) ? ContentFileManager.getInstance(getContext()).mExtSDCardPath : ContentFileManager.getInstance(getContext()).mIntSDCardPath;
        if (!ContentFileManager.getInstance(getContext()).isAvailSpace(type)) {
            dialogNoExtSDCard();
            return;
        }
        // isValidCert runs for every file, but a failed check stops only a file with isCert > 0.
        if (!isValidCert(data.filePath) && data.isCert > 0) {
            dialogInvalidCertTerm();
            return;
        }
        if (isUseTimeLimit(data)) {
            dialogUseTimeLimit(data.useLimitMessage);
            return;
        }

        // needDRMAuth is false when drmURL is blank or the allow-non-DRM-auth setting is on; the
        // task then only keeps the data and plays through the local HTTP server. It is true only
        // when there is a drmURL and the setting is off.
        if (data.isCert > 0) {
            if (!StringUtil.isNotBlank(data.drmURL)) {
                new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            } else if (ConfigurationManager.getAllowNonDRMAuth(getContext())) {
                new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            } else {
                new DRMAuthAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }
        } else {
            String playUrl = "file://" + data.filePath;
            startPlayIntent2(data, playUrl);
        }
    }

    /**
     * A missing local certificate counts as invalid. Otherwise the certificate is valid while
     * today's midnight is strictly before info.endDate, so an endDate equal to today's midnight
     * already fails.
     */
    boolean isValidCert(String path) {
        CertificateInfo info = new LibZoneDRM(getContext()).getLocalCertificate(path);
        if (info == null) {
            return false;
        }
        return getTodayZeroHour() < info.endDate;
    }

    /**
     * True when a positive limitUseTime is smaller than studyTime divided by 60. Example:
     * studyTime "7200" gives 120, so a limitUseTime of 100 blocks play and 150 does not. A limit
     * of 0 or less never blocks, and an unparsable studyTime counts as 0 and never blocks.
     */
    boolean isUseTimeLimit(ZoneDownloadData data) {
        float studyTime;
        try {
            studyTime = Float.parseFloat(data.studyTime);
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
            studyTime = 0;
        }
        return data.limitUseTime > 0 && data.limitUseTime < studyTime / 60;
    }

    /**
     * Deletes the single row at the given position: the file on disk, then its database entry,
     * then the row in the adapter.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<ZoneDownloadData>> {
        // The adapter the task deletes from: onDestroy clears mAdapter while the task may still run.
        private final LectureAdapter adapter = mAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        /**
         * Runs off the UI thread, so only the file and the database are touched here and the
         * adapter row is removed in onPostExecute. A null item gives an empty list and nothing is
         * deleted.
         */
        @Override
        protected ArrayList<ZoneDownloadData> doInBackground(Integer... params) {
            ArrayList<ZoneDownloadData> list = new ArrayList<>();
            ZoneDownloadData data = adapter.getItem(params[0]);
            if (data != null) {
                list.add(data);
            }

            // Each deletion is followed by a 400 ms pause.
            for (ZoneDownloadData info : list) {
                ContentFileManager.getInstance(getLifecycleActivity()).deleteFile(info.filePath);
                ContentsDatabase2.getInstance(getLifecycleActivity()).deleteFileInfoDetail(data);
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

        /**
         * Rows are removed here, on the UI thread, so that adapter changes stay off the background
         * thread. releaseSelectMode runs after the removal.
         */
        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadData> data) {
            super.onPostExecute(data);
            if (data != null) {
                for (ZoneDownloadData item : data) {
                    adapter.removeItem(item);
                }
                adapter.releaseSelectMode();
            }
            dismissWaiting();
        }
    }

    /**
     * Deletes every row whose selection flag is true, in position order.
     */
    private class DeleteItemAsyncTask2 extends AsyncTask<Void, Void, ArrayList<ZoneDownloadData>> {
        // The adapter the task deletes from: onDestroy clears mAdapter while the task may still run.
        private final LectureAdapter adapter = mAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<ZoneDownloadData> doInBackground(Void... params) {
            ArrayList<ZoneDownloadData> list = new ArrayList<>();
            ArrayList<Boolean> src = adapter.getSelected();
            // Positions stay valid during the loop because no row leaves the adapter until
            // onPostExecute, so src and getItem keep indexing the same list.
            for (int pos = 0; pos < src.size(); pos++) {
                if (src.get(pos)) {
                    ZoneDownloadData data = adapter.getItem(pos);
                    ContentFileManager.getInstance(getLifecycleActivity()).deleteFile(data.filePath);
                    ContentsDatabase2.getInstance(getLifecycleActivity()).deleteFileInfoDetail(data);
                    list.add(data);
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return list;
        }

        /**
         * Rows are removed by object, not by position, after all deletions have finished;
         * toggleSelectMode then flips select mode.
         */
        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadData> data) {
            super.onPostExecute(data);
            for (ZoneDownloadData item : data) {
                adapter.removeItem(item);
            }
            adapter.toggleSelectMode();
            dismissWaiting();
        }
    }

    /**
     * Parses a player intent into ZonePlayerData, the form PopupPlayerService.startService takes.
     */
    private ZonePlayerData initData(Intent intent) {
        IntentDataParser parser = new IntentDataParser(getContext(), intent, null);
        return (ZonePlayerData) parser.parseIntentData();
    }

    /**
     * Skipped when the fragment is not attached. A positive answer reaches onDialog as code 42 and
     * opens the overlay settings.
     */
    private void dialogOverlayPermission() {
        if (!isAdded()) {
            return;
        }
        PlayerDialog.getInstance(42, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Opens the system screen for this app's draw-over-other-apps permission, using request code
     * 9999.
     */
    public void showOverlayPermissionWindow () {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getLifecycleActivity().getPackageName()));
        startActivityForResult(intent, 9999);
    }

    /**
     * Builds the same JSON play request as startPlayIntent2 but names a player activity class
     * directly. Decoder mode 0 picks MediaPlayer2Activity from Android M on and
     * MediaPlayerActivity before it; any other mode picks ExoPlayer2Activity.
     */
    private void startPlayIntent(ZoneDownloadData data, String playUrl) {
        if (!isAdded()) {
            return;
        }
        Intent intent;
        if (ConfigurationManager.getDecoderMode(getContext()) == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = new Intent(getContext(), MediaPlayer2Activity.class);
            } else {
                intent = new Intent(getContext(), MediaPlayerActivity.class);
            }
        } else {
            intent = new Intent(getContext(), ExoPlayer2Activity.class);
        }
        // Playback settings travel as one URL-encoded JSON object set as the URI's raw query.
        // Subtitles and bookmarks are added only when their lists are non-empty, and a blank
        // lecture name becomes "none".
        Uri.Builder uriBuilder = new Uri.Builder();
        JSONObject json = new JSONObject();
        String query = null;
        try {
            json.put("code", "1");
            json.put("siteid", data.siteID);
            json.put("userid", data.userID);
            json.put("mrl", playUrl);
            if (StringUtil.isNotBlank(data.lectureName)) {
                json.put("playtitle", data.lectureName);
            } else {
                json.put("playtitle", "none");
            }
            json.put("file-id", data.fileID);
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
                JSONArray subArray = new JSONArray();
                for (SubtitlesData subData : data.arrayListSubtitles) {
                    JSONObject subJson = new JSONObject();
                    subJson.put("subtitlesurl", subData.subtitlesURL);
                    subJson.put("subtitlespath", subData.subtitlesPath);
                    subJson.put("subtitlescharset", subData.subtitlesCharSet);
                    subArray.put(subJson);
                }
                json.put("subtitles-list", subArray);
            }
            json.put("lmsurl", data.lmsURL);
            json.put("lmsreqtime", data.lmsTime);
            json.put("playcurtime", data.playCurTime);
            json.put("progresstime", data.progressTime);
            json.put("studytime", data.studyTime);
            if (data.arrayListBookmark != null && data.arrayListBookmark.size() > 0) {
                JSONArray bookmarkArray = new JSONArray();
                for (BookmarkData bookmarkData : data.arrayListBookmark) {
                    JSONObject bookmarkJson = new JSONObject();
                    bookmarkJson.put("title", bookmarkData.title);
                    bookmarkJson.put("time", bookmarkData.startTime);
                    bookmarkArray.put(bookmarkJson);
                }
                json.put("bookmarklist", bookmarkArray);
            }
            json.put("extinfo", data.extInfo);
            json.put("drmauthurl", data.drmURL);
            json.put("drmauthtime", data.drmTime);
            json.put("drmauthid", data.drmID);
            json.put("pid", data.pID);
            json.put("limit-use-time", data.limitUseTime);
            json.put("use-limit-message", data.useLimitMessage);
            json.put("isdrmauth", data.isDrmAuth);

            query = URLEncoder.encode(json.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        uriBuilder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_play))
                .encodedQuery(query);
        intent.setAction(Intent.ACTION_VIEW)
                .setData(uriBuilder.build());
        // With the window-player setting on, play goes to PopupPlayerService instead of an
        // activity. From M on this needs overlay permission, and without it only the permission
        // dialog is shown and nothing plays.
        if (ConfigurationManager.getWindowPlayer(getContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getContext())) {
                    ZonePlayerData playerData = initData(intent);
                    PopupPlayerService ps = new PopupPlayerService();
                    ps.startService(getContext(), playerData);
                } else {
                    dialogOverlayPermission();
                }
            } else {
                ZonePlayerData playerData = initData(intent);
                PopupPlayerService ps = new PopupPlayerService();
                ps.startService(getContext(), playerData);
            }
        } else {
            startActivity(intent);
        }
    }

    /**
     * Used by both plain and DRM playback. It sends the same JSON fields as startPlayIntent plus a
     * fixed authurl and authreqtime, then finds the player by parsing the URI as an intent limited
     * to this app's package instead of naming an activity class.
     */
    private void startPlayIntent2(ZoneDownloadData data, String playUrl) {
        if (!isAdded()) {
            return;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        JSONObject json = new JSONObject();
        String query = null;
        try {
            json.put("code", "1");
            json.put("siteid", data.siteID);
            json.put("userid", data.userID);
            json.put("mrl", playUrl);
            if (StringUtil.isNotBlank(data.lectureName)) {
                json.put("playtitle", data.lectureName);
            } else {
                json.put("playtitle", "none");
            }
            json.put("file-id", data.fileID);
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
                JSONArray subArray = new JSONArray();
                for (SubtitlesData subData : data.arrayListSubtitles) {
                    JSONObject subJson = new JSONObject();
                    subJson.put("subtitlesurl", subData.subtitlesURL);
                    subJson.put("subtitlespath", subData.subtitlesPath);
                    subJson.put("subtitlescharset", subData.subtitlesCharSet);
                    subArray.put(subJson);
                }
                json.put("subtitles-list", subArray);
            }
            json.put("lmsurl", data.lmsURL);
            json.put("lmsreqtime", data.lmsTime);
            json.put("playcurtime", data.playCurTime);
            json.put("progresstime", data.progressTime);
            json.put("studytime", data.studyTime);
            json.put("authurl", "http://freeauth.example/ZWMS/ZFreeAuth/ZFreeAuth_mobile_down.asp");
            json.put("authreqtime", "60");
            if (data.arrayListBookmark != null && data.arrayListBookmark.size() > 0) {
                JSONArray bookmarkArray = new JSONArray();
                for (BookmarkData bookmarkData : data.arrayListBookmark) {
                    JSONObject bookmarkJson = new JSONObject();
                    bookmarkJson.put("title", bookmarkData.title);
                    bookmarkJson.put("time", bookmarkData.startTime);
                    bookmarkArray.put(bookmarkJson);
                }
                json.put("bookmarklist", bookmarkArray);
            }
            json.put("extinfo", data.extInfo);
            json.put("drmauthurl", data.drmURL);
            json.put("drmauthtime", data.drmTime);
            json.put("drmauthid", data.drmID);
            json.put("pid", data.pID);
            json.put("limit-use-time", data.limitUseTime);
            json.put("use-limit-message", data.useLimitMessage);
            json.put("isdrmauth", data.isDrmAuth);

            // The JSON text is URL-encoded as a whole so it stays one query string; on a JSON or
            // encoding error query stays null.
            query = URLEncoder.encode(json.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        uriBuilder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_play))
                .encodedQuery(query);
        // A missing handler or a malformed URI is only logged, so the tap then starts nothing.
        try {
            Intent intent = Intent.parseUri(uriBuilder.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getLifecycleActivity().getPackageName());
            intent.setPackage(getLifecycleActivity().getPackageName());
            // Same window-player branch as in startPlayIntent: the popup service when overlays are
            // allowed, the permission dialog when they are not, and the activity when the setting
            // is off.
            if (ConfigurationManager.getWindowPlayer(getContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(getContext())) {
                        ZonePlayerData playerData = initData(intent);
                        PopupPlayerService ps = new PopupPlayerService();
                        ps.startService(getContext(), playerData);
                    } else {
                        dialogOverlayPermission();
                    }
                } else {
                    ZonePlayerData playerData = initData(intent);
                    PopupPlayerService ps = new PopupPlayerService();
                    ps.startService(getContext(), playerData);
                }
            } else {
                startActivity(intent);
            }
        } catch (ActivityNotFoundException ae) {
            ae.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the adapter from the database in the currently saved sort, using the site and course
     * IDs last read in onResume.
     */
    void refreshList() {
        ArrayList<ZoneDownloadData> newFile = null;
        int curPosition = PreferenceUtil.getInstance(getContext()).getInt(PreferenceKey.LECTURE_SORT_KEY, 0);
        switch (curPosition) {
            case 1:
                newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_id", "ASC");
                break;
            case 2:
                newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_name", "ASC");
                break;
            case 3:
                newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "file_id", "ASC");
                break;
            case 4:
                newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "file_id", "DESC");
                break;
            default:
                if (StringUtil.isBlank(mCourseID)) {
                    newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_all_seq", "ASC");
                } else {
                    newFile = mDB.getAllFileInfoDetail(mSiteID, mCourseID, "lecture_seq", "ASC");
                }
                break;
        }
        mAdapter.updateList(newFile);
    }

    /**
     * extraID -1 tells onDialog to delete every selected row.
     */
    private void dialogDelete() {
        if (getLifecycleActivity() == null) {
            return;
        }
        CustomDialog.getInstance(16, -1, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * Set by dialogWaiting and cleared by dismissWaiting; only one waiting dialog is tracked at a
     * time.
     */
    private ProgressDialog mProgressingDialog;

    /**
     * The position is passed as extraID, so onDialog deletes only that row.
     */
    private void dialogDeleteItem(int position) {
        if (getLifecycleActivity() == null) {
            return;
        }
        CustomDialog.getInstance(16, position, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * Shown when the storage holding the file fails ContentFileManager's space check.
     */
    private void dialogNoExtSDCard() {
        if (getLifecycleActivity() == null) {
            return;
        }
        CustomDialog.getInstance(25, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * Shown when a certified file's local certificate is missing or past its end date.
     */
    private void dialogInvalidCertTerm() {
        if (getLifecycleActivity() == null) {
            return;
        }
        CustomDialog.getInstance(20, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * A blank message falls back to dialog_use_time_limit.
     */
    private void dialogUseTimeLimit(String message) {
        if (getLifecycleActivity() == null) {
            return;
        }
        CustomDialog.getInstance(43, -1, StringUtil.isBlank(message) ? getString(R.string.dialog_use_time_limit) : message, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * Shows the server's message when there is one, otherwise the invalid-device string.
     */
    private void dialogDRMError(String message) {
        if (getLifecycleActivity() == null) {
            return;
        }
        CustomDialog dialog;
        if (StringUtil.isNotBlank(message)) {
            dialog = CustomDialog.getInstance(21, 0, message, this);
        } else {
            dialog = CustomDialog.getInstance(21, 0, getLifecycleActivity().getResources().getString(R.string.dialog_message_invalid_device), this);
        }
        dialog.show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * Like the other dialog helpers, it returns quietly when the fragment has no activity, since
     * the fragment manager comes from the activity.
     */
    private void dialogWaiting() {
        if (getLifecycleActivity() == null) {
            return;
        }
        mProgressingDialog = ProgressDialog.getInstance(0);
        mProgressingDialog.show(getLifecycleActivity().getSupportFragmentManager(), ProgressDialog.DIALOG_TAG);
    }

    /**
     * Clearing the reference makes a second call do nothing.
     */
    private void dismissWaiting() {
        if (getLifecycleActivity() == null) {
            return;
        }
        if (mProgressingDialog != null) {
            mProgressingDialog.dismiss();
            mProgressingDialog = null;
        }
    }


    /**
     * Decides whether a certified file may play. With needDRMAuth the server at drmURL is asked in
     * the background and its answer is checked in onPostExecute; without it the task only carries
     * the data to the same playback step.
     */
    private class DRMAuthAsyncTask extends AsyncTask<ZoneDownloadData, Void, JSONObject> {
        private boolean needDRMAuth = false;
        private ZoneDownloadData data;

        DRMAuthAsyncTask(boolean needDRMAuth) {
            this.needDRMAuth = needDRMAuth;
        }

        @Override
        protected JSONObject doInBackground(ZoneDownloadData... data) {
            // When no auth is needed the data is kept without the null check below, and the later
            // playback step reads its fields.
            if (!needDRMAuth) {
                this.data = data[0];
                return null;
            }
            if (data == null || data[0] == null) {
                return null;
            }
            this.data = data[0];
            NetworkManager network = new NetworkManager(getContext());
            String url = makeDRMURL(data[0]);
            if (url == null) {
                return null;
            }
            // Every null returned here, whether from a missing URL or a failed request, reaches
            // parseDRMAuthResponse, which then decides by isDrmAuth.
            try {
                String response = network.httpGet(url);

                // The server may answer with JSON or plain text; plain text is turned into JSON by
                // parseDRMAuthPlainResponse so both kinds are checked the same way.
                try {
                    return new JSONObject(response);
                } catch (JSONException e) {
                    return parseDRMAuthPlainResponse(response);
                }
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        /**
         * onPostExecute runs on the UI thread, where the dialog and playback calls in
         * parseDRMAuthResponse are made.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            parseDRMAuthResponse(result);
        }

        /**
         * Returns null when userID or drmURL is blank. Otherwise it appends siteid, userid,
         * drmauthid only when drmID is set, URL-encoded extinfo, the device ID and model, and
         * fixed os, status and mode values.
         */
        private String makeDRMURL(ZoneDownloadData data) {
            if (data == null || !StringUtil.isNotBlank(data.userID) || !StringUtil.isNotBlank(data.drmURL)) {
                return null;
            }
            String extInfo;
            String paramDivider = "?";
            String url;

            // A drmURL that already has a query string gets '&' before the new parameters instead
            // of a second '?'.
            if (data.drmURL.contains("?")) {
                paramDivider = "&";
            }

            // If UTF-8 encoding throws, the raw extInfo is sent; a blank extInfo is sent as an
            // empty value.
            if (StringUtil.isNotBlank(data.extInfo)) {
                try {
                    extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    extInfo = data.extInfo;
                }
            } else {
                extInfo = "";
            }

            if (StringUtil.isNotBlank(data.drmID)) {
                String drmId;
                try {
                    drmId = URLEncoder.encode(data.drmID, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    drmId = data.drmID;
                }

                url = data.drmURL + paramDivider + "siteid=" + data.siteID + "&userid=" + data.userID + "&drmauthid=" + drmId
                        + "&extinfo=" + extInfo
                        + "&deviceinfo=" + Lib.getAndroidID(getLifecycleActivity()) + "&devicemodel=" + Lib.getModelName()
                        + "&os=android&status=0&mode=DRM";
            } else {
                url = data.drmURL + paramDivider + "siteid=" + data.siteID + "&userid=" + data.userID
                        + "&extinfo=" + extInfo
                        + "&deviceinfo=" + Lib.getAndroidID(getLifecycleActivity()) + "&devicemodel=" + Lib.getModelName()
                        + "&os=android&status=0&mode=DRM";
            }
            return url;
        }

        /**
         * Without needDRMAuth every result leads to play. With it, code "0" always stops play with
         * the server's message, and a null result or a JSON read error stops it only when
         * isDrmAuth > 0. Any other code plays.
         */
        private void parseDRMAuthResponse(JSONObject result) {
            if (needDRMAuth) {
                if (result != null) {
                    try {
                        // Missing keys read as null, so a response with no code is treated as
                        // success.
                        String xCode = result.has("code") ? result.getString("code") : null;
                        String xMessage = result.has("message") ? result.getString("message") : null;

                        if (StringUtil.equals(xCode, "0")) {
                            dialogDRMError(xMessage);
                            return;
                        }
                    } catch (JSONException e) {
                        if (data.isDrmAuth > 0) {
                            dialogDRMError(getResources().getString(R.string.dialog_drm_auth_error)
                            + e.getMessage());
                            return;
                        }
                    }
                } else {
                    if (data.isDrmAuth > 0) {
                        dialogDRMError(getResources().getString(R.string.dialog_drm_auth_error));
                        return;
                    }
                }
            }

            String playUrl = "http://localhost:" + IMGApplication.mZoneHttpDPort + data.filePath;
            startPlayIntent2(data, playUrl);
        }
    }

    /**
     * Wraps a plain-text DRM response into JSON.
     * @return drm response (json)
     */
    private JSONObject parseDRMAuthPlainResponse(String response) {
        // Example: a body of "0" becomes code "0" with message "0", which parseDRMAuthResponse
        // reports as an error. Any other body, blank included, becomes code "1" and counts as
        // allowed.
        if (StringUtil.isNotBlank(response)) {
            if (StringUtil.equals(response, "0")) {
                try {
                    return new JSONObject("{\"code\":\"0\", \"message\":\"" + response + "\"}");
                } catch (JSONException e1) {
                    return null;
                }
            }
        }
        try {
            return new JSONObject("{\"code\":\"1\"}");
        } catch (JSONException e1) {
            return null;
        }
    }
}
