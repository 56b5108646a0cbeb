/*
 * Hosts the app's main screen: a four-tab bottom bar, one content container and a floating action
 * menu. switchFragment is the single place that swaps the container's fragment. It stores that
 * fragment as activityListener, which then receives back presses, floating button clicks and menu
 * toggles. onCreate and onNewIntent route deep links, and the download-working host opens the
 * download tab with any request stored by DownloadRequestActivity, clearing it after use.
 * CURRENT_TAB and webViewState are static, so every instance in the process shares them and they
 * outlive a single activity.
 */
package kr.ixtevio.zoneplayer;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.net.URISyntaxException;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.zoneplayer.fragment.CourseFragment;
import kr.ixtevio.zoneplayer.fragment.DownloadManager6;
import kr.ixtevio.zoneplayer.fragment.InformationFragment;
import kr.ixtevio.zoneplayer.fragment.LectureFragment;
import kr.ixtevio.zoneplayer.fragment.SettingsFragment;
import kr.ixtevio.zoneplayer.fragment.SiteFragment;
import kr.ixtevio.zoneplayer.widget.Util;

public class MainActivity extends AppCompatActivity implements
        BottomNavigationBar.OnTabSelectedListener,
        IntentDataDefine, InterfaceDefine {

    /**
     * Fragment IDs used by switchFragment. They are not tab positions, and
     * switchBottomNavigationBar maps them, e.g. ID_DOWNLOAD 2 to tab 1 and all three box IDs to
     * tab 0.
     */
    public final static int ID_BOX_SITE = 11;
    public final static int ID_BOX_COURSE = 12;
    public final static int ID_BOX_LECTURE = 13;
    public final static int ID_DOWNLOAD = 2;
    public final static int ID_SETTINGS = 3;
    public final static int ID_INFORMATION = 4;
    public static final String KEY_REQUEST_URL = "request-url";
    public static final String KEY_DELETE_URL = "delete-url";
    /**
     * Bundle key under which a routed intent reaches CourseFragment or DownloadManager6.
     */
    public static final String KEY_INTENT = "intent";
    /**
     * Static, so the saved state stays in place when this activity is recreated within the same
     * process; it is only set and read through the accessors below.
     */
    private static Bundle webViewState = null;
    private BottomNavigationBar bottomNavigationBar;
    /**
     * The fragment currently shown, or null when there is none; every switchFragment call replaces
     * it.
     */
    private IActivityListener activityListener;
    FloatingActionMenu floatingActionMenu;
    FloatingActionButton fabSelect, fabSelectAll, fabDelete;
    private ContentsDatabase2 db;

    /**
     * Created during construction on the main thread, so it posts to the main looper;
     * switchFragmentDelay uses it.
     */
    private Handler handler = new Handler();

    public static final int REQUEST_CODE = 1004;

    /**
     * Last position given to onTabSelected; it is 0 before any selection and is shared by all
     * instances because it is static.
     */
    public static int CURRENT_TAB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // When Lib.checkVirtual() returns false the activity finishes with a toast, and none of
        // the views or listeners below are set up.
        if(!Lib.checkVirtual()) {
            finish();
            Lib.toaster(getApplicationContext(), R.string.toast_detect_virtual);
            finish();
        } else {

            bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
            bottomNavigationBar.setTabSelectedListener(this);
            bottomNavigationBar.setMode(BottomNavigationBar.MODE_SHIFTING);
            bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_RIPPLE);
            // The order of the items fixes the tab positions that onTabSelected uses: 0 box, 1
            // download, 2 settings, 3 information.
            bottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.ic_inbox, R.string.title_box)
                            .setActiveColorResource(R.color.deep_purple_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_move_to_inbox, R.string.title_download)
                            .setActiveColorResource(R.color.purple_500))
                    .addItem(new BottomNavigationItem(R.drawable.ic_settings, R.string.title_settings)
                            .setActiveColorResource(R.color.purple_300))
                    .addItem(new BottomNavigationItem(R.drawable.ic_info_outline, R.string.title_information)
                            .setActiveColorResource(R.color.indigo_500))
                    .setFirstSelectedPosition(0)
                    .initialise();

            floatingActionMenu = findViewById(R.id.menu_float);
            fabSelect = findViewById(R.id.fab1);
            fabSelectAll = findViewById(R.id.fab2);
            fabDelete = findViewById(R.id.fab3);

            // All three buttons share one listener, and the fragment tells them apart by view ID.
            fabSelect.setOnClickListener(mFABButtonListener);
            fabSelectAll.setOnClickListener(mFABButtonListener);
            fabDelete.setOnClickListener(mFABButtonListener);

            floatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean opened) {
                    // set icon
                    floatingActionMenu.getMenuIconView().setImageResource(opened ? R.drawable.ic_add : R.drawable.ic_delete);

                    if (activityListener != null) {
                        activityListener.onFAMListener(opened);
                    }
                }
            });


            db = ContentsDatabase2.getInstance(getApplicationContext());

            Intent intent = getIntent();

            // Deep-link dispatch. The download-working host opens the download tab with any stored
            // request. The course-list host opens the course list of its siteid when the course is
            // stored, else the site box. An intent without data opens the site box.
            if (intent != null && intent.getData() != null) {
                if(StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {
                    String downloadReq = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                    if(StringUtil.isNotBlank(downloadReq)) {
                        Intent requestIntent = null;
                        try {
                            // If parsing fails, requestIntent stays null and is still put in the bundle,
                            // so the fragment receives a null KEY_INTENT.
                            requestIntent = Intent.parseUri(downloadReq, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable(KEY_INTENT, requestIntent);
                        // Cleared before the switch, so the request is handed over once. A repeat
                        // of this deep link finds a blank value and takes the else branch.
                        DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");
                        // switchFragment comes after the tab switch, so the fragment carrying the
                        // bundle is the last one placed in the container.
                        switchBottomNavigationBar(ID_DOWNLOAD);
                        switchFragment(ID_DOWNLOAD, bundle);
                    } else {
                        switchBottomNavigationBar(ID_DOWNLOAD);
                        switchFragment(ID_DOWNLOAD, null);
                    }
                } else if(StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_course_list))) {
                    // Checked before siteid, so a courseid that is not stored shows
                    // message_no_course_data even when siteid is present. E.g.
                    // "?siteid=S1&courseid=C7" with C7 stored reaches the CourseFragment branch;
                    // with C7 absent it toasts and opens the site box.
                    if(!existCourseInfo(intent)) {
                        Lib.toaster(getApplicationContext(), getResources().getString(R.string.message_no_course_data));
                        switchFragment(ID_BOX_SITE, null);
                    } else if(StringUtil.isBlank(intent.getData().getQueryParameter("siteid"))) {
                        // The course list is the list of one site, named by siteid.
                        switchFragment(ID_BOX_SITE, null);
                    } else {
                        Bundle bundle = new Bundle();
                        // The whole deep-link intent goes into the bundle, query parameters
                        // included.
                        bundle.putParcelable(KEY_INTENT, intent);
                        switchFragment(ID_BOX_COURSE, bundle);
                    }
                }
            } else {
                switchFragment(ID_BOX_SITE, null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getData() != null) {
            if(StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {
                String downloadReq = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                if(StringUtil.isNotBlank(downloadReq)) {
                    Intent requestIntent = null;
                    try {
                        requestIntent = Intent.parseUri(downloadReq, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, requestIntent);
                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");
                    switchBottomNavigationBar(ID_DOWNLOAD);
                    switchFragment(ID_DOWNLOAD, bundle);
                } else {
                    switchBottomNavigationBar(ID_DOWNLOAD);
                    switchFragment(ID_DOWNLOAD, null);
                }
            }
        } else {
            switchFragment(ID_BOX_SITE, null);
        }
    }

    @Override
    public void onBackPressed() {
        // While a fragment is set it owns back handling completely, so the default back behavior
        // runs only when activityListener is null.
        if (activityListener != null) {
            activityListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // reinitialise the navigation bar and restore the selected tab
        if (bottomNavigationBar != null) {
            bottomNavigationBar.initialise();
            bottomNavigationBar.selectTab(CURRENT_TAB);
        }
    }

    @Override
    public void onTabSelected(int position) {

        // Recorded before switching so that onConfigurationChanged can restore this tab.
        CURRENT_TAB = position;

        // Only the box tab shows the floating menu, and the other three hide it. Each tab opens
        // its fragment with no bundle, so a tab tap never passes deep-link data.
        switch (position) {
            case 0:
                floatingActionMenu.showMenu(true);
                switchFragment(ID_BOX_SITE, null);
                break;
            case 1:
                floatingActionMenu.hideMenu(true);
                switchFragment(ID_DOWNLOAD, null);
                break;
            case 2:
                floatingActionMenu.hideMenu(true);
                switchFragment(ID_SETTINGS, null);
                break;
            case 3:
                floatingActionMenu.hideMenu(true);
                switchFragment(ID_INFORMATION, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabUnselected(int position) {

    }

    @Override
    public void onTabReselected(int position) {

    }

    /**
     * Two-step exit. When Util.isSnack() is false, a snack is shown for 4000 ms whose close action
     * finishes the activity; otherwise the current snack is dismissed.
     */
    public void finishApplicationProcess() {

        if (Util.isSnack()) {
            Util.dismissSnack();
        } else {
            Util.snack(bottomNavigationBar,
                    R.string.toast_finish_confirm, 4000, R.string.close,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
        }
    }

    /**
     * Maps fragment IDs to tab positions; unknown IDs leave the selection unchanged.
     */
    public void switchBottomNavigationBar(int id) {

        switch (id) {
            case ID_BOX_SITE:
            case ID_BOX_COURSE:
            case ID_BOX_LECTURE:
                bottomNavigationBar.selectTab(0);
                break;

            case ID_DOWNLOAD:
                bottomNavigationBar.selectTab(1);
                break;

            case ID_SETTINGS:
                bottomNavigationBar.selectTab(2);
                break;

            case ID_INFORMATION:
                bottomNavigationBar.selectTab(3);
                break;

            default:
                break;
        }
    }

    /**
     * Runs switchFragment 200 ms later on the main thread, with id and bundle captured as they are
     * at the time of the call.
     */
    public void switchFragmentDelay(final int id, final Bundle bundle) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchFragment(id, bundle);

            }
        }, 200);
    }

    public void switchFragment(int id, Bundle bundle) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Cleared first, so an unknown id leaves no stale listener; back presses then use the
        // default behavior and FAB clicks are dropped.
        if(activityListener != null)
            activityListener = null;

        switch (id) {
            case ID_BOX_SITE:
                SiteFragment siteFragment =  SiteFragment.getInstance();
                fragmentTransaction.replace(R.id.content, siteFragment);
                activityListener = siteFragment;
                break;

            case ID_BOX_COURSE:
                CourseFragment courseFragment =  CourseFragment.getInstance(bundle);
                fragmentTransaction.replace(R.id.content, courseFragment);
                activityListener = courseFragment;
                break;

            case ID_BOX_LECTURE:
                LectureFragment lectureFragment =  LectureFragment.getInstance(bundle);
                fragmentTransaction.replace(R.id.content, lectureFragment);
                activityListener = lectureFragment;
                break;

            case ID_DOWNLOAD:
                // Unlike the other cases, this one also shows the bottom bar with animation.
                DownloadManager6 downloadManager =  DownloadManager6.getInstance(bundle);
                fragmentTransaction.replace(R.id.content, downloadManager);
                activityListener = downloadManager;

                bottomNavigationBar.show(true);
                break;

            case ID_SETTINGS:
                SettingsFragment settingsFragment =  SettingsFragment.getInstance();
                fragmentTransaction.replace(R.id.content, settingsFragment);
                activityListener = settingsFragment;
                break;

            case ID_INFORMATION:
                InformationFragment informationFragment =  InformationFragment.getInstance();
                fragmentTransaction.replace(R.id.content, informationFragment);
                activityListener = informationFragment;
                break;

            default:
                break;
        }

        // commitAllowingStateLoss lets the switch go through even after the activity's state has
        // been saved, as can happen with a delayed switch, at the cost that the change may be lost
        // if that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Forwards the clicked view's ID to the current fragment; clicks are dropped while no fragment
     * is set.
     */
    private View.OnClickListener mFABButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activityListener != null) {
                activityListener.onFABListener(v.getId());
            }
        }
    };

    private Intent makeCourseIntent(String siteId, String userId) {
        String infoUrl = String.format(getResources().getString(R.string.scheme_player) + "://courselist?siteid=%s&userid=%s&request-url=%s&delete-url=%s&courseid=%s", siteId, userId , "", "", "");
        Intent intent = null;
        try {
            intent = Intent.parseUri(infoUrl, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            intent.setPackage(getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    public static void setWebViewState(Bundle state) {
        webViewState = state;
    }

    public static Bundle getWebViewState() {
        return webViewState;
    }

    private void setBadge(String count) {

        int intCount = 0;
        try {
            intCount = Integer.parseInt(count);
        } catch (NumberFormatException e) {

        }

        Intent intentUpdate = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intentUpdate.putExtra("badge_count", intCount);
        intentUpdate.putExtra("badge_count_package_name", getPackageName());
        intentUpdate.putExtra("badge_count_class_name", getPackageName() + ".SplashActivity");
        sendBroadcast(intentUpdate);
    }

    /**
     * Returns true only when the intent, its data and its courseid parameter are all non-null and
     * some course from the database query has an equal courseID, and the first match ends the
     * scan. E.g. courseid=C7 against stored IDs C3 and C7 returns true at the second entry.
     */
    private boolean existCourseInfo(Intent intent) {
        boolean returnValue = false;
        db = ContentsDatabase2.getInstance(getApplicationContext());

        if(intent != null) {
            ArrayList<CourseInfoData> courseInfoDataArrayList =  db.getCourseInfoDataBySiteID("");

            Uri uri = intent.getData();
            if(uri != null) {
                String strCourseID = uri.getQueryParameter("courseid");

                if(strCourseID != null) {
                    for(int i = 0; i < courseInfoDataArrayList.size(); i++) {
                        if(StringUtil.equals(courseInfoDataArrayList.get(i).courseID, strCourseID)) {
                            returnValue = true;
                            break;
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Returns the menu set up in onCreate, or null when onCreate took the checkVirtual exit before
     * setting it.
     */
    public FloatingActionMenu getFloatingActionMenu() {
        return floatingActionMenu;
    }
}
