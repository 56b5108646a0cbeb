package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    private static ZonePlayerData data;      // data 에는 파일 재생 관련 정보 + 북마크 정보가 들어있음

    private TextView mRate;
    private int mCurrentSize = 0;
    private int mVideoWidth, mVideoHeight;
    private float mCurrentRateMax;
    private float mCurrentPlayRate;

    private boolean mLocalPlay;
    private boolean mUseMaxTime;            // 재생한 영상에 대한 최대 시간 저장 여부

    // video surface
    private float resizeScale;

    private double resizeWidth;

    private double resizeHeight;

    // receivers
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private AudioManager mAudioManager;
    private int restoreVolume;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    // contents database
    private ContentsDatabase2 cb;

    SimpleExoPlayer player;
    private FrameLayout surfaceFrame;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private ProgressBar mLoading;
    private Handler mAsyncTaskHandler;


    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {

                    // A missing state extra counts as unplugged. When plugged, playback is paused
                    // before the Miracast dialog is shown.
                    boolean plugged = intent.getBooleanExtra("state", false);
                    if (plugged) {
                        if (player != null && player.getPlayWhenReady())
                            pausePlay();

                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                int state = intent.getIntExtra("state", 0);
                if (action != null) {
                    if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                        // A nonzero state means a headset was plugged in, which resumes playback.
                        // Unplugging is handled through ACTION_AUDIO_BECOMING_NOISY, which pauses.
                        if (state != 0) {
                            if (player != null && !player.getPlayWhenReady())
                                player.setPlayWhenReady(true);
                        }
                    } else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        if (player != null && player.getPlayWhenReady())
                            player.setPlayWhenReady(false);
                    }
                }
            }
        }
    }

    private void changeSurfaceSize() {
        // get screen size
        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight();
        double dw = screenWidth;
        double dh = screenHeight;

        Configuration configuration = getResources().getConfiguration();
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // The decor view size is compared with the configured orientation, and width and height
        // are swapped when they disagree, so dw is always the horizontal extent for the current
        // orientation. For example, portrait with a reported 1920x1080 becomes dw=1080, dh=1920.
        if (screenWidth > screenHeight && isPortrait || screenWidth < screenHeight && !isPortrait) {
            double tmp = dw;
            dw = dh;
            dh = tmp;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        // Only 0, 1, 2, 4, 5 and 6 are handled. Any other value, such as 3, leaves dw and dh at
        // the screen size.
        switch (mCurrentSize) {
            case 0:     // best fit
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 1:     // fit horizontal
                dh = dw / ar;
                break;
            case 2:     // fit vertical
                dw = dh * ar;
                break;
            case 4:     // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 5:     // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Uses the raw video pixel size, which can be larger than the screen.
            case 6:     // original
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        // Kept so changeSurfaceScale can scale from the last fitted size.
        resizeWidth = dw;
        resizeHeight = dh;

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = this.surfaceHolder;
        FrameLayout surfaceFrame = this.surfaceFrame;

        // The buffer stays at the video resolution. Only the view's layout size changes, so the
        // view does the scaling.
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        surface.setLayoutParams(lp);

        lp = surfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
        surfaceFrame.invalidate();
    }

    @SuppressWarnings("unused")
    private void changeSurfaceScale() {
        // Scales the size last stored by changeSurfaceSize, e.g. 607.5 * 1.5 = 911.25, laid out as
        // 912. Before any changeSurfaceSize call both sizes are 0.
        double dw = resizeWidth * resizeScale;
        double dh = resizeHeight * resizeScale;
        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = surface.getHolder();
        FrameLayout surfaceFrame = this.surfaceFrame;

        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        surface.setLayoutParams(lp);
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

    private void setRateDelta(boolean plus) {
        if (plus) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }
        // Reparses the formatted rate so repeated 0.1f steps do not build up float error such as
        // 1.3000001.
        mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));    // 소수점 1 자리 테스트

        // The allowed range is 0.5 up to mCurrentRateMax inclusive. Out of range, the step is
        // undone and the player and label are left as they were.
        if (!(mCurrentPlayRate >= 0.5f && mCurrentRateMax >= mCurrentPlayRate)) {
            if (plus) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
            return;
        }

        // The label changes only when setPlaybackParams did not throw.
        try {
            setPlaybackParams(mCurrentPlayRate);
            mRate.setText("X " + String.format("%s", mCurrentPlayRate));
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    private void resetRate() {
        try {
            mCurrentPlayRate = 1.0f;
            setPlaybackParams(mCurrentPlayRate);
            mRate.setText("X 1.0");
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    private void mediaRouterAddCallback(boolean addFlag) {
        // RouteInfo.getPresentationDisplay needs API 17, so the MediaRouter handling is skipped
        // below that.
        if (Build.VERSION.SDK_INT < 17)
            return;

        if (mMediaRouter != null) {
            if (addFlag)
                mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            else
                mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    private void startNetworkStateReceiver() {
        // Guards against registering twice. The receiver is not registered when data network use
        // is allowed or for download playback.
        if (netStateReceiver != null)
            return;

        // 인터넷 사용 허락할 경우 네트워크 감지 안하도록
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
     * Checks the same settings as startNetworkStateReceiver before unregistering.
     */
    private void stopNetworkStateReceiver() {
        // 인터넷 사용 허락할 경우 네트워크 감지 안하도록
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

        // 설정에서 끄도록 되어 있으면 감지안함
        if (!ConfigurationManager.getHeadsetDetect(getApplicationContext()))
            return;

        IntentFilter filter = new IntentFilter();
        // Maximum priority asks for this receiver to run ahead of lower-priority receivers of the
        // same broadcasts.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        headsetReceiver = new HeadsetStateReceiver();
        registerReceiver(headsetReceiver, filter);
    }

    private void stopHeadsetStateReceiver() {
        // 설정에서 끄도록 되어 있으면 해제안함
        if (!ConfigurationManager.getHeadsetDetect(getApplicationContext()))
            return;

        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    private void startHDMIReceiver() {
        if (hdmiReceiver != null)
            return;

        // 미라캐스트를 허락한 경우엔 감지안함
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
        hdmiReceiver = new HDMIPluggedReceiver();
        registerReceiver(hdmiReceiver, filter);
    }

    private void stopHDMIReceiver() {
        // 미라캐스트를 허락한 경우엔 해제안함
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    private void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17)
            return;

        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        // 미라캐스트를 허락한 경우엔 여기서 안타도록
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            // The route already selected is checked at start, so a presentation display attached
            // before this activity opened is caught, not only later changes.
            if (route.getPresentationDisplay() != null) {
                // stop(true) also resets the player, so playback does not just pause here as it
                // does for HDMI.
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);

                dialogMiracastDetect();
            }
        }

        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                if (info.getPresentationDisplay() != null) {
                    if (player != null && player.getPlayWhenReady())
                        player.stop(true);

                    dialogMiracastDetect();
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < 17)
            return;

        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        // 미라캐스트를 허락한 경우엔 여기서 안타도록
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        if (mMediaRouter != null)
            mMediaRouter.removeCallback(null);
    }

    /**
     * The volume is saved only when the restore setting is on, the same condition
     * restoreHardwareSettings checks before writing it back.
     */
    private void getHardwareSettings() {
        // 하드웨어 세팅 저장여부
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()))
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void restoreHardwareSettings() {
        // 하드웨어 세팅을 저장한 경우에만 복구하도록
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()))
            if (mAudioManager != null)
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
    }

    private void saveLatestInfo(long totalTime, long currentTime) {
        if (data == null)
            return;

        // Converts milliseconds to whole seconds, e.g. 125900 ms is stored as "125".
        data.durationTime = Long.toString(totalTime / 1000);
        data.playCurTime = Long.toString(currentTime / 1000);
        cb.addLatestInfo(data);
    }

    /**
     * Joins bookmark start times with commas, skipping null entries and blank times, e.g. "10,25".
     * data must be non-null here.
     */
    private String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkData bq : data.arrayListBookmark) {
            if (bq == null)
                continue;

            if (!StringUtil.isNotBlank(bq.startTime))
                continue;

            if (sb.length() > 0)
                sb.append(",");
            try {
                sb.append(bq.startTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when data is null or userID or drmURL is blank.
     */
    private String makeDRMURL(ZonePlayerData data) {
        String ret = null;
        if (data == null)
            return ret;

        if (!StringUtil.isNotBlank(data.userID))
            return ret;

        if (!StringUtil.isNotBlank(data.drmURL))
            return ret;
        // If drmURL already holds a query string, the parameters are appended with '&' instead of
        // starting a new one with '?'.
        String additionalQuery = "?";
        if (data.drmURL.contains("?"))
            additionalQuery = "&";

        String drmId = "";
        if (StringUtil.isNotBlank(data.drmID))
            try {
                // drmID is percent-encoded as UTF-8 but extInfo as EUC-KR. If the charset is
                // unsupported, the raw value is used.
                drmId = URLEncoder.encode(data.drmID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                drmId = data.drmID;
            }

        String extId = "";
        if (StringUtil.isNotBlank(data.extInfo)) {
            try {
                extId = URLEncoder.encode(data.extInfo, "EUC-KR");
            } catch (UnsupportedEncodingException e) {
                extId = data.extInfo;
            }
        }

        StringBuilder sb = new StringBuilder()
                .append(data.drmURL)
                .append(additionalQuery)
                .append("siteid").append("=").append(data.siteID)
                .append("&")
                .append("drmauthid").append("=").append(drmId)
                .append("&")
                .append("userid").append("=").append(data.userID)
                .append("&")
                .append("extinfo").append("=").append(extId)
                .append("&")
                .append("deviceinfo").append("=").append(Lib.getAndroidID(getApplicationContext()))
                .append("&")
                .append("devicemodel").append("=").append(Lib.getModelName())
                .append("&")
                .append("os").append("=").append("android")
                .append("&")
                .append("status").append("=").append("1")
                .append("&")
                .append("mode").append("=").append(mLocalPlay ? "DRM" : "STREAMING");
        ret = sb.toString();

        return ret;
    }

    private void parseAuthPlainResponse(String response) {
        if (response == null)
            return;
        // Only a trimmed "0" counts as a failed authorization. The toast is posted to the handler,
        // while finishActivity runs on the calling thread.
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

    private void parseAuthResponse(JSONObject obj) {
        if (obj == null)
            return;

        try {
            // With these defaults, a response without "code" is treated as success, and one
            // without "message" shows the generic failure text.
            String code = "1";
            String msg = getResources().getString(R.string.toast_fail_auth_user);

            if (obj.has("code"))
                code = obj.getString("code");
            if (obj.has("message"))
                msg = obj.getString("message");

            if (StringUtil.equals(code, "0")) {
                final String toastMsg = msg;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(toastMsg);
                    }
                });

                finishActivity();
            }
        } catch (JSONException e) {
            Lib.log("auth response json fail: " + obj.toString());
        }
    }

    private void parseDRMPlainResponse(String response) {
        // 0 이면 DRM 허락 안됨
        if (StringUtil.equals(response, "0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject obj) {
        if (obj == null)
            return;

        try {
            // A missing code stays null and does not count as a denial. Only "0" stops playback
            // and shows the DRM error.
            String code = null;
            String msg = null;

            if (obj.has("code"))
                code = obj.getString("code");
            if (obj.has("message"))
                msg = obj.getString("message");

            if (StringUtil.equals(code, "0")) {
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);
                dialogDRMError(msg);
            }
        } catch (JSONException e) {
            // ignored
        }
    }

    /**
     * Returns true only for a JSON body whose "code" is "1". Blank, non-JSON or code-less
     * responses return false.
     */
    private boolean parseLMSResponse(String response) {
        if (StringUtil.isNotBlank(response)) {
            try {
                JSONObject obj = new JSONObject(response);
                String code = null;
                if (obj.has("code"))
                    code = obj.getString("code");
                return StringUtil.equals(code, "1");
            } catch (JSONException js) {
                return false;
            }
        }
        return false;
    }

    private void saveLMSInfoToLocalDB(long totalTime, long currentTime, long maxTime, long saveTime) {
        // Progress is stored only for local playback of a file with a non-blank fileID.
        if (!mLocalPlay)
            return;

        if (!StringUtil.isNotBlank(data.fileID))
            return;

        // The percentage is truncated, e.g. 299 s of 600 s gives 49.
        int studyRate = (int) ((float) currentTime / (float) totalTime * 100);

        // saveTime is stored only when the maximum-time option is on. Otherwise null is passed in
        // its place.
        if (mUseMaxTime)
            cb.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(maxTime), Long.toString(saveTime), studyRate);
        else
            cb.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(maxTime), null, studyRate);
    }

}
