/*
 * Shows the stored sites in a swipeable RecyclerView list and lets the user open a site's course
 * list or delete sites along with everything stored under them. onCreateView loads every site row
 * from ContentsDatabase2 into a SiteAdapter. A tap goes through makeIntent to
 * MainActivity.switchFragmentDelay. A delete request opens a CustomDialog whose answer comes back
 * through onDialog and starts one of two background tasks. Those tasks remove files, file rows,
 * course rows and the site row, then drop the entries from the adapter on the main thread. Each
 * onPause writes the adapter's current order back as sequence numbers.
 */
package kr.ixtevio.zoneplayer.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.net.URISyntaxException;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.zoneplayer.IActivityListener;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;
import kr.ixtevio.zoneplayer.SettingsManager;
import kr.ixtevio.zoneplayer.component.DividerItemDecoration;
import kr.ixtevio.zoneplayer.component.ItemTouchHelperCallback;
import kr.ixtevio.zoneplayer.component.SiteAdapter;
import kr.ixtevio.zoneplayer.widget.CustomDialog;
import kr.ixtevio.zoneplayer.widget.ProgressDialog;

public class SiteFragment extends Fragment implements BaseInterface, BaseDialogListener, IntentDataDefine, IActivityListener, SiteAdapter.SiteAdapterListener {
    /**
     * Created on the first getInstance call and kept afterwards, so later calls return the same
     * fragment object rather than a new one.
     */
    static SiteFragment instance;
    public static SiteFragment getInstance() {
        if (instance == null) {
            instance = new SiteFragment();
        }
        return instance;
    }

    RecyclerView recyclerView;
    SiteAdapter siteAdapter;
    ProgressDialog progressDialog;
    /**
     * Rows read from the database by initList and handed to the adapter; onDestroy clears this
     * list.
     */
    ArrayList<SiteInfoData> siteInfoDataArrayList;
    ItemTouchHelperExtension.Callback helperCallback;
    ItemTouchHelperExtension itemTouchHelperExtension;
    /**
     * Assigned in onCreateView before initView runs, because initList queries it.
     */
    ContentsDatabase2 db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initView, since initView calls initList, which reads all site rows
        // from this database.
        db = ContentsDatabase2.getInstance(getActivity());
        // Passing a null container makes inflate return the root of the inflated layout without
        // attaching it; the fragment manager attaches the returned view.
        return initView(inflater, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the rows from the adapter's current data; the null check covers the adapter that
        // onDestroy clears.
        if (siteAdapter != null) {
            siteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the displayed order every time the fragment leaves the foreground. The task runs
        // on the thread pool, so it can run alongside a delete task that is still running.
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, siteAdapter.getSiteList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (siteInfoDataArrayList != null) {
            siteInfoDataArrayList.clear();
        }

        if (siteAdapter != null) {
            siteAdapter = null;
        }
    }

    @Override
    public void onDialog(int id, int arg, int which) {
        // 16 is the id both delete dialogs are built with. Confirming (which == 1) the one of
        // dialogDelete (arg -1) deletes every checked row, the one of dialogDeleteItem the row at
        // position arg.
        if (id == 16 && which == 1 && arg < 0) {
            new DeleteItemAsyncTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (id == 16 && which == 1) {
            new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
        }
    }

    /**
     * Back on this screen ends the app through MainActivity instead of popping back to another
     * fragment.
     */
    @Override
    public void onBackPressed() {   // IActivityListener
        ((MainActivity) getActivity()).finishApplicationProcess();

    }

    @Override
    public void onFABListener(int id) { // IActivityListener
        switch (id) {
            case R.id.fab1:
                siteAdapter.toggleSelectMode();
                break;
            case R.id.fab2: // select all
                siteAdapter.setSelectAll();
                break;
            case R.id.fab3: // delete
                Lib.log(siteAdapter.getSelected().toString());
                // The confirm dialog opens only if some flag is true; for example, [false, true]
                // opens it, while [false, false] shows the "nothing selected" toast.
                if (siteAdapter.getSelected().contains(true)) {
                    dialogDelete();
                } else {
                    Lib.toaster(getContext(), R.string.toast_no_selected);
                }
                break;
        }
    }

    @Override
    public void onFAMListener(boolean isOpened) {   // IActivityListener
        // Closing the floating menu always leaves selection mode.
        if (isOpened == false) {
            siteAdapter.releaseSelectMode();
        }
    }

    @Override
    public void onItemSelectedListener(int position, String siteID) {   // SiteAdapterListener
        if (getActivity() == null) return;

        // Navigates only when the position still maps to an item; the Intent built from siteID
        // goes in the bundle under the key "intent".
        if (siteAdapter.getItem(position) != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent", makeIntent(siteID));
            ((MainActivity) getActivity()).switchFragmentDelay(MainActivity.ID_BOX_COURSE, bundle);
        }
    }

    @Override
    public void onDeleteSelectedListener(int position) {    // SiteAdapterListener
        dialogDeleteItem(position);
    }

    /**
     * The touch helper is attached to the RecyclerView and also handed to the adapter so that the
     * two share it. The list is filled only after the adapter and layout manager are in place.
     * closeOpened then resets any row left swiped open.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_site, container);

        recyclerView = view.findViewById(R.id.rv_site);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);

        siteAdapter = new SiteAdapter(getContext());
        siteAdapter.setOnSelectedListener(this);
        recyclerView.setAdapter(siteAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        helperCallback = new ItemTouchHelperCallback();
        itemTouchHelperExtension = new ItemTouchHelperExtension(helperCallback);
        itemTouchHelperExtension.attachToRecyclerView(recyclerView);

        siteAdapter.setItemTouchHelperExtension(itemTouchHelperExtension);

        initList();
        initTapTarget();
        itemTouchHelperExtension.closeOpened();

        return view;
    }

    /**
     * Returns early if the view has not been built, because the adapter it fills is created
     * together with the RecyclerView.
     */
    private void initList() {
        if (recyclerView == null) {
            return;
        }

        siteInfoDataArrayList = db.getAllSiteInfo();
        siteAdapter.updateList(siteInfoDataArrayList);
    }

    private Intent makeIntent(String siteID) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return null;
        }

        String url = String.format("zoneplayer://course-list?siteid=%s", siteID);
        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            intent.setPackage(getActivity().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Argument -1 tells onDialog to delete every checked row rather than a single position.
     */
    private void dialogDelete() {
        if(getActivity() == null) {
            return;
        }

        CustomDialog.getInstance(
                16,
                -1,
                this)
                .show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogDeleteItem(int position) {
        if(getActivity() == null) {
            return;
        }

        // Passes the row position as the dialog argument, so a confirmation starts
        // DeleteItemAsyncTask for that row.
        CustomDialog.getInstance(
                16,
                position,
                "그룹",
                this)
                .show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogWaiting() {
        if(getActivity() == null) {
            return;
        }

        // The dialog is kept in the field so that dismissWaiting, called from a task's
        // onPostExecute, can close it.
        progressDialog = ProgressDialog.getInstance(0);
        progressDialog.show(getActivity().getSupportFragmentManager(), ProgressDialog.DIALOG_TAG);
    }

    private void dismissWaiting() {
        // If the activity is gone, the method returns without dismissing, so the field keeps its
        // reference.
        if(getActivity() == null) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the floating-menu hint only while the setting is false. All four listener callbacks
     * set it to true, so any way of ending the hint keeps it from showing again. The cast requires
     * the hosting activity to be MainActivity.
     */
    void initTapTarget() {
        if (getActivity() == null)
            return;

        if (SettingsManager.getTapTargetFloatMenu(getContext()) == false) {
            TapTargetView.showFor(getActivity(),
                    TapTarget.forView(((MainActivity) getActivity()).getFloatingActionMenu().getMenuIconView(), getString(R.string.tap_target_float_menu_title), getString(R.string.tap_target_float_menu_desc))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(R.color.deep_purple_500)
                            .outerCircleAlpha(0.8f)
                            .titleTextSize(18)
                            .titleTextColor(R.color.gray_100)
                            .descriptionTextSize(14)
                            .descriptionTextColor(R.color.gray_300)
                            .transparentTarget(true)
                            .cancelable(true)
                            .id(1),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            SettingsManager.setTapTargetFloatMenu(getContext(), true);
                        }

                        @Override
                        public void onTargetCancel(TapTargetView view) {
                            super.onTargetCancel(view);
                            SettingsManager.setTapTargetFloatMenu(getContext(), true);
                        }

                        @Override
                        public void onOuterCircleClick(TapTargetView view) {
                            super.onOuterCircleClick(view);
                            SettingsManager.setTapTargetFloatMenu(getContext(), true);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            super.onTargetDismissed(view, userInitiated);
                            SettingsManager.setTapTargetFloatMenu(getContext(), true);
                        }
                    });
        }
    }

    /**
     * Deletes from the bottom up: each file and its file row first, then every course row, and the
     * site row last. The method runs on a background thread from the delete tasks. The pauses add
     * 300 ms per file and 200 ms per course, so 5 files and 2 courses add 1.9 s of waiting.
     */
    private void deleteAllFileCourseInfoInSite(SiteInfoData siteInfoData) {
        ArrayList<ZoneDownloadData> fileList = db.getFileInfoBySiteID(siteInfoData.siteID);
        ArrayList<CourseInfoData> courseInfoDataArrayList = db.getCourseInfoDataBySiteID(siteInfoData.siteID);

        for (ZoneDownloadData file : fileList) {   // File And File Info
            ContentFileManager.getInstance(getActivity()).deleteFile(file.filePath);
            ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(file);

            try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
        }

        for (CourseInfoData courseInfoData : courseInfoDataArrayList) { // Course Info
            db.deleteCourseInfo(siteInfoData.siteID, courseInfoData.courseID);
            try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
        }

        db.deleteSiteInfo(siteInfoData.siteID); // Site Info

    }

    /**
     * Deletes the single site at the given position. The result list holds at most one entry; if
     * getItem returns null, nothing is deleted and onPostExecute only closes the progress dialog.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<SiteInfoData>> {
        // The adapter the task deletes from: onDestroy clears siteAdapter while the task may still
        // run.
        private final SiteAdapter adapter = siteAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogWaiting();
        }

        @Override
        protected ArrayList<SiteInfoData> doInBackground(Integer... position) {
            ArrayList<SiteInfoData> list = new ArrayList<>();

            SiteInfoData data = adapter.getItem(position[0]);
            if (data != null) {
                list.add(data);
            }

            for (SiteInfoData siteInfoData : list) {
                deleteAllFileCourseInfoInSite(siteInfoData);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SiteInfoData> list) {
            super.onPostExecute(list);

            for (SiteInfoData data : list) {
                // Removes items by object on the main thread, only after their database rows and
                // files are gone.
                adapter.removeItem(data);
            }

            dismissWaiting();
        }
    }

    /**
     * Deletes every site whose selection flag is true, reading the flags by index so each flag's
     * position is the adapter position passed to getItem.
     */
    private class DeleteItemAsyncTask2 extends AsyncTask<Void, Void, ArrayList<SiteInfoData>> {
        // The adapter the task deletes from: onDestroy clears siteAdapter while the task may still
        // run.
        private final SiteAdapter adapter = siteAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<SiteInfoData> doInBackground(Void... voids) {
            ArrayList<SiteInfoData> list = new ArrayList<>();
            ArrayList<Boolean> arrayList = adapter.getSelected();

            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i)) {
                    SiteInfoData data = adapter.getItem(i);
                    deleteAllFileCourseInfoInSite(data);

                    list.add(data);
                    // Adds a further 400 ms pause after each selected site, on top of the per-file
                    // and per-course pauses.
                    try { Thread.sleep(400);  } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SiteInfoData> list) {
            super.onPostExecute(list);

            for (SiteInfoData data : list) {
                adapter.removeItem(data);
            }

            // Flips selection mode once the checked rows are gone, so the checkboxes are not left
            // showing.
            adapter.toggleSelectMode();
            dismissWaiting();
        }
    }

    /**
     * Renumbers sites in list order starting from 0 and writes each number to the database; for
     * example, [A, B, C] stores siteSeq 0, 1 and 2.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<SiteInfoData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<SiteInfoData>... list) {
            // Does nothing when no list was passed.
            if (list != null && list[0] != null) {
                int newSeq = 0;
                // ArrayList.clone is shallow: the loop walks a separate list, but it changes
                // siteSeq on the same SiteInfoData objects that the adapter holds.
                ArrayList<SiteInfoData> clonedList = (ArrayList<SiteInfoData>) list[0].clone();

                for (SiteInfoData data : clonedList) {
                    data.siteSeq = newSeq++;
                    db.updateSiteSeq(data);
                }
            }
            return null;
        }

    }



}
