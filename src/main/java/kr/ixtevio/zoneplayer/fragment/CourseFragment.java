/*
 * Shows the courses downloaded for one site as a list whose rows can be selected or swiped, and
 * opens lecture screens when rows are tapped. When the view is built, the site id is read from the
 * query of the intent passed through getInstance(Bundle). The site's courses are then loaded from
 * the content database, and each one takes its certificate fields from the first stored file of
 * that course. Deletions go through a confirmation dialog. Its callback, onDialog, starts a
 * background task that removes files, file records and the course record, and then the adapter
 * drops the row. Each time the screen pauses, the adapter's current order is written back as
 * course sequence numbers.
 */
package kr.ixtevio.zoneplayer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.zoneplayer.IActivityListener;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;
import kr.ixtevio.zoneplayer.component.CourseAdapter;
import kr.ixtevio.zoneplayer.component.DividerItemDecoration;
import kr.ixtevio.zoneplayer.component.ItemTouchHelperCallback;
import kr.ixtevio.zoneplayer.widget.CustomDialog;
import kr.ixtevio.zoneplayer.widget.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseFragment extends Fragment implements IActivityListener, IntentDataDefine, BaseInterface, BaseDialogListener, CourseAdapter.CourseAdapterListener {
    /**
     * Returns the host activity. Callers cast it to MainActivity or use it for the fragment
     * manager and package name, and the dialog helpers return early when it is null.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); } // the fragment's activity

    /**
     * Single shared fragment handed out by getInstance. Its fields and lists outlive one display,
     * so anything they hold stays until it is reset or cleared.
     */
    private static CourseFragment instance = null;

    private ProgressDialog mProgressingDialog;

    private CourseAdapter mAdapter;

    private RecyclerView mCourseRecyclerView;

    private View mAllContent;

    private ItemTouchHelperExtension.Callback mHelperCallback;

    private ItemTouchHelperExtension mItemTouchHelper;

    /**
     * Courses shown by the adapter. initView passes this same list object to the adapter and then
     * appends to it, so loaded courses reach the adapter by reference before updateList is called.
     */
    private ArrayList<CourseInfoData> mListCourse = new ArrayList<CourseInfoData>();

    /**
     * One list of stored file records per course, in the same order as mListCourse. Entry n holds
     * the files of course n, and DeleteItemAsyncTask removes the entry at the deleted row's
     * position to keep that pairing.
     */
    private ArrayList<ArrayList<ZoneDownloadData>> mLectureList = new ArrayList<ArrayList<ZoneDownloadData>>();


    private ContentsDatabase2 mDB;

    /**
     * Vertical scroll offset captured in onPause and restored in onResume.
     */
    private int mScrolledY = 0;

    /**
     * mSiteID is taken from the "siteid" query parameter of mIntent in initView. mCourseID is
     * never assigned in this class.
     */
    private String mSiteID, mCourseID;
    /**
     * Tapping the "all content" header opens the lecture screen for the whole site. makeIntent
     * receives only the site id, with false for the certificate flag and null for every
     * course-specific value.
     */
    private final View.OnClickListener mAllLectureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();
            Intent i = makeIntent(mSiteID, null, null, null, false, null, null, null);
            b.putParcelable("intent", i);
            ((MainActivity)getLifecycleActivity()).switchFragmentDelay(MainActivity.ID_BOX_LECTURE, b);
        }
    };

    /**
     * Launch intent whose data URI carries the site id. It is set by getInstance(Bundle) and read
     * by initView.
     */
    private Intent mIntent = null;

    /**
     * Creates the shared instance on first use. On every later call it clears mIntent, so a caller
     * that wants to show a site must go through getInstance(Bundle).
     */
    public static CourseFragment getInstance() {
        if(instance == null)
            instance = new CourseFragment();
        else {
            instance.mIntent = null;
        }

        return instance;
    }


    /**
     * The no-argument form runs first and clears mIntent; then the bundle's "intent" Parcelable is
     * stored. With a null bundle the instance has no intent, and initView loads no courses.
     */
    public static CourseFragment getInstance(Bundle bundle) {
        instance = getInstance();
        if(bundle != null) instance.mIntent = bundle.getParcelable("intent");

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The database must be ready before initView, which reads courses and files through it.
        mDB = ContentsDatabase2.getInstance(getContext());

        setHasOptionsMenu(true);
        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mCourseRecyclerView != null)
            mCourseRecyclerView.setScrollY(mScrolledY);

    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the adapter's current order on a pool thread each time the screen pauses, before
        // the scroll offset is captured.
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdapter.getCourseList());

        if(mCourseRecyclerView != null)
            mScrolledY = mCourseRecyclerView.getScrollY();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // initView appends courses to this list without clearing it first. Clearing it here keeps
        // a reused instance from starting with the previous courses.
        if(mListCourse != null) mListCourse.clear();

        if(mAdapter != null){
            // Delete tasks keep their own reference, captured when they are created, so a task
            // that is still running keeps working after this is cleared.
            mAdapter = null;
        }
    }

    /**
     * Back returns to the site screen. The bottom bar is switched first so that it matches the
     * fragment being shown.
     */
    @Override
    public void onBackPressed() {

        ((MainActivity)getLifecycleActivity()).switchBottomNavigationBar(MainActivity.ID_BOX_SITE);
        ((MainActivity)getLifecycleActivity()).switchFragment(MainActivity.ID_BOX_SITE, null);
    }

    @Override
    public void onFABListener(int id) {
        // fab1 toggles selection mode and fab2 selects every row. fab3 asks for confirmation only
        // when at least one row is selected.
        switch (id) {
            case R.id.fab1:
                mAdapter.toggleSelectMode();
                break;

            case R.id.fab2:
                mAdapter.setSelectAll();
                break;

            case R.id.fab3:
                Lib.log(mAdapter.getSelected().toString());
                // getSelected holds one Boolean per row. Any true value means there is something
                // to delete; otherwise a toast reports that nothing is selected.
                if (mAdapter.getSelected().contains(true))
                    dialogDelete();
                else
                    Lib.toaster(getContext(), R.string.toast_no_selected);
                break;

            default:

                break;

        }

    }

    @Override
    public void onFAMListener(boolean isShowing) {
        if(!isShowing){
            // Closing the floating menu also leaves selection mode.
            mAdapter.releaseSelectMode();
        }
    }

    @Override
    public void onDialog(int id, int arg, int which) {
        switch (id) {
            // Id 16 is the delete dialog from dialogDelete (arg -1) and dialogDeleteItem (arg
            // the swiped row's position). which == 1 means the user confirmed.
            case 16:
                // confirmed deletion of the selected courses, or of the swiped one
                if (which == 1 && arg < 0)
                    new DeleteItemAsyncTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else if (which == 1)
                    new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
                break;

            default:
                break;
        }

    }

    @Override
    public void onItemSelectedListener(int position, boolean isCert, int remainTime) {

        // A certified course whose remainTime is below 1 is blocked with the expired toast. Any
        // other course opens the lecture list, with its display values packed into the launch URI.
        if ((isCert) && (remainTime < 1))
            Lib.toaster(IMGApplication.getContext(), R.string.expired);
        else {
            Bundle b = new Bundle();
            CourseInfoData ci = mAdapter.getItem(position);
            if (ci != null) {
                // Passes the course's id, teacher, name, certificate flag, end date, remaining
                // days and image path. Each of these reappears as a query value in the URI.
                Intent i = makeIntent(mSiteID, ci.courseID, ci.teacherName, ci.courseName, ci.isCert, ci.endTime, ci.remainTime, ci.courseImagePath);
                b.putParcelable("intent", i);
                ((MainActivity)getLifecycleActivity()).switchFragmentDelay(13, b);
            }
        }
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        // A row's own delete action uses the same confirmation dialog, with the row position as
        // the dialog argument.
        dialogDeleteItem(position);
    }

    /**
     * Inflates the layout and wires the recycler, adapter and touch helper. If an intent with a
     * data URI was supplied, it then loads that site's courses.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_course, container, false);

        mCourseRecyclerView = v.findViewById(R.id.rv_course);
        mCourseRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mCourseRecyclerView.setHasFixedSize(true);

        mAdapter = new CourseAdapter(getContext());
        mAdapter.setOnSelectedListener(this);

        mAllContent = v.findViewById(R.id.layout_content_all);
        mAllContent.setOnClickListener(mAllLectureListener);

        mCourseRecyclerView.setAdapter(mAdapter);
        mCourseRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCourseRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mHelperCallback = new ItemTouchHelperCallback();

        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mCourseRecyclerView);
        // The adapter keeps a reference to the helper so it can control rows that are swiped open.
        mAdapter.setItemTouchHelperExtension(mItemTouchHelper);

        mAdapter.setCourseList(mListCourse);

        // Without mIntent, which is the case after plain getInstance, nothing is loaded and the
        // list keeps what it already holds.
        if(mIntent != null && mListCourse != null) {
            Uri uri = mIntent.getData();
            if(uri != null) {
                mSiteID = uri.getQueryParameter("siteid");

                ArrayList<CourseInfoData> arr = mDB.getCourseInfoDataBySiteID(mSiteID);

                // location counts the courses processed so far, so mLectureList.get(location) is
                // the file list added in the same pass.
                int location = 0;
                mLectureList.clear();
                for (CourseInfoData ci : arr) {
                    mLectureList.add(mDB.getFileInfoByCourseID(mSiteID, null, ci.courseID));
                    // If the course has at least one file, the first file's certificate data fill
                    // the course's date fields. A course with no files gets empty end and
                    // remaining strings and keeps its existing isCert.
                    if((mLectureList != null) && (mLectureList.size() > 0) && (mLectureList.get(location).size() > 0)) {
                        ZoneDownloadData zd = (ZoneDownloadData) mLectureList.get(location).get(0);
                        ci.isCert = zd.isCert > 0;
                        // Example: if certEndTime lies 2.5 days ahead, the end date is that day,
                        // intRemainTime is 3 and remainTime is "2".
                        ci.endTime = getFormatDate(zd.certEndTime);
                        ci.intRemainTime = getIntRemainTime(zd.certEndTime);
                        ci.remainTime = getRemainTime(zd.certEndTime);
                    } else {
                        ci.endTime = "";
                        ci.remainTime = "";
                    }
                    mListCourse.add(ci);
                    location++;
                }

                mAdapter.updateList(mListCourse);
            }
        }

        // Closes any row the helper still holds open, so the new view starts with every row
        // closed.
        mItemTouchHelper.closeOpened();

        return v;
    }

    /**
     * Turns epoch seconds into "yyyy.MM.dd" in the device's default time zone. The seconds are
     * multiplied by 1000 because Calendar takes milliseconds, and month+1 is needed because
     * Calendar months start at 0.
     */
    private String getFormatDate(long epoch) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epoch * 1000L);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return String.format("%04d.%02d.%02d", year, month+1, day);
    }

    private int getIntRemainTime(long epoch) {
        long now = System.currentTimeMillis() / 1000;
        // Whole days until epoch, truncated toward zero, plus one. For example, 2.5 days ahead
        // gives 2+1=3, half a day past gives 0+1=1, and 1.5 days past gives -1+1=0.
        int diff = (int) ((epoch - now) / (24 * 60 * 60)) + 1;
        return diff;
    }

    private String getRemainTime(long epoch) {
        long now = System.currentTimeMillis() / 1000;
        // Same day count without the +1, returned as text. For example, 2.5 days ahead gives "2"
        // and half a day past gives "0".
        String diff = Long.toString((epoch - now) / (24 * 60 * 60));
        return diff;
    }

    /**
     * Builds an intent from a URI with host "lecture-list" in the app's player scheme.
     * Intent.parseUri takes that URI as the intent's data, and setPackage limits resolution to
     * this app's own package.
     */
    private Intent makeIntent(String siteid, String courseid, String teachername, String coursename, boolean iscert, String endtime, String remaintime, String courseImageUrl) {
        String schemeItem = getResources().getString(R.string.scheme_player);
        // The certificate flag travels as "1" or "0".
        String cert = (iscert)?"1":"0";

        // Values are URI-encoded into a URI of the form "<scheme>://lecture-list?siteid=...&courseid=...",
        // so a name holding '&', '=', '#' or a space reaches LectureFragment whole.
        String queryParam = String.format(schemeItem + "://lecture-list?" +
                "siteid=%s&" +
                "courseid=%s&" +
                "teachername=%s&" +
                "coursename=%s&" +
                "iscert=%s&" +
                "end-time=%s&" +
                "remain-time=%s&" +
                "courseimageurl=%s", Uri.encode(siteid), Uri.encode(courseid), Uri.encode(teachername), Uri.encode(coursename),
                cert, Uri.encode(endtime), Uri.encode(remaintime), Uri.encode(courseImageUrl));
        // On URISyntaxException the stack trace is printed and null is returned. Callers put that
        // null into the bundle.
        Intent intent = null;
        try {
            intent = Intent.parseUri(queryParam, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getLifecycleActivity().getPackageName());
            intent.setPackage(getLifecycleActivity().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Stores each course's position in the given list as its courseSeq through updateCourseInfo.
     * For example, a list A, B, C gives A 0, B 1 and C 2.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<CourseInfoData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<CourseInfoData>... lists) {
            int courseSeq = 0;

            if (lists != null && lists[0] != null) {
                // Iterates a shallow clone, so changes to the adapter's list on the UI thread do
                // not disturb this loop. The CourseInfoData objects themselves are still shared.
                for (CourseInfoData courseData : (ArrayList<CourseInfoData>)lists[0].clone()) {
                    courseData.courseSeq = courseSeq++;
                    mDB.updateCourseInfo(courseData);
                }
            }

            return null;
        }
    }

    /**
     * Deletes each stored file of the course from storage along with its file record, pausing 400
     * ms after each one. It runs on the delete tasks' background threads, so a course with 5 files
     * holds only that thread for at least 2 seconds.
     */
    private void deleteAllFileInfoInCourse(CourseInfoData courseData) {
        ArrayList<ZoneDownloadData> files = mDB.getFileInfoByCourseID(courseData.siteID, null, courseData.courseID);
        for (ZoneDownloadData file : files) {
            ContentFileManager.getInstance(getLifecycleActivity()).deleteFile(file.filePath);
            mDB.deleteFileInfoDetail(file);
            try {
                Thread.sleep(400L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes one course, chosen by adapter position, in the background. The waiting dialog is
     * shown in onPreExecute and closed in onPostExecute, after the row has been removed on the UI
     * thread.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<CourseInfoData>> {

        // The adapter the task deletes from: onDestroy clears mAdapter while the task may still run.
        private final CourseAdapter adapter = mAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<CourseInfoData> doInBackground(Integer... position) {

            ArrayList<CourseInfoData> arr = new ArrayList<>();

            // If getItem returns null, nothing is deleted, an empty list is returned, and
            // onPostExecute only dismisses the dialog.
            CourseInfoData courseData = adapter.getItem(position[0]);

            if (courseData != null) {
                deleteAllFileInfoInCourse(courseData);
                // The course record, keyed by site, user and course id, is removed after its files
                // are gone.
                ContentsDatabase2.getInstance(getLifecycleActivity()).deleteCourseInfo(courseData.siteID, courseData.userID, courseData.courseID);
                arr.add(courseData);

                // intValue() selects the remove(int index) overload. Passing the Integer directly
                // would call remove(Object), which would look for an equal element instead of
                // removing by index.
                mLectureList.remove(position[0].intValue());
            }

            return arr;

        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> arr) {
            super.onPostExecute(arr);
            if (arr != null) {
                for(CourseInfoData courseData : arr) {
                    adapter.removeItem(courseData);
                }
            }

            dismissWaiting();
        }
    }

    /**
     * Deletes every selected course in the background and sleeps 400 ms after each one. It
     * collects the deleted courses, then removes their rows and toggles selection mode once the
     * batch is done.
     */
    private class DeleteItemAsyncTask2 extends AsyncTask <Void, Void, ArrayList<CourseInfoData>> {

        // The adapter the task deletes from: onDestroy clears mAdapter while the task may still run.
        private final CourseAdapter adapter = mAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<CourseInfoData> doInBackground(Void... nothing) {

            ArrayList<CourseInfoData> arr = new ArrayList<>();

            // Indexes into the selection flags match adapter positions. They are all read before
            // any row is removed, because removal waits for onPostExecute.
            ArrayList<Boolean> array = adapter.getSelected();
            int selectedLength = array.size();

            for (int i = 0; i < selectedLength; i++) {
                if (array.get(i)) {
                    CourseInfoData courseData = adapter.getItem(i);
                    deleteAllFileInfoInCourse(courseData);
                    ContentsDatabase2.getInstance(getLifecycleActivity()).deleteCourseInfo(courseData.siteID, courseData.userID, courseData.courseID);

                    arr.add(courseData);
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return arr;
        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> arr) {
            super.onPostExecute(arr);

            // Rows are removed by course object rather than index, so each removal does not change
            // which course the next one drops.
            for(CourseInfoData info : arr) {
                adapter.removeItem(info);
            }

            // Toggles selection mode once the selected courses have been removed.
            adapter.toggleSelectMode();

            dismissWaiting();
        }
    }

    /**
     * Builds one ZoneDownloadData from a JSON response and copies the root's site id, user id and
     * site name into it. It returns null for blank input, malformed JSON, a code of "0", a missing
     * "contents", a first entry without "filename", or a type error in the required reads.
     */
    private ZoneDownloadData parseRequestLectureInfo(String json) {

        if (StringUtil.isBlank(json)) return null;

        String respCode, userId, siteName, siteId;

        JSONArray lecContent = null;
        JSONObject root = null;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // 1. code
            respCode = root.has("code") ? root.getString("code") : null;


            // code "0" means the request failed
            if (StringUtil.equals("0", respCode)) {
                // The message text comes from "message" or falls back to the no-service string
                // before null is returned.
                String alertMessage = null;

                if (root.has("message"))
                    alertMessage = root.getString("message");
                else
                    alertMessage = getString(R.string.toast_no_service);

                return null;
            }

            // 1. siteid
            siteId = root.has("siteid") ? root.getString("siteid") : null;

            // 2. userid
            userId = root.has("userid") ? root.getString("userid") : null;

            // 3. sitename
            siteName = root.has("sitename") ? root.getString("sitename") : null;

            // 4. contents
            lecContent = root.has("contents") ? root.getJSONArray("contents") : null;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // 2. contents parse
        ZoneDownloadData ld = null;

        if (lecContent != null) {
            // only the first content entry is parsed
            for (int i = 0; i < 1; i++) {
                ld = new ZoneDownloadData();
                ld.siteID = siteId;
                ld.userID = userId;
                ld.siteName = siteName;
                JSONObject currentJobj = null;
                try {
                    currentJobj = lecContent.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                // 1. filename
                try {
                    ld.fileName = currentJobj.has("filename") ? currentJobj.getString("filename") : null;

                    // A missing filename makes the whole entry invalid, even though the other
                    // fields could be read.
                    if (!currentJobj.has("filename"))
                        return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                // 2. iscert
                if (currentJobj.has("iscert")) {
                    try {
                        ld.isCert = Byte.parseByte(currentJobj.getString("iscert"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        ld.isCert = 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ld.isCert = 0;
                    }

                    // 3. cert-start-time
                    try {
                        if (currentJobj.has("cert-start-time"))
                            ld.certStartTime = Long.parseLong(currentJobj.getString("cert-start-time"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 4. cert-end-time
                    try {
                        if (currentJobj.has("cert-end-time"))
                            ld.certEndTime = Long.parseLong(currentJobj.getString("cert-end-time"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without an iscert key the entry counts as uncertified, and its certificate
                    // times are not read.
                    ld.isCert = 0x00;
                }

                try {
                    // 5. courseid
                    if (currentJobj.has("courseid"))
                        ld.courseID = currentJobj.getString("courseid");

                    // 6. coursename
                    if (currentJobj.has("coursename"))
                        ld.courseName = currentJobj.getString("coursename");

                    // 7. lectureid
                    if (currentJobj.has("lectureid"))
                        ld.lectureID = currentJobj.getString("lectureid");

                    // 8. lecturename
                    if (currentJobj.has("lecturename"))
                        ld.lectureName = currentJobj.getString("lecturename");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            }
        }

        return ld;
    }

    private void dialogDelete() {
        // Does nothing when detached, because the dialog needs the activity's fragment manager.
        if (getLifecycleActivity() == null)
            return;

        CustomDialog.getInstance(16, -1, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");

    }

    private void dialogDeleteItem(int position) {
        if (getLifecycleActivity() == null)
            return;

        // The row position travels through the dialog as its argument and comes back to onDialog,
        // where a non-negative value selects the single-row task.
        CustomDialog.getInstance(16, position, this)
                .show(getLifecycleActivity().getSupportFragmentManager(), "download-dialog");

    }

    private void dialogWaiting() {
        if (getLifecycleActivity() == null)
            return;

        // The dialog is kept in mProgressingDialog so that dismissWaiting can close it.
        mProgressingDialog = ProgressDialog.getInstance(0);
        mProgressingDialog.show(getLifecycleActivity().getSupportFragmentManager(), ProgressDialog.DIALOG_TAG);

    }

    private void dismissWaiting() {
        // Returns without touching the dialog when detached.
        if (getLifecycleActivity() == null)
            return;

        if (mProgressingDialog != null) {
            // Dismisses the dialog and clears the reference, so the next dialogWaiting starts with
            // a fresh dialog.
            mProgressingDialog.dismiss();
            mProgressingDialog = null;
        }
    }

}
