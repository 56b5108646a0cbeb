package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private static ZonePlayerData data = null;
    private Timer timerTimes = null, timerDetectCapture = null;
    private FrameLayout surfaceFrame = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private ProgressBar mLoading = null;
    private MediaPlayer player = null;
    private HeadsetStateReceiver headsetReceiver = null;
    private HDMIPluggedReceiver hdmiReceiver = null;
    private NetworkStateReceiver netStateReceiver = null;
    private MediaRouter mMediaRouter = null;
    private MediaRouter.SimpleCallback mMediaRouterCallback = null;
    private ContentsDatabase2 cb = null;

    private Handler mAsyncTaskHandler = null;
    private AudioManager mAudioManager = null;

    private int mCurrentSize = 0, mVideoHeight = 0, mVideoWidth = 0;
    private boolean mLocalPlay, mPlaying;
    private int restoreVolume;
    private float mTouchX, mTouchY;
    private int mScreenWidth;
    private double resizeWidth, resizeHeight;
    private float resizeScale;
    private long mMaxTime;
    private boolean mUseMaxTime;

    /**
     * Runs once a second on the Timer thread started by startStudyTimer, so each counted tick adds
     * one second of study time.
     */
    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused)
                mStudyTime++;

            if (mUseMaxTime && !mFinished && !mPaused) {
                // This reads the player off the main thread. mMaxTime only ever grows, so it
                // records the furthest position reached while playing unpaused.
                long curTime = player.getCurrentPosition();
                if (curTime > mMaxTime)
                    mMaxTime = curTime;
            }
        }
    }

    /**
     * Polls every 3 seconds for the listed process names. Any match pauses playback and shows the
     * capture dialog.
     */
    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = {
                "com.rsupport",
                "com.ahranta.android.scrd.m",
                "com.samsung.smartviewad",
                "com.samsung.smartview"
        };

        @Override
        public void run() {
            // Once the capture alert is up, the task cancels its own timer, so no further checks
            // run until startDetectCaptureTimer creates a new one.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            for (String p : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), p)) {
                    // run() is on the Timer thread, so the pause and the dialog are posted to the
                    // handler. Each matching name found on a tick posts its own pair.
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

    /**
     * Seeks relative to the current position by a fraction of the screen width. With apply false
     * it only previews the target. When mUseMaxTime is set, a forward jump cannot pass the
     * furthest position already watched.
     */
    private void doSeekTouch(float coef, boolean apply) {
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        // Target position: a gesture across the whole screen width moves 80 seconds
        long value = (long) (time + 80000f * coef / mScreenWidth);
        // Clamp to 0..length. For example, at 100000 ms of a 110000 ms video, a full-width drag
        // (+80000) lands on 110000.
        if (value > length)
            value = length;
        else if (value < 0L)
            value = 0L;

        //Jump !
        if (apply && length > 0L) {
            boolean cannotOverTime = false;
            if (mUseMaxTime) {
                if (value > mMaxTime)
                    cannotOverTime = true;
            }

            if (cannotOverTime) {
                // The capped seek goes to mMaxTime, but the preview below still shows the uncapped
                // value.
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo((int)value);
            }
        }

        // Show the jump's size
        if (length > 0L) {
            long jump = value - time;
            showProgressDialog(coef,
                    Lib.millisToStringWithoutHour(value),
                    (jump >= 0L ? "+" : "") + Lib.millisToStringWithoutHour(jump), 100);
        } else {
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    /**
     * Moves the video surface by the pointer's offset from the touch start
     */
    private void doPanTouch(MotionEvent firstEvent) {
        float deltaX = firstEvent.getRawX() - mTouchX;
        float deltaY = firstEvent.getRawY() - mTouchY;

        final SurfaceView surface = surfaceView;
        // Pins the buffer to the video size so moving the view does not rescale the decoded frame.
        surface.getHolder().setFixedSize(mVideoWidth, mVideoHeight);

        // setX/setY place the surface at the delta itself, not at its old position plus the delta.
        surface.setX(deltaX);
        surface.setY(deltaY);

        surface.invalidate();
    }

    /**
     * Resize the video surface to the screen according to the current size mode
     */
    private void changeSurfaceSize() {
        //Screen size
        final int screenWidth = getWindow().getDecorView().getWidth();
        final int screenHeight = getWindow().getDecorView().getHeight();

        double sw = screenWidth;
        double sh = screenHeight;

        boolean portraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // If the decor size disagrees with the configured orientation, for example when it has not
        // been laid out again after a rotation, width and height are swapped. This keeps sw as the
        // long side in landscape.
        if ((screenWidth > screenHeight && portraitMode) || (screenWidth < screenHeight && !portraitMode)) {
            double sc = sh;
            sh = sw;
            sw = sc;
        }

        // Before the first layout the decor size is 0. The method then returns and leaves the
        // previous surface size in place.
        if (sw * sh == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // Video size
        final int vw = mVideoWidth;
        final int vh = mVideoHeight;
        if (vw * vh == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // Example: a 1920x1080 screen gives 1.778 and a 640x480 video gives 1.333. Best fit keeps
        // the height and sets sw = 1080 * 1.333 = 1440, giving 1440x1080. Fit width gives
        // 1920x1440, which is taller than the screen.
        double surfaceScale = sw / sh;
        double videoScale = (double) vw / vh;
        // Size modes not handled here keep the screen size
        switch (mCurrentSize) {
            case 0: // best fit
                if (surfaceScale < videoScale)
                    sh = sw / videoScale;
                else
                    sw = sh * videoScale;
                break;
            case 1: // fit width
                sh = sw / videoScale;
                break;
            case 2: // fit height
                sw = sh * videoScale;
                break;
            case 4: // 16:9
                videoScale = 1.7777777777777777d;
                if (surfaceScale < videoScale)
                    sh = sw / videoScale;
                else
                    sw = sh * videoScale;
                break;
            case 5: // 4:3
                videoScale = 1.3333333333333333d;
                if (surfaceScale < videoScale)
                    sh = sw / videoScale;
                else
                    sw = sh * videoScale;
                break;
            case 6: // original size
                sh = vh;
                sw = vw;
                break;
        }

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = this.surfaceHolder;
        FrameLayout surfaceFrame = this.surfaceFrame;

        // Kept as the base size that changeSurfaceScale multiplies by resizeScale.
        resizeWidth = sw;
        resizeHeight = sh;

        //force surface buffer size
        surfaceHolder.setFixedSize(vw, vh);

        //set display size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        // Rounding up keeps a fractional size from losing a pixel to truncation.
        lp.width = (int) Math.ceil(sw);
        lp.height = (int) Math.ceil(sh);
        surface.setLayoutParams(lp);

        //set frame size (crop if necessary)
        lp = surfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
        surfaceFrame.invalidate();
    }

    /**
     * Zooms the last fitted size by resizeScale. For example, 1.5 on 1440x1080 gives 2160x1620.
     * The frame fills its parent, so the enlarged surface is cropped to it. This relies on
     * changeSurfaceSize having set resizeWidth and resizeHeight; while they are 0 the surface
     * becomes 0x0.
     */
    private void changeSurfaceScale() {
        double sw = resizeWidth * resizeScale;
        double sh = resizeHeight * resizeScale;

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = surface.getHolder();
        FrameLayout surfaceFrame = this.surfaceFrame;

        // force surface buffer size
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(sw);
        lp.height = (int) Math.ceil(sh);
        surface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = surfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
        surfaceFrame.invalidate();
    }

    private void startLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * The route type and presentation display used here need JELLY_BEAN_MR1 or later, so older
     * versions do nothing.
     */
    private void mediaRouterAddCallback(boolean add) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter != null) {
            if (add) {
                mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            } else {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Registers only when mobile data is not allowed and the content is not a downloaded file. The
     * null check stops a second registration.
     */
    private void startNetworkStateReceiver() {
        if (netStateReceiver != null)
            return;

        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;

        if (isDownloadPlay())
            return;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    /**
     * Unregisters only under the same settings that allowed registration.
     */
    private void stopNetworkStateReceiver() {
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;

        if (isDownloadPlay())
            return;

        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    private void startHeadsetStateReceiver() {
        if (headsetReceiver != null)
            return;

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            // Highest receiver priority for these broadcasts.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            headsetReceiver = new HeadsetStateReceiver();
            registerReceiver(headsetReceiver, filter);
        }
    }

    private void stopHeadsetStateReceiver() {
        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    private void startHDMIReceiver() {
        if (hdmiReceiver != null)
            return;

        // HDMI events are watched only when Miracast is not allowed.
        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
            hdmiReceiver = new HDMIPluggedReceiver();
            registerReceiver(hdmiReceiver, filter);
        }
    }

    private void stopHDMIReceiver() {
        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if (hdmiReceiver != null) {
                unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                    || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                // The "state" extra is true when HDMI is connected. The dialog is shown even if
                // nothing was playing.
                if (intent.getBooleanExtra("state", false)) {
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

    private void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

            if (mMediaRouter != null) {
                MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                // A route that already has a presentation display when this starts stops playback
                // at once. stop(), unlike pause(), leaves the player needing to be prepared again.
                if (route.getPresentationDisplay() != null) {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    dialogMiracastDetect();
                }
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    Display newDisplay = info.getPresentationDisplay();
                    if (newDisplay != null) {
                        if (player != null && player.isPlaying()) {
                            player.stop();
                        }
                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if (mMediaRouter != null) {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            // Saves the music volume so restoreHardwareSettings can put it back.
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            // Restore the music volume saved by getHardwareSettings()
            if (mAudioManager != null) {
                // Flag 0 sets the volume without showing the system volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            int state = intent.getIntExtra("state", 0);
            // Unplugging is handled through AUDIO_BECOMING_NOISY, which pauses. A plug event with
            // a nonzero state resumes. A plug event with state 0 does nothing.
            if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                    ) { //headset unplugged

                if (player != null) {
                    if (player.isPlaying())
                        player.pause();
                }
            }
            else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)
                    && state != 0) { //headset plugged

                if (player != null) {
                    if (!player.isPlaying())
                        player.start();
                }
            }
        }
    }

    private void saveLatestInfo(long duration, long playCurTime) {
        if (data == null)
            return;

        // Duration and position are stored as decimal strings of milliseconds.
        data.durationTime = Long.toString(duration);
        data.playCurTime = Long.toString(playCurTime);
        cb.addLatestInfo(data);
    }

    /**
     * Joins the non-blank start times with commas, for example "10,20", skipping null and blank
     * entries. Requires data to be non-null.
     */
    private String makeBookmarkList() {
        StringBuilder bookmarkList = new StringBuilder();
        for (BookmarkData bookmark : data.arrayListBookmark) {
            if (bookmark != null && StringUtil.isNotBlank(bookmark.startTime)) {
                if (bookmarkList.length() > 0)
                    bookmarkList.append(",");

                try {
                    bookmarkList.append(bookmark.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return bookmarkList.toString();
    }

    /**
     * Returns null unless data, userID and drmURL are all present. drmID is UTF-8 encoded and
     * extInfo is EUC-KR encoded. siteID, userID and the device values are appended as they are.
     */
    private String makeDRMURL(ZonePlayerData data) {
        String drmURL = null;
        if (data != null &&
                StringUtil.isNotBlank(data.userID) && StringUtil.isNotBlank(data.drmURL)) {
            StringBuilder url = new StringBuilder();
            // A drmURL without a query gets "?siteid=...", and one that already has a query gets
            // "&siteid=...".
            String extraStr = data.drmURL.contains("?") ? "&" : "?";
            String drmAuthID;
            String extInfo;

            if (StringUtil.isNotBlank(data.drmID)) {
                try {
                    drmAuthID = URLEncoder.encode(data.drmID, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If the charset is unsupported, the raw value is sent.
                    drmAuthID = data.drmID;
                }
            } else {
                drmAuthID = "";
            }

            if (StringUtil.isNotBlank(data.extInfo)) {
                try {
                    extInfo = URLEncoder.encode(data.extInfo, "EUC-KR");
                } catch (UnsupportedEncodingException e) {
                    extInfo = data.extInfo;
                }
            } else {
                extInfo = "";
            }

            url.append(data.drmURL).append(extraStr)
                    .append("siteid").append("=").append(data.siteID).append("&")
                    .append("drmauthid").append("=").append(drmAuthID).append("&")
                    .append("userid").append("=").append(data.userID).append("&")
                    .append("extinfo").append("=").append(extInfo).append("&")
                    .append("deviceinfo").append("=").append(Lib.getAndroidID(getApplicationContext())).append("&")
                    .append("devicemodel").append("=").append(Lib.getModelName()).append("&")
                    .append("os").append("=").append("android").append("&")
                    .append("status").append("=1&")
                    .append("mode").append("=").append(mLocalPlay ? "DRM" : "STREAMING");

            drmURL = url.toString();
        }

        return drmURL;
    }

    private void parseAuthPlainResponse(String response) {
        if (response != null) {
            // A trimmed "0" means authorization failed. The toast is posted to the handler, while
            // finishActivity runs on the calling thread.
            if (response.trim().equals("0")) {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(getResources().getString(R.string.toast_fail_auth_user));
                    }
                });
                finishActivity();
            }
        }
    }

    private void parseAuthResponse(JSONObject jsonRes) {
        if (jsonRes != null) {
            try {
                // A missing code defaults to "1", so only an explicit "0" ends playback.
                String code = jsonRes.has("code") ? jsonRes.getString("code") : "1";
                String message = jsonRes.has("message") ? jsonRes.getString("message") : getResources().getString(R.string.toast_fail_auth_user);

                if (StringUtil.equals(code, "0")) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast(message);
                        }
                    });
                    finishActivity();
                }
            } catch(JSONException e) {
                Lib.log("auth response json fail: " + jsonRes.toString());
            }
        }
    }

    private void parseDRMPlainResponse(String response) {
        // Only an exact "0" counts here, with no trimming, unlike the auth response.
        if (StringUtil.equals(response, "0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject jsonRes) {
        if (jsonRes == null)
            return;

        try {
            String code = jsonRes.has("code") ? jsonRes.getString("code") : null;
            String message = jsonRes.has("message") ? jsonRes.getString("message") : null;

            if (StringUtil.equals(code, "0")) {
                // Playback is stopped on the calling thread before the error dialog is shown.
                if(player != null && player.isPlaying())
                    player.stop();
                dialogDRMError(message);
            }
        } catch(JSONException e) {
        }
    }

    /**
     * Returns true only for JSON whose code is exactly "1". Blank text, invalid JSON or a missing
     * code all give false.
     */
    private boolean parseLMSResponse(String response) {
        if (StringUtil.isNotBlank(response)) {
            try {
                JSONObject jsonRes = new JSONObject(response);
                String code = jsonRes.has("code") ? jsonRes.getString("code") : null;

                if (!StringUtil.equals(code, "1"))
                    return false;
            } catch (JSONException e) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private void saveLMSInfoToLocalDB(long duration, long currentTime, long studyTime, long maxTime) {
        // Progress is stored locally only for local play of a file with a fileID.
        if(mLocalPlay) {
            if (StringUtil.isNotBlank(data.fileID)) {
                // Example: 30000 of 120000 ms gives 25. If duration is 0, a nonzero currentTime
                // becomes Integer.MAX_VALUE and a zero currentTime becomes 0.
                int studyPercent = (int) ((float) currentTime / (float) duration * 100f);
                if (mUseMaxTime)
                    cb.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), Long.toString(maxTime), studyPercent);
                else
                    cb.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), null, studyPercent);
            }
        }
    }

    private void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getApplicationContext()))
            return;

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            // Skipped entirely when capture is allowed. The first check runs after 3 s, then every
            // 3 s.
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    private void startStudyTimer() {
        // mPlaying is set even when the timer already exists. Only one Timer is ever created.
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            // A cancelled Timer cannot be rescheduled, so the field is cleared for startStudyTimer
            // to create a new one. mPlaying is left as it was.
            timerTimes = null;
        }
    }
}
