package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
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
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so it is shared by every instance and outlives any single activity.
     */
    private static ZonePlayerData data;

    private Timer timerLMS;

    /**
     * In seconds, judging by how it is reported and by the minute conversion in isUseTimeLimit.
     */
    private long mStudyTime;
    private long previousStudyTime;

    // Dialog
    private PlayerDialog dialog;

    private boolean mNetworkChangeAlert = false;
    private boolean mPlayCompleteDialog = false;
    private boolean isViewMiracastAlert = false;
    private boolean isViewCaptureAlert = false;

    // 인증 관련
    private NetworkManager authMgr;

    private Timer timerDRM;

    private Timer mTimerRateTime;

    // DB
    private ContentsDatabase2 cb;

    /** Player **/

    private MediaPlayer player;

    private boolean mLocalPlay;
    private boolean mUseMaxTime;
    /**
     * Set once the final LMS report has started.
     */
    private boolean mLastLMSSend;

    /**
     * Skip distance in seconds.
     */
    private int mSkipTime;
    /**
     * In milliseconds. It is the furthest point forward seeking may reach while mUseMaxTime is
     * true.
     */
    private long mMaxTime;

    private Handler mAsyncTaskHandler;

    // Toast
    private Toast mToast;

    // Bookmark & Index
    private BookmarkSimpleList mBookmarkSimpleList;
    private BookmarkAdapter mBookmarkAdapter;

    private PopupWindow mPwBookmark;

    // Player
    private StrokeTextView mTime;
    private ImageView mPlayPause;

    // PopupMenu
    private View mMore;
    private View mBookmarkList;
    private PopupWindow mPwMoreMenu;

    // Player Information
    private boolean mPlaying;

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------//

    private final SingleChoiceDialogListener mDecoderSettingListener;

    private final EditTextDialogListener mSkipSettingListener;

    private final SingleChoiceDialogListener mRotationSettingListener;

    /**********************************************************************************************************************
     * Internal Class
     **********************************************************************************************************************/

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            // The 0.4 step matches the 400 ms period, so both counters grow in seconds, and only
            // while playing, unpaused and not finished.
            if (mPlaying && !mFinished && !mPaused) {
                // 가공 시간 설정
                data.mNormalTime += 0.4f;
                data.mRateTime += 0.4f;
            }
        }
    }

    private void startLMSSend(long duration, long currentTime) {
        // A zero period returns before the old timer is cancelled, so a running periodic sender
        // keeps going.
        if (currentTime == 0) {
            return;
        }

        // Cancel any earlier timer so only one periodic sender runs.
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();

        // Periods under 10 seconds are raised to 10.
        if (currentTime < 10) {
            currentTime = 10;
        }

        // The first argument is the initial delay in seconds and the second is the repeat period.
        // For example, (30, 5) first fires after 30 s and then every 10 s.
        timerLMS.schedule(this.new LMSTimerTask2(), duration * 1000, currentTime * 1000);
    }

    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    private void startDRMSend(long duration, long currentTime) {
        timerDRM = new Timer();

        // Fires a single DRM task one second later. It does not repeat.
        timerDRM.schedule(this.new DRMTimerTask(), 1000);
    }

    private void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    private void startSingleLMSSend(final String mode, final long duration, final long currentTime) {
        // 하나의 LMS 만 실행한다
        if (mLastLMSSend) {
            return;
        }

        mLastLMSSend = true;

        // Read on the calling thread, before the worker starts, so the report holds the state at
        // the moment of the call.
        final String isPlay = player.isPlaying() ? "1" : "0";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Positions arrive in milliseconds and go out in whole seconds. For example,
                // 83,500 ms becomes 83. mStudyTime is passed unchanged.
                saveLMSInfoToLocalDB(duration / 1000, currentTime / 1000, mStudyTime, mMaxTime / 1000);

                if (data != null && !StringUtil.isBlank(data.lmsURL)) {
                    final HashMap<String, String> params = new HashMap<String, String>();
                    try {
                        params.put("mode", mode);
                        params.put("SiteID", data.siteID);
                        params.put("UserID", data.userID);
                        params.put("PID", data.pID);
                        params.put("duration", String.valueOf(duration / 1000));
                        params.put("isplay", isPlay);
                        params.put("PlayCurTime", String.valueOf(currentTime / 1000));
                        params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                        params.put("StudyTime", String.valueOf(mStudyTime));
                        String bookmarkList = makeBookmarkList();
                        params.put("BookmarkList", bookmarkList);
                        params.put("rate-time", String.valueOf(getRateTime())); // 배속시간
                        // If EUC-KR encoding throws, deviceinfo and betweenTime are never added
                        // and previousStudyTime keeps its old value.
                        params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                        params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                        // Study time gained since the previous report. For example, 600 minus 540
                        // gives 60.
                        params.put("betweenTime", String.valueOf((mStudyTime - previousStudyTime))); // 간격시간
                        previousStudyTime = mStudyTime;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // A blank or non-numeric lmsTime stays 0, which takes the single-attempt
                    // branch below.
                    int lmsTime = 0;
                    try {
                        lmsTime = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (lmsTime > 30) {
                        final int LIMIT_COUNT = 5;
                        int count = 0;
                        // Up to five attempts, one second apart, stopping once the body contains
                        // "1" anywhere. The sleep also runs after the last failed attempt.
                        while (count < LIMIT_COUNT) {
                            SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                            if (response != null && response.getHttpResponseBody() != null) {
                                final String body2 = new String(response.getHttpResponseBody());
                                if (ConfigurationManager.getDebug(getApplicationContext())) {
                                    // Toasts are posted through the handler because this runs on a
                                    // plain worker thread.
                                    mAsyncTaskHandler.post(new Runnable() {
                                        public void run() {
                                            Lib.toaster(getApplicationContext(), "SingleLMSSend: response: " + body2);
                                        }
                                    });
                                }

                                if (StringUtil.contains(body2, "1")) {
                                    break;
                                }
                            }

                            count++;

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                        if (response != null && response.getHttpResponseBody() != null) {
                            final String body2 = new String(response.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    public void run() {
                                        Lib.toaster(getApplicationContext(), "SingleLMSSend: response: " + body2);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**********************************************************************************************************************
     * 인증
     **********************************************************************************************************************/

    /**
     * 인증 시작
     */
    private void startAuth(String authURL, String siteID, String userID, String pID, String androidID, String inMrl, long progressTime, long playDuration) {
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authURL, siteID, userID, pID, androidID, inMrl, this, progressTime, playDuration);
    }

    /**
     * 인증 종료
     */
    private void stopAuth() {
        if (authMgr != null) {
            authMgr.stopAuth();
            // The end notice goes out after stopping, and the field is then nulled, so a second
            // call does nothing.
            authMgr.sendAuthEnd(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    /**********************************************************************************************************************
     * Dialog
     **********************************************************************************************************************/

    /**
     * 종료 확인 Dialog
     */
    private void dialogFinishDialog() {
        // Dialogs are not shown on an activity that is already finishing.
        if (isFinishing()) {
            return;
        }

        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogPlayContinue(String message) {
        if (isFinishing()) {
            return;
        }

        String msg = String.format(getResources().getString(R.string.dialog_message_continue_yes_no), message);
        dialog = PlayerDialog.getInstance(5, 0, msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * 에러 Dialog
     */
    private void dialogError(int case1) {
        if (isFinishing()) {
            return;
        }

        dialog = PlayerDialog.getInstance(4, case1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * 에러 Dialog
     */
    private void dialogError(int case1, String additionalMessage) {
        if (isFinishing()) {
            return;
        }

        dialog = PlayerDialog.getInstance(4, case1, additionalMessage, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Network 끊김 알림 Dialog
     */
    private void dialogNetworkWarning() {
        if (isFinishing()) {
            return;
        }

        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Network 변경 알림
     */
    private void dialogNetworkChangeAlert() {
        if (isFinishing()) {
            return;
        }

        // Shown only once for the life of this activity.
        if (!mNetworkChangeAlert) {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    /**
     * 미디어 에러 알림
     */
    private void dialogMediaError() {
        if (isFinishing()) {
            return;
        }

        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * 원격재생 감지
     */
    private void dialogMiracastDetect() {
        // Checked before isFinishing so that repeated detections neither pause again nor stack
        // dialogs.
        if (isViewMiracastAlert) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // Playback is paused before the dialog so nothing keeps playing behind it.
        pausePlay();

        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewMiracastAlert = true;
    }

    /**
     * 화면 캡쳐 감지
     */
    private void dialogCaptureDetect() {
        if (isViewCaptureAlert) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        pausePlay();

        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewCaptureAlert = true;
    }

    /**
     * DRM 에러 표시
     */
    private void dialogDRMError(String message) {
        if (isFinishing()) {
            return;
        }

        pausePlay();

        if (StringUtil.isNotBlank(message)) {
            dialog = PlayerDialog.getInstance(21, 0, message, this);
        } else {
            dialog = PlayerDialog.getInstance(21, 0
                    , getResources().getString(R.string.dialog_message_drm_error), this);
        }
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        // The DRM timer stops once the error is on screen.
        stopDRMSend();
    }

    /**
     * 재생 끝남;
     */
    private void dialogEndReached() {
        if (isFinishing()) {
            return;
        }

        // All periodic senders are stopped before the final "end" report, so no periodic report
        // can follow it.
        cancelScheduleSubtitle();

        cancelSchedulePlayAlert();

        stopLMSSend();

        stopAuth();

        stopDRMSend();

        stopStudyTimer();

        if (this.player != null) {
            startSingleLMSSend("end", player.getDuration(), player.getCurrentPosition());
        }

        // The completion dialog appears at most once, even if end-of-media is reported again.
        if (!mPlayCompleteDialog) {
            dialog = PlayerDialog.getInstance(3, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

            mPlayCompleteDialog = true;
        }
    }

    /**
     * 업데이트 알림
     */
    private void dialogUpdateAlert() {
        if (isFinishing()) {
            return;
        }

        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * 디코더 설정 Dialog
     */
    private void dialogDecoderSetting() {
        if (isFinishing()) {
            return;
        }

        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener).show(getSupportFragmentManager(),
                "SINGLE_CHOICE_DIALOG");
    }

    void dialogUseTimeLimit(String inServerMessage) {
        if (isFinishing()) {
            return;
        }

        pausePlay();

        String msg = StringUtil.isBlank(inServerMessage) ? getString(R.string.dialog_use_time_limit) : inServerMessage;

        // The server text replaces the built-in message unless it is blank.
        dialog = PlayerDialog.getInstance(43, -1, msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Skip 설정 Dialog
     */
    private void dialogSkipSetting() {
        if (isFinishing()) {
            return;
        }

        EditTextDialog.getInstance(2, mSkipSettingListener).show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    /**
     * 회전 설정 Dialog
     */
    private void dialogRotationSetting() {
        if (isFinishing()) {
            return;
        }

        SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener).show(getSupportFragmentManager(),
                "SINGLE_CHOICE_DIALOG");
    }

    private void setRotation(int position) {
        // 0 follows the sensor or the user, 1 locks landscape and 2 locks portrait. Any other
        // value leaves orientation unchanged.
        switch (position) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                break;
        }
    }

    /**********************************************************************************************************************
     * Platform
     **********************************************************************************************************************/

    /**
     * Bookmark
     */
    private void initList(ArrayList<BookmarkData> bookmarkDatas, ArrayList<IndexData> indexDatas) {
        // bookmarkDatas must not be null. The list is cleared first, so an empty input leaves no
        // bookmarks.
        mBookmarkSimpleList.clear();

        if (bookmarkDatas.size() > 0) {
            for (Object item : bookmarkDatas) {
                try {
                    mBookmarkSimpleList.add((BookmarkData) item);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 북마크 추가; 현재 재생 위치
     */
    private void addBookmark() {
        // The cap is 20 bookmarks. The check is an exact match, so it relies on the list never
        // going past 20.
        if (mBookmarkSimpleList.size() == 20) {
            String formatString = getResources().getString(R.string.toast_message_over_bookmark_max);
            toast(String.format(formatString, 20));

            return;
        }

        long startTime = player.getCurrentPosition();

        BookmarkData bookmarkData = new BookmarkData();
        bookmarkData.title = getResources().getString(R.string.bookmark);
        // Stored as whole seconds in text, so 83,500 ms gives "83".
        bookmarkData.startTime = Long.toString(startTime / 1000);
        bookmarkData.flag = "1";

        // Bookmark 필드 업데이트
        if (data != null) {
            // This list receives the bookmark even when the simple list below rejects it as a
            // duplicate.
            data.arrayListBookmark.add(bookmarkData);
        }

        if (mBookmarkSimpleList.add(bookmarkData)) {
            toast(getResources().getString(R.string.toast_message_add_bookmark));

            if (mLocalPlay) {
                try {
                    // Written to the database only for local playback. A non-numeric fileID skips
                    // the write, but the bookmark stays in memory.
                    cb.addBookmarkData(Integer.parseInt(data.fileID), bookmarkData);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    private void deleteBookmark(int idx, BookmarkData data2) {
        if (data != null) {
            data.arrayListBookmark.remove(data2);
        }

        mBookmarkSimpleList.remove(data2);

        if (mLocalPlay) {
            try {
                // A non-numeric fileID leaves the database row in place, though the bookmark is
                // already gone from memory.
                cb.deleteBookmarkData(Integer.parseInt(data.fileID), data2);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        mBookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * More 메뉴 표시/해제
     */
    private void toggleShowMoreMenu() {
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }

    /**
     * 북마크 표시/해제
     */
    private void toggleShowBookmarkPopup() {
        if (mPwBookmark != null) {
            if (mPwBookmark.isShowing()) {
                mPwBookmark.dismiss();
            } else {
                mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void resumePlay() {
        if (player != null) {
            // Only acts on a state change, so repeated calls do not touch the UI again.
            if (!player.isPlaying()) {
                mPlaying = true;
                player.start();

                // The icon update is posted through the handler because this can be called from
                // timer or worker threads.
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        stopLoadingAnimation();

                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                });
            }
        }
    }

    private void pausePlay() {
        if (player != null) {
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();

                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                });
            }
        }
    }

    /**
     * SkipTime 만큼 뒤로
     */
    private void fastRewind() {
        // The skip is in seconds. From 4,000 ms with a 10 s skip the result is -6,000, which is
        // clamped to 0.
        long position = player.getCurrentPosition() - (mSkipTime * 1000);
        if (position < 0) {
            position = 0;
        }

        seekTo(position);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(position));
    }

    /**
     * SkipTime 만큼 앞으로
     */
    private void fastForward() {
        long position = player.getCurrentPosition() + (mSkipTime * 1000);

        if (mUseMaxTime) {
            // Past the cap it jumps to the cap. Unlike the other branches, the progress bar and
            // time label are not refreshed here.
            if (position > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(position);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(position));
            }
        } else {
            seekTo(position);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(position));
        }
    }

    /**
     * Store 이동
     */
    private void updateStore() {
        // The player closes before the store page opens. The store URL is the resource prefix plus
        // this package name.
        finishActivity();

        String url = getResources().getString(R.string.url_play_store) + getPackageName();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * MaxTime 설정
     */
    private void setMaxTime(String maxTime) {
        mUseMaxTime = true;

        try {
            // Seconds become milliseconds, so "120" gives 120000. A non-numeric value gives 0
            // while mUseMaxTime stays true, so forward skips are capped at position 0.
            mMaxTime = Long.parseLong(maxTime) * 1000;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    /**
     * MaxTime 사용 안함
     */
    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    // 중복 토스트 방지
    private void toast(String message) {
        // The previous toast is cancelled so quick repeats replace each other instead of queuing.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String videoPath) {
        Uri contentUri = Uri.parse(videoPath);

        HashMap<String, String> drmHeader = new HashMap<String, String>();
        drmHeader.put("player", "zoneplayer");
        try {
            // MediaPlayer accepts setDataSource only in the Idle state, so reset comes first
            // whatever state the player is in.
            player.reset();
            player.setDataSource(getApplicationContext(), contentUri, drmHeader);
            // Preparation finishes asynchronously, so the player is not ready when this returns.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The subtitle task starts even if setting the source failed above.
        setSubtitlesBundles2();
    }

    public String parseEncodedURL(String url) {
        // The characters listed, including '%', are left as they are, so sequences that are
        // already escaped pass through unchanged. Spaces become %20.
        return Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
    }

    private int getNormalTime() {
        // The fraction is truncated, so 12.8 seconds reports as 12.
        return (int) data.mNormalTime;
    }

    private int getRateTime() {
        return (int) data.mRateTime;
    }

    private void startRateTimer() {
        stopRateTimer();

        // stopRateTimer has just cleared the field, so a new timer is always created. A restart
        // never leaves two tickers running.
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
        }
    }

    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    boolean isUseTimeLimit() {
        // limitUseTime is in minutes and mStudyTime is in seconds. With a limit of 30, 1801 s
        // gives 30.02 and trips the limit. A limit of 0 or less never trips.
        return (data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60.0f);
    }

    /** Subtitles **/

    public void setSubtitlesBundles2() {
        // Runs on the thread pool so it does not wait behind tasks on the default serial executor.
        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getMediaInfo() {
        return String.valueOf(player.getVideoWidth() + " x " + player.getVideoHeight());
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }
}
