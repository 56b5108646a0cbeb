package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import android.content.ActivityNotFoundException;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.MoreBottomSheet;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import androidx.media.session.MediaButtonReceiver;
import org.json.JSONException;
import org.json.JSONObject;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Message;
import android.view.animation.AnimationUtils;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.Display;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import android.net.Uri;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import android.text.Html;
import android.view.Window;
import java.io.File;
import java.util.Iterator;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import android.net.NetworkInfo;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

/**
 * Video player screen built on MediaPlayer and a SurfaceView. It handles touch gestures for seek,
 * volume, brightness and zoom, lock mode, bookmarks, index seeking, subtitles, media buttons and
 * hand-off to the popup player service.
 * <p>
 * Serves as its own dialog, authorization, intent-parsing and headset listener, so those callbacks
 * all land on this instance.
 * <p>
 * AsyncTask and single-argument Html.fromHtml are deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class MediaPlayerActivity
    extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

  /** Pauses playback and warns when an HDMI/Miracast display gets connected. */
  private class HDMIPluggedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent hdmiStatusIntent) {
      if (hdmiStatusIntent != null) {
        final String action = hdmiStatusIntent.getAction();
        // Either HDMI broadcast action is accepted, and only a true "state" extra leads to a pause
        // and the alert; a broadcast with a false or missing state is ignored.
        if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
          final boolean hdmiStatus = hdmiStatusIntent.getBooleanExtra("state", false);
          if (hdmiStatus) {
            if (MediaPlayerActivity.this.player != null && MediaPlayerActivity.this.player.isPlaying()) {
              MediaPlayerActivity.this.pausePlay();
            }
            // dialogMiracastDetect pauses again and shows its dialog only the first time, because
            // it sets isViewMiracastAlert and nothing in this class clears it.
            MediaPlayerActivity.this.dialogMiracastDetect();
          }
        }
      }
    }

  }

  /**
   * Amount added to the normal and rate time counters on every RateTimerTask tick; with a tick
   * every 400 ms, one second of playback is 2.5 ticks of 0.4, which adds 1.0.
   */
  private static final float UNIT_RATE_TIME = 0.4f;
  /**
   * One hour in milliseconds; passed as the overlay timeout while the user drags a seek bar or
   * opens the more menu, so the auto-hide does not fire mid-interaction, and a later
   * showOverlay(8000) brings back the normal delay.
   */
  private static final int OVERLAY_INFINITE = 3600000;
  /**
   * Shares value 1 with OVERLAY_TIMEOUT, so MediaPlayerHandler handles any message with this what
   * as an overlay timeout.
   */
  private static final int FADE_OUT = 1;
  /**
   * Handler message that refreshes the time labels and seek bar; the handler reschedules it while
   * canShowProgress is true.
   */
  private static final int SHOW_PROGRESS = 2;
  /**
   * Sent 500 ms after preparation when playback starts without a resume position.
   */
  private static final int PREPARED = 5;
  /**
   * Sent 1000 ms after preparation when a resume position is pending; its handler seeks to
   * mPlaySeekPosition after starting.
   */
  private static final int PREPARED_SEEK = 6;
  /**
   * Sent by the error listener and when setDataSource throws.
   */
  private static final int PREPARED_ERROR = 7;

  /* Update the buffer loading */
  private static final int BUFFERING_START = 8;
  /**
   * Posted on seek completion; clears mBuffering and the loading spinner that seekTo turned on.
   */
  private static final int BUFFERING_END = 9;

  /**
   * Loads bookmarks and the seek bar range one second after playback starts.
   */
  private static final int INIT_LIST = 11;
  private static final int END_REACHED = 12;
  /**
   * Shares value 13 with SHOW_SUBTITLE, so both name the same handler message.
   */
  private static final int SCHEDULE_SUBTITLE = 13;
  /**
   * Shares value 14 with SHOW_SET_SEEK_TIME, which cancelSchedulePlayAlert removes.
   */
  private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

  /**
   * Handler message that reruns changeSurfaceSize on the main thread; its value 3 is a message id
   * and has nothing to do with SURFACE_FILL, which is a size mode.
   */
  private static final int SURFACE_SIZE = 3;
  /**
   * Size modes kept in mCurrentSize; mRatioListener steps from 0 to 6 and wraps back to 0, and
   * changeSurfaceSize has no case for SURFACE_FILL, so that mode keeps the full screen size.
   */
  private static final int SURFACE_BEST_FIT = 0;
  private static final int SURFACE_FIT_HORIZONTAL = 1;
  private static final int SURFACE_FIT_VERTICAL = 2;
  private static final int SURFACE_FILL = 3;
  private static final int SURFACE_16_9 = 4;
  private static final int SURFACE_4_3 = 5;
  private static final int SURFACE_ORIGINAL = 6;

  /**
   * Tick period of RateTimerTask in milliseconds.
   */
  private static final int PERIOD_RATE_TIME = 400;

  /**
   * Margin in pixels at the top and bottom of the screen; a touch whose down point lies inside it
   * never starts a seek, volume or brightness gesture.
   */
  private static final int SYSTEM_UI = 40;

  /**
   * Distance in pixels a finger must travel before the touch listener decides which gesture it is.
   */
  private static final int THRESHOLD = 80;
  /**
   * Handler message that fades the info text and dismisses the volume, brightness and seek
   * dialogs.
   */
  private static final int FADE_OUT_INFO = 4;
  /**
   * Shares value 10 with REPEAT_PLAY.
   */
  private static final int REPEAT_MODE = 10;

  /**
   * Runs RateTimerTask; replaced on each startRateTimer and cancelled in onPause.
   */
  private Timer mTimerRateTime;

  /** The surface holding the video */
  private SurfaceView surfaceView;
  private SurfaceHolder surfaceHolder;
  private FrameLayout surfaceFrame;

  /**
   * Filled in onResume; its density scales each pinch-zoom step.
   */
  private DisplayMetrics mScreen;
  /**
   * Obtained only when external displays are disallowed; onPause and onResume detach and reattach
   * mMediaRouterCallback on it.
   */
  private MediaRouter mMediaRouter;
  private MediaRouter.SimpleCallback mMediaRouterCallback;

  /**
   * Bookmarks listed in the bookmark popup; addBookmark caps it at 20 entries.
   */
  private BookmarkSimpleList mBookmarkSimpleList;
  private BookmarkAdapter mBookmarkAdapter;
  private SubtitlesLangAdapter mSubtitlesAdapter;

  /**
   * While true, every forward seek is clamped to mMaxTime.
   */
  private boolean mUseMaxTime;
  /**
   * Set once the end-of-play dialog is shown so it is not shown twice; LMSTimerTask2 and
   * DRMTimerTask also skip their work while it is true.
   */
  private boolean mPlayCompleteDialog;

  /**
   * Static, so it outlives this activity: setContentsData can fill it before launch,
   * InitializeAsyncTask replaces it on a fresh ACTION_VIEW start, and the popup hand-off writes
   * the current state into it before starting PopupPlayerService.
   */
  private static ZonePlayerData data;
  /**
   * Holds the content details fetched by RequestContentsAsyncTask.
   */
  private ZonePlayerData tempData;

  /**
   * mShowing tells whether the overlay is visible; while mLocked is true, taps only show or hide
   * the lock button and back presses are ignored.
   */
  private boolean mShowing, mLocked;
  /**
   * mDragging stops the SHOW_PROGRESS loop during a seek bar drag; mBuffering is set by seekTo and
   * cleared on seek completion, and setOverlayProgress skips updates while it is set.
   */
  private boolean mDragging, mBuffering;
  /**
   * mPaused becomes true in onPause and tells loadInitializer and InitializeAsyncTask to resume
   * from the saved position instead of starting over; the timer tasks count only while mPlaying is
   * true and mFinished and mPaused are false.
   */
  private boolean mFinished, mPaused, mPlaying;
  /**
   * mLocalPlay marks a download-play URI and selects local database writes and local subtitle
   * paths; mPlaySeek tells the prepared listener to take the seeking path.
   */
  private boolean mLocalPlay, mPlaySeek;
  private boolean mRepeatMode, mDisplayRemainingTime;

  /** URL of the media to read */
  private String mCurrentSourceURL;

  /**
   * Both in milliseconds; mMaxTime grows to the furthest position reached while mUseMaxTime is
   * set.
   */
  private long mPlaySeekPosition, mMaxTime;
  /**
   * Repeat section bounds in milliseconds; both become -1 when the section is cleared.
   */
  private long mRepeatStart, mRepeatEnd;

  private AudioManager mAudioManager;
  private MediaSessionCompat mMediaSessionCompat;
  private MediaPlayer player;

  /**
   * Layout starts in best-fit mode.
   */
  private int mCurrentSize = SURFACE_BEST_FIT;
  /**
   * Fast forward and rewind step in seconds, kept between 5 and 60 by the skip dialog.
   */
  private int mSkipTime;
  private int mVideoHeight, mVideoWidth;
  /**
   * Last position in milliseconds read by setOverlayProgress; the popup hand-off sends it as the
   * resume point.
   */
  private int mCurrentPosition;
  /**
   * Set when preparation finishes.
   */
  private boolean mPrepared;
  /**
   * Set on the return-from-popup path so that the first seekTo is not pulled back 10 seconds near
   * the end; seekTo clears it on its first call.
   */
  private boolean mReturnToPopup;
  /**
   * Allows only one startSingleLMSSend per load; loadInitializer resets it to false.
   */
  private boolean mLastLMSSend;

  private View mRotation;
  private TextView mTvRotation;

  /**
   * Ticks every second to count study time and track the furthest position.
   */
  private Timer timerTimes;
  /**
   * Sends periodic LMS reports; started from the prepared handler when lmsTime is set.
   */
  private Timer timerLMS;
  /**
   * Polls for the listed processes every three seconds when capture is not allowed.
   */
  private Timer timerDetectCapture;

  private PlayerDialog dialog;
  private HDMIPluggedReceiver hdmiReceiver;
  private HeadsetStateReceiver headsetReceiver;
  private Toast mToast;
  /**
   * Acquired in onResume and released in onPause.
   */
  PowerManager.WakeLock wakeLock;

  private StrokeTextView mTitle;
  private TextView mInfo;
  private StrokeTextView mTime;
  private StrokeTextView mDuration;
  private StrokeTextView mSubtitlesView;
  private StrokeTextView mZoomText;
  private TextView mDecoder;
  private ImageView mPlayPause;
  private RangeSeekBar<Integer> mSeekBar;
  private ImageView mLock;
  private View mClosedCaptionToggle, mBookmarkAdd, mBookmarkList, mFastRewind, mFastForward, mMore;
  private PopupWindow mPwSubtitles, mPwBookmark, mPwMoreMenu;
  private ListView mListViewBookmark;
  private View mOverlayProgress;

  private View mZoom;
  private ImageView mZoomReset, mFinish;
  private ImageView mRatio;

  private View mOverlayController, mOverlayControllerLeft;
  /**
   * isViewScale is true while the surface is zoomed or panned; one-finger moves then pan instead
   * of seeking or changing volume, and initSurfaceScale clears it.
   */
  private boolean isViewClosedCaption, isViewScale;
  /**
   * Each alert is shown at most once per activity, since these flags are set when their dialog
   * opens and nothing here clears them.
   */
  private boolean isViewCaptureAlert, isViewMiracastAlert;

  private ImageView mRepeat;

  private ProgressBar mLoading;
  private View mBackgroundLayout;
  /**
   * mNetworkAllowed is computed and consumed within one loadInitializer call; mNetworkChangeAlert
   * keeps the network change dialog from stacking until it is answered; mExistSubtitles is set
   * when a subtitle track reports it is ready.
   */
  private boolean mNetworkAllowed, mNetworkChangeAlert, mExistSubtitles;
  private NetworkStateReceiver netStateReceiver;
  private NetworkManager authMgr;
  private ContentsDatabase2 db;
  /**
   * Study time in seconds; previousStudyTime is the value at the last report, so each report's
   * betweenTime is the seconds studied since then.
   */
  private long mStudyTime, previousStudyTime;

  private Animation mFadeIn;
  private Animation mFadeOut;
  private Animation mLeftEnter;

  /**
   * At most one of these is set per touch; the choice is made on the first move past THRESHOLD and
   * reset on the next down event.
   */
  private boolean mChangeBrightness, mChangePosition, mChangeVolume;
  /**
   * Set when playback is handed to the popup player.
   */
  private boolean needHoldProcess;

  /**
   * Brightness at the start of a brightness swipe, on the 0 to 255 scale.
   */
  private float mGestureDownBrightness;
  /**
   * Finger distances of the current and previous pinch events; oldDist of 0 means there was no
   * earlier event.
   */
  private float oldDist, newDist;

  private TextView mTvSkipTime;

  /**
   * Down point of the current touch; while zoomed it is stored relative to the surface position so
   * that a pan keeps the grabbed point under the finger.
   */
  private float mTouchX;
  private float mTouchY;

  /**
   * Refreshed in onResume and onConfigurationChanged; the swipe formulas divide by them.
   */
  private int mScreenHeight;
  private int mScreenWidth;

  protected Dialog mProgressDialog;
  protected TextView mDialogCurrentTime;
  protected TextView mDialogSeekTime;
  protected Dialog mVolumeDialog;
  protected ImageView mDialogVolumeImageView;
  protected TextView mDialogVolumeTextView;
  protected ProgressBar mDialogVolumeProgressBar;
  protected Dialog mBrightnessDialog;
  protected ImageView mDialogBrightnessImageView;
  protected TextView mDialogBrightnessTextView;
  protected ImageView mDialogIcon;
  protected ProgressBar mDialogBrightnessProgressBar;
  /**
   * Surface size in pixels chosen by changeSurfaceSize; changeSurfaceScale multiplies it by
   * resizeScale.
   */
  private double resizeHeight;
  private double resizeWidth;
  private float resizeScale;

  /**
   * Music stream volume index at the start of a volume swipe.
   */
  private int mGestureDownVolume;
  private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

  /**
   * Set once a second pointer appears and cleared on the next up event, which then neither toggles
   * the overlay nor seeks.
   */
  private boolean isMultiTouch = false;
  /**
   * The first periodic LMS report goes out with mode "start" and later ones with "play"; the flag
   * stays set for the life of the activity.
   */
  boolean isStartLms;
  /**
   * The "infourl" query parameter of the launching URI.
   */
  private String infoURL;

  private Timer timerDRM;

  /**
   * Music volume saved by getHardwareSettings and put back by restoreHardwareSettings on destroy.
   */
  private int restoreVolume;

    /**
     * Pinch zoom limits, 50% and 200%.
     */
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;
    /**
     * Last visibility seen by the pre-API-16 listener, so repeated callbacks with the same value
     * are ignored.
     */
    private int mUiVisibility = -1;

    /**
     * Created with the activity on the main thread, so runnables posted from timers, receivers and
     * background tasks run there.
     */
    private Handler mAsyncTaskHandler = new Handler();
    /**
     * Time provider for mSmiTrack, used when the subtitles-track preference is false.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

    /**
     * Time provider for mediaTimeTrack, used when the subtitles-track preference is true.
     */
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    /**
     * Downloads streamed subtitles into cache files, which completeDestroy deletes.
     */
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    /*
     * handler
     */
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    /**
     * Handles hardware media keys routed through the media session.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            String intentAction = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so each press toggles once.
                if (null != event && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // A key that arrives before the player exists goes to resumePlay,
                            // which does nothing without a player.
                            if(player != null && player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pausePlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumePlay();
                            return true;
                        // These keys are reported as handled without any action.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            return true;
                    }
                    // Other keys and key-up events are reported as not handled.
                    return false;
                }
            }
            return super.onMediaButtonEvent(intent);
        }
    };

    /**
     * Gesture handler for the player area: a tap toggles the overlay, a horizontal swipe seeks, a
     * vertical swipe changes brightness on the left half or volume on the right half, two fingers
     * zoom, and while zoomed one finger pans the surface.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The listener is also set on the overlay bars; touches there are consumed without
            // action so they do not reach the player area.
            if (v.getId() != R.id.layout_player)
                return true;

            // While locked, only a release acts, toggling the overlay that then shows just the
            // lock button.
            if (mLocked) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) {
                        showOverlay(8000);
                    } else {
                        hideOverlay();
                    }
                }

                return true;
            }

            // Once set, the flag stays until the next up event, even after one finger lifts.
            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }

            float x = event.getX();
            float y = event.getY();

            // Offsets from the down point, not from the previous event, so each move event
            // reapplies the full change since the gesture began.
            float dx = x - mTouchX;
            float dy = y - mTouchY;
            float absDX = Math.abs(dx);
            float absDY = Math.abs(dy);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dismissBrightnessDialog();
                    dismissVolumeDialog();
                    dismissProgressDialog();

                    mTouchX = x;
                    mTouchY = y;
                    mChangePosition = false;
                    mChangeVolume = false;
                    mChangeBrightness = false;

                    // Stores the down point relative to the surface's current position, which
                    // doPanTouch subtracts when placing the surface.
                    if (isViewScale) {
                        mTouchX = mTouchX - surfaceView.getX();
                        mTouchY = mTouchY - surfaceView.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMultiTouch) {
                        showZoomMode();
                        doResizeScale(event);
                    } else {
                        if (isViewScale) {
                            doPanTouch(event);
                        } else {
                            // The first move beyond 80 px on either axis picks the gesture for the
                            // rest of the touch: 80 px or more of horizontal travel picks seek,
                            // otherwise the down point's half of the screen picks brightness on
                            // the left or volume on the right. A down point within 40 px of the
                            // top or bottom edge never picks one, so its release toggles the
                            // overlay. Example: down at x 300 on a 1080 px wide screen, finger
                            // moves 90 px up and 20 px sideways, so brightness is chosen.
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness && (absDX > THRESHOLD || absDY > THRESHOLD)) {
                                if (absDX >= THRESHOLD) {
                                    if (mTouchY > SYSTEM_UI && mTouchY < mScreenHeight - SYSTEM_UI) {
                                        mChangePosition = true;
                                    }
                                } else {
                                    if (mTouchX < mScreenWidth * 0.5f) {
                                        if (mTouchY > SYSTEM_UI && mTouchY < mScreenHeight - SYSTEM_UI) {
                                            mChangeBrightness = true;
                                            WindowManager.LayoutParams lp = getWindow().getAttributes();

                                            // A negative window brightness means the window
                                            // follows the system setting, so the start value is
                                            // read from that setting, which uses a 0 to 255 scale.
                                            if (lp.screenBrightness < 0) {
                                                try {
                                                    mGestureDownBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                                } catch (Settings.SettingNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // Window brightness runs from 0 to 1 and is scaled
                                                // to the same 0 to 255 range.
                                                mGestureDownBrightness = lp.screenBrightness * 255;
                                            }
                                        }
                                    } else {
                                        if (mTouchY > SYSTEM_UI && mTouchY < mScreenHeight - SYSTEM_UI) {
                                            mChangeVolume = true;
                                            mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        }
                                    }
                                }
                            }

                            if (mChangePosition) {
                                doSeekTouch(dx, false);
                            } else if (mChangeVolume) {
                                // Upward movement counts as positive.
                                float inc = -dy;
                                int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                                // A swipe over the whole screen height changes the volume by 1.5
                                // times the maximum index. Example: maximum 15, height 1000 px,
                                // start index 5 and a 200 px upward swipe give 200 × 15 × 1.5 /
                                // 1000 = 4.5, truncated to 4, so index 9.
                                int index = (int) (inc * max * 1.5 / mScreenHeight);
                                index += mGestureDownVolume;
                                if (index > max) {
                                    index = max;
                                } else if (index < 0) {
                                    index = 0;
                                }

                                // The shown percentage uses the same 1.5 factor but is computed
                                // separately from the index. Example above: 5 × 100 / 15 = 33 in
                                // integer math, plus 1.5 × 200 × 100 / 1000 = 30, shows 63% while
                                // index 9 of 15 is set.
                                int volume = (int) (mGestureDownVolume * 100 / max + 1.5 * inc * 100 / mScreenHeight);

                                if (volume > 100) {
                                    volume = 100;
                                } else if (volume < 0) {
                                    volume = 0;
                                }

                                // Change volume
                                showVolumeDialog(volume, 100);
                                // Flags 0 changes the volume without the system volume panel.
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

                            } else if (mChangeBrightness) {
                                float inc = -dy;

                                // Same 1.5 factor on the 0 to 255 scale. Example: height 1000 px
                                // and a 200 px upward swipe give 255 × 200 × 1.5 / 1000 = 76.5,
                                // truncated to 76.
                                int index = (int) (255 * inc * 1.5 / mScreenHeight);
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                if ((mGestureDownBrightness + index) / 255 >= 1) {
                                    lp.screenBrightness = 1.0f;
                                } else if ((mGestureDownBrightness + index) / 255 <= 0) {
                                    // The lower bound is 0.01 rather than 0.
                                    lp.screenBrightness = 0.01f;
                                } else {
                                    lp.screenBrightness = (mGestureDownBrightness + index) / 255;
                                }

                                // Shown percentage, clamped to 0 to 100. Example: start 128 and a
                                // 200 px swipe on 1000 px give 128 × 100 / 255 ≈ 50.2 plus 30,
                                // shown as 80%.
                                int brightness = (int) (mGestureDownBrightness * 100 / 255 + 1.5 * inc * 100 / mScreenHeight);
                                if (brightness > 100) {
                                    brightness = 100;
                                } else if (brightness < 0) {
                                    brightness = 0;
                                }

                                showBrightnessDialog(brightness, 100);
                                getWindow().setAttributes(lp);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Ending a pinch neither toggles the overlay nor seeks.
                    if (isMultiTouch) {
                        isMultiTouch = false;
                    } else {
                        // A touch that never picked a gesture counts as a tap.
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (!mShowing) {
                                showOverlay(8000);
                            } else {
                                hideOverlay();
                            }
                        }

                        // During moves doSeekTouch only previews the target; the seek itself
                        // happens here on release, and not while zoomed.
                        if (mChangePosition) {
                            if (!isViewScale) {
                                doSeekTouch(dx, true);
                            }
                        }
                    }
                    break;
            }

            return true;
        }
    };

    /**
     * Stores the chosen decoder mode in preferences and shows the change toast.
     */
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int dialogId, int select) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), select);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    /**
     * Accepts a whole number of seconds from 5 to 60 inclusive and stores it both in preferences
     * and in mSkipTime. Example: "3" is rejected with the minimum toast, "abc" with the number
     * toast, and "30" is saved.
     */
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {

        @Override
        public void onDialog(int dialogId, String value) {
            int skipTime;
            try {
                skipTime = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }

            if (skipTime < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            }

            if (skipTime > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }

            ConfigurationManager.setFastSeekTime(getApplicationContext(), skipTime);
            mSkipTime = skipTime;
            if (mTvSkipTime != null) {
                mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
            }
        }
    };

    /**
     * Stores the chosen rotation option, shows its label from the rotation_option array and
     * applies it through setRotation.
     */
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int dialogId, int select) {
            ConfigurationManager.setRotation(getApplicationContext(), select);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[select]);

            setRotation(select);
        }
    };

    /**
     * Creates the player if loadInitializer has not done so yet, and attaches it to each newly
     * created surface.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }

            // Runs on every surface creation, since the surface is recreated after onPause hides
            // the view.
            player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };

    /**
     * Records the video size and relayouts the surface through the handler.
     */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }
    };

    /**
     * Preparation ends here; the handler message, not this callback, starts playback, after 1000
     * ms on the seeking path and 500 ms otherwise.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer media) {
            mPrepared = true;
            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED, 500);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Errors whose what code is -38 do not reach the handler; every other error posts
            // PREPARED_ERROR.
            if (what != -38) {
                mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    /**
     * Ends the buffering state that seekTo started.
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end dialog is posted one second later and only when the play-end alert
            // preference is on and the duration is positive.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 1000);
            }
        }
    };

    /**
     * Seek handling for the range seek bar; the seek happens when the thumb is released.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(RangeSeekBar rangeSeekBar, Object value) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            int progress = (int) value;
            // With a maximum watched time, a release past it seeks to it instead. Example:
            // mMaxTime 120000 and a release at 150000 seek to 120000 and show the toast.
            if (mUseMaxTime) {
                if (progress > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(progress);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(progress));
                }
            } else {
                seekTo(progress);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(progress));
            }

            // Shows the spinner until seek completion posts BUFFERING_END.
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_START);
        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Object minValue, Object maxValue) {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }
    };

    /**
     * Same seek rules as mSeekBarListener for a plain SeekBar, plus a time preview while the user
     * drags.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            int progress = seekBar.getProgress();
            if (mUseMaxTime) {
                if (progress > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(progress);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(progress));
                }
            } else {
                seekTo(progress);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(progress));
            }

            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_START);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags show the preview; showInfo without a duration keeps it until
            // hideInfo on release.
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_INFINITE);
            toggleShowMoreMenu();
        }
    };

    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            addBookmark();
        }
    };

    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);

            // An empty list gives a toast instead of an empty popup.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };

    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {

        @Override
        public void onSelectedBookmark(int position, BookmarkData item) {
            // falls back to the given position when the start time is not a number
            int seekMs = position;
            try {
                // Bookmark start times are whole seconds. Example: "95" seeks to 95000 ms.
                int seekSec = Integer.parseInt(mBookmarkSimpleList.get(position).startTime);
                seekMs = seekSec * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(seekMs);
        }
    };

    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {

        @Override
        public void onDeleteBookmark(int type, BookmarkData item, int position) {
            deleteBookmark(position, item);
            // The popup closes when its last bookmark is removed.
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }

            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

    private final View.OnClickListener mQnAListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Launched by action string with the "tcd" extra; when no activity handles the
                // action, the exception is caught and nothing else happens.
                Intent intent = new Intent("com.ds.mimacstudy.smartplayer.action.QNA");
                intent.putExtra("tcd", data.tcd);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_fade_out);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {

        @Override
        public void onSelectIndex(int position, IndexData item) {
            // falls back to the given position when the start time is not a number
            int seekMs = position;
            try {
                // Index start times are whole seconds. Example: "120" seeks to 120000 ms.
                int seekSec = Integer.parseInt(item.startTime);
                seekMs = seekSec * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(seekMs);
        }
    };

    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastRewind();
        }
    };

    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastForward();
        }
    };

    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mPlaying drives the study and rate timers, so it changes together with the player
            // state.
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                });
            } else {
                mPlaying = true;
                player.start();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                });
            }

            showOverlay(8000);
        }
    };

    /**
     * Toggles lock mode; the flag is set before lockScreen or unlockScreen run, because both read
     * it through hideOverlay and showOverlay.
     */
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSubtitlesView != null) {
                // Only the view's visibility changes; the SHOW_SUBTITLE loop keeps updating the
                // text either way.
                isViewClosedCaption = !isViewClosedCaption;
                if (isViewClosedCaption) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
            }
        }
    };

    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        @Override
        public void onSelectSubtitlesLang(int position, String lang) {
            data.subtitlesIndex = position;
            // The index is stored in data, where the SHOW_SUBTITLE loop reads it, and the track
            // chosen by the subtitles-track preference reloads for it.
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            } else {
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
            }
        }
    };

    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only when zoomed; initSurfaceScale resets scale and translation, then
            // changeSurfaceSize reapplies the current size mode.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };

    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }

            // needHoldProcess records the hand-off to the popup player.
            needHoldProcess = true;
            // The activity is told to finish first; the static data is then filled with the
            // current state for the popup service.
            finishActivity();

            if (data == null) {
                data = new ZonePlayerData();
            }

            data.mrl = mCurrentSourceURL;
            // Positions go to the popup in whole seconds. Example: mCurrentPosition 83500 becomes
            // "83", and mMaxTime 120000 becomes progressTime "120".
            data.playCurTime = Integer.toString(mCurrentPosition / 1000);
            data.studyTime = Long.toString(mStudyTime);
            data.progressTime = Long.toString(mMaxTime / 1000);
            data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

            if (player != null) {
                data.videoWidth = player.getVideoWidth();
                data.videoHeight = player.getVideoHeight();
            }

            // The return path in InitializeAsyncTask resumes from data.playCurTime when this
            // activity is later started with action_return_from_popup.
            PopupPlayerService popupPlayerService = new PopupPlayerService();
            popupPlayerService.startService(getApplicationContext(), data);
        }
    };

    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sheet shows the video size as width x height and the app name and version.
            MoreBottomSheet bottomSheet = MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener);
            bottomSheet.show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };

    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {

        @Override
        public void onBottomSheetListen(int type, int action) {
        }
    };

    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            initSurfaceScale();

            // Cycles through the seven size modes, with SURFACE_BEST_FIT after SURFACE_ORIGINAL;
            // zoom is reset first so each mode starts at 100%.
            if (mCurrentSize < SURFACE_ORIGINAL)
                mCurrentSize++;
            else
                mCurrentSize = SURFACE_BEST_FIT;
            changeSurfaceSize();

            switch (mCurrentSize) {
                case SURFACE_BEST_FIT:
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                case SURFACE_FIT_HORIZONTAL:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                case SURFACE_FIT_VERTICAL:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                case SURFACE_FILL:
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                case SURFACE_16_9:
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                case SURFACE_4_3:
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                case SURFACE_ORIGINAL:
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
            }

            showOverlay(8000);
        }
    };

    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dialog id 2; onDialog finishes on result 1.
            dialogFinishDialog();
        }
    };

    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            // Each tap sets the next repeat point at the current position; see setRepeatSection.
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            // setOverlayProgress reads this flag to show the remaining time in the duration label.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the subtitles popup and hides the overlay; with no subtitles the tap does
            // nothing.
            if (mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing()) {
                    mPwSubtitles.dismiss();
                } else {
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                    hideOverlay();
                }
            }

        }
    };

    /**
     * Used by the popup's close icon; the same toggle, but it leaves the overlay as it is.
     */
    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing()) {
                    mPwSubtitles.dismiss();
                } else {
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                }
            }
        }
    };

    private void initMediaSession() {
        // Media buttons reach the session through the MediaButtonReceiver component.
        ComponentName mediaButtonReceiverComponent = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The session routes hardware media buttons and transport controls to
        // mMediaSessionCallback and is released in onDestroy.
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiverComponent, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The session receives media buttons only while active; onDestroy releases it.
        mMediaSessionCompat.setActive(true);
    }

    /**
     * Sets the static data shared by every instance; a fresh ACTION_VIEW start replaces it with
     * parsed intent data, while the resume and popup-return paths use it as set.
     */
    public static void setContentsData(ZonePlayerData data) {
        MediaPlayerActivity.data = data;
    }

    /**
     * Builds the media session, views and animations and gets the audio manager and database; the
     * player itself is created later by the surface callback or by loadInitializer in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        // 미디어세션 시작.
        initMediaSession();
        /**
         * Setup the user interface
         */
        initView();
        initAnimation();

        // onResume's loadInitializer reads this through getHardwareSettings, so it must be set
        // here first.
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //we want the volume change to affect music/media
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        db = ContentsDatabase2.getInstance(getApplicationContext());

        // On API 16 and up, leaving fullscreen immediately reapplies the hide-navigation and
        // immersive flags.
        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // re-hide the system bars once fullscreen is left
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // The literal flag value 2 is combined with the layout flags below.
                        int newUiOptions = 2;
                        if (Build.VERSION.SDK_INT >= 16) {
                            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        }
                        if (Build.VERSION.SDK_INT >= 19) {
                            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                    }
                }
            });
        } else {
            // On older versions, the system UI reappearing shows the overlay instead, once per
            // distinct visibility value.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == mUiVisibility)
                        return;
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        if (!mShowing && !isFinishing()) {
                            showOverlay(8000);
                        }
                    }
                    mUiVisibility = visibility;
                }
            });
        }
    }

    /**
     * Saves and reports the position, then stops everything started while playing; the order
     * matters because the player is rewound afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mMediaRouter != null){
            mediaRouterAddCallback(false);
        }

        // A player released after an error has no position to save or send.
        if (player != null) {
            // Read before the rewind below, because the saved pause progress is what the next
            // resume seeks to.
            long duration = player.getDuration();
            long pos = player.getCurrentPosition();
            ConfigurationManager.setPauseProgress(getApplicationContext(), pos);
            // Sends one "close" report; mLastLMSSend blocks a second send until loadInitializer
            // resets it.
            startSingleLMSSend("close", duration, pos);
        }

        if(data != null){
            db.saveFileLastTime(data.fileID);
        }

        // Set before the timers are stopped, so a tick that runs in between already sees the
        // paused state.
        mPaused = true;
        mPlaying = false;
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
        // The player is not released here; InitializeAsyncTask resets and prepares it again on
        // resume.
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }

        stopLMSSend();
        stopAuth();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();

        // Released here and acquired again in onResume.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first; mPaused chooses between a fresh start and a
        // resume.
        loadInitializer();

        if (mMediaRouter != null){
            mediaRouterAddCallback(true);
        }

        // Hides the navigation bar whenever the activity resumes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        // Used by the swipe formulas in mOnTouch.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // A new dim wake lock on each resume keeps the screen on during playback.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases receivers, audio focus, the subtitle cache and the player; the media session is
        // released afterwards.
        completeDestroy();

        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Locked mode blocks back presses; otherwise the exit confirmation opens.
        if (!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A zoomed view keeps its scale across a configuration change; otherwise the scale is
        // reset before the relayout.
        if (!isViewScale) {
            initSurfaceScale();
        }
        mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
            mPwMoreMenu.dismiss();
        }
        // Screen dimensions change with orientation and are reread for the gesture formulas.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Any trackball event shows the overlay and is consumed.
        showOverlay(8000);
        return true;
    }

    /**
     * Receives each PlayerDialog answer, keyed by the id passed to PlayerDialog.getInstance; most
     * ids finish or carry on depending on whether the result is 1, and ids 9 to 12, 21, 26 and 43
     * finish whatever the result.
     */
    @Override
    public void onDialog(int requestCode, int resultCode, int dialogResult) {
        switch (requestCode) {
            case 1:
                // Network warning: result 1 starts playback anyway, anything else closes the
                // player.
                if (dialogResult != 1) {
                    finishActivity();
                } else {
                    new InitializeAsyncTask().execute(null, null, null);
                }
                break;
            case 2:
                if (dialogResult == 1) {
                    finishActivity();
                }
                break;
            case 3:
                mPlayCompleteDialog = false;
                // End of play: -1 replays from the start, anything else closes.
                switch (dialogResult) {
                    case -1:
                        startLoadingAnimation();
                        mAsyncTaskHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mSeekBar.setCurrentValue(0);
                            }
                        });
                        // initVariables runs after the prepare call and also zeroes the stored
                        // pause progress, the study time and the maximum watched time.
                        preparePlayBack(mCurrentSourceURL, 0L);
                        initVariables();
                        break;
                    default:
                        finishActivity();
                        break;
                }
                break;
            case 5:
                switch (dialogResult) {
                    case 1:
                        // Resume question: 1 seeks to data.playCurTime, which is in seconds and
                        // multiplied by 1000 in preparePlayBack; -1 starts from 0.
                        preparePlayBack(mCurrentSourceURL, data.playCurTime);
                        break;
                    case -1:
                        preparePlayBack(mCurrentSourceURL, 0L);
                        break;
                    default:
                        finishActivity();
                        break;
                }
                break;
            case 7:
                // Clearing the flag lets the network change dialog appear again later.
                mNetworkChangeAlert = false;
                if (dialogResult != 1) {
                    finishActivity();
                } else {
                    resumePlay();
                }
                break;
            case 8:
                if (dialogResult != 1) {
                    finishActivity();
                } else {
                    // Result 1 opens the store page, which also finishes the activity.
                    updateStore();
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                finishActivity();
                break;
            case 26:
                finishActivity();
                break;
            case 21:
                finishActivity();
                break;
            case 43:
                finishActivity();
                break;
            // Other ids, including error dialogs with id 4, finish only on result 1.
            default:
                if (dialogResult == 1) {
                    finishActivity();
                }
                break;
        }
    }

    @Override
    public void onAuthorization(String xmlDoc) {
        // Blank responses are ignored; JSON goes to parseAuthResponse and anything else to
        // parseAuthPlainResponse.
        if (StringUtil.isNotBlank(xmlDoc)) {
            JSONObject json = null;
            try {
                json = new JSONObject(xmlDoc);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(xmlDoc);
                return;
            }
            parseAuthResponse(json);
        }
    }

    @Override
    public void onParseFail(final int errCode) {
        // Parser failures from IntentDataParser become an error dialog with id 4.
        dialogError(errCode);
    }

    @Override
    public void onParseMessage(final int errCode, final String message) {
        dialogError(errCode, message);
    }

    /**
     * Called by MediaButtonIntentReceiver once PREPARED registered this activity; key repeats are
     * ignored, play, pause, play-pause and headset hook all toggle, and previous and next skip by
     * mSkipTime.
     */
    @Override
    public void onMediaButtonTabbed(String action, int type, int keyCode, int repeatCount) {
        if (player == null) return;
        // On audio becoming noisy playback is only paused, never resumed.
        if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            if (player.isPlaying()) pausePlay();
        }else if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)){
            if(repeatCount == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (player.isPlaying()) {
                            pausePlay();
                        } else {
                            resumePlay();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        fastRewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        fastForward();
                        break;
                }
            }
        }
    }

    /************** private *********************/

    private void initView() {
        surfaceFrame = findViewById(R.id.frame_player);
        surfaceView = findViewById(R.id.surface_player);

        // On API 17 and up, a secure surface keeps the video out of screenshots when capture is
        // not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !ConfigurationManager.getAllowCapture(getApplicationContext()))
            surfaceView.setSecure(true);

        // The same listener goes on the overlay views, where it consumes touches without acting.
        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        mLoading = findViewById(R.id.player_loading);
        mInfo = findViewById(R.id.player_info);

        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerLeft = findViewById(R.id.player_controller_left);
        mOverlayController = findViewById(R.id.player_controller);

        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        mOverlayControllerLeft.setOnTouchListener(mOnTouch);
        mOverlayController.setOnTouchListener(mOnTouch);

        findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
        findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);

        mFinish = findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);
        mTitle = findViewById(R.id.player_title);

        mLock = findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);
        mRatio = findViewById(R.id.player_ratio);
        mRatio.setOnClickListener(mRatioListener);
        mMore = findViewById(R.id.player_more);
        mDecoder = findViewById(R.id.decoder_tv);
        // The stored decoder mode is an index into decoder_option, so it must lie within that
        // array.
        mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        mZoom = findViewById(R.id.player_zoom);
        mZoomReset = findViewById(R.id.player_zoom_reset);
        mZoomReset.setOnClickListener(mZoomResetListener);
        mZoomText = findViewById(R.id.player_zoom_text);
        mBookmarkAdd = findViewById(R.id.player_bookmark);
        mBookmarkAdd.setOnClickListener(mBookmarkAddListener);
        mBookmarkList = findViewById(R.id.player_bookmark_list);
        mBookmarkList.setOnClickListener(mBookmarkListListener);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause = findViewById(R.id.player_play);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward = findViewById(R.id.player_fast_forward);
        mFastForward.setOnClickListener(mFastForwardListener);
        mTime = findViewById(R.id.player_time);
        mTime.setOnClickListener(mRemainingTimeListener);
        mSeekBar = findViewById(R.id.player_seek_bar);
        mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);
        mDuration = findViewById(R.id.player_length);
        mDuration.setOnClickListener(mRemainingTimeListener);

        mRotation = findViewById(R.id.player_rotation);

        mRepeat = findViewById(R.id.player_repeat);
        mRepeat.setOnClickListener(mRepeatListener);
        mClosedCaptionToggle = findViewById(R.id.player_cc_on_off);
        mClosedCaptionToggle.setOnClickListener(mClosedCaptionListener);

        // The more menu is built once here; its decoder, skip and rotation rows open settings
        // dialogs and hide the overlay, and the popup-player row is hidden.
        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View moreMenuLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);
        View decoderLayout = moreMenuLayout.findViewById(R.id.layout_decoder);
        TextView decoderTv = moreMenuLayout.findViewById(R.id.tv_decoder_option);
        decoderTv.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        decoderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });
        View skipLayout = moreMenuLayout.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = moreMenuLayout.findViewById(R.id.tv_skip_setting);
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + (getResources().getString(R.string.seconds)));
        skipLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogSkipSetting();
                hideOverlay();
            }
        });

        View popupPlayerLayout = moreMenuLayout.findViewById(R.id.layout_popup_player);
        if (popupPlayerLayout != null) {
            popupPlayerLayout.setVisibility(View.GONE);
        }

        //  ***********************  rotation
        View rotationLayout = moreMenuLayout.findViewById(R.id.layout_rotation);
        mTvRotation = moreMenuLayout.findViewById(R.id.tv_rotation);
        mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getApplicationContext())]);
        rotationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogRotationSetting();
                hideOverlay();
            }
        });
        // Applies the stored rotation before playback starts.
        setRotation(ConfigurationManager.getRotation(getApplicationContext()));
        //  ***********************  rotation
        mPwMoreMenu.setContentView(moreMenuLayout);
        mMore.setOnClickListener(mMoreMenuListener);

        mBookmarkSimpleList = new BookmarkSimpleList();
        // The adapter is built over the list's ArrayList; addBookmark and deleteBookmark call
        // notifyDataSetChanged after changing it.
        mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
        mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
        mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
        mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height));
        View bookmarkPopupLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
        bookmarkPopupLayout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleShowBookmarkPopup();
            }
        });
        mListViewBookmark = bookmarkPopupLayout.findViewById(R.id.list_bookmark);
        mListViewBookmark.setAdapter(mBookmarkAdapter);
        mPwBookmark.setContentView(bookmarkPopupLayout);

        mSubtitlesView = findViewById(R.id.subtitles_view);
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);
        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View closedCaptionPopupLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
        closedCaptionPopupLayout.findViewById(R.id.iv_close).setOnClickListener(mSubtitlesListener);
        Switch subtitlesToggle = closedCaptionPopupLayout.findViewById(R.id.sw_subtitles_on_off);
        // The switch state is persisted, and scheduleSubtitleListener reads the same preference
        // when subtitles become ready.
        subtitlesToggle.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        subtitlesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
                ConfigurationManager.setUseSubtitles(getApplicationContext(), isChecked);
            }
        });
        ((ListView) closedCaptionPopupLayout.findViewById(R.id.list_subtitles_lang)).setAdapter(mSubtitlesAdapter);
        mPwSubtitles.setContentView(closedCaptionPopupLayout);

        // Read once here; the skip dialog updates it later.
        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());

        // From API 16 the title sits right of the finish button; older versions hide the status
        // bar with the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else { // hide status bar on window
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

	
	/**
	 * Handler ids reusing the values of FADE_OUT, REPEAT_MODE, SCHEDULE_SUBTITLE and
	 * SCHEDULE_CHECK_PLAY_ALERT; MediaPlayerHandler switches on these names.
	 */
	private static final int OVERLAY_TIMEOUT 					= 1;
	private static final int REPEAT_PLAY   						= 10;
	private static final int SHOW_SUBTITLE 						= 13;
	private static final int SHOW_SET_SEEK_TIME 				= 14;
	
	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}
	
	/**
	 * Resets pinch zoom and pan to the unscaled state.
	 */
	private void initSurfaceScale() {
		resizeScale = 1.0f;
		surfaceView.setTranslationX(0);
		surfaceView.setTranslationY(0);
		oldDist = 0.0f;
		newDist = 0.0f;
		resizeWidth = 0;
		resizeHeight = 0;
		// hideZoomMode hides the zoom controls only while isViewScale is still true, so it must
		// run before the flag is cleared.
		hideZoomMode();
		isViewScale = false;
	}

	/**
	 * Resets the per-play state; it also zeroes the stored pause progress, so a later resume
	 * starts from the beginning unless onPause saves a new position.
	 */
	private void initVariables() {
		mPlaying = false;
		mFinished = false;
		mPaused = false;
		mRepeatMode = false;
		mBuffering = false;
		mReturnToPopup = false;
		mRepeatStart = 0;
		mRepeatEnd = 0;
		previousStudyTime = 0;
		mStudyTime = 0;
		mMaxTime = 0;
		ConfigurationManager.setPauseProgress(getApplicationContext(), 0);
	}
	
	private void finishActivity() {
		// The timer tasks stop counting once this is set.
		mFinished = true;
		
		if (player != null && player.isPlaying())
			player.stop();
		
		finish();
	}
	
	/**
	 * Teardown called from onDestroy; the player is stopped and released last.
	 */
	private void completeDestroy() {
		initVariables();
		stopNetworkStateReceiver();
		stopHDMIReceiver();
		stopMediaRouterCallback();
		restoreHardwareSettings();
		
		changeAudioFocus(false);
		
		if (mAudioManager != null) 
			mAudioManager = null;
		
		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();
		
		if (mSubtitlesFileMgr != null) {
			// Only streamed subtitles were downloaded into cache files, so local ones are left in
			// place.
			if (mExistSubtitles && !mLocalPlay) 
				mSubtitlesFileMgr.deleteCacheFile();
		}
		
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	/**
	 * Runs on every resume: shows the surface, makes sure a player exists, then starts
	 * InitializeAsyncTask or asks about network use.
	 */
	private void loadInitializer() {
		
		surfaceView.setVisibility(View.VISIBLE);
		
		// Whichever of this and the surface callback runs first creates the player; the other
		// reuses it.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(mPreparedListener);
			player.setOnErrorListener(mErrorListener);
			player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
			player.setOnSeekCompleteListener(mSeekCompleteListener);
			player.setOnCompletionListener(mCompletionListener);
		}
		
		// A first start computes network permission, registers the receivers and saves the volume;
		// a resume after onPause skips all of this and always allows the network.
		if (!mPaused) {
			// connection
			mNetworkAllowed = Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay();
			
			// receiver
			startNetworkStateReceiver();
			startHDMIReceiver();
			startMediaRouterCallback();
			initSurfaceScale();
			
			// preference
			getHardwareSettings();
			
		} else {
			mNetworkAllowed = true;
		}
		
		// The warning dialog's result 1 starts InitializeAsyncTask through onDialog.
		if (mNetworkAllowed) {
			new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			dialogNetworkWarning();
		}
		
		// Both reset for the next load; mLastLMSSend false allows one more final report.
		mNetworkAllowed = false;
		mLastLMSSend = false;
	}
	
	private boolean isDownloadPlay() {
		// True only when the launching intent has a data URI whose host equals the
		// host_download_play string.
		return (getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play)));
	}
	
	/**
	 * Parses the launching intent into player data; parser failures call back into onParseFail or
	 * onParseMessage on this activity.
	 */
	private ZonePlayerData initData() {
		Intent intent = getIntent();
		
		IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);
		
		if (intent.getData() != null) {
			// download view url parsing
			infoURL = intent.getData().getQueryParameter("infourl");
		}
		
		return (ZonePlayerData) parser.parseIntentData();
	}
	
	private void showOverlay() {
		if (mPaused) return;
		
		showOverlay(8000);
	}
	
	/**
	 * Shows the overlay and restarts the progress loop; ignored while paused. A nonzero timeout
	 * replaces any pending hide, so calls at 0 s and 5 s with 8000 hide the overlay at 13 s; a
	 * zero timeout leaves any pending hide in place.
	 */
	private void showOverlay(int timeout) {
		if (mPaused) return;
		mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
		
		Message msg;
		
		// The fade-in runs only when the overlay was hidden; later calls just refresh the timeout.
		if (!mShowing) {
			mShowing = true;
			
			// In lock mode only the background and lock button appear.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);
				
				// A bookmarkOff value of "1" keeps the bookmark column hidden.
				if (!StringUtil.equals(data.bookmarkOff, "1")) {
					mOverlayControllerLeft.startAnimation(mFadeIn);
					mOverlayControllerLeft.setVisibility(View.VISIBLE);
				}
				
				mOverlayController.startAnimation(mFadeIn);
				mOverlayController.setVisibility(View.VISIBLE);
				mOverlayProgress.startAnimation(mFadeIn);
				mOverlayProgress.setVisibility(View.VISIBLE);
				
				if (isViewScale) {
					mZoom.startAnimation(mFadeIn);
					mZoom.setVisibility(View.VISIBLE);
				}
				
				// Detaches the subtitles from the bottom edge while the controls are shown;
				// hideOverlay reattaches them.
				if (mExistSubtitles) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mSubtitlesView.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					mSubtitlesView.setLayoutParams(params);
				}
			}
			
			mBackgroundLayout.startAnimation(mFadeIn);
			mBackgroundLayout.setVisibility(View.VISIBLE);
			mLock.startAnimation(mFadeIn);
			mLock.setVisibility(View.VISIBLE);
		}
		
		msg = mMediaPlayerHandler.obtainMessage(OVERLAY_TIMEOUT);
		if (timeout != 0) {
			mMediaPlayerHandler.removeMessages(OVERLAY_TIMEOUT);
			mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
		}
		
		updateOverlayPausePlay();
	}
	
	/**
	 * Hides the overlay and stops the progress loop.
	 */
	private void hideOverlay() {
		
		// Runs even when the overlay is already hidden, so the subtitles always return to the
		// bottom edge.
		if (mExistSubtitles) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mSubtitlesView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			mSubtitlesView.setLayoutParams(params);
		}
		
		if (mShowing) {
			mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
			
			// In lock mode lockScreen already hid the controls, so only the background and lock
			// button fade here.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

				if (!StringUtil.equals(data.bookmarkOff, "1")) {
					mOverlayControllerLeft.startAnimation(mFadeOut);
					mOverlayControllerLeft.setVisibility(View.INVISIBLE);
				}

				mOverlayController.startAnimation(mFadeOut);
				mOverlayController.setVisibility(View.INVISIBLE);
				mOverlayProgress.startAnimation(mFadeOut);
				mOverlayProgress.setVisibility(View.INVISIBLE);
				
				if (isViewScale) {
					mZoom.startAnimation(mFadeOut);
					mZoom.setVisibility(View.INVISIBLE);
				}
			}
			
			mBackgroundLayout.startAnimation(mFadeOut);
			mBackgroundLayout.setVisibility(View.GONE);
			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);
			
			mShowing = false;
			
			if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) 
				mPwMoreMenu.dismiss();
		}
	}
	
	private void showHeaderWithoutLock(Animation ani, int visibility) {
		mFinish.startAnimation(ani);
		mFinish.setVisibility(visibility);
		mTitle.startAnimation(ani);
		mTitle.setVisibility(visibility);
		mMore.startAnimation(ani);
		mMore.setVisibility(visibility);
		mRatio.startAnimation(ani);
		mRatio.setVisibility(visibility);
		mRotation.startAnimation(ani);
		mRotation.setVisibility(visibility);
		mRepeat.startAnimation(ani);
		mRepeat.setVisibility(visibility);
		// The captions toggle appears only when subtitles exist.
		if (mExistSubtitles) {
			mClosedCaptionToggle.startAnimation(ani);
			mClosedCaptionToggle.setVisibility(visibility);
		}
	}
	
	/**
	 * Hides or shows the system bars on API 16 and up, or when Lib.hasNavBar reports a navigation
	 * bar.
	 */
	private void dimStatusBarEx(boolean makeSleep) {
		if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
			if (makeSleep) hideSystemUI();
			else showSystemUI();
		}
	}
	
	/**
	 * Immersive mode: layout behind the bars with both bars hidden, made sticky on API 19 and up.
	 */
	@SuppressLint("NewApi")
	private void hideSystemUI() {
		int flags = 0;
		
		if (Build.VERSION.SDK_INT >= 16) {
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		
		if (Build.VERSION.SDK_INT >= 19) {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}
	
	/**
	 * Keeps layout behind the bars but lets them show.
	 */
	@SuppressLint("NewApi")
	private void showSystemUI() {
		
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			);
		}
	}

	/**
	 * Posted so it can be called from any thread; skipped in lock mode, where the button is
	 * hidden.
	 */
	private void updateOverlayPausePlay() {
		if (player == null) return;
		if (mLocked) return;
		
		mAsyncTaskHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);				
			}
		});
	}
	
	/**
	 * Updates the time labels and seek bar from the player and returns the position in
	 * milliseconds, or 0 when there is no player, the activity is paused or a seek has not
	 * completed.
	 */
	@SuppressLint("SetTextI18n")
	private int setOverlayProgress() {		
		if (player == null || mPaused) return 0;
		// Skipping updates until seek completion keeps the bar and label at the target the caller
		// set.
		if (mBuffering) return 0;
		
		// update progress bar
		mCurrentPosition = player.getCurrentPosition();
		int duration = player.getDuration();
		
		mSeekBar.setCurrentValue(mCurrentPosition);

		if (mCurrentPosition >= 0) 
			mTime.setText(Lib.millisToString(mCurrentPosition));
		// With remaining-time display on, the label shows the time left. Example: duration 600000
		// and position 150000 show "- " followed by the formatted 450000 ms.
		if (duration >= 0) 
			mDuration.setText(mDisplayRemainingTime && duration > 0 ? "- " + (Lib.millisToString(duration - mCurrentPosition)) : Lib.millisToString(duration));
		
		return mCurrentPosition;
	}

	/**
	 * The SHOW_PROGRESS loop continues only while this is true.
	 */
	private boolean canShowProgress() {
		return player != null && !mDragging && mShowing && player.isPlaying();
	}
	
	/**
	 * Blank text is ignored; the text fades after the given milliseconds.
	 */
	private void showInfo(String text, int duration) {
		if (StringUtil.isBlank(text)) return;
		
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		
		// Remove messages
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}
	
	private void showInfo(int resId, int duration) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(resId);
		// Remove messages
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}
	
	/**
	 * No fade is scheduled, so the text stays until a later hideInfo or FADE_OUT_INFO.
	 */
	private void showInfo(String text) {		
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		// Remove messages
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
	}
	
	/**
	 * Schedules a fade without cancelling fades already pending.
	 */
	private void hideInfo(int duration) {		
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}	

	private void hideInfo() {		
		hideInfo(0);
	}	

	private void fadeOutInfo() {
		if (mInfo.getVisibility() == View.VISIBLE) {
			mInfo.startAnimation(mFadeOut);
			mInfo.setVisibility(View.INVISIBLE);
		}
		
		// The gesture dialogs schedule FADE_OUT_INFO too, so one message hides the info text and
		// all three dialogs.
		dismissBrightnessDialog();
		dismissVolumeDialog();
		dismissProgressDialog();
	}
	
	/**
	 * Hides the header and controls; mLocked is already true, so the closing hideOverlay only
	 * fades the background and lock button.
	 */
	private void lockScreen() {
		showInfo(R.string.locked, 1000);
		
		mLock.setImageResource(R.drawable.vector_lock_close);
		
		if (mShowing) {
			showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
			
			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);
			
			if (!StringUtil.equals(data.bookmarkOff, "1")) {
				mOverlayControllerLeft.startAnimation(mFadeOut);
				mOverlayControllerLeft.setVisibility(View.INVISIBLE);
			}
			
			mOverlayController.startAnimation(mFadeOut);
			mOverlayController.setVisibility(View.INVISIBLE);
			mOverlayProgress.startAnimation(mFadeOut);
			mOverlayProgress.setVisibility(View.INVISIBLE);
		}
		hideOverlay();
	}
	
	private void unlockScreen() {
		showInfo(R.string.unlocked, 1000);
		
		mLock.setImageResource(R.drawable.vector_lock_open);
		// Clearing mShowing makes showOverlay run its full fade-in, now with all controls since
		// mLocked is false.
		mShowing = false;
		showOverlay();
	}
	
	/**
	 * Fixes the current orientation: API 18 and up use SCREEN_ORIENTATION_LOCKED, older versions
	 * pick the sensor variant of the current orientation.
	 */
	private void lockScreenOrientation() {
		if (Build.VERSION.SDK_INT >= 18) {
			@SuppressLint("SourceLockedOrientationActivity")
			int orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
			setRequestedOrientation(orientation);
		} else {
			switch (getResources().getConfiguration().orientation) {				
				case Configuration.ORIENTATION_PORTRAIT:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				default:
					break;
			}
		}		
	}
	
	private void unlockScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	/**
	 * Jumps back to the section start once the position passes the end; the REPEAT_PLAY loop calls
	 * it every second, so playback can run up to about a second past the end.
	 */
	private void monitorRepeatEnd() {
		mMediaPlayerHandler.removeMessages(REPEAT_PLAY);
		
		if (player != null && mRepeatMode) {
			long currentPos = player.getCurrentPosition();
			if (currentPos > mRepeatEnd) {
				seekTo((int) mRepeatStart);
			}			
		}
	}
	
	private void setRepeatSection() {
		int currentPos = player.getCurrentPosition();
		
		if (mSeekBar != null) {
			// RangeSeekBar decides from its own state whether this tap sets a start, sets an end,
			// clears the section or is rejected, and the returned code drives the changes below.
			int ret = mSeekBar.setRepeatRange(currentPos);
			
			// result codes of RangeSeekBar.setRepeatRange
			switch (ret) {
				// A completed section starts the once-per-second REPEAT_PLAY check.
				case RangeSeekBar.REPEAT_END:
					mRepeatMode = true;
					mRepeatEnd = currentPos;
					
					mMediaPlayerHandler.sendEmptyMessage(REPEAT_PLAY);
					
					mRepeat.setImageResource(R.drawable.ic_repeat_02);
					break;
				case RangeSeekBar.REPEAT_START:
					mRepeatStart = currentPos;
					
					mRepeat.setImageResource(R.drawable.ic_repeat_03);
					break;
				case RangeSeekBar.REPEAT_TOO_SHORT:
					toast(getResources().getString(R.string.toast_too_short_repeat));
					break;
				case RangeSeekBar.REPEAT_CLEAR:
					mRepeatMode = false;
					mRepeatEnd = -1;
					mRepeatStart = -1;
					
					mRepeat.setImageResource(R.drawable.ic_repeat_01);
					break;
				case RangeSeekBar.REPEAT_INVALID:
					toast(getResources().getString(R.string.toast_invalid_repeat));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Requests or abandons music audio focus; the focus listener ignores every change, so focus
	 * changes do not pause or resume playback.
	 */
	private void changeAudioFocus(final boolean acquire) {
		
		if (mAudioFocusListener == null) {
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {				
				@Override
				public void onAudioFocusChange(int focusChange) {
					return;
				}
			};
		}
		
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		if (am != null) {
			if (acquire) {
				am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			} else {
				am.abandonAudioFocus(mAudioFocusListener);
			}
		}
	}
	
	/**
	 * Applies the subtitles preference to the view and restarts the SHOW_SUBTITLE loop, which
	 * feeds the player position to the active track every 500 ms.
	 */
	private void scheduleSubtitleListener() {
		if (mExistSubtitles) {
			if (ConfigurationManager.getUseSubtitles(getApplicationContext())) {
				isViewClosedCaption = true;
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						mSubtitlesView.setVisibility(View.VISIBLE);
					}
				});
			} else {
				isViewClosedCaption = false;
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						mSubtitlesView.setVisibility(View.GONE);
					}
				});
			}
			
			mMediaPlayerHandler.removeMessages(SHOW_SUBTITLE);
			mMediaPlayerHandler.sendEmptyMessageDelayed(SHOW_SUBTITLE, 0);
		}
	}
	
	private void cancelScheduleSubtitle() {
		if (mExistSubtitles) {
			mMediaPlayerHandler.removeMessages(SHOW_SUBTITLE);
		}
	}
	
	private void cancelSchedulePlayAlert() {
		if (mUseMaxTime) {
			mMediaPlayerHandler.removeMessages(SHOW_SET_SEEK_TIME);
		}
	}
	
	/**
	 * Slides the zoom controls in only while zoom is not yet active.
	 */
	private void showZoomMode() {
		if (!isViewScale) {
			mZoom.startAnimation(mLeftEnter);
			mZoom.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideZoomMode() {
		if (isViewScale) {
			mZoom.startAnimation(mFadeOut);
			mZoom.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Takes the resume position as whole seconds in text. Example: "95" becomes 95000 ms with
	 * mPlaySeek set; "0", negative or non-numeric text starts from the beginning.
	 */
	private void preparePlayBack(String url, String playPos) {
		long tmpPos = 0;
		
		try {
			tmpPos = Long.parseLong(playPos);
		} catch (NumberFormatException e) {
			// ignore - it expect 0
		}
		
		if (tmpPos > 0) {
			// 이어보기
			mPlaySeek = true;
			mPlaySeekPosition = tmpPos * 1000;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0;
		}
		
		setPlayReady(url);
	}
	
	/**
	 * Takes the resume position already in milliseconds, as saved by onPause.
	 */
	private void preparePlayBack(String url, long playPos) {
		// 이어보기
		if (playPos > 0) {
			mPlaySeek = true;
			mPlaySeekPosition = playPos;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0;
		}
		
		setPlayReady(url);
	}
	
	/**
	 * Also clears mPaused, which the timer tasks and loadInitializer read.
	 */
	private void startPlayBack() {
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.start();
		}
	}
	
	/**
	 * Shows the spinner and marks buffering until seek completion.
	 */
	private void seekTo(long millis) {
		startLoadingAnimation();
		if (player != null) {
			// Targets within the last 10 seconds move 10 seconds back, except for the first seek
			// after returning from the popup. Example: duration 600000 and target 595000 seek to
			// 585000.
			if (millis > (player.getDuration() - 10000) && !mReturnToPopup) {
				millis = millis - 10000;
			}
			mBuffering = true;
			mReturnToPopup = false;
			player.seekTo((int) millis);
		}
	}
	
	/**
	 * Each two-finger move compares the finger distance with the previous event and steps the
	 * scale by 0.08 divided by screen density. Example: density 2 gives steps of 0.04, so going
	 * from 100% to 200% takes about 25 spreading events.
	 */
	private void doResizeScale(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			
			newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			
			// The first event of a pinch has oldDist 0 and only records the distance.
			if ((newDist > 0) && (oldDist > 0)) {
							
				if (newDist > oldDist) {
					if (resizeScale < SCALE_MAX) {
						resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
						
						// A step that crosses a limit leaves the surface at its previous size and
						// shows the limit; the scale is then outside the limit, so further steps
						// in that direction stop.
						if (resizeScale > SCALE_MAX) {
							showInfo("200%", 1000);
							mZoomText.setText("200%");
						} else {
							changeSurfaceScale();
							showInfo((int)(resizeScale * 100) + "%", 1000);
							mZoomText.setText((int)(resizeScale * 100) + "%");
						}
						isViewScale = true;
					}
				} else {
					if (resizeScale > SCALE_MIN) {
						resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));
						
						if (resizeScale < SCALE_MIN) {
							showInfo("50%", 1000);
							mZoomText.setText("50%");
						} else {
							changeSurfaceScale();
							showInfo((int)(resizeScale * 100) + "%", 1000);
							mZoomText.setText((int)(resizeScale * 100) + "%");
						}
						isViewScale = true;
					}
				}
			}			
			oldDist = newDist;
		}
	}

    /**
     * Every three seconds checks whether any listed process is running and, on a match, pauses and
     * shows the capture dialog on the main thread.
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
            // Once the alert has shown, the timer stops itself.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            for (String p : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), p)) {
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
     * Maps a horizontal drag to a target, with the full screen width worth 80 seconds, clamped to
     * 0 and the duration. Example: width 1080 px, position 60000 and dx 270 give 60000 + 80000 ×
     * 270 / 1080 = 80000 ms, shown as a jump of +20 s. apply is true only on release.
     */
    private void doSeekTouch(float dx, boolean apply) {
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        // Target position: a gesture across the whole screen width moves 80 seconds
        long value = (long) (time + 80000f * dx / mScreenWidth);
        if (value > length)
            value = length;
        else if (value < 0L)
            value = 0L;

        //Jump !
        if (apply && length > 0L) {
            // With a maximum watched time, a target past it seeks to the maximum and shows a
            // toast.
            boolean cannotOverTime = false;
            if (mUseMaxTime) {
                if (value > mMaxTime)
                    cannotOverTime = true;
            }

            if (cannotOverTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo((int)value);
            }
        }

        // Show the jump's size
        if (length > 0L) {
            // The dialog shows the target and the signed jump; a stream with no duration gets the
            // not-seekable message instead.
            long jump = value - time;
            showProgressDialog(dx,
                    Lib.millisToStringWithoutHour(value),
                    (jump >= 0L ? "+" : "") + Lib.millisToStringWithoutHour(jump), 100);
        } else {
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    /**
     * Moves the video surface by the pointer's offset from the touch start
     */
    private void doPanTouch(MotionEvent event) {
        // mTouchX and mTouchY hold the down point relative to the surface, so this places the
        // surface's corner at the finger minus that offset.
        float deltaX = event.getRawX() - mTouchX;
        float deltaY = event.getRawY() - mTouchY;

        final SurfaceView surface = surfaceView;
        // Keeps the surface buffer at the video size while the view moves.
        surface.getHolder().setFixedSize(mVideoWidth, mVideoHeight);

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
        // Uses the decor view size; a zero size before layout stops the method without changes.
        final int screenHeight = getWindow().getDecorView().getHeight();

        double sw = screenWidth;
        double sh = screenHeight;

        boolean portraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps the sides when the decor size does not match the reported orientation yet.
        if ((screenWidth > screenHeight && portraitMode) || (screenWidth < screenHeight && !portraitMode)) {
            double sc = sh;
            sh = sw;
            sw = sc;
        }

        if (sw * sh == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // Video size
        final int vw = mVideoWidth;
        final int vh = mVideoHeight;
        // Returns early until the video size is known.
        if (vw * vh == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // Example: a 1920×1080 screen (ratio 1.78) and a 640×480 video (ratio 1.33) in best fit
        // keep height 1080 and set width 1080 × 1.33 = 1440.
        double surfaceScale = sw / sh;
        double videoScale = (double) vw / vh;
        // Size modes not handled here keep the screen size
        switch (mCurrentSize) {
            // Best fit keeps the whole frame inside the screen; fit horizontal and fit vertical
            // fill one side and let the other follow the video ratio.
            case SURFACE_BEST_FIT:
                if (surfaceScale < videoScale)
                    sh = sw / videoScale;
                else
                    sw = sh * videoScale;
                break;
            case SURFACE_FIT_HORIZONTAL:
                sh = sw / videoScale;
                break;
            case SURFACE_FIT_VERTICAL:
                sw = sh * videoScale;
                break;
            // The two fixed ratios replace the video ratio and then fit like best fit.
            case SURFACE_16_9:
                videoScale = 1.7777777777777777d;
                if (surfaceScale < videoScale)
                    sh = sw / videoScale;
                else
                    sw = sh * videoScale;
                break;
            case SURFACE_4_3:
                videoScale = 1.3333333333333333d;
                if (surfaceScale < videoScale)
                    sh = sw / videoScale;
                else
                    sw = sh * videoScale;
                break;
            // Original uses the video's pixel size; SURFACE_FILL has no case and keeps the full
            // screen size.
            case SURFACE_ORIGINAL:
                sh = vh;
                sw = vw;
                break;
        }

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = this.surfaceHolder;
        FrameLayout surfaceFrame = this.surfaceFrame;

        // Saved as the 100% size for pinch zoom.
        resizeWidth = sw;
        resizeHeight = sh;

        //force surface buffer size
        surfaceHolder.setFixedSize(vw, vh);

        //set display size
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        // Rounded up so the surface is never a pixel smaller than computed.
        lp.width = (int) Math.ceil(sw);
        lp.height = (int) Math.ceil(sh);
        surface.setLayoutParams(lp);

        //set frame size (crop if necessary)
        lp = surfaceFrame.getLayoutParams();
        // The frame wraps the surface here, while changeSurfaceScale makes it match the parent for
        // zoomed views.
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
        surfaceFrame.invalidate();
    }

    /**
     * Applies resizeScale to the size saved by changeSurfaceSize. Example: a 1440×1080 base at
     * scale 1.2 becomes 1728×1296.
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
     * Detaches or reattaches the route callback; needs API 17 and a router obtained by
     * startMediaRouterCallback.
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
     * Registers once, and only when streaming is limited to Wi-Fi: skipped when mobile data is
     * allowed or for download play.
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
     * Checks the same conditions as the start method before unregistering.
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

    /**
     * Registers for headset plug and becoming-noisy broadcasts when headset detection is on.
     */
    private void startHeadsetStateReceiver() {
        if (headsetReceiver != null)
            return;

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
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

    /**
     * Registers the HDMI receiver only when external displays are not allowed.
     */
    private void startHDMIReceiver() {
        if (hdmiReceiver != null)
            return;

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

    /**
     * When external displays are not allowed, stops playback if a presentation display is already
     * attached and watches for one appearing later; later calls return while the router and
     * callback exist.
     */
    private void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

            if (mMediaRouter != null) {
                // A non-null presentation display on the selected live-video route means an
                // external display is in use.
                MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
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

    /**
     * Removes the route callback under the same condition it was added.
     */
    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter == null || mMediaRouterCallback == null)
            return;

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if (mMediaRouter != null) {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Saves the music volume at first start when restoring hardware settings is enabled;
     * completeDestroy puts it back.
     */
    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            // Restore the music volume saved by getHardwareSettings()
            if (mAudioManager != null) {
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
            // A missing "state" extra counts as 0, which the plug branch below treats as
            // unplugged.
            int state = intent.getIntExtra("state", 0);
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

    /**
     * Stores duration and position in data and writes data to the database as the latest played
     * item.
     */
    private void saveLatestInfo(long duration, long playCurTime) {
        if (data == null)
            return;

        data.durationTime = Long.toString(duration);
        data.playCurTime = Long.toString(playCurTime);
        db.addLatestInfo(data);
    }

    /**
     * Joins bookmark start times with commas, skipping null or blank entries. Example: "10", ""
     * and "95" give "10,95".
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
     * Builds the DRM check URL, or returns null when the user id or DRM base URL is blank.
     */
    private String makeDRMURL(ZonePlayerData data) {
        String drmURL = null;
        if (data != null &&
                StringUtil.isNotBlank(data.userID) && StringUtil.isNotBlank(data.drmURL)) {
            StringBuilder url = new StringBuilder();
            // Parameters join with "&" when the base URL already has a query, otherwise they start
            // with "?".
            String extraStr = data.drmURL.contains("?") ? "&" : "?";
            String drmAuthID;
            String extInfo;

            // The DRM id is UTF-8 encoded and the extra info EUC-KR encoded; if a charset is
            // unsupported, the raw text is used.
            if (StringUtil.isNotBlank(data.drmID)) {
                try {
                    drmAuthID = URLEncoder.encode(data.drmID, "UTF-8");
                } catch (UnsupportedEncodingException e) {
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

            // mode is "DRM" for download play and "STREAMING" otherwise; status is always 1.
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

    /**
     * A trimmed body of "0" rejects the user with a toast on the main thread and closes the
     * player; any other body is ignored.
     */
    private void parseAuthPlainResponse(String response) {
        if (response != null) {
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
                // A missing code counts as "1", so only an explicit "0" closes the player; the
                // server message, when present, becomes the toast.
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

    /**
     * A body of exactly "0" shows the default DRM error dialog on the main thread.
     */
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

    /**
     * Code "0" stops playback and shows the server's message, or the default text if none; JSON
     * errors are ignored.
     */
    private void parseDRMResponse(JSONObject jsonRes) {
        if (jsonRes == null)
            return;

        try {
            String code = jsonRes.has("code") ? jsonRes.getString("code") : null;
            String message = jsonRes.has("message") ? jsonRes.getString("message") : null;

            if (StringUtil.equals(code, "0")) {
                if(player != null && player.isPlaying())
                    player.stop();
                dialogDRMError(message);
            }
        } catch(JSONException e) {
        }
    }

    /**
     * True only for JSON whose "code" is "1"; blank, non-JSON or other codes count as failures and
     * lead to a retry in startSingleLMSSend.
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

    /**
     * Saves study progress to the local database for download play only; all times are in seconds.
     */
    private void saveLMSInfoToLocalDB(long duration, long currentTime, long studyTime, long maxTime) {
        if(mLocalPlay) {
            if (StringUtil.isNotBlank(data.fileID)) {
                // Percent watched. Example: 300 of 1200 seconds gives 25. With duration 0 the
                // float division gives NaN or infinity, which the int cast turns into 0 or
                // Integer.MAX_VALUE.
                int studyPercent = (int) ((float) currentTime / (float) duration * 100f);
                if (mUseMaxTime)
                    db.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), Long.toString(maxTime), studyPercent);
                else
                    db.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), null, studyPercent);
            }
        }
    }

    /**
     * Starts the polling timer after 3 s with a 3 s period, unless capture is allowed or the timer
     * already runs.
     */
    private void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getApplicationContext()))
            return;

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Also sets mPlaying, which the timer needs to count.
     */
    private void startStudyTimer() {
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**********************************************************************************************************************
     * Internal Class
     **********************************************************************************************************************/

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Both counters advance by 0.4 per 400 ms tick while playing, one unit per second of
            // play.
            if (mPlaying && !mFinished && !mPaused) {
                // 가공 시간 설정
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += UNIT_RATE_TIME;
            }
        }
    }

    /**
     * delay and period are in seconds; a zero period starts nothing and periods under 10 become
     * 10. Example: lmsTime 5 sends the first report after 5 s and then every 10 s. A running timer
     * is replaced.
     */
    private void startLMSSend(long delay, long period) {
        if (period == 0) {
            return;
        }

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();

        if (period < 10) {
            period = 10;
        }

        timerLMS.schedule(new LMSTimerTask2(), delay * 1000, period * 1000);
    }

    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Schedules one DRMTimerTask run after one second; it does not repeat.
     */
    private void startDRMSend(long duration, long currentTime) {
        timerDRM = new Timer();

        timerDRM.schedule(this.new DRMTimerTask(), 1000);
    }

    private void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Sends one final LMS report tagged by mode, "close" from onPause or "end" at end of play, on
     * a new thread after saving local progress.
     */
    private void startSingleLMSSend(final String mode, final long duration, final long currentTime) {
        // 하나의 LMS 만 실행한다
        if (mLastLMSSend) {
            return;
        }

        mLastLMSSend = true;

        // Read on the calling thread before the background thread starts.
        final String isPlay = player.isPlaying() ? "1" : "0";
        new Thread(new Runnable() {
            @Override
            public void run() {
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
                        params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                        params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                        // Seconds studied since the previous report; the baseline then moves to
                        // the current study time.
                        params.put("betweenTime", String.valueOf((mStudyTime - previousStudyTime))); // 간격시간
                        previousStudyTime = mStudyTime;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // A non-numeric lmsTime counts as 0 and selects the single attempt below.
                    int lmsTime = 0;
                    try {
                        lmsTime = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // With lmsTime over 30 seconds the report is retried; see the loop comment.
                    if (lmsTime > 30) {
                        final int LIMIT_COUNT = 5;
                        int count = 0;
                        // Up to five attempts, one second apart, stopping once the reply's code is
                        // "1". The sleep also runs after the last failed attempt.
                        while (count < LIMIT_COUNT) {
                            SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                            if (response != null && response.getHttpResponseBody() != null) {
                                final String body = new String(response.getHttpResponseBody());
                                if (ConfigurationManager.getDebug(getApplicationContext())) {
                                    mAsyncTaskHandler.post(new Runnable() {
                                        public void run() {
                                            Lib.toaster(getApplicationContext(), "SingleLMSSend: response: " + body);
                                        }
                                    });
                                }

                                if (parseLMSResponse(body)) {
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
                        // Shorter intervals send once and use the reply only for the debug toast.
                        SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                        if (response != null && response.getHttpResponseBody() != null) {
                            final String body = new String(response.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    public void run() {
                                        Lib.toaster(getApplicationContext(), "SingleLMSSend: response: " + body);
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
        // NetworkManager runs the authorization with this activity as listener; replies arrive in
        // onAuthorization.
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authURL, siteID, userID, pID, androidID, inMrl, this, progressTime, playDuration);
    }

    /**
     * 인증 종료
     */
    private void stopAuth() {
        // Stops the running authorization and tells the server it has ended, using the current
        // data fields.
        if (authMgr != null) {
            authMgr.stopAuth();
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
        // Every dialog method here does nothing while finishing, and all PlayerDialogs share one
        // tag.
        if (isFinishing()) {
            return;
        }

        // Dialog id 2 is the exit confirmation handled in onDialog.
        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogPlayContinue(String message) {
        if (isFinishing()) {
            return;
        }

        // The formatted resume time is inserted into the question; onDialog id 5 then picks the
        // start point.
        String msg = String.format(getResources().getString(R.string.dialog_message_continue_yes_no), message);
        dialog = PlayerDialog.getInstance(5, 0, msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * 에러 Dialog
     */
    private void dialogError(int errorCode) {
        if (isFinishing()) {
            return;
        }

        // Error dialogs use id 4, handled by onDialog's default branch.
        dialog = PlayerDialog.getInstance(4, errorCode, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * 에러 Dialog
     */
    private void dialogError(int errorCode, String additionalMessage) {
        if (isFinishing()) {
            return;
        }

        dialog = PlayerDialog.getInstance(4, errorCode, additionalMessage, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Network 끊김 알림 Dialog
     */
    private void dialogNetworkWarning() {
        if (isFinishing()) {
            return;
        }

        // Dialog id 1; onDialog starts playback on result 1 and closes otherwise.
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

        // Shown once until onDialog id 7 clears the flag.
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
        // Shown once per activity; PREPARED and PREPARED_SEEK also refuse to start playback while
        // this flag is set.
        if (isViewMiracastAlert) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // Pauses even when the caller already paused or stopped the player.
        pausePlay();

        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewMiracastAlert = true;
    }

    /**
     * 화면 캡쳐 감지
     */
    private void dialogCaptureDetect() {
        // Once shown, DetectCaptureTask stops its timer on its next tick.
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
        // Pauses, shows the server message or the default DRM text, and stops the DRM timer;
        // onDialog id 21 then closes the player.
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

        stopDRMSend();
    }

    /**
     * 재생 끝남;
     */
    private void dialogEndReached() {
        // Stops subtitles, alerts, reporting, authorization, DRM and study timers, sends one "end"
        // report and shows the end dialog once.
        if (isFinishing()) {
            return;
        }

        cancelScheduleSubtitle();

        cancelSchedulePlayAlert();

        stopLMSSend();

        stopAuth();

        stopDRMSend();

        stopStudyTimer();

        // The end report goes through mLastLMSSend, so it is skipped if a final report was already
        // sent during this load.
        if (this.player != null) {
            startSingleLMSSend("end", player.getDuration(), player.getCurrentPosition());
        }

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

        // Dialog id 8; result 1 opens the store.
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

        // Dialog id 0 preselects the stored decoder mode.
        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener).show(getSupportFragmentManager(),
                "SINGLE_CHOICE_DIALOG");
    }

    /**
     * Pauses and shows the server's limit message or the default text; onDialog id 43 closes the
     * player.
     */
    void dialogUseTimeLimit(String inServerMessage) {
        if (isFinishing()) {
            return;
        }

        pausePlay();

        String msg = StringUtil.isBlank(inServerMessage) ? getString(R.string.dialog_use_time_limit) : inServerMessage;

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

        // Id 2 opens the skip-time input handled by mSkipSettingListener.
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

    /**
     * 0 lets the system choose, 1 forces sensor landscape, 2 forces sensor portrait; other values
     * change nothing.
     */
    private void setRotation(int position) {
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
        // Rebuilds the bookmark list from the given bookmarks.
        mBookmarkSimpleList.clear();

        if (bookmarkDatas.size() > 0) {
            for (BookmarkData item : bookmarkDatas) {
                try {
                    mBookmarkSimpleList.add(item);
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
        // At most 20 bookmarks.
        if (mBookmarkSimpleList.size() == 20) {
            String formatString = getResources().getString(R.string.toast_message_over_bookmark_max);
            toast(String.format(formatString, 20));

            return;
        }

        long startTime = player.getCurrentPosition();

        BookmarkData bookmarkData = new BookmarkData();
        bookmarkData.title = getResources().getString(R.string.bookmark);
        // Stored in whole seconds. Example: position 95400 ms gives "95".
        bookmarkData.startTime = Long.toString(startTime / 1000);
        bookmarkData.flag = "1";

        // A false return from add is reported with the already-bookmarked toast; on success the
        // bookmark also goes into data and, for download play, into the database under the numeric
        // file id.
        if (mBookmarkSimpleList.add(bookmarkData)) {
            // Bookmark 필드 업데이트
            if (data != null) {
                data.arrayListBookmark.add(bookmarkData);
            }
            toast(getResources().getString(R.string.toast_message_add_bookmark));

            if (mLocalPlay) {
                try {
                    db.addBookmarkData(Integer.parseInt(data.fileID), bookmarkData);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    /**
     * Removes the bookmark from data, the list and, for download play, the database, then
     * refreshes the adapter.
     */
    private void deleteBookmark(int idx, BookmarkData bookmark) {
        if (data != null) {
            data.arrayListBookmark.remove(bookmark);
        }

        mBookmarkSimpleList.remove(bookmark);

        if (mLocalPlay) {
            try {
                db.deleteBookmarkData(Integer.parseInt(data.fileID), bookmark);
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
        // Drops the menu below the more button, or closes it if already shown.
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

    /**
     * Starts only a player that is not playing and updates the button and spinner on the main
     * thread.
     */
    private void resumePlay() {
        if (player != null) {
            if (!player.isPlaying()) {
                mPlaying = true;
                player.start();

                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        stopLoadingAnimation();

                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                });
            }
        }
    }

    /**
     * Pauses only a playing player.
     */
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
        // Example: skip 10 s at position 5000 ms seeks to 0.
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

        // Example: mMaxTime 100000, position 95000 and skip 10 s give target 105000, past the
        // maximum, so the seek goes to 100000 with a toast.
        if (mUseMaxTime) {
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
        // Finishes and opens the store page built from url_play_store plus this package name.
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
        // Converts seconds to milliseconds. Non-numeric text sets mMaxTime to 0 while mUseMaxTime
        // stays true, so forward seeks clamp to 0 until TimesTimerTask raises the maximum.
        mUseMaxTime = true;

        try {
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
        // Cancels the previous toast so only the newest message shows.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Resets the player and starts asynchronous preparation of the URI with a "player" header;
     * preparation ends in mPreparedListener. Subtitle loading starts whether or not preparation
     * started.
     */
    private void setPlayReady(String videoPath) {
        Uri contentUri = Uri.parse(videoPath);

        HashMap<String, String> drmHeader = new HashMap<String, String>();
        drmHeader.put("player", "zoneplayer");
        try {
            // reset returns the player to the idle state that setDataSource requires.
            player.reset();
            player.setDataSource(getApplicationContext(), contentUri, drmHeader);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here.
            mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
        }

        setSubtitlesBundles2();
    }

    /**
     * Percent-encodes every character outside letters, digits and the listed set, so existing %
     * escapes and URL punctuation stay. Example: a space becomes "%20".
     */
    public String parseEncodedURL(String url) {
        return Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
    }

    private int getNormalTime() {
        return (int) data.mNormalTime;
    }

    /**
     * Truncates the rate-time counter to whole units for the report.
     */
    private int getRateTime() {
        return (int) data.mRateTime;
    }

    /**
     * Restarts the rate timer with a fresh Timer ticking every 400 ms from now.
     */
    private void startRateTimer() {
        stopRateTimer();

        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * limitUseTime is compared in minutes with study seconds divided by 60; 0 or less disables the
     * check. Example: limit 30 and 1860 study seconds give 31 minutes, so true.
     */
    boolean isUseTimeLimit() {
        return (data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60.0f);
    }

    /** Subtitles **/

    public void setSubtitlesBundles2() {
        // Runs SubtitlesInitTask on the thread pool, so it can overlap InitializeAsyncTask.
        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shown in the more sheet as width x height.
     */
    private String getMediaInfo() {
        return player.getVideoWidth() + " x " + player.getVideoHeight();
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }

    /**
     * Built once and reused; each call refreshes the value and restarts the hide delay. The swipe
     * passes 100 ms, so the dialog disappears 100 ms after the last move.
     */
    private void showBrightnessDialog(int percent, int time) {
        if (mBrightnessDialog == null) {

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = view.findViewById(R.id.brightness_image_tip);
            mDialogBrightnessTextView = view.findViewById(R.id.tv_brightness);
            mDialogBrightnessProgressBar = view.findViewById(R.id.brightness_progressbar);

            mBrightnessDialog = createDialogWithView(view);
        }

        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }

        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
        mDialogBrightnessTextView.setText(percent + "%");
        mDialogBrightnessProgressBar.setProgress(percent);

        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, time);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null)
            mBrightnessDialog.dismiss();
    }

    private void showVolumeDialog(int percent, int time) {
        if (mVolumeDialog == null) {

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = view.findViewById(R.id.volume_image_tip);
            mDialogVolumeTextView = view.findViewById(R.id.tv_volume);
            mDialogVolumeProgressBar = view.findViewById(R.id.volume_progressbar);

            mVolumeDialog = createDialogWithView(view);
        }

        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }

        // 0% or below shows the muted icon.
        if (percent <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {

            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }

        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }
        mDialogVolumeTextView.setText(percent + "%");
        mDialogVolumeProgressBar.setProgress(percent);

        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, time);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void showProgressDialog(float distance, String target, String jump, int timeOut) {
        if (mProgressDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = view.findViewById(R.id.tv_current);
            mDialogSeekTime = view.findViewById(R.id.tv_seek);
            mDialogIcon = view.findViewById(R.id.duration_image_tip);

            mProgressDialog = createDialogWithView(view);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mDialogSeekTime.setText(jump);
        mDialogCurrentTime.setText(target);
        // The icon follows the drag direction: right is forward, left or no movement is rewind.
        if (distance > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, timeOut);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds a centered overlay dialog that takes neither focus nor touches, so the finger keeps
     * driving the player's touch listener while it shows.
     */
    public Dialog createDialogWithView(View v) {
        Dialog dialog = new Dialog(this, R.style.dialog_control);
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * Chooses the source and start point on a background thread after a one-second wait: a fresh
     * ACTION_VIEW start, a resume after onPause, or a return from the popup player.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // mPaused 플래그가 true일 때
            // 이어서 재생이므로 로딩 이미지 실행
            if (mPaused) {
                // Only a resume shows the spinner at once.
                startLoadingAnimation();
            }

            mCurrentSourceURL = null;

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // The player stays unprepared for at least this second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Left within that second: onDestroy has let the player go.
            if (isDestroyed())
                return null;

            // ACTION_VIEW covers both a fresh start and a resume after onPause.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                if (!mPaused) {

                    // Replaces the static data with the intent's; a null result from a failed
                    // parse leaves playback unstarted.
                    data = initData();

                    if (data != null) {

                        // mLocalPlay 변수 값 설정(초기화 설정 작업)
                        mLocalPlay = isDownloadPlay();

                        // 컨트롤러의 재생속도 버튼
                        // 1: 사용안함, 0: 사용
                        data.rateOff = "1";

                        // View updates are posted to the main thread.
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (StringUtil.isNotBlank(data.playTitle)) {
                                    mTitle.setText(data.playTitle);
                                }

                                if (StringUtil.equals(data.bookmarkOff, "1")) {
                                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                                }
                            }
                        });

                        // mrl 문자열 디코딩 작업
                        mCurrentSourceURL = parseEncodedURL(data.mrl);

                        // 최소 리퀘스트 버전 맞는지 여부 판단
                        if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                            // 현재 앱이 mReqVersion 최소 리퀘 버전 미만일 경우 알림창 나타냄.
                            dialogUpdateAlert();

                            // 최소 버전 맞지 않기 때문에 재생은 하지 않게끔 메소드 종료
                            return null;
                        }

                        // 공부시간 long 변수로 변환 및 예외 처리
                        if (StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch (NumberFormatException exception) {
                                mStudyTime = 0;
                            }
                        } else {
                            mStudyTime = 0;
                        }

                        // 동영상 재생시간 max 값 설정
                        if (StringUtil.isNotBlank(data.progressTime)) {
                            // progressTime, in seconds, turns on the maximum watched time; without
                            // it seeking is unrestricted.
                            setMaxTime(data.progressTime);
                        } else {
                            notUseMaxTime();
                        }

                        // 이어서 재생인지 체크
                        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                            // A non-numeric playCurTime stays 0, so the question shows 0 as the
                            // resume time.
                            long curTime = 0;
                            try {
                                curTime = Long.parseLong(data.playCurTime);
                            } catch (NumberFormatException exception) {

                            }

                            // playCurTime is in seconds. Example: "95" gives 95000 ms for the
                            // question text.
                            String continueTime = Lib.millisToString(curTime * 1000);

                            // 이어서 재생하시겠습니까 메세지 다이얼로그 보여줌.
                            dialogPlayContinue(continueTime);

                        } else {
                            // 이어서 재생이 아니므로 처음부터 재생
                            preparePlayBack(mCurrentSourceURL, 0L);
                        }
                    }

                } else {

                    // Resume: the data from the first start is reused with the position saved in
                    // onPause, in milliseconds.
                    if (data != null) {

                        mCurrentSourceURL = data.mrl;

                        preparePlayBack(mCurrentSourceURL, ConfigurationManager.getPauseProgress(getApplicationContext()));
                    }

                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {

                // Return from popup: the first seek near the end is not pulled back.
                mReturnToPopup = true;

                // mLocalPlay 변수 값 설정(초기화 설정 작업)
                mLocalPlay = isDownloadPlay();

                if (StringUtil.isNotBlank(data.playTitle)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTitle.setText(data.playTitle);
                        }
                    });
                }

                mCurrentSourceURL = data.mrl;

                // 공부시간 값 변환
                if (StringUtil.isNotBlank(data.studyTime)) {
                    try {
                        mStudyTime = Long.parseLong(data.studyTime);
                    } catch (NumberFormatException exception) {
                        mStudyTime = 0;
                    }
                } else {
                    mStudyTime = 0;
                }

                // 재생시간 progressTime
                if (StringUtil.isNotBlank(data.progressTime)) {
                    setMaxTime(data.progressTime);
                } else {
                    notUseMaxTime();
                }

                // playCurTime holds the popup's position in seconds.
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }

            return null;
        }
    }

    /**
     * Fetches content details from infoURL with siteID, userID, pID and extInfo, then shows the
     * end dialog once, with variant 1 when details arrived and 0 when not.
     */
    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            IntentDataParser parser = new IntentDataParser(getApplicationContext());

            return parser.parseRequestContents(infoURL, data.siteID, data.userID, data.pID, data.extInfo);
        }

        @Override
        protected void onPostExecute(ZonePlayerData zonePlayerData) {
            super.onPostExecute(zonePlayerData);

            if (zonePlayerData != null) {
                tempData = zonePlayerData;

                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }

            } else {

                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }
    }


    /**
     * Toggles the forced orientation: unspecified or portrait become landscape (1), landscape
     * becomes portrait (2); the choice is saved.
     */
    public void onRotate(View view) {
        int rotate = ConfigurationManager.getRotation(this.getApplicationContext());

        int newRotate = 2;
        if (rotate == 0 || rotate == 2) {
            newRotate = 1;
        }

        // 방향 바꾼 값 설정 저장
        ConfigurationManager.setRotation(this.getApplicationContext(), newRotate);
        setRotation(newRotate);
    }

    /**
     * 자막 언어 객체를 설정하는 내부 클래스
     */
    private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Clears the subtitle text before new subtitles load.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSubtitlesView != null)
                        mSubtitlesView.setText("");
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Collects usable subtitle entries and numbers them from 0 in order: for download play
            // an entry needs a local path, for streaming its URL is downloaded into a cache file
            // and kept only when the download returns 0. Example: three URLs with the second
            // failing give ids 0 and 1.
            ArrayList<SubtitlesData> subtitlesList = new ArrayList<>();

            SubtitlesData subData;

            int count = 0;
            // 1: Local Play
            if (mLocalPlay) {

                Iterator<SubtitlesData> iterator = data.arrayListSubtitles.iterator();

                while (iterator.hasNext()) {
                    subData = iterator.next();

                    if (StringUtil.isNotBlank(subData.subtitlesPath)) {
                        subData.subtitlesID = count;
                        subtitlesList.add(subData);
                        count++;
                    }
                }
            } else {

                Iterator<SubtitlesData> iterator = data.arrayListSubtitles.iterator();

                while (iterator.hasNext()) {
                    subData = iterator.next();

                    if (StringUtil.isNotBlank(subData.subtitlesURL)) {
                        File subtitlesFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subData.subtitlesURL);

                        int result = mSubtitlesFileMgr.getSubtitlesFile(subData.subtitlesURL, subtitlesFile);
                        if (result == 0) {
                            subData.subtitlesID = count;
                            subData.subtitlesPath = subtitlesFile.getAbsolutePath();
                            subtitlesList.add(subData);
                            count++;
                        }
                    }
                }
            }

            // Replaces data's list with only the usable entries.
            data.arrayListSubtitles.clear();
            data.arrayListSubtitles.addAll(subtitlesList);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Usable entries go to one of two tracks chosen by the subtitles-track preference;
            // with none, the captions toggle is hidden.
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {

                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
                } else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
                }
            } else {
                mExistSubtitles = false;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mClosedCaptionToggle.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * 자막 정보 제공자
     */
    private class PlayerMediaTimeProvider implements MediaTimeProvider {

        /**
         * Time source for mSmiTrack: readiness and parsed cues come back here, and its time getter
         * returns 0 because the SHOW_SUBTITLE loop passes the player position to the track
         * instead.
         */
        @Override
        public void scheduleUpdate(OnMediaTimeListener l, String extension, String mrl1, String mrl2) {
            // Passes both sources when the first is set, otherwise only the second.
            if (StringUtil.isNotBlank(mrl1)) {
                l.initialize(extension, mrl1, mrl2);
            } else {
                l.initialize(extension, mrl2);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener l, ArrayList<SubtitlesData> arrayListSubtitles) {
            if (l != null) {
                l.initialize(arrayListSubtitles);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener l) {
        }

        @Override
        public long getCurrentTimeUs(boolean schedule, boolean bySystemTime) throws IllegalStateException {
            return 0;
        }

        @Override
        public void notifyAt(long time, OnMediaTimeListener l) {

        }

        /**
         * Status 0 means ready and marks subtitles as present.
         */
        @Override
        public void onPrepared(int status) {
            if (status == 0) {
                mExistSubtitles = true;
            }
        }

        /**
         * On status 0, fills the language list on the main thread, reapplies a stored non-zero
         * language index and starts the subtitle loop.
         */
        @Override
        public void onPrepared(int status, final ArrayList<SubtitlesData> parsedData) {
            if (status == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> languageList = new ArrayList<>();

                        for (int i = 0; i < parsedData.size(); i++) {
                            languageList.add(parsedData.get(i).subtitlesTitle);
                        }

                        mSubtitlesAdapter.setSubtitlesList(languageList);

                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            // Cue text is rendered as HTML.
            mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }
    }

    /**
     * 자막 정보 제공자
     */
    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        /**
         * Time source for mediaTimeTrack, used when the subtitles-track preference is on.
         */
        @Override
        public void scheduleUpdate(OnMediaTimeListener l, ArrayList<SubtitlesData> arrayListSubtitles) {
            if (l != null) {
                l.initialize(getApplicationContext(), arrayListSubtitles);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener l) {

            // Stopping forwards to the listener's onStop.
            if (l != null) {
                l.onStop();
            }
        }

        /**
         * Works like the SMI provider, with the language names supplied directly.
         */
        @Override
        public void onPrepared(int status, final ArrayList<String> languages) {
            if (status == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<String> languageList = new ArrayList<>();
                        languageList.addAll(languages);

                        mSubtitlesAdapter.setSubtitlesList(languageList);

                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue subtitlesCue) {
            String message = subtitlesCue.getText();
            mSubtitlesView.setText(Html.fromHtml(message));
        }
    }

    /**
     * The activity consumes touch events that no view handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Runs player and overlay messages on the main thread; holds the activity weakly and drops
     * messages once it is gone.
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
                case OVERLAY_TIMEOUT:
                    activity.hideOverlay();
                    break;
                case SHOW_PROGRESS:
                    // Reschedules on the next whole second of playback. Example: position 12340 ms
                    // waits 660 ms.
                    position = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (position % 1000));
                    }
                    break;
                case SURFACE_SIZE:
                    activity.changeSurfaceSize();
                    break;
                case FADE_OUT_INFO:
                    activity.fadeOutInfo();
                    break;
                case PREPARED:
                    // No start while the external display alert is up.
                    if (activity.isViewMiracastAlert) break;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    // Media button events from MediaButtonIntentReceiver now reach
                    // onMediaButtonTabbed.
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int duration = activity.player.getDuration();
                            // The seek bar range is 0 to the duration in milliseconds.
                            activity.mSeekBar.setRangeValues(0, duration);
                        }

                        if (data.arrayListBookmark != null) {
                            // Bookmarks load one second later through INIT_LIST.
                            activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(INIT_LIST), 1000L);
                        }

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    //캡쳐 감지 시작
                    activity.startDetectCaptureTimer();

                    if (data != null) {
                        // lmsTime is the report period in seconds; blank or "0" disables
                        // reporting, and non-numeric text becomes 0, which startLMSSend ignores.
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmstime = 0;
                            try {
                                lmstime = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startLMSSend(lmstime, lmstime);
                        }

                        // authTime goes to startAuth as its duration argument, with progress 0.
                        if (StringUtil.isNotBlank(data.authTime) && !StringUtil.equals(data.authTime, "0")) {
                            int authtime = 0;
                            try {
                                authtime = Integer.parseInt(data.authTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startAuth(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, authtime);
                        }

                        // Any non-blank drmTime schedules one DRM check.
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
                case PREPARED_SEEK:
                    // Read before startPlayBack clears mPaused, so a player that was paused ends
                    // paused again after the seek.
                    boolean isPaused = activity.mPaused;
                    if (activity.isViewMiracastAlert) break;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int duration = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, duration);
                        }

                        activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(INIT_LIST), 1000L);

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

                    // The seek runs after the start, using the millisecond position set by
                    // preparePlayBack; its completion posts BUFFERING_END.
                    if (activity.player != null)
                        activity.player.seekTo((int) activity.mPlaySeekPosition);

                    if (isPaused)
                        activity.pausePlay();
                    break;
                case PREPARED_ERROR:
                    // Errors while playing are ignored.
                    if (activity.mPlaying) return;
                    // An error after onPause releases the player so loadInitializer creates a new
                    // one; otherwise the error dialog shows with code 100 and the source URL.
                    if (activity.mPaused) {
                        if (activity.player != null) {
                            activity.player.release();
                            activity.player = null;
                        }
                    } else
                        activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                    break;
                // Shows the spinner after a seek bar release.
                case BUFFERING_START:
                    activity.startLoadingAnimation();
                    break;
                case BUFFERING_END:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                // Repeats every second while a repeat section is active; clearing the section ends
                // the loop.
                case REPEAT_PLAY:
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(REPEAT_PLAY);
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                case INIT_LIST:
                    if (activity.player != null) {
                        int duration = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, duration);
                    }

                    // Loads the bookmarks into the list after refreshing the seek bar range.
                    activity.initList(data.arrayListBookmark, data.arrayListIndex);
                    break;
                // End of playback: releases audio focus, shows the play icon and opens the end
                // dialog.
                case END_REACHED:
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                // Feeds the current position and selected language to the active track every 500
                // ms until the player is gone or the messages are removed.
                case SHOW_SUBTITLE:
                    if (activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }

                        activity.mMediaPlayerHandler.sendEmptyMessageDelayed(SHOW_SUBTITLE, 500L);
                    }
                    break;
            }
        }
    }

    /**
     * Ticks once a second: adds a second of study time while playing and raises mMaxTime to the
     * furthest position reached. Example: mMaxTime 60000 and position 61000 ms make it 61000.
     */
    private class TimesTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused)
                ++mStudyTime;

            if (mUseMaxTime && !mFinished && !mPaused) {
                final long currentTime = player.getCurrentPosition();

                if (currentTime > mMaxTime)
                    mMaxTime = currentTime;
            }
        }
    }

    /**
     * Periodic LMS report; does nothing without an LMS URL or player, after onPause, after
     * finishing or once the end dialog showed; otherwise saves local progress, checks the use-time
     * limit and sends the report.
     */
    class LMSTimerTask2 extends TimerTask {

        @Override
        public void run() {
            if (data == null || StringUtil.isBlank(data.lmsURL) || player == null || mPaused || mFinished)
                return;

            final long duration = player.getDuration();
            final long currentTime = player.getCurrentPosition();
            final String isPlay = player.isPlaying() ? "1" : "0";

            if (data != null && !mPlayCompleteDialog) {
                saveLMSInfoToLocalDB(duration / 1000L, currentTime / 1000L, mStudyTime, mMaxTime / 1000L);

                // Over the limit the dialog opens instead of a report.
                if (isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                try {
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
                    params.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));

                    previousStudyTime = mStudyTime;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Non-numeric lmsTime counts as 0 and selects the single attempt below.
                int lmstime = 0;
                try {
                    lmstime = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Long send intervals retry up to five times until the server answers with "1"
                if (lmstime > 30) {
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
                                    // A code of "0" is treated as a DRM rejection: the error
                                    // dialog opens and the task returns.
                                    if (jsonResponse.has("code") &&
                                            StringUtil.equals(jsonResponse.getString("code"), "0")) {
                                        if (jsonResponse.has("message"))
                                            dialogDRMError(jsonResponse.getString("message"));
                                        else
                                            dialogDRMError(null);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Any body containing the character "1" ends the retries; other
                                // bodies wait a second before the next try, while a missing
                                // response retries at once.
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

                    return;
                }

                // Shorter intervals send once; only a code "0" reply acts.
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
                                    dialogDRMError(jsonResponse.getString("message"));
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

    /**
     * One DRM check: requests the URL from makeDRMURL and passes a JSON reply to parseDRMResponse;
     * a non-blank reply that is not JSON is ignored.
     */
    private class DRMTimerTask extends TimerTask {

        @Override
        public void run() {
            if (data == null || mPlayCompleteDialog || mFinished)
                return;

            final String urlStr = makeDRMURL(data);
            final NetworkManager nm = new NetworkManager(getApplicationContext());
            final String result = nm.httpGet(urlStr);

            if (StringUtil.isNotBlank(result)) {
                JSONObject jsonResponse;

                try {
                    jsonResponse = new JSONObject(result);
                } catch (JSONException e) {
                    return;
                }

                parseDRMResponse(jsonResponse);
            } else {
                // A blank reply counts as a rejection only when data.isDrmAuth is positive and
                // non-DRM authorization is not allowed.
                if (data.isDrmAuth > 0 && !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                    dialogDRMError(null);
                }
            }
        }
    }

    /**
     * Watches connectivity while streaming is limited to Wi-Fi: a switch to a network whose type
     * name is not "WIFI" pauses, saves the position and asks through dialog id 7.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored after onPause, and when there is no active network.
            if (intent == null || mPaused) return;

            final String action = intent.getAction();

            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo  info = cm != null ? cm.getActiveNetworkInfo() : null;
                if (info == null) return;

                if (info.getTypeName() != null && !info.getTypeName().equals("WIFI")) {
                    if (!mNetworkChangeAlert) {
                        pausePlay();
                        // Saved so that a resume after the dialog can start from this position.
                        ConfigurationManager.setPauseProgress(MediaPlayerActivity.this.getApplicationContext(), player.getCurrentPosition());
                        startLoadingAnimation();
                        dialogNetworkChangeAlert();
                    }
                }
            }
        }
    }
}
