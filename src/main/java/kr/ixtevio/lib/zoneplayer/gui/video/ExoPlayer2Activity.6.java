package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private static ZonePlayerData data;

    SimpleExoPlayer player;

    private boolean mPlaying;

    private long mMaxTime, mStudyTime, previousStudyTime;

    private float mCurrentPlayRate;

    private Timer timerTimes;

    private Timer timerDRM;

    private Timer timerLMS;

    private Handler mAsyncTaskHandler;

    private NetworkManager authMgr;

    private BookmarkSimpleList mBookmarkSimpleList;

    private BookmarkAdapter mBookmarkAdapter;

    PowerManager.WakeLock wakeLock;

    private boolean mLocalPlay, mLastLMSSend, mPlayCompleteDialog, mNetworkChangeAlert;

    private ContentsDatabase2 cb;

    private Timer timerDetectCapture;

    private boolean isViewCaptureAlert;

    private boolean isViewMiracastAlert;



    /**
     * Runs on the Timer thread. Pausing and showing the dialog are posted to mAsyncTaskHandler so
     * they happen on the thread that owns the views.
     */
    private class DetectCaptureTask extends TimerTask {

        private final String[] detectProcess = new String[]{
                "com.rsupport",                  //요다쏘 원격제어
                "com.ahranta.android.scrd.m",    //SKT 스마트기기 원격제어
                "com.samsung.smartviewad",       //A/D 버젼 미러링  : smartView 파일 주고 받기, 출력, 스마트 윈도우(앱실행)
                "com.samsung.smartview"          //미러링, 리모컨, 파일 주고 받기, 출력
        };

        @Override
        public void run() {
            // Once the capture alert has been shown, the next tick stops the timer, so the check
            // does not repeat behind the dialog.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            for (String process : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), process)) {
                    // Each matching process posts its own runnable. dialogCaptureDetect checks
                    // isViewCaptureAlert, so only the first one shows a dialog.
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    private void stopAllTimerScheduler(String mode) {
        // Both values are read before anything is stopped, so the saved progress and the final
        // report reflect where playback actually was.
        final long totalTime = player.getDuration(); //milliseconds
        final long currentPosition = player.getCurrentPosition(); //milliseconds

        // Stored in whole seconds. For example, 125400 ms is saved as 125.
        ConfigurationManager.setPauseProgress(getApplicationContext(), currentPosition / 1000);
        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);

        // The final report goes out before the periodic LMS timer is cancelled, and it runs only
        // once per instance.
        startSingleLMSSend(mode, totalTime, currentPosition);
        saveLatestInfo(totalTime, currentPosition);

        stopLMSSend();
        stopAuth();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();
        // The wake lock is released last, after every timer has been stopped.
        if (null != wakeLock) {
            wakeLock.release();
        }
    }

    private void startDetectCaptureTimer() {
        // When capture is allowed, no detection timer is started at all.
        if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
            return;
        }

        // The null check keeps repeated calls from stacking a second timer. The first check runs 3
        // s after the start and then every 3 s.
        if (null == timerDetectCapture) {
            timerDetectCapture = new Timer();

            long delay = 3000L;
            long period = 3000L;
            timerDetectCapture.schedule(new DetectCaptureTask(), delay, period);
        }
    }

    private void stopDetectCaptureTimer() {
        if (null != timerDetectCapture) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Ticks once per second, so mStudyTime counts seconds of playback. mMaxTime keeps the furthest
     * position reached, in milliseconds.
     */
    private class TimesTimerTask extends TimerTask {

        @Override
        public void run() {

            if (mPlaying) {
                if (!mFinished) {
                    if (!mPaused) {
                        mStudyTime++;
                    }
                }
            }
            if (mUseMaxTime) {
                if (!mFinished) {
                    if (!mPaused) {
                        final int currPos = (int) player.getCurrentPosition();
                        if (currPos > mMaxTime) {
                            mMaxTime = currPos;
                        }
                    }
                }
            }
        }
    }

    private void startStudyTimer() {
        // mPlaying is set on every call, even when the timer is already running.
        mPlaying = true;
        if (null == timerTimes) {
            timerTimes = new Timer();

            long delay = 1000L;
            long period = 1000L;
            timerTimes.schedule(new TimesTimerTask(), delay, period);
        }
    }

    private void stopStudyTimer() {
        if (null != timerTimes) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**
     * delay and period are in seconds. A period of 0 means no periodic send, and the method
     * returns before any existing timer is touched.
     */
    private void startLMSSend(long delay, long period) {
        if (period == 0) {
            return;
        }
        // Any running LMS timer is replaced, so only one is ever scheduled.
        if (null != timerLMS) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();
        // The period is never shorter than 10 s. For example, 5 becomes 10, which schedules every
        // 10000 ms.
        if (period < 10) {
            period = 10;
        }
        timerLMS.schedule(new LMSTimerTask2(), delay * 1000, period * 1000);
    }

    private void stopLMSSend() {
        if (null != timerLMS) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    private void startDRMSend(long delay, long period) {
        // delay and period are not used here. The task runs once, 1000 ms after this call.
        timerDRM = new Timer();
        timerDRM.schedule(new DRMTimerTask(), 1000);
    }

    private void stopDRMSend() {
        if (null != timerDRM) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Sends one final progress report per activity instance, because mLastLMSSend is set before
     * the thread starts and is never cleared here. A null data means there is nothing to report,
     * so the flag stays unset.
     */
    private void startSingleLMSSend(final String mode, final long totalTime, final long currentPosition) {
        if (mLastLMSSend)
            return;

        // check logging capability
        if (null == data) {
            return;
        }

        mLastLMSSend = true;

        // Read on the calling thread before the worker thread starts, since ExoPlayer must be
        // accessed from its application thread.
        final String isPlay = player.getPlayWhenReady() ? "1" : "0";

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Progress is stored locally even when no LMS URL is set. Times go in as seconds
                // except mStudyTime, which already counts seconds.
                saveLMSInfoToLocalDB(totalTime / 1000,
                        currentPosition / 1000,
                        mStudyTime,
                        mMaxTime / 1000);
                if (data == null || StringUtil.isBlank(data.lmsURL)) {
                    return;
                }

                // send to LMS

                final HashMap<String, String> params = new HashMap<>();

                try {
                    params.put("mode", mode);
                    params.put("SiteID", data.siteID);
                    params.put("UserID", data.userID);
                    params.put("PID", data.pID);
                    params.put("duration", String.valueOf(totalTime / 1000));
                    params.put("isplay", isPlay);
                    params.put("PlayCurTime", String.valueOf(currentPosition / 1000));
                    params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                    params.put("StudyTime", String.valueOf(mStudyTime));
                    params.put("BookmarkList", makeBookmarkList());
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));

                    params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                    // betweenTime is the study time since the previous report. For example, 340
                    // now and 300 last time sends 40, and 340 becomes the new baseline.
                    params.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));

                    previousStudyTime = mStudyTime;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int compareValue = 0;
                try {
                    // A missing or non-numeric lmsTime leaves compareValue at 0, which takes the
                    // single-attempt branch below.
                    compareValue = Integer.parseInt(data.lmsTime);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Above 30, the report is tried up to 5 times, 1 second apart, stopping at the
                // first body containing "1". Otherwise it is sent once and the response is only
                // logged.
                if (compareValue > 30) {
                    // retry up to 5 times until the server answers "1"
                    for (int i = 0; i < 5; i++) {
                        SimpleHttpResponse res = HttpUtility.getInstance().get(data.lmsURL, null, params);
                        if (res != null && null != res.getHttpResponseBody()) {
                            final String body = new String(res.getHttpResponseBody());

                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.log(params.toString() + "\nresponse: " + body);
                                        Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + body);
                                    }
                                });
                            }

                            if (StringUtil.contains(body, "1")) {
                                break;
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    SimpleHttpResponse res = HttpUtility.getInstance().get(data.lmsURL, null, params);
                    if (res != null && null != res.getHttpResponseBody()) {
                        final String body = new String(res.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log(params.toString() + "\nresponse: " + body);
                                    Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + body);
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    private void startAuth(String authURL, String siteID, String userID, String pID, String deviceID, String mrl, long currentTime, long totalTime) {
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authURL, siteID, userID, pID, deviceID, mrl, this, currentTime, totalTime);
    }

    /**
     * The end-of-auth notice is sent only when authMgr exists. It reads the static data, so data
     * must still be set at that point.
     */
    private void stopAuth() {
        if (null != authMgr) {
            authMgr.stopAuth();
            authMgr.sendAuthEnd(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    private PlayerDialog dialog;

    private void dialogFinishDialog() {
        // None of these dialogs are shown once the activity is finishing.
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    boolean isViewDialog;
    private void dialogPlayContinue(String localProgressTime) {
        if (isFinishing()) return;

        isViewDialog = true;
        dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), localProgressTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int result) {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(4, result, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int result, String msg) {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(4, result, msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkWarning() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkChangeAlert() {
        if (isFinishing()) return;

        // The network-change alert appears at most once per instance.
        if (!mNetworkChangeAlert) {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    private void dialogMediaError() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogMiracastDetect() {
        // isViewMiracastAlert is set after the dialog is shown. Repeated detections while the
        // alert is up do not pause again or open a second dialog.
        if (isViewMiracastAlert) return;
        if (isFinishing()) return;

        pausePlay();
        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewMiracastAlert = true;
    }

    private void dialogCaptureDetect() {
        if (isViewCaptureAlert) return;
        if (isFinishing()) return;

        pausePlay();
        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewCaptureAlert = true;
    }

    private void dialogDRMError(String msg) {
        if (isFinishing()) return;

        pausePlay();
        if (StringUtil.isNotBlank(msg))
            dialog = PlayerDialog.getInstance(21, 0, msg, this);
        else
            dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        // Periodic DRM checks stop once the DRM error is on screen.
        stopDRMSend();
    }

    private void dialogEndReached() {
        // Timers are stopped and the end report is sent before the isFinishing check, so this
        // happens even while the activity is closing.
        stopAllTimerScheduler("end");

        if (isFinishing()) return;

        // The completion dialog is shown only once, even if the end is reached again.
        if (!mPlayCompleteDialog) {
            dialog = PlayerDialog.getInstance(3, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mPlayCompleteDialog = true;
        }
    }

    private void dialogUpdateAlert() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogOverlayPermission() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogDecoderSetting() {
        if (isFinishing()) return;

        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener).show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    void dialogUseTimeLimit(String msg) {
        if (isFinishing()) return;
        pausePlay();

        if (StringUtil.isBlank(msg))
            msg = getString(R.string.dialog_use_time_limit);

        dialog = PlayerDialog.getInstance(43, -1, msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private final SingleChoiceDialogListener mDecoderSettingListener;

    private void dialogSkipSetting() {
        if (isFinishing()) return;

        EditTextDialog.getInstance(2, mSkipSettingListener).show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private final EditTextDialogListener mSkipSettingListener;

    private void dialogRotationSetting() {
        if (isFinishing()) return;

        SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener).show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private final SingleChoiceDialogListener mRotationSettingListener;

    private void setRotation(int rotation) {
        // Values other than 0, 1 and 2 leave the requested orientation unchanged.
        switch (rotation)
        {
            case 0: { //기기의 방향대로
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;

            }
            case 1: { //가로화면
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            }
            case 2: { //세로화면
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            }
        }
    }

    /**
     * The list is rebuilt from scratch on every call. An empty bookmark list leaves it empty.
     */
    private void initList(ArrayList<BookmarkData> mListBookmark, ArrayList<IndexData> mListIndex) {
        mBookmarkSimpleList.clear();
        int size = mListBookmark.size();
        if (size > 0) {
            for (BookmarkData bookmarkData : mListBookmark) {
                try {
                    mBookmarkSimpleList.add(bookmarkData);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addBookmark() {
        // No more than 20 bookmarks are allowed.
        if (mBookmarkSimpleList.size() == 20) {
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }
        long mCurrPos = player.getCurrentPosition();

        BookmarkData mCurrBookmark = new BookmarkData();
        mCurrBookmark.title = getResources().getString(R.string.bookmark);
        // The bookmark start is stored as whole seconds. For example, 83500 ms becomes "83".
        mCurrBookmark.startTime = Long.toString(mCurrPos / 1000);
        mCurrBookmark.flag = "1";

        if (data != null) {
            data.arrayListBookmark.add(mCurrBookmark);
        }

        // add returns false when the bookmark is refused, and the "already bookmarked" message is
        // shown in that case.
        boolean add = mBookmarkSimpleList.add(mCurrBookmark);
        if (add) {
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            if (mLocalPlay) {
                try {
                    // The bookmark is written to the download database only for local playback. A
                    // non-numeric fileID skips the write and leaves only the in-memory bookmark.
                    cb.addBookmarkData(Integer.parseInt(data.fileID), mCurrBookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    private void deleteBookmark(int index, BookmarkData data) {
        // The parameter data hides the static field of the same name, so the field is named
        // through the class here.
        if (ExoPlayer2Activity.data != null) {
            ExoPlayer2Activity.data.arrayListBookmark.remove(data);
        }
        mBookmarkSimpleList.remove(data);
        if (mLocalPlay) {
            try {
                cb.deleteBookmarkData(Integer.parseInt(ExoPlayer2Activity.data.fileID), data);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        mBookmarkAdapter.notifyDataSetChanged();
    }

    private PopupWindow mPwMoreMenu;
    private View mMore;

    private void toggleShowMoreMenu() {
        // Does nothing until the menu popup has been created.
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }
}
