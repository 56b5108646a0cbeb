package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * Full-screen video player activity built on ExoPlayer, with gesture dialogs for brightness,
 * volume and seeking, adjustable playback rate, and tracking of watched time.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so every instance of this activity reads and writes the same player data.
     */
    private static ZonePlayerData data;

    protected ImageView mDialogBrightnessImageView;
    protected TextView mDialogBrightnessTextView;
    protected ProgressBar mDialogBrightnessProgressBar;

    protected ImageView mDialogVolumeImageView;
    protected TextView mDialogVolumeTextView;
    protected ProgressBar mDialogVolumeProgressBar;

    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogIcon;

    protected Dialog mBrightnessDialog;
    protected Dialog mVolumeDialog;
    protected Dialog mProgressDialog;

    private TextView mRate;
    private float mCurrentPlayRate;
    private StrokeTextView mTitle;
    private StrokeTextView mTime;
    private int mSkipTime;
    private boolean mUseMaxTime;
    private long mMaxTime;
    private ImageView mPlayPause;
    private View mBookmarkList;
    private PopupWindow mPwBookmark;
    SimpleExoPlayer player;

    private boolean mPlaying;
    private boolean mPaused;
    private long mStudyTime;

    private Timer mTimerRateTime;
    private Handler mAsyncTaskHandler;

    private Toast mToast;

    private String mCurrentSourceURL;
    private boolean mLocalPlay;

    MediaSource mediaSource;

    private class RateTimerTask extends TimerTask {

        @Override
        public void run() {
            // Each tick counts only while actually playing. Normal time gains 0.4 s per tick, and
            // rate time gains 0.4 s times the rate. At rate 1.5, ten ticks add 4.0 to normal time
            // and 6.0 to rate time.
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += 0.4f;
                data.mRateTime += 0.4f * mCurrentPlayRate;
            }
        }
    }

    private final Handler mMediaPlayerHandler;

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
        // Acts only if the player is not already set to play, so repeated calls do not replay the
        // icon animation.
        if (player != null && !player.getPlayWhenReady()) {
            mPlaying = true;
            player.setPlayWhenReady(true);

            // The UI change is posted to the handler. Animated morph icons are used on API 23 and
            // above, and static icons below that.
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopLoadingAnimation();
                    if (Build.VERSION.SDK_INT >= 23) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                }
            });
        }
    }
    private void pausePlay() {
        if (player == null)
            return;

        if (player.getPlayWhenReady()) {
            mPlaying = false;
            player.setPlayWhenReady(false);

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 23) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                }
            });
        }
    }

    private void fastRewind() {
        // mSkipTime is in seconds. Rewinding 10 s from 3000 ms gives -7000, which is clamped to 0.
        long position = (int)(player.getCurrentPosition() - (mSkipTime * 1000));
        if (position < 0)
            position = 0;
        seekTo(position);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(position));
    }

    private void fastForward() {
        long position = (int)(player.getCurrentPosition() + (mSkipTime * 1000));
        // With a max time set, a forward skip past it lands exactly on the max and shows a toast,
        // without refreshing the overlay or time text.
        if (mUseMaxTime) {
            if (position > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            }
            else {
                seekTo(position);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(position));
            }
        }
        else {
            seekTo(position);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(position));
        }
    }

    private void updateStore() {
        // The activity is finished before the store page opens. The URL is the store prefix
        // resource followed by this package name.
        finishActivity();
        // 구글 마켓으로 이동
        String marketUrl = getResources().getString(R.string.url_play_store)+getPackageName();
        Uri marketUri = Uri.parse(marketUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        startActivity(intent);
    }

    private void setMaxTime(String time) {
        mUseMaxTime = true;
        try {
            // progressTime is in seconds and is stored in ms. If it is not numeric, the max
            // becomes 0 while mUseMaxTime stays true, so any forward skip lands at 0.
            mMaxTime = Long.parseLong(time) * 1000;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() { mUseMaxTime = false; }

    private void toast(String message) {
        // Cancelling the previous toast makes rapid messages replace one another instead of
        // queueing.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String mrl) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);

        MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mrl));
        this.mediaSource = videoSource;
        player.prepare(this.mediaSource);
        // Starts from the beginning, with no rate or seek applied.
        player.setPlayWhenReady(true);

        setSubtitlesBundles2();
    }

    // 재생 속도를 적용하고 지정 위치(ms)로 이동한 뒤, 일시 정지 상태였다면 멈춘 채로 둔다
    private void setPlayReady(String mrl, long seekTo) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);

        MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mrl));
        this.mediaSource = videoSource;
        player.prepare(this.mediaSource);

        mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));

        // Rate 1.0 is the player default, so only other rates need to be applied.
        if (mCurrentPlayRate != 1.0f) {
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A resume position of 0 always starts playing. A positive position starts playing only if
        // the activity was not paused; otherwise it stays stopped and shows the play icon.
        if (seekTo > 0) {
            player.seekTo(seekTo);
            if (!mPaused) {
                player.setPlayWhenReady(true);
            }
            else {
                stopLoadingAnimation();
                if (Build.VERSION.SDK_INT >= 23) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_play);
                }
            }
        }
        else {
            player.setPlayWhenReady(true);
        }
        // Cleared after use, so the paused state applies only to this one preparation.
        mPaused = false;

        setSubtitlesBundles2();
    }

    public String parseEncodedURL(String sURL) {
        // Characters in the allowed list, including '%', are left as they are, so sequences that
        // are already escaped are not escaped twice. For example, "a b.mp4" becomes "a%20b.mp4".
        String encodedURL = Uri.encode(sURL, "@#&=*+-_.,:!?()/~'%");
        return encodedURL;
    }

    private int getNormalTime() {
        // The float is truncated, so 12.8 s reports 12.
        return (int)data.mNormalTime;
    }

    private int getRateTime() {
        return (int)data.mRateTime;
    }

    public void showOverlayPermissionWindow() {
        // 오버레이 퍼미션(동의) 얻기
        startActivityForResult(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())), 9999);
    }

    private void startRateTimer() {
        // Stopping first leaves at most one timer running, so the null check below always passes.
        stopRateTimer();

        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            // The 400 ms period matches the 0.4 increments in RateTimerTask. A different period
            // would make the counters drift from real time.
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
        // A limit of zero or less means no limit. Otherwise the limit is compared with mStudyTime
        // / 60. For example, mStudyTime 7200 gives 120, so a limit of 100 returns true.
        return (data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60.0f);
    }

    public void setSubtitlesBundles2() {
        // Each call starts a new task on the shared thread pool, so subtitle loading stays off the
        // UI thread.
        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getMediaInfo() {
        return String.valueOf(player.getVideoFormat().width) + " x " + player.getVideoFormat().height;
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }

    private void setZonePlayerData() {
        if (data != null) {
            mLocalPlay = isDownloadPlay();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StringUtil.isNotBlank(data.playTitle)) {
                        mTitle.setText(data.playTitle);
                    }
                }
            });

            // The URL is encoded before the version check, so it is set even when the update
            // dialog returns early.
            mCurrentSourceURL = parseEncodedURL(data.mrl);

            if (StringUtil.isNotBlank(data.reqVersion)) {
                // An outdated app version shows the update dialog and skips the study time and max
                // time setup.
                if (Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                    dialogUpdateAlert();
                    return;
                }
            }

            long studytime = 0;
            if (StringUtil.isNotBlank(data.studyTime)) {
                try {
                    studytime = Long.parseLong(data.studyTime);
                } catch (NumberFormatException e) {
                    studytime = 0;
                }
            }
            mStudyTime = studytime;

            if (StringUtil.isNotBlank(data.progressTime)) {
                setMaxTime(data.progressTime);
            }
            else {
                notUseMaxTime();
            }
        }
    }

    private void postSetZonePlayerData() {
        // A blank value or "0" starts from the beginning. Any other value is in seconds: "90"
        // becomes 90000 ms, and the user is asked whether to continue from there.
        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
            long millis = 0;
            try {
                millis = Long.parseLong(data.playCurTime);
            } catch (NumberFormatException e) {
                millis = 0;
            }
            millis = millis * 1000;
            dialogPlayContinue(Lib.millisToString(millis));
        }
        else {
            preparePlayBack(mCurrentSourceURL, String.valueOf(0));
        }
    }

    private void showBrightnessDialog(int brightness, int duration) {
        if (mBrightnessDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = ((ImageView)localView.findViewById(R.id.brightness_image_tip));
            mDialogBrightnessTextView = ((TextView)localView.findViewById(R.id.tv_brightness));
            mDialogBrightnessProgressBar = ((ProgressBar)localView.findViewById(R.id.brightness_progressbar));
            mBrightnessDialog = createDialogWithView(localView);
        }
        if (!mBrightnessDialog.isShowing())
            mBrightnessDialog.show();
        // The value is clamped to 0..100 because it is shown as a percentage and as progress.
        if (brightness > 100)
            brightness = 100;
        else if (brightness < 0)
            brightness = 0;
        mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
        mDialogBrightnessTextView.setText(brightness + "%");
        mDialogBrightnessProgressBar.setProgress(brightness);
        // message 4 hides the gesture dialogs
        mMediaPlayerHandler.removeMessages(4);
        // Re-sending the message restarts the hide delay on every update, so the dialog stays up
        // while the gesture continues.
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null)
            mBrightnessDialog.dismiss();
    }

    private void showVolumeDialog(int volume, int duration) {
        if (mVolumeDialog == null) {
            View localView = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = ((ImageView)localView.findViewById(R.id.volume_image_tip));
            mDialogVolumeTextView = ((TextView)localView.findViewById(R.id.tv_volume));
            mDialogVolumeProgressBar = ((ProgressBar)localView.findViewById(R.id.volume_progressbar));
            mVolumeDialog = createDialogWithView(localView);
        }
        if (!mVolumeDialog.isShowing())
            mVolumeDialog.show();
        // The icon is chosen before clamping, so any value of 0 or less shows the muted icon.
        if (volume <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }
        if (volume > 100)
            volume = 100;
        else if (volume < 0)
            volume = 0;
        mDialogVolumeTextView.setText(volume + "%");
        mDialogVolumeProgressBar.setProgress(volume);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null)
            mVolumeDialog.dismiss();
    }

    private void showProgressDialog(float delta, String current, String duration, int seekTime) {
        if (mProgressDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = ((TextView)localView.findViewById(R.id.tv_current));
            mDialogSeekTime = ((TextView)localView.findViewById(R.id.tv_seek));
            mDialogIcon = ((ImageView)localView.findViewById(R.id.duration_image_tip));
            mProgressDialog = createDialogWithView(localView);
        }
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
        mDialogSeekTime.setText(duration);
        mDialogCurrentTime.setText(current);
        // A delta of zero shows the rewind icon.
        if (delta > 0F)
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        else
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);

        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, seekTime);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    public Dialog createDialogWithView(View paramView){
        Dialog dialog = new Dialog(this, R.style.dialog_control);
        dialog.setContentView(paramView);
        Window window = dialog.getWindow();
        // These are FLAG_NOT_FOCUSABLE, FLAG_NOT_TOUCH_MODAL and FLAG_NOT_TOUCHABLE. The dialog
        // takes no focus or touches, so gestures keep reaching the player underneath.
        window.addFlags(8);
        window.addFlags(32);
        window.addFlags(16);
        // Both dimensions are WRAP_CONTENT.
        window.setLayout(-2, -2);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = Gravity.CENTER;
        window.setAttributes(attrs);
        return dialog;
    }

    public void onRateUp(View v) {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown(View v) {
        setRateDelta(false);
        showOverlay();
    }

    public void onRotate(View v) {
        int rotation = ConfigurationManager.getRotation(getApplicationContext());

        // Rotation values 0 and 2 switch to 1, and any other value switches to 2. The choice is
        // saved before it is applied.
        if (rotation == 0 ||
                rotation  == 2)
            rotation = 1;
        else
            rotation = 2;

        ConfigurationManager.setRotation(getApplicationContext(), rotation);

        setRotation(rotation);
    }

    private void setPlaybackParams(float speed) {
        // Only on API 24 and above, and only for speeds above 1.0. In float, 1.5 becomes about
        // 1.4999999, while values above 2.0 round back to themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && speed > 1.0f)
            speed = speed - 0.0000001f;

        try {
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParameters);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
