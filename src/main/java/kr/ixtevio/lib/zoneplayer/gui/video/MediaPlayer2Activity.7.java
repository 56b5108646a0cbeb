package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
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
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * Full-screen video player screen that shows its own dialogs, tracks how long the user has
 * watched, keeps bookmarks and can cap how far forward the user may seek.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /* display variables */
    private boolean mPlaying;

    /* timer variables */
    private long mMaxTime;
    private boolean mUseMaxTime;
    private Timer mTimerRateTime;
    private long mStudyTime;

    /* skip seconds */
    private int mSkipTime;

    /* auth manager */
    private NetworkManager authMgr;

    /* data */
    private static ZonePlayerData data;
    private BookmarkSimpleList mBookmarkSimpleList;

    /* view variables */
    private View mBookmarkList;
    private View mMore;
    private StrokeTextView mTime;
    private ImageView mPlayPause;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwBookmark;
    private BookmarkAdapter mBookmarkAdapter;

    /* player */
    private MediaPlayer player;

    /* network */
    private boolean mNetworkChangeAlert;

    /* dialogs */
    private PlayerDialog dialog;
    private boolean mPlayCompleteDialog;
    boolean isViewDialog;
    private boolean isViewMiracastAlert;
    private boolean isViewCaptureAlert;

    /* local play */
    private ContentsDatabase2 cb;
    private boolean mLocalPlay;

    /* asynctask 제어 */
    private Handler mAsyncTaskHandler;
    protected Dialog mBrightnessDialog;
    protected ProgressBar mDialogBrightnessProgressBar;
    protected TextView mDialogBrightnessTextView;
    protected ImageView mDialogBrightnessImageView;
    protected Dialog mVolumeDialog;
    protected ProgressBar mDialogVolumeProgressBar;
    protected TextView mDialogVolumeTextView;
    protected ImageView mDialogVolumeImageView;
    protected Dialog mProgressDialog;
    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogIcon;

    private final Handler mMediaPlayerHandler;

    /**
     * Runs every 400 ms on the Timer's own thread, not the UI thread. Each tick adds 0.4 s of wall
     * time to mNormalTime and 0.4 s scaled by mCurrentPlayRate to mRateTime. For example, at rate
     * 1.5, 25 ticks (10 s) add 10 to mNormalTime and 15 to mRateTime.
     */
    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Time is counted only while playing and neither finished nor paused, so stalls and
            // dialogs do not add to either total.
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += 0.4f;
                data.mRateTime += (0.4f * mCurrentPlayRate);
            }
        }
    }

    private void startAuth(String authURL, String siteID, String userID, String pID, String deviceID, String mrl, long firstValue, long secondValue) {
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authURL, siteID, userID, pID, deviceID, mrl, this, firstValue, secondValue);
    }

    private void stopAuth() {
        if (authMgr != null) {
            authMgr.stopAuth();
            // The end-of-auth report is sent with the current data fields and the device ID.
            // Clearing authMgr afterwards means repeat calls send it only once.
            authMgr.sendAuthEnd(data.authURL, data.siteID, data.userID, data.pID,
                    Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    private void dialogFinishDialog() {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogPlayContinue(String playTime) {
        if (isFinishing())
            return;

        isViewDialog = true;
        dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), playTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int customErrorCode) {
        if (isFinishing())
            return;
        dialog = PlayerDialog.getInstance(4, customErrorCode, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int customErrorCode, String customMessage) {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(4, customErrorCode, customMessage, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkWarning() {
        if (isFinishing())
            return;
        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkChangeAlert() {
        if (isFinishing())
            return;

        // The network-change alert is shown once; later changes are ignored while the flag is set.
        if (!mNetworkChangeAlert) {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    private void dialogMediaError() {
        if (isFinishing())
            return;
        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogMiracastDetect(){

        // The flag is checked before isFinishing, and playback is paused before the dialog
        // appears, so the alert shows once and the video stays halted behind it.
        if(isViewMiracastAlert)
            return;

        if (isFinishing())
            return;

        pausePlay();

        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewMiracastAlert = true;
    }

    private void dialogCaptureDetect(){

        if(isViewCaptureAlert)
            return;

        if (isFinishing())
            return;

        pausePlay();

        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewCaptureAlert = true;
    }

    private void dialogDRMError(String errorMsg) {
        if (isFinishing())
            return;

        // Playback is paused first. A blank message falls back to the default DRM error text, and
        // DRM reporting is stopped after the dialog is shown.
        pausePlay();
        if (StringUtil.isNotBlank(errorMsg)) {
            dialog = PlayerDialog.getInstance(21, 0, errorMsg, this);
        } else {
            dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);
        }
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        stopDRMSend();
    }

    private void dialogEndReached() {

        // Timers are stopped before the isFinishing check, so the counters halt even when no
        // dialog can be shown.
        stopAllTimerScheduler("end");

        if (isFinishing()) {
            return;
        }

        // The completion dialog is shown at most once while mPlayCompleteDialog stays set.
        if (!mPlayCompleteDialog) {
            dialog = PlayerDialog.getInstance(3, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mPlayCompleteDialog = true;
        }
    }

    private void dialogUpdateAlert()  {
        if (isFinishing())
            return;
        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogOverlayPermission() {
        if (isFinishing())
            return;
        dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogDecoderSetting() {
        if (isFinishing())
            return;

        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    void dialogUseTimeLimit(String message) {
        if (isFinishing())
            return;
        pausePlay();
        // A blank message falls back to the default usage-limit text.
        dialog = PlayerDialog.getInstance(43, -1, StringUtil.isBlank(message) ? getString(R.string.dialog_use_time_limit) : message, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogSkipSetting() {
        if (isFinishing())
            return;

        EditTextDialog.getInstance(2, mSkipSettingListener)
                .show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private void dialogRotationSetting() {
        if (isFinishing())
            return;

        SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private void setRotation(int rotation) {
        // Only 0, 1 and 2 are handled. Any other value leaves the current orientation unchanged.
        switch (rotation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    private void initList(ArrayList<BookmarkData> bookmarkDatas, ArrayList<IndexData> indexDatas) {

        // The list is cleared first so repeat calls replace the entries instead of adding to them.
        mBookmarkSimpleList.clear();

        if (bookmarkDatas.size() > 0) {
            for (BookmarkData data : bookmarkDatas) {
                // A bad entry is skipped on its own, and the rest of the list still loads.
                // bookmarkDatas must not be null.
                try {
                    mBookmarkSimpleList.add(data);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addBookmark() {

        // The cap of 20 is checked before anything is added.
        if (mBookmarkSimpleList.size() == 20) {
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }

        long playTime = player.getCurrentPosition();
        BookmarkData bookmark = new BookmarkData();
        bookmark.title = getResources().getString(R.string.bookmark);
        // The start time is stored as whole seconds. For example, 125,400 ms is stored as "125".
        bookmark.startTime = Long.toString(playTime / 1000);
        bookmark.flag = "1";

        if( data != null ) {
            data.arrayListBookmark.add(bookmark);
        }

        // A false return means the bookmark is already in the list, and the user is told so.
        if (mBookmarkSimpleList.add(bookmark)) {
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            if (mLocalPlay) {
                // Only local files are stored in the database. A non-numeric fileID skips the
                // database write but keeps the bookmark in memory.
                try {
                    cb.addBookmarkData(Integer.parseInt(data.fileID), bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    private void deleteBookmark(int position, BookmarkData bookmark) {
        if( data != null ) {
            data.arrayListBookmark.remove(bookmark);
        }
        mBookmarkSimpleList.remove(bookmark);
        if (mLocalPlay) {
            try {
                cb.deleteBookmarkData(Integer.parseInt(data.fileID), bookmark);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        mBookmarkAdapter.notifyDataSetChanged();
    }

    private void toggleShowMoreMenu() {
        if(mPwMoreMenu == null) {
            return;
        }
        if(mPwMoreMenu.isShowing()) {
            mPwMoreMenu.dismiss();
        } else {
            mPwMoreMenu.showAsDropDown(mMore);
        }
    }

    private void toggleShowBookmarkPopup() {
        if(mPwBookmark == null) {
            return;
        }
        if(mPwBookmark.isShowing()) {
            mPwBookmark.dismiss();
        } else {
            mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
        }
    }

    private void resumePlay() {
        if (player != null && !player.isPlaying()) {

            // mPlaying is set before start() so the rate timer begins counting. The isPlaying
            // guard stops the icon animation from replaying.
            mPlaying = true;
            player.start();

            // View updates are posted through the handler rather than run here.
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopLoadingAnimation();
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();

                }
            });
        }
    }

    private void pausePlay() {
        if (player != null && player.isPlaying()) {

            // mPlaying is cleared so the rate timer stops counting while paused.
            mPlaying = false;
            player.pause();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();

                }
            });
        }
    }

    private void fastRewind() {

        int currentTime = player.getCurrentPosition();
        long time = 0;

        // mSkipTime is in seconds. The result is clamped at 0. For example, at 3,000 ms with a 10
        // s skip, -7,000 becomes 0.
        currentTime = currentTime - mSkipTime * 1000;

        time = currentTime < 0 ? 0 : currentTime;

        seekTo(time);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(time));

    }

    private void fastForward() {

        int currentTime = player.getCurrentPosition();
        long time = 0;

        currentTime = currentTime + mSkipTime * 1000;

        // mMaxTime is in milliseconds. For example, with a 60 s cap, at 55,000 ms plus a 10 s
        // skip, 65,000 is held at 60,000 and a toast is shown. Without a cap there is no upper
        // bound here.
        if (mUseMaxTime) {
            if (currentTime > mMaxTime) {
                time = mMaxTime;
                seekTo((int) time);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                time = currentTime;
                seekTo(time);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(time));
            }
        } else {
            time = currentTime;
            seekTo(time);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(time));
        }

    }

    private void updateStore() {

        // The activity is finished before the store page opens. The package name is appended to
        // the store URL.
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));

    }

    private void setMaxTime(String time) {
        mUseMaxTime = true;
        try {
            // The string is read as seconds and stored as milliseconds. A non-numeric value leaves
            // the cap on at 0 ms, so fast-forward is held at the start.
            mMaxTime = Long.parseLong(time) * 1000;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private Toast mToast;
    private void toast(String msg) {
        // The previous toast is cancelled so quick repeat actions do not queue a backlog of
        // messages.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(MediaPlayer2Activity.this, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String siteURL) {

        Uri uri = Uri.parse(siteURL);
        HashMap<String, String> header = new HashMap<>();
        header.put("player", "zoneplayer");

        try {

            // setDataSource is only valid in the MediaPlayer Idle state, and reset() returns the
            // player there from any state.
            player.reset();

            // The header is sent with the HTTP request for the stream.
            player.setDataSource(getApplicationContext(), uri, header);
            // prepareAsync returns at once; playback may start only after the prepared callback.
            // An IOException is only logged, and subtitle loading still starts.
            player.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
        setSubtitlesBundles2();
    }

    public String parseEncodedURL(String uri) {
        // Characters in the allow-list, including '%', stay unescaped, so existing escapes and URL
        // delimiters are kept. Spaces and other characters are escaped. For example, "a b/c"
        // becomes "a%20b/c".
        return Uri.encode( uri, "@#&=*+-_.,:!?()/~'%");
    }

    private int getNormalTime() {
        // The float seconds are truncated, not rounded. For example, 12.8 becomes 12.
        return (int)data.mNormalTime;
    }

    private int getRateTime() {
        return (int)data.mRateTime;
    }

    public void showOverlayPermissionWindow() {
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        // Request code 9999 is how the result of the permission screen is recognised when it
        // returns.
        startActivityForResult(myIntent, 9999);
    }

    private void startRateTimer() {
        // Any running timer is cancelled first so only one task ticks. Two timers would double
        // both counters.
        stopRateTimer();
        if(mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            // With a start delay of 0, the first 0.4 s is added at once when the timer starts.
            mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
        }
    }

    private void stopRateTimer() {
        if(mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    boolean isUseTimeLimit() {
        // A limit of 0 or less turns the check off. Otherwise it is true only when mStudyTime / 60
        // is strictly greater than the limit. For example, a limit of 30 with mStudyTime 1,860
        // gives 31 > 30, which is true.
        return data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60f;
    }

    public void setSubtitlesBundles2() {
        // The task runs on the thread pool rather than the default serial executor, so it does not
        // wait behind other AsyncTasks.
        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private String getMediaInfo() {
        return player.getVideoWidth() + " x " + player.getVideoHeight();
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext())+" "+Lib.getAppVersionName(getApplicationContext())+" ";
    }

    private void showBrightnessDialog(int percent, int duration) {

        // The dialog is inflated once and reused. Later calls only refresh the text and progress.
        if (mBrightnessDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = ((ImageView) localView.findViewById(R.id.brightness_image_tip));
            mDialogBrightnessTextView = ((TextView) localView.findViewById(R.id.tv_brightness));
            mDialogBrightnessProgressBar = ((ProgressBar) localView.findViewById(R.id.brightness_progressbar));
            mBrightnessDialog = createDialogWithView(localView);
        }
        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }

        // The value is clamped to 0..100 before display.
        if (percent > 100)
            percent = 100;
        else if (percent < 0)
            percent = 0;

        mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);

        mDialogBrightnessTextView.setText(percent + "%");
        mDialogBrightnessProgressBar.setProgress(percent);

        // message 4 dismisses the overlay dialogs after the given delay
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null) {
            mBrightnessDialog.dismiss();
        }
    }

    private void showVolumeDialog(int percent, int duration) {

        if (mVolumeDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = ((ImageView) localView.findViewById(R.id.volume_image_tip));
            mDialogVolumeTextView = ((TextView) localView.findViewById(R.id.tv_volume));
            mDialogVolumeProgressBar = ((ProgressBar) localView.findViewById(R.id.volume_progressbar));
            mVolumeDialog = createDialogWithView(localView);
        }
        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }

        // The icon is chosen before clamping, so any value of 0 or less shows the muted icon.
        if (percent <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }

        if (percent > 100)
            percent = 100;
        else if (percent < 0)
            percent = 0;

        mDialogVolumeTextView.setText(percent + "%");
        mDialogVolumeProgressBar.setProgress(percent);

        // Re-arming message 4 pushes back the auto-dismiss on each update.
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void showProgressDialog(float delta, String currentTime, String newPosition, int duration) {

        if (mProgressDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = ((TextView) localView.findViewById(R.id.tv_current));
            mDialogSeekTime = ((TextView) localView.findViewById(R.id.tv_seek));
            mDialogIcon = ((ImageView) localView.findViewById(R.id.duration_image_tip));
            mProgressDialog = createDialogWithView(localView);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mDialogSeekTime.setText(newPosition);
        mDialogCurrentTime.setText(currentTime);
        // A delta of exactly 0 shows the rewind icon.
        if (delta > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public Dialog createDialogWithView(View localView) {
        Dialog dialog = new Dialog(this, R.style.dialog_control);
        dialog.setContentView(localView);
        Window dialogWindow = dialog.getWindow();
        // The overlay takes no focus and no touches, so swipe gestures keep reaching the activity
        // underneath.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    private final SingleChoiceDialogListener mDecoderSettingListener;

    private final EditTextDialogListener mSkipSettingListener;

    private final SingleChoiceDialogListener mRotationSettingListener;

    public void onRateUp(View view) {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown(View view) {
        setRateDelta(false);
        showOverlay();
    }

    public void onRotate(View view) {
        int rotation = ConfigurationManager.getRotation(getApplicationContext());
        // Toggles between 1 (landscape) and 2 (portrait). Unspecified (0) goes to landscape, and
        // any value other than 0 or 2 goes to portrait.
        int orientation = (rotation == 0 || rotation == 2) ? 1 : 2;
        ConfigurationManager.setRotation(getApplicationContext(), orientation);
        setRotation( orientation );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity is consumed.
        return true;
    }
}
