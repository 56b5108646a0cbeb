package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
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

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so it outlives any single activity instance. The handler, timer tasks and receivers
     * all read it.
     */
    private static ZonePlayerData data;
    private long mStudyTime;
    private long previousStudyTime;
    private long mMaxTime;
    private long mPlaySeekPosition;
    private boolean mPlaying;
    private boolean mPaused;
    private boolean mFinished;
    private boolean mPlayCompleteDialog;
    private boolean mUseMaxTime;
    private boolean isViewMiracastAlert;
    boolean isStartLms;
    private boolean mNetworkChangeAlert;
    private boolean isViewCaptureAlert;
    private boolean mRepeatMode;
    private boolean mBuffering;

    private RangeSeekBar<Integer> mSeekBar;
    private ImageView mPlayPause;
    private MultiSmiTrack mSmiTrack;
    private MediaTimeTrack mediaTimeTrack;

    private Handler mAsyncTaskHandler;
    private final Handler mMediaPlayerHandler;
    private String mCurrentSourceURL;
    private MediaPlayer player;

    /**
     * Holds the activity weakly. Messages that arrive after it is gone are dropped by the null
     * check.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayerActivity> {
        MediaPlayerHandler(MediaPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlayerActivity activity = getOwner();
            if (activity == null) return;

            int position;

            switch (msg.what) {
                case 1:
                    activity.hideOverlay();
                    break;
                case 2:
                    position = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(2);
                        // Reschedules on the next whole second of playback. A position of 3250 ms
                        // waits 750 ms, so the next update lands at 4000 ms. The loop ends once
                        // canShowProgress() returns false.
                        sendMessageDelayed(msg, 1000 - (position % 1000));
                    }
                    break;
                case 3:
                    activity.changeSurfaceSize();
                    break;
                case 4:
                    activity.fadeOutInfo();
                    break;
                case 5:
                    if (activity.isViewMiracastAlert) break;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int duration = (int) activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, duration);
                        }

                        if (data.arrayListBookmark != null) {
                            activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000L);
                        }

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    //캡쳐 감지 시작
                    activity.startDetectCaptureTimer();

                    if (data != null) {
                        // A blank value or "0" leaves LMS reporting off. A non-blank value that
                        // fails to parse still starts it, with 0 for both arguments.
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmstime = 0;
                            try {
                                lmstime = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startLMSSend(lmstime, lmstime);
                        }

                        // Same rule as lmsTime: blank or "0" skips authorization, and an
                        // unparsable value passes 0 as the last argument.
                        if (StringUtil.isNotBlank(data.authTime) && !StringUtil.equals(data.authTime, "0")) {
                            int authtime = 0;
                            try {
                                authtime = Integer.parseInt(data.authTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startAuth(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, authtime);
                        }

                        // Only a blank drmTime skips the DRM timer. "0" or an unparsable value
                        // still starts it, with 0 as the second argument.
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int drmTime = 0;
                            try {
                                drmTime = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startDRMSend(5, drmTime);
                        }
                    }
                    break;
                case 6:
                    // Read before startPlayBack() changes the playback state, so a player that was
                    // paused before being rebuilt is paused again after the seek below.
                    boolean isPaused = activity.mPaused;
                    if (activity.isViewMiracastAlert) break;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int duration = (int) activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, duration);
                        }

                        // Unlike message 5, this schedules the bookmark and index list refresh
                        // even when data.arrayListBookmark is null.
                        activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000L);

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    //캡쳐 감지 시작
                    activity.startDetectCaptureTimer();

                    if (data != null) {
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmstime = 0;
                            try {
                                lmstime = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startLMSSend(lmstime, lmstime);
                        }

                        if (StringUtil.isNotBlank(data.authTime) && !StringUtil.equals(data.authTime, "0")) {
                            int authtime = 0;
                            try {
                                authtime = Integer.parseInt(data.authTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startAuth(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, authtime);
                        }

                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int drmTime = 0;
                            try {
                                drmTime = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startDRMSend(5, drmTime);
                        }
                    }

                    // The seek comes after playback has started, restoring the position held in
                    // mPlaySeekPosition.
                    if (activity.player != null)
                        activity.player.seekTo((int) activity.mPlaySeekPosition);

                    if (isPaused)
                        activity.pausePlay();
                    break;
                case 7:
                    // If playback is already running, the message is ignored.
                    if (activity.mPlaying) return;
                    // While paused, the player is only released and nulled. The URL error dialog
                    // appears only when not paused.
                    if (activity.mPaused) {
                        if (activity.player != null) {
                            activity.player.release();
                            activity.player = null;
                        }
                    } else
                        activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                    break;
                case 8:
                    activity.startLoadingAnimation();
                    break;
                case 9:
                    // Clears the buffering flag and stops the loading animation started by message
                    // 8.
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case 10:
                    // Polls once a second while repeat mode is on. Turning it off ends the loop at
                    // the next tick.
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(10);
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                case 11:
                    if (activity.player != null) {
                        int duration = (int) activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, duration);
                    }

                    activity.initList(data.arrayListBookmark, data.arrayListIndex);
                    break;
                case 12:
                    activity.changeAudioFocus(false);
                    // End of playback drops audio focus and shows the play icon before the end
                    // dialog.
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                case 13:
                    // Subtitle sync re-arms every 500 ms and stops only when player is null. The
                    // track setting is read on each tick, so a change of track type applies
                    // without restarting the loop.
                    if (activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, (int) activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, (int) activity.player.getCurrentPosition());
                        }

                        activity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500L);
                    }
                    break;
            }
        }
    }

    /**
     * Runs on a timer thread. Each qualifying tick adds one to mStudyTime, which is sent as
     * StudyTime without scaling.
     */
    private class TimesTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused)
                ++mStudyTime;

            // mMaxTime only grows and is kept in milliseconds, recording the furthest position
            // reached. Seeking back does not lower it.
            if (mUseMaxTime && !mFinished && !mPaused) {
                final long currentTime = (long) player.getCurrentPosition();

                if (currentTime > mMaxTime)
                    mMaxTime = currentTime;
            }
        }
    }

    class LMSTimerTask2 extends TimerTask {

        @Override
        public void run() {
            // Nothing is reported while paused, finished, without a player, or without a report
            // URL.
            if (data == null || StringUtil.isBlank(data.lmsURL) || player == null || mPaused || mFinished)
                return;

            final long duration = (long) player.getDuration();
            final long currentTime = (long) player.getCurrentPosition();
            final String isPlay = player.isPlaying() ? "1" : "0";

            if (data != null && !mPlayCompleteDialog) {
                // Progress is saved locally before the time-limit check, so the last position is
                // kept even when the limit stops reporting.
                saveLMSInfoToLocalDB(duration / 1000L, currentTime / 1000L, mStudyTime, mMaxTime / 1000L);

                if (isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                try {
                    // The first request built here is sent as "start" and every later one as
                    // "play". The flag flips before the request goes out, so a failed first send
                    // is not repeated as "start".
                    params.put("mode", isStartLms ? "play" : "start");
                    isStartLms = true;
                    params.put("SiteID", data.siteID);
                    params.put("UserID", data.userID);
                    params.put("PID", data.pID);
                    params.put("duration", String.valueOf(duration / 1000L));
                    params.put("isplay", isPlay);
                    params.put("PlayCurTime", String.valueOf(currentTime / 1000L));
                    params.put("ProgressTime", String.valueOf(mMaxTime / 1000L));
                    params.put("StudyTime", String.valueOf(mStudyTime));
                    params.put("BookmarkList", makeBookmarkList());
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                    params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                    // Study units since the previous report; StudyTime 130 after 100 gives 30.
                    // previousStudyTime moves forward even if the request below fails.
                    params.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));

                    previousStudyTime = mStudyTime;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int lmstime = 0;
                try {
                    // Parsed without trim(), unlike in the handler. A padded or non-numeric value
                    // becomes 0 and takes the single-request path.
                    lmstime = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Long send intervals retry up to five times until the server answers with "1"
                if (lmstime > 30) {
                    // A null response or body retries at once without sleeping. Only a reply that
                    // lacks "1" waits one second before the next try.
                    for (int i = 0; i < 5; i++) {
                        final SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                        if (response != null) {
                            final byte[] responseBody = response.getHttpResponseBody();
                            if (responseBody != null) {
                                final String responseStr = new String(responseBody);

                                if (ConfigurationManager.getDebug(getApplicationContext())) {
                                    mAsyncTaskHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Lib.toaster(getApplicationContext(), "LMSTimerTask2: response: " + responseStr);
                                        }
                                    });
                                }

                                try {
                                    final JSONObject jsonResponse = new JSONObject(responseStr);
                                    // A JSON reply with code "0" shows the DRM error and ends this
                                    // run, including any remaining retries.
                                    if (jsonResponse.has("code") &&
                                            StringUtil.equals(jsonResponse.getString("code"), "0")) {
                                        if (jsonResponse.has("message"))
                                            dialogDRMError("message");
                                        else
                                            dialogDRMError(null);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A plain substring test, so any reply containing the digit 1 ends
                                // the retries. "10" does as well as "1".
                                if (StringUtil.contains(responseStr, "1")) {
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // After the loop the run ends whatever the outcome. The next timer tick starts
                    // afresh.
                    return;
                }

                // Short intervals send once with no retry. The reply is checked only for an error
                // code.
                final SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                if (response != null) {
                    final byte[] responseBody = response.getHttpResponseBody();
                    if (responseBody != null) {
                        final String responseStr = new String(responseBody);

                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getApplicationContext(), "LMSTimerTask2: response: " + responseStr);
                                }
                            });
                        }

                        try {
                            final JSONObject jsonResponse = new JSONObject(responseStr);
                            if (jsonResponse.has("code") &&
                                    StringUtil.equals(jsonResponse.getString("code"), "0")) {
                                if (jsonResponse.has("message"))
                                    dialogDRMError("message");
                                else
                                    dialogDRMError(null);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private class DRMTimerTask extends TimerTask {

        @Override
        public void run() {
            if (data == null || mPlayCompleteDialog || mFinished)
                return;

            final String urlStr = makeDRMURL(data);
            final NetworkManager nm = new NetworkManager(getApplicationContext());
            final String result = nm.httpGet(urlStr);

            // An unparsable reply is dropped without notice. An empty one is an error only when
            // data.isDrmAuth is above 0 and non-DRM auth is not allowed.
            if (StringUtil.isNotBlank(result)) {
                JSONObject jsonResponse;

                try {
                    jsonResponse = new JSONObject(result);
                } catch (JSONException e) {
                    return;
                }

                parseDRMResponse(jsonResponse);
            } else {
                if (data.isDrmAuth > 0 && !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                    dialogDRMError(null);
                }
            }
        }
    }

    private class DetectCaptureTask extends TimerTask {
        // Processes whose presence triggers the capture-detected dialog
        private final String[] detectProcess = {
                "com.rsupport",
                "com.ahranta.android.scrd.m",
                "com.samsung.smartviewad",
                "com.samsung.smartview",
        };

        @Override
        public void run() {
            // Once the capture alert is showing, the task cancels its own timer, so no further
            // process checks run.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            for (String process : detectProcess) {
                // Each matching process posts its own pause and dialog, so two matches in one tick
                // post twice. The pause and dialog run on the handler's thread, not the timer
                // thread.
                if (Lib.isRunningProcess(getApplicationContext(), process)) {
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

    private class RateTimerTask extends TimerTask {

        @Override
        public void run() {
            // Both counters grow by 0.4 per tick only while playing, not paused and not finished.
            // data must be non-null when this runs.
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += 0.4F;
                data.mRateTime += 0.4F;
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Network changes are ignored while paused, including after this receiver has itself
            // paused playback.
            if (intent == null || mPaused) return;

            final String action = intent.getAction();

            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo  info = cm != null ? cm.getActiveNetworkInfo() : null;
                if (info == null) return;

                // Any active network whose type name is not "WIFI" pauses playback, saves the
                // position and shows the alert, unless mNetworkChangeAlert is set. player must be
                // non-null here.
                if (info.getTypeName() != null && !info.getTypeName().equals("WIFI")) {
                    if (!mNetworkChangeAlert) {
                        pausePlay();
                        ConfigurationManager.setPauseProgress(MediaPlayerActivity.this.getApplicationContext(), player.getCurrentPosition());
                        startLoadingAnimation();
                        dialogNetworkChangeAlert();
                    }
                }
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            // The "state" extra is nonzero when a headset is plugged in. A missing extra reads as
            // 0 and is treated as unplugged.
            final int state = intent.getIntExtra("state", 0);

            if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                if (state != 0) {
                    // Drives the player directly rather than through pausePlay(), so mPaused and
                    // the play/pause icon are not updated here.
                    if (player != null && !player.isPlaying()) {
                        player.start();
                    }
                }
            } else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();

            // Both HDMI actions are handled the same way.
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
                    StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                final boolean isPlugged = intent.getBooleanExtra("state", false);
                // The Miracast dialog appears on every plug event, even if nothing was playing.
                if (isPlugged) {
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }
}
