package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExoPlayer2 Activity Class
 */
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    SimpleExoPlayer player;

    private final Handler mMediaPlayerHandler;
    private RangeSeekBar<Integer> mSeekBar;
    private ImageView mPlayPause;

    /**
     * Static, so it is shared by every instance and read by the handler and all timer tasks.
     */
    private static ZonePlayerData data;

    private boolean mFinished;

    private boolean mPaused;

    private boolean mPlaying;

    private String mCurrentSourceURL;

    private long mStudyTime;

    private long mMaxTime;

    private boolean mUseMaxTime;

    private long previousStudyTime;

    private boolean mBuffering;

    private boolean mPlayCompleteDialog;

    private float mCurrentPlayRate;

    private boolean mNetworkChangeAlert;
    private boolean isViewMiracastAlert;
    private boolean isViewCaptureAlert;

    private Handler mAsyncTaskHandler;

    boolean isStartLms;

    private MultiSmiTrack mSmiTrack;
    private MediaTimeTrack mediaTimeTrack;

    private boolean mRepeatMode;

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            // No custom message is supplied for any playback error.
            return null;
        }
    }

    /**
     * Holds the activity weakly; once the owner is gone, every message is dropped.
     */
    private static class MediaPlayerHandler extends WeakHandler<ExoPlayer2Activity> {

        MediaPlayerHandler(ExoPlayer2Activity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPlayer2Activity activity = getOwner();
            if (activity == null) {
                return;
            }
            int seconds = 0;
            switch (msg.what) {
                case 1:
                    activity.hideOverlay();
                    break;
                case 2:
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        Message msg2 = obtainMessage(2);
                        // Schedules the next refresh on the next whole second of playback; at
                        // position 3250 ms the delay is 750 ms, so the overlay updates again at
                        // 4000 ms.
                        sendMessageDelayed(msg2, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    activity.changeSurfaceSize();
                    break;
                case 4:
                    activity.fadeOutInfo();
                    break;
                case 5:
                    // While the Miracast alert is shown, the whole start-up sequence is skipped.
                    if (activity.isViewMiracastAlert) {
                        break;
                    }
                    activity.changeAudioFocus(true);
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            long mDuration = activity.player.getDuration();
                            // The seek bar range is in milliseconds, cast to int.
                            activity.mSeekBar.setRangeValues(0, (int)mDuration);
                        }
                        if (data.arrayListBookmark != null) {
                            // The bookmark and index lists are built one second later via message
                            // 11, and only when a bookmark list exists.
                            activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);
                        }
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }
                    activity.startDetectCaptureTimer();
                    if (data != null) {
                        // A blank or "0" lmsTime disables LMS reporting. A value that does not
                        // parse is passed on as 0.
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmsSeconds = 0;
                            try {
                                lmsSeconds = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException ignore) {
                            }
                            activity.startLMSSend(lmsSeconds, lmsSeconds);
                        }
                        // A blank or "0" authTime disables auth. A value that does not parse
                        // leaves seconds at 0.
                        if (StringUtil.isNotBlank(data.authTime) && !StringUtil.equals(data.authTime, "0")) {
                            try {
                                seconds = Integer.parseInt(data.authTime.trim());
                            } catch (NumberFormatException ignore) {
                            }
                            activity.startAuth(data.authURL, data.siteID, data.userID, data.pID,
                                    Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, seconds);
                        }
                        // The DRM send only starts when drmTime is set and the DRM URL contains
                        // one of these two substrings.
                        if(StringUtil.isNotBlank(data.drmTime) && StringUtil.isNotBlank(data.drmURL) && (data.drmURL.contains("tomato") || data.drmURL.contains("jobplat"))) {
                            activity.startDRMSend(5, 0);
                        }
                    }
                    break;
                case 7:
                    // Playback never started. If paused, the player is released and nulled;
                    // otherwise the source URL is reported as an error.
                    if (!activity.mPlaying) {
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                case 8:
                    activity.startLoadingAnimation();
                    break;
                case 9:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case 10:
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        // Re-posts itself every second while repeat mode is on; clearing
                        // mRepeatMode ends the loop.
                        sendMessageDelayed(obtainMessage(10), 1000L);
                    }
                    break;
                case 11:
                    activity.initList(data.arrayListBookmark, data.arrayListIndex);
                    break;
                case 12:
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    if (Build.VERSION.SDK_INT >= 23) {
                        Drawable drawablePause = activity.mPlayPause.getDrawable();
                        if (drawablePause instanceof Animatable) {
                            ((Animatable) drawablePause).start();
                        }
                    } else {
                        activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                    activity.dialogEndReached();
                    break;
                case 13:
                    if (activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        // Re-posts itself every 500 ms until the player is null.
                        activity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
            }
        }
    }

    /**
     * Accumulates normal and rate-scaled viewing time while playing, not paused and not finished.
     */
    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                // Each run adds 0.4, so this assumes the task fires every 400 ms. The rate total
                // is scaled by the playback speed: at rate 1.5 it gains 0.6 per run while the
                // normal total gains 0.4.
                data.mNormalTime = data.mNormalTime + 0.4f;
                data.mRateTime = data.mRateTime + 0.4f * mCurrentPlayRate;
            }
        }
    }

    /**
     * Pauses when audio becomes noisy and resumes when a headset is plugged in.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // A missing state extra reads as 0 and is treated as unplugged.
                int state = intent.getIntExtra("state", 0);

                if (action != null) {
                    if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        if (player != null && player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        }
                    } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                        if (state != 0) {
                            if (player != null && !player.getPlayWhenReady()) {
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses playback and alerts when the active network is not Wi-Fi.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes are ignored while playback is paused.
            if (intent != null && !mPaused) {
                String action = intent.getAction();

                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo mNetwork = null;
                    if (mConnectivityManager != null) {
                        mNetwork = mConnectivityManager.getActiveNetworkInfo();
                    }
                    // With no active network, playback is left running and nothing is shown.
                    if (mNetwork == null) {
                        return;
                    }
                    // Any network whose type name is not "WIFI" pauses playback, saves the
                    // position in seconds and shows the alert. mNetworkChangeAlert keeps it from
                    // repeating.
                    if (mNetwork.getTypeName() != null && !mNetwork.getTypeName().equals("WIFI")) {
                        if (!mNetworkChangeAlert) {
                            pausePlay();
                            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000L);
                            startLoadingAnimation();
                            dialogNetworkChangeAlert();
                        }
                    }
                }
            }
        }
    }

    /**
     * Periodic LMS progress report; it also saves progress locally and enforces the usage time
     * limit.
     */
    class LMSTimerTask2 extends TimerTask {
        @Override
        public void run() {
            // Requires data, an LMS URL and a player, and skips the report while paused or
            // finished.
            if (data == null || StringUtil.isBlank(data.lmsURL) || player == null || mPaused || mFinished) {
                return;
            }
            final long mDuration = player.getDuration();
            final long mCurrentPosition = player.getCurrentPosition();
            final String mIsPlay = player.getPlayWhenReady() ? "1" : "0";

            if (data == null || mPlayCompleteDialog) {
                return;
            }
            // Progress is saved locally before the usage-limit check and before any network call.
            // Duration, position and max time are converted from ms to seconds; mStudyTime is sent
            // as counted.
            saveLMSInfoToLocalDB(mDuration / 1000, mCurrentPosition / 1000, mStudyTime, mMaxTime / 1000);

            if (isUseTimeLimit()) {
                dialogUseTimeLimit(data.useLimitMessage);
                return;
            }

            final HashMap<String, String> params = new HashMap<>();
            try {
                // Only the first report of this activity is sent as "start"; the flag is set
                // before any request, so later reports are "play" even if the first one failed.
                params.put("mode", isStartLms ? "play" : "start");
                isStartLms = true;
                params.put("SiteID", data.siteID);
                params.put("UserID", data.userID);
                params.put("PID", data.pID);
                params.put("duration", String.valueOf(mDuration / 1000));
                params.put("isplay", mIsPlay);
                params.put("PlayCurTime", String.valueOf(mCurrentPosition / 1000));
                params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                params.put("StudyTime", String.valueOf(mStudyTime));
                params.put("BookmarkList", makeBookmarkList());
                params.put("rate-time", String.valueOf(getRateTime()));
                params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                // Study time gained since the previous report; with StudyTime 130 and a previous
                // value of 100 this sends 30. The baseline moves forward before the request is
                // made, whatever its outcome.
                params.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));
                previousStudyTime = mStudyTime;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            int lmsTime = 0;
            try {
                lmsTime = Integer.parseInt(data.lmsTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Reporting intervals above 30 get up to 5 attempts, 1 s apart. Shorter intervals, or
            // an lmsTime that does not parse, get a single attempt.
            if (lmsTime > 30) {
                int retry = 0;
                while (retry < 5) {
                    SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                    if (response != null && response.getHttpResponseBody() != null) {
                        final String output = new String(response.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            // This task runs on the Timer's thread, so the log and toast are
                            // posted through mAsyncTaskHandler.
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log(params.toString() + "\nresponse: " + output);
                                    Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + output);
                                }
                            });
                        }

                        try {
                            JSONObject json = new JSONObject(output);
                            // A code of "0" shows the DRM error dialog and stops at once, with no
                            // further attempts.
                            if (json.has("code") && StringUtil.equals(json.getString("code"), "0")) {
                                if (json.has("message")) {
                                    dialogDRMError("message");
                                } else {
                                    dialogDRMError(null);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // This is a substring test, so any response body containing the character
                        // 1 ends the retries as a success.
                        if (StringUtil.contains(output, "1")) {
                            return;
                        }
                    }
                    // count every attempt, including those without a response
                    retry++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                if (response != null && response.getHttpResponseBody() != null) {
                    final String output = new String(response.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.log(params.toString() + "\nresponse: " + output);
                                Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + output);
                            }
                        });
                    }
                    try {
                        JSONObject json = new JSONObject(output);
                        if (json.has("code") && StringUtil.equals(json.getString("code"), "0")) {
                            if (json.has("message")) {
                                dialogDRMError("message");
                            } else {
                                dialogDRMError(null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Pauses playback and shows the capture dialog while any listed process is running.
     */
    private class DetectCaptureTask extends TimerTask {

        private final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {
            // Once the capture alert is showing, the timer cancels itself.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }
            for (String pname : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), pname)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // One post is made for each matching process, so several matches give
                            // several dialogs.
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    /**
     * Periodic DRM check; responses are handled by parseDRMResponse.
     */
    private class DRMTimerTask extends TimerTask {

        @Override
        public void run() {

            if (data == null || mPlayCompleteDialog || mFinished) {
                return;
            }
            final String url = makeDRMURL(data);
            NetworkManager manager = new NetworkManager(getApplicationContext());
            String output = manager.httpGet(url);
            if (StringUtil.isNotBlank(output)) {
                JSONObject json;
                try {
                    json = new JSONObject(output);
                } catch (JSONException e) {
                    return;
                }
                parseDRMResponse(json);
            } else {
                // An empty response counts as a DRM failure only when DRM auth is required and
                // non-DRM auth is not allowed. A response that is not JSON is ignored.
                if (data.isDrmAuth > 0 && !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                    dialogDRMError(null);
                }
            }
        }
    }

    /**
     * Counts study time and tracks the furthest playback position.
     */
    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // Study time counts one unit per run only while actually playing. The furthest
            // position is tracked separately and needs only mUseMaxTime, not mPlaying.
            if (mPlaying && !mFinished && !mPaused) {
                ++mStudyTime;
            }
            if (mUseMaxTime && !mFinished && !mPaused) {
                long time = (int)player.getCurrentPosition();

                // mMaxTime only ever grows, so seeking backwards does not reduce the reported
                // progress; it is in ms.
                if (time > mMaxTime) {
                    mMaxTime = time;
                }
            }
        }
    }

    /**
     * Pauses playback and shows the Miracast dialog when an HDMI connection is reported.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // Only the plug-in event is handled; unplugging does nothing.
                    if (intent.getBooleanExtra("state", false)) {
                        // hdmi is plugged in
                        if (player != null) {
                            if (player.getPlayWhenReady()) {
                                pausePlay();
                            }
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }
}
