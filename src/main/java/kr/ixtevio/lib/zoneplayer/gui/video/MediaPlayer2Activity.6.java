package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player screen that counts study time, tracks the furthest position reached, sends learning
 * records, and pauses or stops playback when headset, HDMI, Miracast or capture events arrive.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so the play data is shared by every instance of this activity in the process.
     */
    private static ZonePlayerData data;
    private MediaPlayer player;

    private long mStudyTime;
    private long mMaxTime;
    private boolean mPlaying;
    private boolean mLocalPlay;
    private boolean mLastLMSSend;
    private boolean mUseMaxTime;

    private Timer timerTimes;
    private Timer timerLMS;
    private Timer timerDRM;
    private Timer timerDetectCapture;

    private AudioManager mAudioManager;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private NetworkStateReceiver netStateReceiver;
    private ContentsDatabase2 cb;
    private int restoreVolume;
    private float mCurrentPlayRate;
    private Handler mAsyncTaskHandler;
    private long previousStudyTime;
    PowerManager.WakeLock wakeLock;

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
                    StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {

                if (intent.getBooleanExtra("state", false)) {
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            // A state of 0 means unplugged; only a nonzero state on HEADSET_PLUG resumes playback.
            int state = intent.getIntExtra("state", 0);

            if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            } else if (action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                if (state != 0) {
                    if (player != null && !player.isPlaying()) {
                        player.start();
                    }
                }
            }
        }
    }

    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs once a second on the timer thread, so mStudyTime counts whole seconds of
            // unpaused, unfinished play.
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }

            // 진도율 갱신
            if (mUseMaxTime && !mFinished && !mPaused) {
                // Position is in milliseconds, so mMaxTime only grows and holds the furthest point
                // reached in ms.
                long cp = player.getCurrentPosition();

                if (cp > mMaxTime) {
                    mMaxTime = cp;
                }
            }
        }
    }

    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {
            // Once the capture alert has been shown, the task cancels its own timer.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            for (String process: detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), process)) {
                    // This runs on the timer thread, so pausing and the dialog are posted to the
                    // handler instead.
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

    // 네트워크 감지 브로드캐스트 등록
    private void startNetworkStateReceiver() {

        // The null check keeps the receiver from being registered twice.
        if (netStateReceiver != null) {
            return;
        }

        // 설정에서 데이터 네트워크 사용이 체크된 상태면 감지하지 않음
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        // 다운로드 재생 상태면 감지하지 않음
        if (isDownloadPlay()) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, intentFilter);
    }

    // 네트워크 감지 브로드캐스트 등록 해제
    private void stopNetworkStateReceiver() {

        // 설정에서 데이터 네트워크 사용이 체크된 상태면 감지하지 않음
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        // 다운로드 재생 상태면 감지하지 않음
        if (isDownloadPlay()) {
            return;
        }

        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    // 이어폰 감지 브로드캐스트 등록
    private void startHeadsetStateReceiver() {
        if (headsetReceiver != null) {
            return;
        }

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            IntentFilter headsetIntentFilter = new IntentFilter();
            // Maximum priority lets this receiver get ordered headset broadcasts ahead of
            // lower-priority receivers.
            headsetIntentFilter.setPriority(Integer.MAX_VALUE);
            headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            headsetIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            headsetReceiver = new HeadsetStateReceiver();
            registerReceiver(headsetReceiver, headsetIntentFilter);
        }
    }

    // 이어폰 감지 브로드캐스트 등록 해제
    private void stopHeadsetStateReceiver() {
        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    // HDMI 연결 상태 감지 브로드캐스트 등록
    private void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }

        // 설정값 체크
        if (ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            return;
        }

        IntentFilter hdmiIntentFilter = new IntentFilter();
        hdmiIntentFilter.addAction("android.intent.action.HDMI_PLUGGED");    // 일반적인 HDMI
        hdmiIntentFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");    // 소니 사

        hdmiReceiver = new HDMIPluggedReceiver();
        registerReceiver(hdmiReceiver, hdmiIntentFilter);
    }

    // HDMI 연결 상태 감지 브로드캐스트 등록 해제
    private void stopHDMIReceiver() {
        if (ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            return;
        }

        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    private void startMediaRouterCallback() {
        // Presentation display routes need API 17, so older devices get no Miracast detection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        // Both fields are set together, so an existing callback means registration is already
        // done.
        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        // 설정값 체크
        if (ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            return;
        }

        mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

        // 첫 검색
        if (mMediaRouter != null && mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay() != null) {
            if (player != null && player.isPlaying()) {
                // stop rather than pause, so MediaPlayer must be prepared again before it can
                // restart.
                player.stop();
            }
            dialogMiracastDetect();
        }

        // 상태 변화 감지
        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                Display display = info.getPresentationDisplay();
                if (display != null) {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    dialogMiracastDetect();
                }
            }
        };

        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        // 설정값 체크
        if (ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            return;
        }

        mMediaRouter.removeCallback(mMediaRouterCallback);
        mMediaRouterCallback = null;
    }

    // 하드웨어 설정 저장
    private void getHardwareSettings() {

        // 설정값 체크
        if (!ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            return;
        }

        // Saves the music stream volume so restoreHardwareSettings can put it back; only when the
        // restore setting is on.
        restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // 하드웨어 설정 복원
    private void restoreHardwareSettings() {
        // 설정값 체크
        if (!ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            return;
        }

        // 복원
        if (mAudioManager != null) {
            // 음량 복원
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
        }
    }

    // 최근 재생 데이터 저장
    private void saveLatestInfo(long duration, long currentProgress) {
        if (data == null) {
            return;
        }

        // Both inputs are in ms and are stored as whole seconds, e.g. 125900 becomes "125".
        data.durationTime = Long.toString(duration / 1000);
        data.playCurTime = Long.toString(currentProgress / 1000);

        // 학습중인 강의 저장
        cb.addLatestInfo(data);
    }

    //  북마크 데이터 구성
    private String makeBookmarkList() {
        StringBuilder bookmark = new StringBuilder();

        // Joins non-blank bookmark start times with commas, e.g. "10,95,300"; null entries are
        // skipped.
        for (BookmarkData bookmarkData: data.arrayListBookmark) {
            if (bookmarkData == null) {
                continue;
            }

            if (StringUtil.isNotBlank(bookmarkData.startTime)) {
                if (bookmark.length() > 0) {
                    bookmark.append(",");
                }

                try {
                    bookmark.append(bookmarkData.startTime);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        return bookmark.toString();
    }

    private String makeDRMURL(ZonePlayerData data) {
        String drmUrl = null;

        // Returns null when there is no user ID or DRM URL.
        if (data == null || StringUtil.isBlank(data.userID) || StringUtil.isBlank(data.drmURL)) {
            return drmUrl;
        }

        String queryString = "?";

        // Uses "&" when the base URL already has a query, otherwise starts one with "?".
        if (data.drmURL.contains("?")) {
            queryString = "&";
        }

        String drmid = "";
        if (StringUtil.isNotBlank(data.drmID)) {
            try {
                // drmID is encoded as UTF-8 and extinfo as EUC-KR; either falls back to the raw
                // value if the charset is not supported.
                drmid = URLEncoder.encode(data.drmID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                drmid = data.drmID;
            }
        }

        String extinfo = "";
        if (StringUtil.isNotBlank(data.extInfo)) {
            try {
                extinfo = URLEncoder.encode(data.extInfo, "EUC-KR");
            } catch (UnsupportedEncodingException e) {
                extinfo = data.extInfo;
            }
        }

        // mode is DRM for local playback and STREAMING otherwise.
        drmUrl = data.drmURL + queryString + "siteid" + "=" + data.siteID + "&" + "drmauthid" + "=" + drmid + "&" + "userid" + "=" +
                data.userID + "&" + "extinfo" + "=" + extinfo + "&" + "deviceinfo" + "=" + Lib.getAndroidID(getApplicationContext()) +
                "&" + "devicemodel" + "=" + Lib.getModelName() + "&" + "os" + "=android&" + "status" + "=1&" + "mode" + "=" +
                ((mLocalPlay) ? "DRM" : "STREAMING");

        return drmUrl;
    }

    // 파라미터 auth api 결과 파싱
    private void parseAuthPlainResponse(String response) {
        // A plain body of "0", ignoring surrounding whitespace, means authentication failed.
        if (response != null && response.trim().equals("0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });

            // 액티비티 종료
            finishActivity();
        }
    }

    // json auth api 결과 파싱
    private void parseAuthResponse(JSONObject response) {
        if (response == null) {
            return;
        }

        try {
            // A missing code counts as "1", so only an explicit "0" ends the activity.
            String code = (response.has("code")) ? response.getString("code") : "1";
            final String message = (response.has("message")) ? response.getString("message") : getResources().getString(R.string.toast_fail_auth_user);

            if (StringUtil.equals(code, "0")) {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(message);
                    }
                });

                // 액티비티 종료
                finishActivity();
            }
        } catch (JSONException e) {
            Lib.log("auth response json fail: " + response.toString());
        }
    }

    private void parseDRMPlainResponse(String response) {
        if (StringUtil.equals(response, "0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject response) {
        if (response == null) {
            return;
        }

        try {
            String code = null;
            String message = null;

            if (response.has("code")) {
                code = response.getString("code");
            }

            if (response.has("message")) {
                message = response.getString("message");
            }

            // Only code "0" stops playback and shows the DRM error; any other code is ignored.
            if (StringUtil.equals(code, "0")) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }

                dialogDRMError(message);
            }
        } catch (JSONException e) {
            return;
        }
    }

    // 학습기록(수강이력) 결과 파싱
    private boolean parseLMSResponse(String response) {
        // Success requires a JSON body whose code is exactly "1"; blank or non-JSON bodies return
        // false.
        if (StringUtil.isNotBlank(response)) {
            String code = null;

            try {
                JSONObject result = new JSONObject(response);

                if (result.has("code")) {
                    code = result.getString("code");
                }

                if (!StringUtil.equals(code, "1")) {
                    return false;
                }

                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        return false;
    }

    // 학습정보 로컬 DB 저장
    private void saveLMSInfoToLocalDB(long duration, long currentProgress, long times, long progress) {
        // Records are saved only for local playback of a file that has an ID.
        if (mLocalPlay != true || StringUtil.isBlank(data.fileID)) {
            return;
        }

        // All values are in seconds and the rate is truncated, e.g. 45 of 180 gives 25. A duration
        // of 0 gives NaN or Infinity, which become 0 or Integer.MAX_VALUE.
        int progressRate = (int) (((float) currentProgress / duration) * 100);

        // The furthest-position value is stored only when max-time tracking is on.
        if (mUseMaxTime) {
            cb.saveStudyProgress(data.fileID, Long.toString(currentProgress), Long.toString(times), Long.toString(progress), progressRate);
        } else {
            cb.saveStudyProgress(data.fileID, Long.toString(currentProgress), Long.toString(times), null, progressRate);
        }
    }

    // 모든 타이머, 스케쥴러 종료
    private void stopAllTimerScheduler(final String mode) {

        // Duration and position are read once, before the timers stop, so the final send and both
        // saves use the same values; the player must not be released yet.
        final long duration = player.getDuration();

        final long current = player.getCurrentPosition();

        // 현재 재생 위치 저장
        ConfigurationManager.setPauseProgress(getApplicationContext(), current / 1000);

        // 현재 재생 속도 저장
        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);

        // lms: 종료 api 호출 (마지막 전송)
        startSingleLMSSend(mode, duration, current);

        // 최근 강의를 위한 데이터 저장
        saveLatestInfo(duration, current);

        // lms: 학습정보 전송 스케줄 종료
        stopLMSSend();

        // auth: 유저 인증 스케줄 종료
        stopAuth();

        // drm: 유저 인증 스케줄 종료
        stopDRMSend();

        // 학습 타이머 종료
        stopStudyTimer();

        // 재생속도 기록 종료
        stopRateTimer();

        // subtitle 스케쥴러 종료
        cancelScheduleSubtitle();

        // play alert 스케쥴러 종료
        cancelSchedulePlayAlert();

        // 캡쳐 감지 종료
        stopDetectCaptureTimer();

        // 화면 켜짐 유지 중지
        if (wakeLock != null) {
            // Lets the screen turn off again once playback ends.
            wakeLock.release();
        }
    }

    private void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
            return;
        }

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            // Checks the running processes every 3 s, starting 3 s after this call; it never
            // starts when capture is allowed.
            timerDetectCapture.schedule(new DetectCaptureTask(), 3 * 1000, 3 * 1000);
        }
    }

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    // 공부시간 타이머
    private void startStudyTimer() {
        // mPlaying is set on every call, but only one timer is ever created.
        mPlaying = true;

        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    // 공부시간 타이머 중지
    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    // 학습정보 전송 스케줄 작업 시작(loop)
    private void startLMSSend(long delay, long loopDelay) {
        // A loop delay of 0 turns periodic sending off.
        if (loopDelay == 0) {
            return;
        }

        // Any earlier schedule is replaced so that only one LMS timer runs at a time.
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();

        // loopDelay가 10보다 작으면 10으로 설정
        if (loopDelay < 10) {
            loopDelay = 10;
        }

        timerLMS.schedule(new LMSTimerTask2(), delay * 1000, loopDelay * 1000);
    }

    // 학습정보 전송 스케줄 작업 중지
    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    // DRM 인증 시작
    private void startDRMSend(long delay, long period) {
        // Schedules a single DRMTimerTask run 1 s from now.
        timerDRM = new Timer();
        timerDRM.schedule(new DRMTimerTask(), 1000);
    }

    // DRM 인증 중지
    private void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    // 학습정보 전송(single)
    private void startSingleLMSSend(final String mode, final long duration, final long current) {
        // Once the flag is set, later calls return at once.
        if (mLastLMSSend) {
            return;
        }

        mLastLMSSend = true;

        // Read on the calling thread before the worker starts, so it reflects the state at the
        // time of the call.
        final String isPlay = (player.isPlaying()) ? "1" : "0";

        Thread lmsThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // 학습기록 로컬 DB 저장.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                if (data == null || StringUtil.isBlank(data.lmsURL)) {
                    return;
                }

                HashMap<String, String> paramLMS = new HashMap<>();

                try {
                    // query string 만들기
                    paramLMS.put("mode", mode);
                    paramLMS.put("SiteID", data.siteID);
                    paramLMS.put("UserID", data.userID);
                    paramLMS.put("PID", data.pID);
                    paramLMS.put("duration", String.valueOf(duration / 1000));
                    paramLMS.put("isplay", isPlay);
                    paramLMS.put("PlayCurTime", String.valueOf(current / 1000));
                    paramLMS.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                    paramLMS.put("StudyTime", String.valueOf(mStudyTime));
                    paramLMS.put("BookmarkList", makeBookmarkList());
                    paramLMS.put("rate-time", String.valueOf(getRateTime()));

                    String extinfo = "";
                    if (StringUtil.isNotBlank(data.extInfo)) {
                        extinfo = data.extInfo;
                    }
                    paramLMS.put("extinfo", URLEncoder.encode(extinfo, "EUC-KR"));

                    paramLMS.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                    // Seconds studied since the previous single send, e.g. 420 after 300 gives
                    // 120.
                    paramLMS.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));
                    previousStudyTime = mStudyTime;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // 학습정보 전송
                int lmsTime = 0;
                try {
                    // An unparsable lmsTime stays 0, which leads to a single attempt.
                    lmsTime = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                // 전송 간격이 30 초과일 경우 정상 수신까지 최대 5번 전송
                // 아닐경우 1번 전송
                if (lmsTime > 30) {
                    for (int i = 0; i < 5; i++) {
                        SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, paramLMS);
                        if (response != null && response.getHttpResponseBody() != null) {
                            final String body = new String(response.getHttpResponseBody());

                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.toaster(getApplicationContext(), "SingleLMSSend: response: " + body);
                                    }
                                });
                            }

                            if (StringUtil.contains(body, "1")) {
                                // 정상 수신
                                return;
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A single attempt; the response is shown only in debug mode and is not
                    // checked.
                    SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, paramLMS);
                    if (response != null && response.getHttpResponseBody() != null) {
                        final String body = new String(response.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getApplicationContext(), "SingleLMSSend: response: " + body);
                                }
                            });
                        }
                    }
                }
            }
        });

        lmsThread.start();
    }
}
