/*
 * Plays one media source full screen with android.media.MediaPlayer drawing into a SurfaceView,
 * and sends every deferred UI step through a weak-referenced message handler. On each onResume,
 * loadInitializer creates the player, registers receivers on the first start and launches
 * InitializeAsyncTask. That task fills the static data field from the intent and calls
 * preparePlayBack, which resets the player and calls prepareAsync. onPrepared then posts PREPARED
 * or PREPARED_SEEK, and handling those starts playback plus the study, rate, capture,
 * learning-record, auth and DRM timers. onPause runs stopAllTimerScheduler, which saves the
 * position and sends one final record, and onDestroy releases the player. Many boolean flags
 * (mPaused, mPlaying, mFinished, mShowing, mLocked, isViewScale) are shared by the main thread,
 * Timer threads and background threads.
 */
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
import android.graphics.drawable.Animatable;
import android.os.Build;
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
import android.os.Bundle;
import androidx.media.session.MediaButtonReceiver;
import org.json.JSONException;
import org.json.JSONObject;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.media.PlaybackParams;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.Display;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import android.view.Window;
import java.io.IOException;
import java.util.ArrayList;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import android.net.NetworkInfo;
import android.text.Html;
import java.io.File;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

/**
 * Full-screen video player built on android.media.MediaPlayer rendering into a SurfaceView, with
 * overlay controls, a more-menu, and bookmark and subtitle popups.
 * <p>
 * It shows its own dialogs, counts study time, tracks the furthest position reached (and can cap
 * how far forward the user may seek), keeps bookmarks, sends learning records, and pauses or stops
 * playback when headset, HDMI, Miracast or capture events arrive.
 */
@SuppressWarnings("deprecation")
public class MediaPlayer2Activity extends AppCompatActivity implements
		BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	/**
	 * Display-size modes, numbered 0 to 6 in the order mRatioListener cycles them; mCurrentSize
	 * holds the current mode and changeSurfaceSize turns it into a view size.
	 */
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;

	/**
	 * Static, so the value stays for the whole process, is readable from the static handler class
	 * and timer tasks, and can be set by setContentsData before launch. InitializeAsyncTask
	 * replaces it from the intent on a fresh ACTION_VIEW start and reads it unchanged on the
	 * paused and return-from-popup paths.
	 */
	private static ZonePlayerData data;
	/**
	 * Written only by RequestContentsAsyncTask with the contents fetched from infoURL.
	 */
	private ZonePlayerData tempData;

	private StrokeTextView mTitle;
	private StrokeTextView mTime;
	private StrokeTextView mZoomText;
	private StrokeTextView mDuration;
	private View mZoom;
	private ImageView mZoomReset;
	private StrokeTextView mSubtitlesView;
	private View mMore;
	private View mRotation;

	/**
	 * Set by preparePlayBack; onPrepared reads it to choose PREPARED_SEEK over PREPARED, and
	 * mPlaySeekPosition is then the target in milliseconds.
	 */
	private boolean mPlaySeek;
	private long mPlaySeekPosition;

	private View mFastForward;
	private View mFastRewind;
	private ImageView mLock;
	private View mClosedCaptionToggle;
	private ImageView mPlayPause;

	private ImageView mRepeat;

	private View mOverlayController;

	private View mOverlayProgress;
	private ProgressBar mLoading;

	/**
	 * Repeat section bounds in milliseconds, read from the player in setRepeatSection; a clear
	 * sets both to -1.
	 */
	private long mRepeatStart;
	private long mRepeatEnd;

	private RangeSeekBar<Integer> mSeekBar;

	private ImageView mRatio;

	/**
	 * Set by finishActivity; the study, rate, learning-record and DRM tasks stop doing work once
	 * it is true.
	 */
	private boolean mFinished;

	/**
	 * Index into the SURFACE_ modes above; it starts at best fit and wraps from SURFACE_ORIGINAL
	 * back to 0.
	 */
	private int mCurrentSize = 0;
	/**
	 * True while the mobile-network alert is shown, so further connectivity broadcasts do not
	 * stack dialogs; onDialog id 7 clears it.
	 */
	private boolean mNetworkChangeAlert;
	/**
	 * Nulled in InitializeAsyncTask.onPreExecute and set again from data.mrl, URL-encoded on an
	 * ACTION_VIEW first start and raw on the resume and popup paths.
	 */
	private String mCurrentSourceURL;
	/**
	 * Last position in milliseconds read by setOverlayProgress; the popup-player handoff converts
	 * it to seconds.
	 */
	private int mCurrentPosition;

	/**
	 * mPaused is true from onPause until startPlayBack and makes loadInitializer and
	 * InitializeAsyncTask take the resume path. mBuffering is set by seekTo and cleared on seek
	 * completion, and while it is set setOverlayProgress leaves the controls alone.
	 */
	private boolean mPrepared;
	private boolean mPaused;
	private boolean mPlaying;
	private boolean mBuffering;
	private boolean mRepeatMode;
	private boolean mUseMaxTime;
	private boolean mPlayCompleteDialog;
	private boolean mDisplayRemainingTime;
	private boolean mDragging;

	private boolean mShowing;

	private boolean mLocked;

	/**
	 * True when the intent's host matches host_download_play; it turns on local database saves,
	 * local subtitle paths and the DRM mode "DRM" instead of "STREAMING".
	 */
	private boolean mLocalPlay;
	private TextView mInfo;
	private TextView mRate;
	private TextView mDecoder;

	private DisplayMetrics mScreen;

	private ImageView mFinish;
	/**
	 * Set when the activity is started by the return-from-popup action; the next seekTo skips its
	 * near-end pullback once and then clears it.
	 */
	private boolean mReturnToPopup;

	private PlayerDialog dialog;
	private NetworkManager authMgr;
	private String infoURL;

	/**
	 * Decided in loadInitializer and reset to false at its end, so it only gates that one call.
	 */
	private boolean mNetworkAllowed;

    private ListView mListViewBookmark;
	private BookmarkAdapter mBookmarkAdapter;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private ContentsDatabase2 db;
	/**
	 * The first periodic learning-record send in LMSTimerTask2 uses mode "start" and sets this
	 * flag; later sends use "play".
	 */
	boolean isStartLms;
	boolean isViewDialog;
	private boolean isViewMiracastAlert;

	/**
	 * Screen size in pixels, measured in onResume and again on configuration change; the video
	 * size comes from onVideoSizeChanged.
	 */
	private int mScreenHeight;
	private int mScreenWidth;
	private int mVideoHeight;
	private int mVideoWidth;

	/**
	 * mStudyTime at the last learning-record send; each send reports the difference as betweenTime
	 * and then moves this forward.
	 */
	private long previousStudyTime;
	/**
	 * resizeWidth and resizeHeight are the base size computed by changeSurfaceSize, and
	 * resizeScale multiplies them during a pinch zoom.
	 */
	private double resizeWidth;
	private double resizeHeight;
	private float resizeScale;

	/**
	 * Band in pixels at the top and bottom of the screen where a drag cannot start a seek,
	 * brightness or volume gesture.
	 */
	private static final int SYSTEM_UI = 40;

	/*
	 * 자막관련 - 자막 여부 확인
	 */
	private boolean mExistSubtitles;
	/**
	 * Current closed-caption visibility, flipped by the CC button and set from the stored subtitle
	 * setting when the subtitle schedule starts.
	 */
	private boolean isViewClosedCaption;

	/**
	 * Furthest position reached, in milliseconds. When mUseMaxTime is on, seeks past it are
	 * capped, and TimesTimerTask raises it as playback advances.
	 */
	private long mMaxTime;

	private View mBookmarkList;
	private View mBookmarkAdd;

    private PopupWindow mPwSubtitles;
    private SubtitlesLangAdapter mSubtitlesAdapter;

    private View mOverlayControllerLeft;
	private View mOverlayControllerRight;
	private Animation mLeftEnter;
    private Animation mFadeIn;
	private Animation mFadeOut;

    protected ImageView mDialogIcon;
	protected ImageView mDialogVolumeImageView;
	protected TextView mDialogVolumeTextView;
	protected TextView mDialogSeekTime;
	private TextView mTvRotation;
	private TextView mTvSkipTime;

	protected Dialog mVolumeDialog;
	private AudioManager mAudioManager;
	private int restoreVolume;
	protected ProgressBar mDialogVolumeProgressBar;

	protected TextView mDialogCurrentTime;

	protected Dialog mBrightnessDialog;
	protected ProgressBar mDialogBrightnessProgressBar;

	protected ImageView mDialogBrightnessImageView;
	protected TextView mDialogBrightnessTextView;

	// 터치 제스처 상태
	private boolean isMultiTouch;
	/**
	 * Only one of the three gesture flags is set per touch, chosen once in ACTION_MOVE; the values
	 * saved at gesture start are the baseline for relative changes.
	 */
	private boolean mChangeBrightness;
	private boolean mChangePosition;
	private boolean mChangeVolume;
	private float mGestureDownBrightness;
	private int mGestureDownVolume;
	private float mTouchX;
	private float mTouchY;
	private float newDist;
	private float oldDist;
	private boolean needHoldProcess;

	/**
	 * Movement in pixels a finger must exceed before a drag becomes a gesture.
	 */
	private static final int THRESHOLD = 80;
	/**
	 * One hour in milliseconds, used as a practically endless overlay timeout while dragging or
	 * while the more menu is open.
	 */
	private static final int OVERLAY_INFINITE = 3600000;
	private static final int OVERLAY_TIMEOUT = 8000;
	/**
	 * What values for mMediaPlayerHandler; each distinct value selects one branch of
	 * handleMessage.
	 */
	private static final int FADE_OUT = 1;
	private static final int FADE_OUT_INFO = 4;
	private static final int SHOW_PROGRESS = 2;

	private static final int SURFACE_SIZE = 3;
	private static final int PREPARED = 5;
	private static final int PREPARED_SEEK = 6;
	private static final int PREPARED_ERROR = 7;
	private static final int BUFFERING_START = 8;
	private static final int BUFFERING_END = 9;
	private static final int REPEAT_MODE = 10;
	private static final int INIT_LIST = 11;
	private static final int END_REACHED = 12;
	private static final int SCHEDULE_SUBTITLE = 13;
	private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

	/**
	 * Rate ticks every 400 ms and UNIT_RATE_TIME is that period in seconds, so mNormalTime counts
	 * real seconds of playback. At 1.5x each tick adds 0.4 to normal time and 0.6 to rate time.
	 */
	private static final int PERIOD_RATE_TIME = 400;

    protected Dialog mProgressDialog;

	private static final float UNIT_RATE_TIME = 0.4f;
	private Timer mTimerRateTime;

	private Toast mToast;
	private boolean mLastLMSSend;
	private PopupWindow mPwMoreMenu;

	private MediaRouter mMediaRouter;
	private MediaRouter.SimpleCallback mMediaRouterCallback;
	private MediaSessionCompat mMediaSessionCompat;

	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private FrameLayout surfaceFrame;
	private MediaPlayer player;
	float playerBrightness;

	private NetworkStateReceiver netStateReceiver;
	private HDMIPluggedReceiver hdmiReceiver;
	private HeadsetStateReceiver headsetReceiver;

	private Timer timerTimes;
	private Timer timerDRM;
	private Timer timerLMS;
	private Timer timerDetectCapture;

	PowerManager.WakeLock wakeLock;

	private View mBackgroundLayout;

	private boolean isViewScale;
	private boolean isViewCaptureAlert;

	/**
	 * Seconds of active playback, incremented once a second by TimesTimerTask and seeded from
	 * data.studyTime at start.
	 */
	private long mStudyTime;

	/**
	 * Skip distance in seconds for rewind and forward; the settings dialog accepts only 5 to 60.
	 */
	private int mSkipTime;

	private PopupWindow mPwBookmark;
	private BookmarkSimpleList mBookmarkSimpleList;

	/**
	 * Runs for either HDMI plug action once startHDMIReceiver has registered it; a true "state"
	 * extra pauses playback and shows the external-display dialog, and an unplug does nothing.
	 */
	private class HDMIPluggedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();

				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
					if (intent.getBooleanExtra("state", false)) {
						if (player != null && player.isPlaying()) {
							pausePlay();
						}
						dialogMiracastDetect();
					}
				}
			}
		}
	}

    /**
     * Playback rate bounds; mCurrentRateMax becomes 4 instead of 2 when the 4x setting is on, and
     * zoom is bounded to 50%–200%.
     */
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2f;
    final float RATE_MAX_4X = 4f;
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2f;
    private float mCurrentPlayRate = 1.0f;
    private float mCurrentRateMax = RATE_MAX;
    private int mUiVisibility = -1;

    /**
     * Bound to the thread that builds the activity, the main thread; background threads and timers
     * post their UI changes through it.
     */
    private Handler mAsyncTaskHandler = new Handler();

    /**
     * Two subtitle pipelines exist; ConfigurationManager.getSubtitlesTrack chooses mediaTimeTrack
     * with mediaTimeProvider2, or mSmiTrack with mMediaTimeProvider, and the same choice is
     * repeated wherever subtitles are refreshed or ticked.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();

    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();


    /**
     * Weak-referenced handler that runs every delayed UI and playback step; all the message codes
     * above are handled in MediaPlayerHandler.handleMessage.
     */
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only media-button intents with an ACTION_DOWN key event are handled here; anything
            // else falls through to the default session handling.
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pausePlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // A key that arrives before the player exists goes to resumePlay,
                            // which does nothing without a player.
                            if (MediaPlayer2Activity.this.player != null && MediaPlayer2Activity.this.player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumePlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            // Consumed without any action
                            return true;
                        default:
                            return false;
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    //region View Listener
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        // Events from the player layout, overlay panels, header and progress area all arrive here.
        // While locked, only a finger lift counts, and it toggles the overlay.
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.layout_player) {
                    if (mLocked) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!mShowing)
                                showOverlay(OVERLAY_TIMEOUT);
                            else
                                hideOverlay();
                        }

                        return true;
                    }

                    // A second pointer marks the whole touch as a pinch until ACTION_UP, so moves
                    // zoom instead of seeking.
                    if (event.getPointerCount() == 2) {
                        isMultiTouch = true;
                    }

                    float x = event.getX();
                    float y = event.getY();
                    float deltaX = x - mTouchX;
                    float deltaY = y - mTouchY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            dismissBrightnessDialog();
                            dismissVolumeDialog();
                            dismissProgressDialog();

                            mTouchX = x;
                            mTouchY = y;
                            mChangePosition = false;
                            mChangeVolume = false;
                            mChangeBrightness = false;

                            // When zoomed, the touch point is stored relative to the surface's
                            // position, so doPanTouch can keep the finger at the same spot on the
                            // video as it moves.
                            if (isViewScale) {
                                mTouchX = mTouchX - surfaceView.getX();
                                mTouchY = mTouchY - surfaceView.getY();
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (isMultiTouch) {
                                showZoomMode();
                                doResizeScale(event);
                                break;
                            } else if (isViewScale) {
                                doPanTouch(event);
                                break;
                            }

                            // No change status for vertical and horizontal moving
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                                // The gesture kind is decided once per touch, when movement first
                                // exceeds THRESHOLD: at least 80 px horizontally means seek,
                                // otherwise the left half of the screen adjusts brightness and the
                                // right half volume. A start inside the top or bottom SYSTEM_UI
                                // band selects nothing.
                                if (absDeltaX > THRESHOLD || absDeltaY > THRESHOLD) {

                                    if (absDeltaX >= THRESHOLD) {
                                        // 40 for distance of top and bottom
                                        if (mTouchY > SYSTEM_UI && mTouchY < mScreenHeight - SYSTEM_UI) {
                                            mChangePosition = true;
                                        }
                                    } else {
                                        // left is brightness adjust
                                        if (mTouchX < mScreenWidth * 0.5f) {
                                            // 40 for distance of top and bottom
                                            if (mTouchY > SYSTEM_UI && mTouchY < mScreenHeight - SYSTEM_UI) {
                                                mChangeBrightness = true;

                                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                                // A negative window brightness means the window
                                                // follows the system setting, so the 0–255 system
                                                // value is read; otherwise the window's 0–1 value is
                                                // scaled to 0–255.
                                                if (lp.screenBrightness < 0) {
                                                    try {
                                                        mGestureDownBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                                    } catch (Settings.SettingNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    mGestureDownBrightness = lp.screenBrightness * 255;
                                                }
                                            }
                                        } else {
                                            // 40 for distance of top and bottom

                                            if (mTouchY > SYSTEM_UI && mTouchY < mScreenHeight - SYSTEM_UI) {
                                                mChangeVolume = true;
                                                mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                            }
                                        }


                                    }
                                }
                            }

                            // Every move re-applies the change from the saved baseline using the
                            // total drag since ACTION_DOWN, so changes never accumulate.
                            if (mChangePosition) {
                                doSeekTouch(deltaX, false);
                            } else if (mChangeVolume) {
                                // Upward drag is positive. A full screen height changes volume by
                                // 1.5 times the maximum; with max 15 and height 1080, a 360 px
                                // upward drag gives deltaV = (int)(15*360*1.5/1080) = 7.
                                deltaY = -deltaY;
                                int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int deltaV = (int) (max * deltaY * 1.5 / mScreenHeight);
                                int index = mGestureDownVolume + deltaV;
                                if (index > max) index = max;
                                else if (index < 0) index = 0;

                                // The percentage for the dialog is computed separately from the
                                // index; starting at volume 5 of 15, the same drag gives 33 + 50 =
                                // 83%.
                                int w = (int) (mGestureDownVolume * 100 / max + deltaY * 1.5 * 100 / mScreenHeight);
                                if (w > 100) w = 100;
                                else if (w < 0) w = 0;
                                showVolumeDialog(w, 100);

                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
                            } else if (mChangeBrightness) {
                                // Brightness uses the same 1.5-screen scale on 0–255; results at
                                // or above 255 become 1.0, and results at or below 0 become 0.01
                                // rather than 0.
                                deltaY = -deltaY;
                                int deltaV = (int) (255 * deltaY * 1.5 / mScreenHeight);

                                WindowManager.LayoutParams params = getWindow().getAttributes();
                                if (((mGestureDownBrightness + deltaV) / 255) >= 1) {//这和声音有区别，必须自己过滤一下负值
                                    params.screenBrightness = 1;
                                    playerBrightness = 1;
                                } else if (((mGestureDownBrightness + deltaV) / 255) <= 0) {
                                    params.screenBrightness = 0.01f;
                                    playerBrightness = 0.01f;
                                } else {
                                    params.screenBrightness = (mGestureDownBrightness + deltaV) / 255;
                                    // playerBrightness mirrors the window value and is written to
                                    // settings in onPause, then read back in onResume.
                                    playerBrightness = params.screenBrightness;
                                }


                                int w = (int) (mGestureDownBrightness * 100 / 255 + deltaY * 1.5 * 100 / mScreenHeight);
                                if (w > 100) w = 100;
                                else if (w < 0) w = 0;
                                showBrightnessDialog(w, 100);
                                getWindow().setAttributes(params);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            // After a pinch the lift only clears the pinch flag. A lift with no
                            // gesture toggles the overlay, and a horizontal drag commits its seek
                            // here with click set to true.
                            if (isMultiTouch) {
                                isMultiTouch = false;
                                break;
                            } else if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                                if (!mShowing)
                                    showOverlay(OVERLAY_TIMEOUT);
                                else
                                    hideOverlay();
                            }

                            if (mChangePosition && !isViewScale) {
                                doSeekTouch(deltaX, true);
                            }
                            break;
                        }
                    }
            }
            // Always consumed, so the views beneath never receive these touches.
            return true;
        }
    };
    /**
     * Listener for decoder change
     */
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int dialogId, int result) {
            // Stores the chosen decoder index, then shows a toast.
            ConfigurationManager.setDecoderMode(getApplicationContext(), result);

            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int dialogId, String result) {
            // Accepts whole numbers from 5 to 60 inclusive; "3", "75" or non-numeric input shows a
            // toast and changes nothing. Setting "10" stores 10 and makes each skip 10 seconds.
            int time;
            try {
                time = Integer.parseInt(result);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            if (time < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            }
            if (time > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }

            ConfigurationManager.setFastSeekTime(getApplicationContext(), time);
            mSkipTime = time;
            if (mTvSkipTime != null) {
                mTvSkipTime.setText(result + getResources().getString(R.string.seconds));
            }
        }
    };

    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int dialogId, int result) {
            // result indexes the rotation_option array and the cases of setRotation: 0
            // unspecified, 1 landscape, 2 portrait.
            ConfigurationManager.setRotation(getApplicationContext(), result);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[result]);

            setRotation(result);
        }
    };

    /**
     * Listener for surface. Take important for playing media file.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        // Creates the player if loadInitializer has not yet, and attaches the display on every
        // surface creation; onPause hides the surface view and onResume shows it again, which
        // recreates the surface.
        public void surfaceCreated(SurfaceHolder holder) {
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }
            player.setDisplay(holder);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
            // The new video size drives the next changeSurfaceSize through SURFACE_SIZE.
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }
    };

    /**
     * Listener when media file ready to play.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaplayer) {
            // A start position waits 1000 ms before PREPARED_SEEK, a start from 0 waits 500 ms
            // before PREPARED.
            mPrepared = true;
            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
            ((Animatable) mPlayPause.getDrawable()).start();

            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED, 500);
            }
        }
    };

    /**
     * Listener when meet media player error.
     */
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
            // Returning true reports the error as handled, so MediaPlayer does not go on to its
            // completion callback. A what of -38 is dropped without the error path.
            if (what != -38) {
                mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
            }

            return true;
        }
    };

    /**
     * Listener when seek complete media player.
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            // Clears mBuffering and hides the spinner; seekTo set both.
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    /**
     * Listener when complete media player.
     */
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // The end-of-play dialog needs the play-end-alert setting and a positive duration, so
            // a source reporting no length never triggers it.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && player.getDuration() > 0) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 1000);
            }
        }
    };

    /**
     * Listener for moving playing position
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(RangeSeekBar seekBar, Object value) {
            mDragging = false;

            showOverlay(OVERLAY_TIMEOUT);
            hideInfo();

            int progress = (int) value;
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
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            // While dragging, the overlay stays for an hour and canShowProgress is false, so the
            // once-a-second progress refresh stops overwriting the thumb.
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }
    };

    /**
     * Listener for moving playing position
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Same flow as the range seek bar listener, for a plain SeekBar, with the target time
        // shown while the user drags.
        public void onStartTrackingTouch(SeekBar seekbar) {
            mDragging = true;

            showOverlay(OVERLAY_INFINITE);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;

            showOverlay(OVERLAY_TIMEOUT);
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
    };

    /**
     * Listener for click more button
     */
    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        // Keeps the overlay up for an hour while the menu is toggled; hideOverlay also dismisses
        // the menu.
        public void onClick(View v) {
            showOverlay(OVERLAY_INFINITE);

            toggleShowMoreMenu();
        }
    };
    //endregion

    /**
     * Listener for click bookmark add button
     */
    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Bookmarking at the current position resets the overlay timeout first.
            showOverlay(OVERLAY_TIMEOUT);

            addBookmark();
        }
    };

    /**
     * Listener for click bookmark list button
     */
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            // An empty bookmark list gives a toast instead of the popup.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }

    };

    /**
     * Listener for click bookmark
     */
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData item) {
            // On a parse failure the position itself is used as the seek time
            int onTime = position;
            try {
                // Bookmark start times are whole seconds, converted here to milliseconds. For
                // example, "90" seeks to 90000. The entry is looked up by position, not taken from
                // the item argument.
                onTime = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(onTime);
        }
    };

    /**
     * Listener for deleting bookmark
     */
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int type, BookmarkData item, int position) {
            // Dismisses the popup once the last bookmark is gone, so an empty list is never shown.
            deleteBookmark(position, item);

            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
        @Override
        public void onSelectIndex(int position, IndexData item) {
            // On a parse failure the position itself is used as the seek time
            int onTime = position;

            try {
                // Index start times are whole seconds; "125" seeks to 125000 ms.
                onTime = Integer.parseInt(item.startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(onTime);
        }
    };

    /**
     * Listener for click fast rewind button
     */
    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        public void onClick(View v) {
            fastRewind();
        }
    };

    /**
     * Listener for click fast forward button
     */
    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        public void onClick(View v) {
            fastForward();
        }
    };

    /**
     * Listener for click play button
     */
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Toggles on the player's live state rather than mPlaying. The icon change is posted,
            // and both branches restart the overlay timeout.
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.ic_play);
                        }
                    }
                });
            } else {
                mPlaying = true;
                player.start();

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.ic_pause);
                        }
                    }
                });
            }
            showOverlay(OVERLAY_TIMEOUT);
        }
    };

    /**
     * Listener for click lock button
     */
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        public void onClick(View v) {
            // mLocked is set before lockScreen runs, because hideOverlay inside it checks the flag
            // to skip the controls that lockScreen already hid.
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    /**
     * Listener for click closed caption button
     */
    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Only the visibility changes; the subtitle schedule keeps updating the text while
            // hidden.
            if (mSubtitlesView != null) {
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
        public void onSelectSubtitlesLang(int which, String tag) {
            // The chosen index is stored on the shared data, because every SCHEDULE_SUBTITLE tick
            // passes data.subtitlesIndex to the active track.
            data.subtitlesIndex = which;

            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext()))
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            else
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
        }
    };

    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing unless zoomed; the reset then recomputes the size for the current mode
            // and shows 100%.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };

    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }

            // From Android M, handing off to the popup player needs the overlay permission;
            // without it dialog 42 asks, and a positive answer opens the permission screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    needHoldProcess = true;
                    finishActivity();

                    if (data == null) {
                        data = new ZonePlayerData();
                    }

                    // The popup service receives position, study time and furthest time in
                    // seconds, plus the bookmark list; mCurrentPosition 95400 gives playCurTime
                    // "95".
                    data.mrl = mCurrentSourceURL ;
                    data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000);

                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

                    // Video size is sent only when the window-player setting is off and a player
                    // exists.
                    if (!ConfigurationManager.getWindowPlayer(getApplicationContext())) {
                        if (player != null) {
                            data.videoWidth = player.getVideoWidth();
                            data.videoHeight = player.getVideoHeight();
                        }
                    }

                    new PopupPlayerService().startService(getApplicationContext(), data);
                } else {
                    dialogOverlayPermission();
                }
            } else {
                finishActivity();
                if (data == null) {
                    data = new ZonePlayerData();
                }

                data.mrl = mCurrentSourceURL;
                data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                data.studyTime = Long.toString(mStudyTime);
                data.progressTime = Long.toString(mMaxTime / 1000);

                data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

                if (!ConfigurationManager.getWindowPlayer(getApplicationContext())) {
                    if (player != null) {
                        data.videoWidth = player.getVideoWidth();
                        data.videoHeight = player.getVideoHeight();
                    }
                }

                new PopupPlayerService().startService(getApplicationContext(), data);
            }
        }
    };

    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the bottom sheet with the video size text and the app name and version.
            MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener).show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };

    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int event, int subKey) {

        }
    };

    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);

            // Any zoom is reset before the mode changes, since zoom scales the previous mode's
            // size.
            initSurfaceScale();

            // Cycles 0 to 6 and wraps: from SURFACE_ORIGINAL (6) the next click returns to
            // SURFACE_BEST_FIT (0).
            if (mCurrentSize < SURFACE_ORIGINAL) {
                mCurrentSize++;
            } else {
                mCurrentSize = SURFACE_BEST_FIT;
            }

            // Surface size modes
            // (0) SURFACE_BEST_FIT
            // (1) SURFACE_FIT_HORIZONTAL
            // (2) SURFACE_FIT_VERTICAL
            // (3) SURFACE_FILL
            // (4) SURFACE_16_9
            // (5) SURFACE_4_3
            // (6) SURFACE_ORIGINAL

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

            showOverlay(OVERLAY_TIMEOUT);
        }
    };

    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing goes through confirmation dialog 2, the same path as the back key.
            dialogFinishDialog();
        }
    };

    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);

            // Each click moves the repeat state one step; RangeSeekBar decides which step.
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);

            // Only the flag changes; setOverlayProgress shows the new format on its next run.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening this popup also hides the overlay; mSubtitlesListener only toggles it.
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



    /**
     * Lets a caller provide the static data before the activity runs; an ACTION_VIEW first start
     * then overwrites it with parsed intent data.
     */
    public static void setContentsData(ZonePlayerData data) {
        MediaPlayer2Activity.data = data;
    }

    /**
     * The media-button and transport-control flags plus setActive(true) route headset and remote
     * keys into mMediaSessionCallback. The session is released in onDestroy.
     */
    private void initMediaSession() {
        ComponentName mediaReceiverComponentName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(),  "Tag", mediaReceiverComponentName, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setActive(true);
    }

    /**
     * Builds the session, views and animations and gets the audio manager; playback does not start
     * here but in onResume through loadInitializer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player_2);

        initMediaSession();

        initView();
        initAnimation();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        db = ContentsDatabase2.getInstance(getApplicationContext());

        // From Jelly Bean, clearing the fullscreen flag hides the navigation immediately again. On
        // older versions a visibility change to 0 shows the overlay, and repeated equal values are
        // ignored through mUiVisibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Set up to watch for changes in system UI state.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Hide the system UI again once the fullscreen flag is cleared.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == mUiVisibility)
                        return;
                    if (visibility == 0) {
                        if (!mShowing && !isFinishing())
                            showOverlay(OVERLAY_TIMEOUT);
                    }
                    mUiVisibility = visibility;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Route callbacks are removed while in the background and added again in onResume.
        if (mMediaRouter != null) {
            mediaRouterAddCallback(false);
        }
        // Runs before the player pauses and rewinds, so the saved position and the final record
        // use the real position rather than 0.
        stopAllTimerScheduler("close");
        // mPaused makes the next onResume take the resume path, which prepares again from the
        // saved pause progress.
        mPaused = true;
        mPlaying = false;
        if (surfaceView != null)
            surfaceView.setVisibility(View.GONE);
        // The player is paused and rewound but kept; PREPARED_SEEK later seeks to the saved
        // position.
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (wakeLock != null)
            wakeLock.release();

        //밝기 설정값 저장
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Initialization comes first; the screen size and wake lock follow, and the size is read
        // again on each configuration change.
        loadInitializer();
        if (mMediaRouter != null) {
            mediaRouterAddCallback(true);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if(powerManager != null) {
            // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed at most, while playing.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            // Released by stopAllTimerScheduler and again by onPause; unreferenced, the second is harmless.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        // 현재 밝기 설정값을 불러온다.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The stored player brightness is read with the current window value as the default;
        // playerBrightness follows it so onPause saves it back.
        params.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), params.screenBrightness);
        playerBrightness = params.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        // completeDestroy stops the receivers and releases the player, and the media session is
        // released last.
        super.onDestroy();

        completeDestroy();

        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While locked the back key does nothing; otherwise it asks for confirmation with dialog
        // 2.
        if (!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A zoom in progress keeps its scale across rotation; otherwise the scale is reset before
        // the new layout.
        if (!isViewScale)
            initSurfaceScale();
        mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
            // 화면 회전 시 열려 있는 팝업 메뉴를 닫는다
            mPwMoreMenu.dismiss();
        }
        // Gesture bands and the seek ratio use these sizes, so they are refreshed for the new
        // orientation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball movement only shows the overlay and consumes the event.
        showOverlay(OVERLAY_TIMEOUT);
        return true;
    }

    @Override
    public void onDialog(int id, int status, int type) {
        // Handles every PlayerDialog result; id is the first argument given to
        // PlayerDialog.getInstance, and type is the answer.
        isViewDialog = false;
        // Network warning (1): type 1 starts initialization anyway, any other answer closes.
        if(id == 1){
            if(type != 1){
                finishActivity();
            } else {
                new InitializeAsyncTask().execute(null,null,null);
            }
        } else if(id == 2){
            if(type == 1){
                finishActivity();
            }

        } else if(id == 3){
            // End reached (3): type -1 restarts from 0 and resets study time, furthest time and
            // repeat state; any other answer closes.
            mPlayCompleteDialog = false;
            if(type != -1){
                finishActivity();
            }else {
                startLoadingAnimation();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSeekBar.setCurrentValue(0);
                    }
                });
                preparePlayBack(mCurrentSourceURL, "0");
                initVariables();
            }
        } else if(id == 5){

            // Continue prompt (5): -1 starts at 0, 1 resumes at data.playCurTime seconds, any
            // other answer marks the final record as sent and closes.
            if(type == -1){
                preparePlayBack(mCurrentSourceURL,"0");
            } else if(type == 1){
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else {
                mLastLMSSend = true;
                finishActivity();
            }
        } else if (id == 7) {
            // Network change (7): type 1 resumes playback paused by the receiver, any other answer
            // closes.
            mNetworkChangeAlert = false;
            if(type == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if(id == 8){
            if(type == 1){
                updateStore();
            }else{
                mLastLMSSend = true;
                finishActivity();
            }
        } else if( id == 9){
            finishActivity();
        } else if( id == 10){
            finishActivity();
        } else if(id == 11){
            finishActivity();
        } else if( id == 12){
            finishActivity();
        } else if( id == 26){
            finishActivity();
        } else if( id == 21){
            finishActivity();
        } else if( id == 43){
            finishActivity();
        } else if (id == 42){
            if (type == 1) {
                showOverlayPermissionWindow();
            }
        } else {
            // Any other id, such as the error dialog 4, closes on type 1 without a final record.
            if(type == 1){
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String xml) {
        // The body is tried as JSON first; a body that is not JSON goes to the plain-text check,
        // and a blank body is ignored.
        if(StringUtil.isNotBlank(xml)){
            JSONObject json;
            try {
                json = new JSONObject(xml);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(xml);
                return;
            }
            parseAuthResponse(json);
        }
    }

    @Override
    public void onParseFail(int id) {
        // Parser failures from IntentDataParser become error dialog 4 with the parser's code.
        dialogError(id);
    }

    @Override
    public void onParseMessage(int id, String message) {
        dialogError(id, message);
    }

    @Override
    public void onMediaButtonTabbed(String action, int actionType, int keyCode, int keyEventCode) {
        // Registered in PREPARED handling through
        // MediaButtonIntentReceiver.setHeadsetEventListener, so nothing happens until a player
        // exists.
        if(player == null)
            return;

        if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            if(player.isPlaying())
                pausePlay();
        } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            if (keyEventCode == KeyEvent.ACTION_DOWN) {
                // Every play, pause and hook key toggles playback; previous and next skip back and
                // forward by mSkipTime.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (player.isPlaying())
                            pausePlay();
                        else
                            resumePlay();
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

	private void initView() {
		surfaceFrame = findViewById(R.id.frame_player);
		surfaceView = findViewById(R.id.surface_player);

		// setSecure keeps the video out of screenshots unless the allow-capture setting is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !ConfigurationManager.getAllowCapture(getApplicationContext())) {
			surfaceView.setSecure(true);
		}

		View layoutPlayer = findViewById(R.id.layout_player);
		// The same touch listener is installed on the overlay panels below, so gestures work over
		// the controls as well.
		layoutPlayer.setOnTouchListener(mOnTouch);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);

		mLoading = findViewById(R.id.player_loading);
        mInfo = findViewById(R.id.player_info);
        mBackgroundLayout = findViewById(R.id.player_background);
		mOverlayControllerLeft = findViewById(R.id.player_controller_left);
		mOverlayControllerRight = findViewById(R.id.player_controller_right);
		mOverlayController = findViewById(R.id.player_controller);
		mOverlayProgress = findViewById(R.id.layout_seek_bar);
		mOverlayControllerLeft.setOnTouchListener(mOnTouch);
		mOverlayControllerRight.setOnTouchListener(mOnTouch);
		mOverlayController.setOnTouchListener(mOnTouch);
		View playerHeader = findViewById(R.id.player_header);
		playerHeader.setOnTouchListener(mOnTouch);
		View playerProgress = findViewById(R.id.player_progress);
		playerProgress.setOnTouchListener(mOnTouch);

		mFinish = findViewById(R.id.player_finish);
		mFinish.setOnClickListener(mFinishListener);

		mTitle = findViewById(R.id.player_title);

		mLock = findViewById(R.id.player_lock);
		mLock.setOnClickListener(mLockListener);

		mRatio = findViewById(R.id.player_ratio);
		mRatio.setOnClickListener(mRatioListener);

		mMore = findViewById(R.id.player_more);

		mDecoder = findViewById(R.id.decoder_tv);
		// The decoder label indexes decoder_option with the stored mode; a stored mode outside the
		// array would throw here.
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
		mRate = findViewById(R.id.player_rate);

		mClosedCaptionToggle = findViewById(R.id.player_cc_on_off);
		mClosedCaptionToggle.setOnClickListener(mClosedCaptionListener);

		// The more menu is built once, with decoder, skip, popup-player and rotation entries; each
		// entry opens its dialog and hides the overlay.
		mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		View moreMenuView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);
		View layoutDecoder = moreMenuView.findViewById(R.id.layout_decoder);
		TextView tvDecoderOption = moreMenuView.findViewById(R.id.tv_decoder_option);
		tvDecoderOption.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
		layoutDecoder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDecoderSetting();
				hideOverlay();
			}
		});
		View layoutSkipSetting = moreMenuView.findViewById(R.id.layout_skip_setting);
		mTvSkipTime = moreMenuView.findViewById(R.id.tv_skip_setting);
		mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
		layoutSkipSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSkipSetting();
				hideOverlay();
			}
		});
		View layoutPopupPlayer = moreMenuView.findViewById(R.id.layout_popup_player);
		layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);
		View layoutRotation = moreMenuView.findViewById(R.id.layout_rotation);
		mTvRotation = moreMenuView.findViewById(R.id.tv_rotation);
		mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getApplicationContext())]);
		layoutRotation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogRotationSetting();
				hideOverlay();
			}
		});
		// The stored orientation is applied as soon as the views exist.
		setRotation(ConfigurationManager.getRotation(getApplicationContext()));
		mPwMoreMenu.setContentView(moreMenuView);

		mMore.setOnClickListener(mMoreMenuListener);

		// Bookmarks live in mBookmarkSimpleList; its array list feeds the popup's adapter, and
		// INIT_LIST refills it after playback starts.
		mBookmarkSimpleList = new BookmarkSimpleList();
		mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
		mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
		mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
		mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height));
		View bookmarkView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
		View ivClose = bookmarkView.findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShowBookmarkPopup();
			}
		});
		mListViewBookmark = bookmarkView.findViewById(R.id.list_bookmark);
		mListViewBookmark.setAdapter(mBookmarkAdapter);
		mPwBookmark.setContentView(bookmarkView);

		mSubtitlesView = findViewById(R.id.subtitles_view);
		mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
		mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);
		mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		View subtitlesView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
		View ivSubtitlesCloseView = subtitlesView.findViewById(R.id.iv_close);
		ivSubtitlesCloseView.setOnClickListener(mSubtitlesListener);
		Switch swSubtitles = subtitlesView.findViewById(R.id.sw_subtitles_on_off);
		// The switch shows the stored subtitle setting, and changing it writes that setting back
		// as well as toggling the view.
		swSubtitles.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
		swSubtitles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

		ListView listSubtitlesLang = subtitlesView.findViewById(R.id.list_subtitles_lang);
		listSubtitlesLang.setAdapter(mSubtitlesAdapter);

		mPwSubtitles.setContentView(subtitlesView);

		// From Jelly Bean the title is placed to the right of the close button; older versions get
		// a fullscreen window flag instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
			mTitle.setLayoutParams(layoutParams);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
			mCurrentRateMax = RATE_MAX_4X;
		}

		// Read from settings; the skip dialog later changes it for this session and for later
		// ones.
		mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
	}

	private void initAnimation() {
		// The same animation instances are shared by all overlay views.
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	private void initSurfaceScale() {
		// Resets zoom and pan. hideZoomMode runs while isViewScale is still true, so the indicator
		// fades only if a zoom was active.
		resizeScale = 1.0f;

		surfaceView.setTranslationX(0);
		surfaceView.setTranslationY(0);

		oldDist = 0f;
		newDist = 0f;
		resizeWidth = 0;
		resizeHeight = 0;

		hideZoomMode();
		isViewScale = false;
	}

	private void initVariables() {
		// Resets per-playback state, including study time, furthest time and repeat range, and
		// zeroes the saved pause progress in settings.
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

		ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
	}

	private void finishActivity() {
		// Timer tasks check mFinished, so they stop doing work before finish takes effect.
		mFinished = true;

		if (player != null && player.isPlaying()) {
			player.stop();
		}

		finish();
	}

	private void completeDestroy() {
		// Receivers come off and volume is restored before mAudioManager is nulled, because
		// restoreHardwareSettings needs it. Pending subtitle and alert messages are removed, and
		// streamed subtitle cache files are deleted; the player is released last.
		initVariables();

		stopNetworkStateReceiver();
		stopHDMIReceiver();
		stopMediaRouterCallback();
		restoreHardwareSettings();

		changeAudioFocus(false);

		if (mAudioManager != null) {
			mAudioManager = null;
		}

		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();

		if (mSubtitlesFileMgr != null && mExistSubtitles && !mLocalPlay) {
			mSubtitlesFileMgr.deleteCacheFile();
		}

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	private void loadInitializer() {
		// The surface view was hidden in onPause; showing it again recreates the surface.
		surfaceView.setVisibility(View.VISIBLE);

		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(mPreparedListener);
			player.setOnErrorListener(mErrorListener);
			player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
			player.setOnSeekCompleteListener(mSeekCompleteListener);
			player.setOnCompletionListener(mCompletionListener);
		}

		// On a first start playback needs Wi-Fi, the data-network setting or a downloaded source,
		// and receivers, zoom and saved volume are set up. Returning from pause always proceeds.
		if (!mPaused) {
			mNetworkAllowed = Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay();

			startNetworkStateReceiver();
			startHDMIReceiver();
			startMediaRouterCallback();

			initSurfaceScale();
			getHardwareSettings();
		} else {
			mNetworkAllowed = true;
		}

		if (mNetworkAllowed) {
			new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			dialogNetworkWarning();
		}

		// Clearing mLastLMSSend lets the next stopAllTimerScheduler send a final record again.
		mNetworkAllowed = false;
		mLastLMSSend = false;
	}

	private boolean isDownloadPlay() {
		// True only for an intent URI whose host equals the host_download_play string.
		return getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
	}

	private ZonePlayerData initData() {
		final Intent intent = getIntent();

		// The activity is passed as the parser's listener, so parse failures come back through
		// onParseFail and onParseMessage.
		final IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);

		final Uri uriData = intent.getData();

		if (uriData != null) {
			// The infourl query parameter is kept for RequestContentsAsyncTask.
			infoURL = intent.getData().getQueryParameter("infourl");
		}

		return (ZonePlayerData) parser.parseIntentData();
	}

    private void showOverlay() {
		// Shows with the standard 8-second timeout unless paused.
		if (mPaused)
			return;

		showOverlay(OVERLAY_TIMEOUT);
	}

	/**
	 * Ignored while paused. SHOW_PROGRESS is sent on every call, even when the overlay is already
	 * visible.
	 */
	private void showOverlay(int timeout) {
		if (mPaused)
			return;

		// Starts the progress refresh loop, which keeps going only while canShowProgress holds.
		mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);

		if (!mShowing) {
			mShowing = true;

			// When locked, only the background and the lock icon appear; the controls stay hidden.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);

				// A bookmarkOff value of "1" keeps the left bookmark controls hidden.
				if (!StringUtil.equals(data.bookmarkOff, "1")) {
					mOverlayControllerLeft.startAnimation(mFadeIn);
					mOverlayControllerLeft.setVisibility(View.VISIBLE);
				}

				mOverlayControllerRight.startAnimation(mFadeIn);
				mOverlayControllerRight.setVisibility(View.VISIBLE);
				mOverlayController.startAnimation(mFadeIn);
				mOverlayController.setVisibility(View.VISIBLE);
				mOverlayProgress.startAnimation(mFadeIn);
				mOverlayProgress.setVisibility(View.VISIBLE);

				if (isViewScale) {
					mZoom.startAnimation(mFadeIn);
					mZoom.setVisibility(View.VISIBLE);
				}

				if (mExistSubtitles) {
					// addRule with 0 removes bottom alignment from the subtitle view while the
					// controls show; hideOverlay adds it back.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					mSubtitlesView.setLayoutParams(layoutParams);
				}
			}

			mBackgroundLayout.startAnimation(mFadeIn);
			mBackgroundLayout.setVisibility(View.VISIBLE);
			mLock.startAnimation(mFadeIn);
			mLock.setVisibility(View.VISIBLE);
		}

		// A timeout of 0 leaves any scheduled hide in place. Otherwise the hide is rescheduled, so
		// with 8000 the overlay hides 8 s after the last call.
		if (timeout != 0) {
			mMediaPlayerHandler.removeMessages(FADE_OUT);
			mMediaPlayerHandler.sendMessageDelayed(mMediaPlayerHandler.obtainMessage(FADE_OUT), timeout);
		}
	}

    /**
     * The subtitle bottom rule is restored even when the overlay is already hidden. SHOW_PROGRESS is
     * removed only when it was showing.
     */
    private void hideOverlay() {
        if (mExistSubtitles) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mSubtitlesView.setLayoutParams(layoutParams);
		}

        if (mShowing) {
			mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
			
			// While locked only the background and lock icon were shown, so only those fade.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

				if (!StringUtil.equals(data.bookmarkOff, "1")) {
					mOverlayControllerLeft.startAnimation(mFadeOut);
					mOverlayControllerLeft.setVisibility(View.INVISIBLE);
				}
				mOverlayControllerRight.startAnimation(mFadeOut);
				mOverlayControllerRight.setVisibility(View.INVISIBLE);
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
			
			// The more menu is tied to the overlay and closes with it.
			if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			}
		}
	}


	///////////////////////// func ////////////////////////////


	private void showHeaderWithoutLock(Animation animation, int visibility){
		// Fades every header control except the lock icon, so lockScreen can hide the header while
		// the lock stays usable; the CC toggle is included only when subtitles exist.
		mFinish.startAnimation(animation);
		mFinish.setVisibility(visibility);

		mTitle.startAnimation(animation);
		mTitle.setVisibility(visibility);

		mMore.startAnimation(animation);
		mMore.setVisibility(visibility);

		mRatio.startAnimation(animation);
		mRatio.setVisibility(visibility);

		mRotation.startAnimation(animation);
		mRotation.setVisibility(visibility);

		mRepeat.startAnimation(animation);
		mRepeat.setVisibility(visibility);

		if(mExistSubtitles){
			mClosedCaptionToggle.startAnimation(animation);
			mClosedCaptionToggle.setVisibility(visibility);
		}
	}

	/**
	 * Hides or shows system UI where the version or a navigation bar allows.
	 */
	@SuppressLint("ObsoleteSdkInt")
	private void dimStatusBarEx(boolean dim) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || Lib.hasNavBar()) {
			if(dim) hideSystemUI();
			else showSystemUI();
		}
	}

	/**
	 * Immersive sticky is added from KitKat, and below Jelly Bean nothing is applied.
	 */
	@SuppressLint("ObsoleteSdkInt")
	private void hideSystemUI() {
		int flag = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			getWindow().getDecorView().setSystemUiVisibility(flag);
	}

	@SuppressLint("ObsoleteSdkInt")
	private void showSystemUI() {
		int flag = 0;

		// Keeps the stable, full-screen layout flags but drops the hide flags, so the bars appear
		// without the content moving.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			getWindow().getDecorView().setSystemUiVisibility(flag);
	}

	/**
	 * Chooses the morph drawable from the player's live state; it does nothing when locked or
	 * without a player.
	 */
	private void updateOverlayPausePlay() {
		if (player == null)
			return;

		if (mLocked) return;

		mAsyncTaskHandler.post(new Runnable() {

			@Override
			public void run() {
				mPlayPause.setImageResource(player.isPlaying() ? R.drawable.avd_morph_pause_play : R.drawable.avd_morph_play_pause);
				((Animatable)mPlayPause.getDrawable()).start();
			}
		});
	}

	private int setOverlayProgress() {

		// Returns 0 without reading the player while paused or buffering, so a pending seek does
		// not make the thumb jump back.
		if(player == null || mPaused) return 0;
		if(mBuffering) return 0;

		mCurrentPosition = player.getCurrentPosition();
		int duration = player.getDuration();

        mSeekBar.setCurrentValue(mCurrentPosition);

		if (mCurrentPosition >= 0)
			mTime.setText(Lib.millisToString(mCurrentPosition));

		if (duration >= 0) {
			// In remaining-time mode with a positive duration, duration minus position is shown
			// with "- ": duration 600000 and position 150000 show "- " before the text for 450000
			// ms.
			mDuration.setText((mDisplayRemainingTime && duration > 0) ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
		}

		return mCurrentPosition;
	}

	private boolean canShowProgress() {
		// Progress refresh ends once the player stops, the user drags or the overlay hides;
		// showOverlay starts it again.
		return player != null && !mDragging && mShowing && player.isPlaying();
	}

	// FADE_OUT_INFO hides the info text
	private void showInfo(String text, int duration) {

		// Blank text is ignored; otherwise the text shows for the given milliseconds.
		if(StringUtil.isBlank(text)) return;

		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	private void showInfo(int textId, int duration) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(textId);
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	/**
	 * Shows with no auto-hide and cancels any pending hide, so the text stays until hideInfo.
	 */
	private void showInfo(String text) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
	}

	private void hideInfo(int duration) {
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	/**
	 * The same message also dismisses the brightness, volume and seek dialogs, so any of them
	 * rescheduling it delays all the others.
	 */
	private void fadeOutInfo() {
		if (mInfo.getVisibility() == View.VISIBLE) {
			mInfo.startAnimation(mFadeOut);
			mInfo.setVisibility(View.INVISIBLE);
		}
		dismissBrightnessDialog();
		dismissVolumeDialog();
		dismissProgressDialog();
	}

	private void lockScreen() {
		// Shows the locked message and icon, hides every control but the lock icon, then runs
		// hideOverlay for the rest.
		showInfo(R.string.locked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_close);
		if (mShowing) {
			showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);

			if(!StringUtil.equals(data.bookmarkOff, "1")) {
				mOverlayControllerLeft.startAnimation(mFadeOut);
				mOverlayControllerLeft.setVisibility(View.INVISIBLE);
			}

			mOverlayControllerRight.startAnimation(mFadeOut);
			mOverlayControllerRight.setVisibility(View.INVISIBLE);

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
		// mShowing is cleared so showOverlay runs its full show branch even though the lock icon
		// was visible.
		mShowing = false;
		showOverlay();
	}

	private void lockScreenOrientation() {
		// From API 18 the current orientation is locked directly; older versions pick the sensor
		// variant of the current orientation.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			int rotation = getResources().getConfiguration().orientation;
			switch (rotation) {
				case Configuration.ORIENTATION_PORTRAIT:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
			}
		}
	}

	private void unlockScreenOrientation() {
		// Returns orientation to the user's setting.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	// REPEAT_MODE checks the end of the repeat section
	private void monitorRepeatEnd() {
		// Clears REPEAT_MODE but does not schedule it again. When repeat is on and playback has
		// passed the end, it jumps back to the start.
		mMediaPlayerHandler.removeMessages(REPEAT_MODE);
		// With a section from 30000 to 60000, a position of 61000 seeks back to 30000.
		if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
			seekTo((int)mRepeatStart);
		}
	}

	private void setRepeatSection() {
		int control = 0;
		// The position is read in milliseconds before RangeSeekBar decides the step.
		int position = player.getCurrentPosition();

		if(mSeekBar!= null)
			control = mSeekBar.setRepeatRange(position);
		// The seek bar's result decides the step: REPEAT_START sets the start, REPEAT_END sets the
		// end and turns repeat on, REPEAT_CLEAR clears both to -1, and REPEAT_INVALID or
		// REPEAT_TOO_SHORT report an invalid or too short range. With no seek bar the result is 0
		// and nothing changes.
		switch (control){
			case RangeSeekBar.REPEAT_START:
				mRepeatStart = position;
				mRepeat.setImageResource(R.drawable.ic_repeat_03);
				break;
			case RangeSeekBar.REPEAT_END:
				mRepeatMode = true;
				mRepeatEnd = position;
				// Sending REPEAT_MODE now starts the once-a-second check that keeps itself going
				// while mRepeatMode is true.
				mMediaPlayerHandler.sendEmptyMessage(REPEAT_MODE);
				mRepeat.setImageResource(R.drawable.ic_repeat_02);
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
			case RangeSeekBar.REPEAT_TOO_SHORT:
				toast(getResources().getString(R.string.toast_too_short_repeat));
				break;
			default: break;
		}
	}

	private void changeAudioFocus(boolean acquire) {
		// The listener is created once and reused, so abandon releases the same request; focus
		// changes themselves are ignored.
		if (mAudioFocusListener == null) {
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

				@Override
				public void onAudioFocusChange(int focusChange) {
				}
			};
		}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			if (acquire) {
				am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			} else {
				am.abandonAudioFocus(mAudioFocusListener);
			}
		}
	}

	// SCHEDULE_SUBTITLE updates the subtitles
	private void scheduleSubtitleListener() {
        if(!mExistSubtitles) return;

		// Visibility follows the stored subtitle setting and is posted, because the provider
		// callbacks that call this may run off the main thread.
		if(ConfigurationManager.getUseSubtitles(getApplicationContext())){
			isViewClosedCaption = true;
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run () {
					mSubtitlesView.setVisibility(View.VISIBLE);
				}
			});
		}
		else {
			isViewClosedCaption = false;
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run () {
					mSubtitlesView.setVisibility(View.GONE);
				}
			});
		}

		// SCHEDULE_SUBTITLE is replaced, not queued twice, and fires at once.
		mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
		mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
	}

	private void cancelScheduleSubtitle() {
        // Nothing was scheduled when there are no subtitles.
        if(!mExistSubtitles) return;
		mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
	}

	private void cancelSchedulePlayAlert() {
		// SCHEDULE_CHECK_PLAY_ALERT is only used when max time is enabled.
		if(!mUseMaxTime) return;

		mMediaPlayerHandler.removeMessages(SCHEDULE_CHECK_PLAY_ALERT);
	}

	private void showZoomMode() {
		// The zoom indicator slides in only when a zoom starts, not on every pinch move.
		if (!isViewScale) {
			mZoom.startAnimation(mLeftEnter);
			mZoom.setVisibility(View.VISIBLE);
		}
	}

	private void hideZoomMode() {
		// Fades the indicator only while a zoom is active.
		if (isViewScale) {
			mZoom.startAnimation(mFadeOut);
			mZoom.setVisibility(View.INVISIBLE);
		}
	}

	private void preparePlayBack(String uri, String startTime) {
		long startTimeSec = 0;
		try {
			// startTime is in seconds. A null, unparsable, zero or negative value starts at 0;
			// "90" seeks to 90000 ms.
			startTimeSec = Long.parseLong(startTime);
		} catch (NumberFormatException e) {
		}
		// "90" sets mPlaySeekPosition to 90000 and takes the PREPARED_SEEK path, while "0" or
		// invalid input takes PREPARED.
		if (startTimeSec > 0) {
			mPlaySeek = true;
			mPlaySeekPosition = startTimeSec * 1000;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0;
		}

		setPlayReady(uri);
	}

	private void startPlayBack() {
		// Clears mPaused, which ends the resume path, and starts the player.
		mPlaying = true;
		mPaused = false;

		if (player != null) {
			player.start();
		}
	}

	private void seekTo(long time) {
		startLoadingAnimation();
		if (player != null) {
			// Targets inside the last 10 s are pulled back 10 s unless this is the first seek
			// after returning from the popup: duration 600000 and target 595000 seek to 585000.
			if (time > player.getDuration() - 10000L && !mReturnToPopup) {
				time -= 10000;
			}
			// mBuffering stays set until onSeekComplete, pausing progress updates.
			mBuffering = true;
			mReturnToPopup = false;
			player.seekTo((int) time);
		}
	}

	private void doResizeScale(MotionEvent event) {
		// Only two-pointer moves count. The first move only records the distance, since oldDist
		// starts at 0.
		if(event.getPointerCount() !=2) return;

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		newDist = (float) Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2) );
		if ( newDist > 0.0f && oldDist > 0.0f ) {
			if ( newDist > oldDist ) {
				if ( resizeScale < SCALE_MAX ) {
					// Each spreading move adds 0.08/density: at density 2 each move adds 0.04, so
					// 1.0 becomes 1.04 and shows 104%.
					resizeScale = Lib.formatFloat(resizeScale + 0.08f / mScreen.density);
					// A step that crosses 200% shows the limit label without resizing; further
					// spreading then stops because the guard fails.
					if ( resizeScale > SCALE_MAX ) {
						showInfo("200%", 1000);
						mZoomText.setText("200%");
					} else {
						changeSurfaceScale();
						showInfo((int)(resizeScale *100) + "%", 1000);
						mZoomText.setText((int)(resizeScale *100) + "%");
					}
					isViewScale = true;
				}
			} else {
				// Pinching in steps down the same way, and a step below 50% shows the limit label
				// without resizing.
				if ( resizeScale > SCALE_MIN ) {
					resizeScale = Lib.formatFloat(resizeScale - 0.08f / mScreen.density);
					if ( resizeScale < SCALE_MIN ) {
						showInfo("50%", 1000);
						mZoomText.setText("50%");
					} else {
						changeSurfaceScale();
						showInfo((int)(resizeScale *100) + "%", 1000);
						mZoomText.setText((int)(resizeScale *100) + "%");
					}
					isViewScale = true;
				}
			}
		}
		oldDist = newDist;
	}

	private void doSeekTouch(float coef, boolean click) {
		// The target moves 80 s per full screen width: on a 1920 px screen a 480 px drag right
		// moves +20000 ms. It is clamped to 0 and the duration.
		long length = player.getDuration();
		long time = player.getCurrentPosition();
		// target position, moved proportionally to the horizontal drag distance
		long jump = (long) (time + 80000.0f * coef / mScreenWidth);

		if (jump > length) {
			jump = length;
		} else if (jump < 0) {
			jump = 0;
		}

		// Moves only preview the target; the seek happens on the finger lift, still capped by
		// mMaxTime.
		if (click && length > 0) {
			if(mUseMaxTime && jump > mMaxTime){
				seekTo((int) mMaxTime);
				toast(getResources().getString(R.string.toast_cannot_over_max_time));
			} else {
				seekTo((int)jump);
			}
		}
		// The preview shows the target and the signed change; a stream without a positive duration
		// shows the cannot-seek message instead.
		if (length > 0) {
			showProgressDialog(coef, Lib.millisToStringWithoutHour(jump),
					(jump - time >= 0 ? "+" : "") + Lib.millisToStringWithoutHour(jump - time), 100);
		} else {
			showInfo(R.string.un_seek_able_stream, 1000);
		}

	}

	private void doPanTouch(MotionEvent event) {
		final SurfaceView surfaceView = this.surfaceView;

		// Raw coordinates minus the stored in-view offset place the view so the touched point of
		// the video follows the finger.
		float moveX = event.getRawX() - mTouchX;
		float moveY = event.getRawY() - mTouchY;

		surfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		surfaceView.setX(moveX);
		surfaceView.setY(moveY);
		surfaceView.invalidate();
	}

	private void changeSurfaceSize() {
		// get screen size
		int dw = getWindow().getDecorView().getWidth();
		// Uses the decor view's size, which can still be 0 before the first layout; the zero check
		// below skips that case.
		int dh = getWindow().getDecorView().getHeight();
		boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		double surfaceWidth = dw;
		double surfaceHeight = dh;

		// swap the sides when the decor view does not match the orientation yet
		if(isPortrait && dw>dh || !isPortrait && dw <dh ) {
			// Swaps sides when the decor size does not yet match the reported orientation, as
			// during a rotation.
			double tmp = surfaceWidth;
			surfaceWidth = surfaceHeight;
			surfaceHeight = tmp;
		}

		// A zero video size, before onVideoSizeChanged, also skips the layout.
		if(surfaceWidth * surfaceHeight == 0 || mVideoWidth * mVideoHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}

		// calculate aspect ratio
		double ar = (double) mVideoWidth / (double) mVideoHeight;
		// calculate display aspect ratio
		double dar = surfaceWidth / surfaceHeight;

		// Decor 1920x1080 with a 640x480 video: ar 1.333 is below dar 1.778, so best fit gives
		// 1440x1080. SURFACE_FILL falls to the default and keeps the full decor size.
		switch (mCurrentSize){
			case SURFACE_BEST_FIT: // fit to screen
				if (dar < ar) surfaceHeight = surfaceWidth / ar;
				else surfaceWidth = surfaceHeight * ar;
				break;
			case SURFACE_FIT_HORIZONTAL: // fit width
				surfaceHeight = surfaceWidth / ar;
				break;
			case SURFACE_FIT_VERTICAL: // fit height
				surfaceWidth = surfaceHeight * ar;
				break;
			case SURFACE_16_9:
				double surfaceRatio_16_9 = 1.7777777777777777d;
				if (dar < surfaceRatio_16_9) surfaceHeight = surfaceWidth / surfaceRatio_16_9;
				else surfaceWidth = surfaceHeight * surfaceRatio_16_9;
				break;
			case SURFACE_4_3:
				double surfaceRatio_4_3 = 1.3333333333333333d;
				if (dar < surfaceRatio_4_3) surfaceHeight = surfaceWidth / surfaceRatio_4_3;
				else surfaceWidth = surfaceHeight * surfaceRatio_4_3;
				break;
			case SURFACE_ORIGINAL:
				surfaceHeight = mVideoHeight;
				surfaceWidth = mVideoWidth;
				break;
			default: break;
		}

		final SurfaceView surfaceView = this.surfaceView;
		final SurfaceHolder surfaceHolder = this.surfaceHolder;
		final FrameLayout surfaceFrame = this.surfaceFrame;

		// The result is stored as the base that changeSurfaceScale multiplies while zooming.
		resizeWidth = surfaceWidth;
		resizeHeight = surfaceHeight;

		// force surface buffer size
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = (int)Math.ceil(surfaceWidth);
		lp.height = (int)Math.ceil(surfaceHeight);
		surfaceView.setLayoutParams(lp);

		// set frame size
		lp = surfaceFrame.getLayoutParams();
		// The frame wraps the view, so it keeps its size.
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		surfaceFrame.setLayoutParams(lp);

		surfaceView.invalidate();
		surfaceFrame.invalidate();
	}

	private void changeSurfaceScale() {
		// Scales the base size from changeSurfaceSize: base 1440x1080 at 1.5 gives 2160x1620, and
		// a match-parent frame holds the larger view.
		double surfaceWidth = resizeWidth;
		double surfaceHeight = resizeHeight;
		float resizeScale = this.resizeScale;

		double sw = surfaceWidth * resizeScale;
		double sh = surfaceHeight * resizeScale;

		final SurfaceView surfaceView = this.surfaceView;
		final SurfaceHolder surfaceHolder = surfaceView.getHolder();
		final FrameLayout surfaceFrame = this.surfaceFrame;

		// force surface buffer size
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = (int)Math.ceil(sw);
		lp.height = (int)Math.ceil(sh);
		surfaceView.setLayoutParams(lp);

		// set frame size
		lp = surfaceFrame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		surfaceFrame.setLayoutParams(lp);

		surfaceView.invalidate();
		surfaceFrame.invalidate();
	}

	private void startLoadingAnimation() {
		// The spinner shows from seekTo until BUFFERING_END or playback starts.
		if(mLoading != null) mLoading.setVisibility(View.VISIBLE);
	}

	private void stopLoadingAnimation() {
		if(mLoading != null) mLoading.setVisibility(View.INVISIBLE);
	}

	private void setRateDelta(boolean increase) {

		// Steps of 0.1 are rounded with formatRateString. A result outside 0.5 to the current max
		// is undone and not applied, so at 2.0 with a 2x max another increase stays at 2.0.
		if(increase){
			mCurrentPlayRate += 0.1f;
		}
		else {
			mCurrentPlayRate -= 0.1f;
		}

		mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

		if(!(RATE_MIN <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate)){

			if (increase) {
				mCurrentPlayRate -= 0.1f;
			} else {
				mCurrentPlayRate += 0.1f;
			}
			return;
		}

		// Applies the speed to the player; a failure shows the speed toast.
		try {
			PlaybackParams params = player.getPlaybackParams();
			params.setSpeed(mCurrentPlayRate);
			player.setPlaybackParams(params);

			mRate.setText("X " + String.format("%s", mCurrentPlayRate));
		} catch (Exception e){
			e.printStackTrace();
			toast(getString(R.string.toast_speed_fail));
		}
	}

	private void resetRate(){
		// Sets the rate back to 1.0 on the player and the label.
		try {
			mCurrentPlayRate = 1.0f;
			PlaybackParams params = player.getPlaybackParams();
			params.setSpeed( mCurrentPlayRate);
			player.setPlaybackParams(params);
			mRate.setText("X 1.0");
		} catch (Exception e) {
			e.printStackTrace();
			toast(getString(R.string.toast_speed_fail));
		}
	}

	@SuppressLint("ObsoleteSdkInt")
	private void mediaRouterAddCallback(boolean add) {
		// Needs API 17 and a router, which startMediaRouterCallback obtains.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mMediaRouter != null) {

			if(add){
				mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
			} else {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
	}

	///////////////////////// func ////////////////////////////



    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs each second on the timer thread: study time grows only while playing, not
            // finished and not paused. With the cap on, mMaxTime follows the furthest position, so
            // mMaxTime 120000 and position 121000 give 121000.
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }

            // 진도율 갱신
            if (mUseMaxTime && !mFinished && !mPaused) {
                long cp = player.getCurrentPosition();

                if (cp > mMaxTime) {
                    mMaxTime = cp;
                }
            }
        }
    }

    // 네트워크 감지 브로드캐스트 등록
    private void startNetworkStateReceiver() {

        // Registers at most once, and not at all when the data-network setting is on or the source
        // is downloaded.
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

        // Uses the same setting and download checks as registration, so it unregisters only a
        // receiver that could have been registered.
        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    // 이어폰 감지 브로드캐스트 등록
    private void startHeadsetStateReceiver() {
        // Registers at most once, at the highest priority, when the headset-detect setting is on.
        if (headsetReceiver != null) {
            return;
        }

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            IntentFilter headsetIntentFilter = new IntentFilter();
            headsetIntentFilter.setPriority(Integer.MAX_VALUE);
            headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            headsetIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            headsetReceiver = new HeadsetStateReceiver();
            registerReceiver(headsetReceiver, headsetIntentFilter);
        }
    }

    // 이어폰 감지 브로드캐스트 등록 해제
    private void stopHeadsetStateReceiver() {
        // Unregisters only when the headset-detect setting is on.
        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    // HDMI 연결 상태 감지 브로드캐스트 등록
    private void startHDMIReceiver() {
        // Registers at most once, and only when the external-display setting does not allow it.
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
        // Uses the same setting check as registration.
        if (ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            return;
        }

        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    private void startMediaRouterCallback() {
        // Needs API 17, registers at most once and is skipped when external display is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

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

        // Removes the callback only if one was registered and the setting still forbids external
        // display.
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

        // Volume at start is saved only when the restore setting is on; completeDestroy writes it
        // back.
        restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // 하드웨어 설정 복원
    private void restoreHardwareSettings() {
        // 설정값 체크
        if (!ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            // Uses the same setting check, so volume is written back only when it was saved.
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
        // Stores duration and position as whole seconds on the shared data before saving it as the
        // latest item.
        if (data == null) {
            return;
        }

        data.durationTime = Long.toString(duration / 1000);
        data.playCurTime = Long.toString(currentProgress / 1000);

        // 학습중인 강의 저장
        db.addLatestInfo(data);
    }

    //  북마크 데이터 구성
    private String makeBookmarkList() {
        // Joins bookmark start times, in seconds, with commas and skips null or blank entries:
        // bookmarks at 30, 95 and 410 give "30,95,410".
        StringBuilder bookmark = new StringBuilder();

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

        // Returns null unless data, a user id and a DRM URL are all present.
        if (data == null || StringUtil.isBlank(data.userID) || StringUtil.isBlank(data.drmURL)) {
            return drmUrl;
        }

        String queryString = "?";

        // Adds the parameters with "&" when the base URL already has a query, and "?" otherwise.
        if (data.drmURL.contains("?")) {
            queryString = "&";
        }

        String drmid = "";
        if (StringUtil.isNotBlank(data.drmID)) {
            try {
                // The DRM id is UTF-8 encoded and extinfo EUC-KR encoded; on an encoding failure
                // the raw value is sent.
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

        drmUrl = data.drmURL + queryString + "siteid" + "=" + data.siteID + "&" + "drmauthid" + "=" + drmid + "&" + "userid" + "=" +
                data.userID + "&" + "extinfo" + "=" + extinfo + "&" + "deviceinfo" + "=" + Lib.getAndroidID(getApplicationContext()) +
                "&" + "devicemodel" + "=" + Lib.getModelName() + "&" + "os" + "=android&" + "status" + "=1&" + "mode" + "=" +
                ((mLocalPlay) ? "DRM" : "STREAMING");

        return drmUrl;
    }

    // 파라미터 auth api 결과 파싱
    private void parseAuthPlainResponse(String response) {
        // Only a trimmed body of exactly "0" counts as an auth failure; it shows a toast and
        // closes, and other bodies are ignored.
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
            // A missing code counts as "1", so only an explicit "0" closes the player; the message
            // falls back to the default auth-failure text.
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
        // Only a body of exactly "0" shows the DRM error dialog.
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

            // Code "0" stops the player and shows the server's message, or the default DRM error
            // text when none is given.
            if (response.has("code")) {
                code = response.getString("code");
            }

            if (response.has("message")) {
                message = response.getString("message");
            }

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
        // True only for JSON whose code is exactly "1"; blank, non-JSON or code-less bodies give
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
        // Saves only for downloaded content with a file id; every argument is in seconds.
        if (!mLocalPlay || StringUtil.isBlank(data.fileID)) {
            return;
        }

        // Percentage of the duration reached: position 150 of 600 gives 25.
        int progressRate = (int) (((float) currentProgress / duration) * 100);

        // The furthest-time value is stored only when the cap is on, and null otherwise.
        if (mUseMaxTime) {
            db.saveStudyProgress(data.fileID, Long.toString(currentProgress), Long.toString(times), Long.toString(progress), progressRate);
        } else {
            db.saveStudyProgress(data.fileID, Long.toString(currentProgress), Long.toString(times), null, progressRate);
        }
    }

    // 모든 타이머, 스케쥴러 종료
    private void stopAllTimerScheduler(final String mode) {

        // Duration and position are read once, before the timers stop, so the final send and both
        // saves use the same values; the player must not be released yet.
        // A player released after an error has no position to save or send.
        if (player != null) {
            // Both values are in milliseconds; the settings store seconds and the final record
            // converts its own.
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
        }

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
            wakeLock.release();
        }
    }

    /**
     * Checks every 3 s after a 3 s delay, at most one timer, and is skipped when capture is
     * allowed.
     */
    private void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
            return;
        }

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3 * 1000, 3 * 1000);
        }
    }

    /**
     * Cancels and forgets the timer so a later start can create a new one.
     */
    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    // 공부시간 타이머
    private void startStudyTimer() {
        // The null check keeps one timer per session, so a second PREPARED does not double the
        // count.
        mPlaying = true;

        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    // 공부시간 타이머 중지
    private void stopStudyTimer() {
        // Cancels the timer; mStudyTime keeps its value.
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    // 학습정보 전송 스케줄 작업 시작(loop)
    private void startLMSSend(long delay, long loopDelay) {
        // A zero interval disables the periodic send; an existing timer is replaced.
        if (loopDelay == 0) {
            return;
        }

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
        // Cancels future sends; one already running still finishes.
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    // DRM 인증 시작
    private void startDRMSend(long delay, long period) {
        // Schedules one DRMTimerTask run a second later.
        timerDRM = new Timer();
        timerDRM.schedule(new DRMTimerTask(), 1000);
    }

    // DRM 인증 중지
    private void stopDRMSend() {
        // Cancels a pending DRM check.
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    // 학습정보 전송(single)
    private void startSingleLMSSend(final String mode, final long duration, final long current) {
        // Sends at most once until loadInitializer clears the flag, so the end dialog and onPause
        // do not both send.
        if (mLastLMSSend) {
            return;
        }

        mLastLMSSend = true;

        // Play state is captured on the calling thread before the background thread starts.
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
                    // betweenTime is the study seconds since the last send: 300 now and 240 before
                    // sends "60".
                    paramLMS.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));
                    previousStudyTime = mStudyTime;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // 학습정보 전송
                int lmsTime = 0;
                try {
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

                            if (parseLMSResponse(body)) {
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

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs every 400 ms; only active playback counts. Ten seconds at 1.5x adds 10 to
            // mNormalTime and 15 to mRateTime.
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += (UNIT_RATE_TIME * mCurrentPlayRate);
            }
        }
    }

    private void startAuth(String authURL, String siteID, String userID, String pID, String deviceID, String mrl, long firstValue, long secondValue) {
        // A new NetworkManager is made per start, and the activity is passed as the listener whose
        // onAuthorization gets the responses.
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authURL, siteID, userID, pID, deviceID, mrl, this, firstValue, secondValue);
    }

    private void stopAuth() {
        // Stops the repeating auth and sends an end notice with the current ids.
        if (authMgr != null) {
            authMgr.stopAuth();
            authMgr.sendAuthEnd(data.authURL, data.siteID, data.userID, data.pID,
                    Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    private void dialogFinishDialog() {
        // Each dialog helper skips while finishing and keeps the dialog in the dialog field, which
        // onPause dismisses; answers arrive in onDialog under the id given here.
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogPlayContinue(String playTime) {
        if (isFinishing())
            return;

        // isViewDialog is cleared by onDialog once answered.
        isViewDialog = true;
        dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), playTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int customErrorCode) {
        if (isFinishing())
            return;
        // Error dialog 4 with a parser code; onDialog closes on type 1.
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
        // Dialog 1: onDialog retries initialization on type 1 and closes otherwise.
        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkChangeAlert() {
        if (isFinishing())
            return;

        // Shown once until answered; onDialog id 7 clears the flag.
        if (!mNetworkChangeAlert) {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    private void dialogMediaError() {
        if (isFinishing())
            return;
        // Dialog 9 closes the activity whatever the answer.
        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogMiracastDetect(){

        // Shown at most once per activity. The flag also keeps PREPARED and PREPARED_SEEK from
        // starting playback.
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

        // Shown at most once; DetectCaptureTask stops its timer once the flag is set.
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

        // Pauses, shows the server message or the default text, and stops the DRM timer.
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

        // The timers stop with mode "end" before the finishing check, so the final record is sent
        // even while closing.
        stopAllTimerScheduler("end");

        if (isFinishing()) {
            return;
        }

        // mPlayCompleteDialog stops a second end dialog and makes learning-record sends skip their
        // work.
        if (!mPlayCompleteDialog) {
            dialog = PlayerDialog.getInstance(3, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mPlayCompleteDialog = true;
        }
    }

    private void dialogUpdateAlert()  {
        if (isFinishing())
            return;
        // Dialog 8 offers the store update, as handled in onDialog.
        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogOverlayPermission() {
        if (isFinishing())
            return;
        // Dialog 42 asks about the overlay permission needed by the popup player.
        dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogDecoderSetting() {
        if (isFinishing())
            return;

        // Opens with the stored decoder checked, and mDecoderSettingListener saves the choice.
        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    void dialogUseTimeLimit(String message) {
        if (isFinishing())
            return;
        pausePlay();
        // Pauses and shows dialog 43 with the server's limit message or the default text; any
        // answer closes.
        dialog = PlayerDialog.getInstance(43, -1, StringUtil.isBlank(message) ? getString(R.string.dialog_use_time_limit) : message, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogSkipSetting() {
        if (isFinishing())
            return;

        // mSkipSettingListener checks the entered value.
        EditTextDialog.getInstance(2, mSkipSettingListener)
                .show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private void dialogRotationSetting() {
        if (isFinishing())
            return;

        // Opens with the stored orientation checked.
        SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener)
                .show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private void setRotation(int rotation) {
        // 0 frees orientation, 1 uses sensor landscape, 2 uses sensor portrait; other values leave
        // it unchanged.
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

        // Rebuilds the bookmark list from the given data, one add per entry.
        mBookmarkSimpleList.clear();

        if (bookmarkDatas.size() > 0) {
            for (BookmarkData data : bookmarkDatas) {
                try {
                    mBookmarkSimpleList.add(data);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addBookmark() {

        // Twenty bookmarks is the limit.
        if (mBookmarkSimpleList.size() == 20) {
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }

        long playTime = player.getCurrentPosition();
        BookmarkData bookmark = new BookmarkData();
        bookmark.title = getResources().getString(R.string.bookmark);
        // Start times are whole seconds, so 95400 ms is stored as "95".
        bookmark.startTime = Long.toString(playTime / 1000);
        bookmark.flag = "1";

        // When add returns false, the already-bookmarked toast is shown. A new bookmark also goes
        // to the shared data, so learning-record sends include it, and to the local database for
        // downloads.
        if (mBookmarkSimpleList.add(bookmark)) {
            if( data != null ) {
                data.arrayListBookmark.add(bookmark);
            }
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            if (mLocalPlay) {
                try {
                    db.addBookmarkData(Integer.parseInt(data.fileID), bookmark);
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
        // Removes from the shared data, the bookmark list and, for downloads, the local database.
        if( data != null ) {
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

    private void toggleShowMoreMenu() {
        // Opens the menu below the more button, or closes it.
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
        // Opens the bookmark popup centered, or closes it.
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
        // Acts only when the player is stopped and posts the icon change; pausePlay below is the
        // mirror, acting only while playing.
        if (player != null && !player.isPlaying()) {

            mPlaying = true;
            player.start();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopLoadingAnimation();
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    ((Animatable) mPlayPause.getDrawable()).start();

                }
            });
        }
    }

    private void pausePlay() {
        if (player != null && player.isPlaying()) {

            mPlaying = false;
            player.pause();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    ((Animatable) mPlayPause.getDrawable()).start();

                }
            });
        }
    }

    private void fastRewind() {

        // Rewinds by mSkipTime seconds, never below 0: position 7000 with a 10-second skip seeks
        // to 0.
        int currentTime = player.getCurrentPosition();
        long time = 0;

        currentTime = currentTime - mSkipTime * 1000;

        time = currentTime < 0 ? 0 : currentTime;

        seekTo(time);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(time));

    }

    private void fastForward() {

        // With the cap on, a forward jump past mMaxTime seeks to mMaxTime and shows a toast: cap
        // 120000, position 115000 and a 10-second skip give 120000.
        int currentTime = player.getCurrentPosition();
        long time = 0;

        currentTime = currentTime + mSkipTime * 1000;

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

        // Closes first, then opens the store page built from url_play_store and this package name.
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));

    }

    private void setMaxTime(String time) {
        // Seconds to milliseconds: "90" gives 90000. An unparsable value gives 0 with the cap
        // still on.
        mUseMaxTime = true;
        try {
            mMaxTime = Long.parseLong(time) * 1000;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        // Turns the cap off; mMaxTime keeps its value.
        mUseMaxTime = false;
    }
    private void toast(String msg) {
        // Cancels the previous toast, so a new message replaces it.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(MediaPlayer2Activity.this, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String mrl) {

        // A "player: zoneplayer" header goes with requests for the source.
        Uri uri = Uri.parse(mrl);
        HashMap<String, String> header = new HashMap<>();
        header.put("player", "zoneplayer");

        try {

            // reset returns the player to idle from any state, as setDataSource needs.
            player.reset();

            player.setDataSource(getApplicationContext(), uri, header);
            // prepareAsync returns at once; playback may start only after the prepared callback.
            // An IOException takes the error path, and subtitle loading still starts.
            player.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
        }
        setSubtitlesBundles2();
    }

    public String parseEncodedURL(String uri) {
        // Uri.encode leaves URL separators and "%" alone, so existing escapes stay and spaces or
        // non-ASCII characters are escaped.
        return Uri.encode( uri, "@#&=*+-_.,:!?()/~'%");
    }

    private int getNormalTime() {
        // Whole seconds, truncated from the float totals that RateTimerTask adds.
        return (int)data.mNormalTime;
    }

    private int getRateTime() {
        return (int)data.mRateTime;
    }

    public void showOverlayPermissionWindow() {
        // Opens the overlay permission screen for this package.
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(myIntent, 9999);
    }

    private void startRateTimer() {
        // Stops any previous timer so only one runs; the first tick is immediate.
        stopRateTimer();
        if(mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    private void stopRateTimer() {
        if(mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    boolean isUseTimeLimit() {
        // limitUseTime is in minutes and mStudyTime in seconds: limit 30 with 1810 s studied gives
        // 30.17, which is over. A limit of 0 or less never triggers.
        return data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60f;
    }

    public void setSubtitlesBundles2() {
        // Loads subtitles off the main thread; SubtitlesInitTask then picks the track.
        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getMediaInfo() {
        // Video size as "W x H" for the bottom sheet.
        return player.getVideoWidth() + " x " + player.getVideoHeight();
    }

    private String getPlayerInfo() {
        // App name and version for the bottom sheet.
        return Lib.getAppName(getApplicationContext())+" "+Lib.getAppVersionName(getApplicationContext())+" ";
    }

    private void showBrightnessDialog(int percent, int duration) {

        // Built once and reused. The percentage is clamped to 0–100, and the shared fade-out
        // message is rescheduled each time.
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

        if (percent > 100)
            percent = 100;
        else if (percent < 0)
            percent = 0;

        mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);

        mDialogBrightnessTextView.setText(percent + "%");
        mDialogBrightnessProgressBar.setProgress(percent);

        // FADE_OUT_INFO dismisses the overlay dialogs after the given delay
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void dismissBrightnessDialog() {
        // Dismisses if ever created.
        if (mBrightnessDialog != null) {
            mBrightnessDialog.dismiss();
        }
    }

    private void showVolumeDialog(int percent, int duration) {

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

        // The mute icon shows at 0% or below.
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

        // Re-arming FADE_OUT_INFO pushes back the auto-dismiss on each update.
        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void showProgressDialog(float delta, String currentTime, String newPosition, int duration) {

        // Built once. A positive delta shows the forward icon, and zero or negative the rewind
        // icon.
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

        mDialogSeekTime.setText(newPosition);
        mDialogCurrentTime.setText(currentTime);
        if (delta > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public Dialog createDialogWithView(View view) {
        // The window is neither focusable nor touchable, so touches pass to the gesture listener
        // beneath while the dialog shows.
        Dialog dialog = new Dialog(this, R.style.dialog_control);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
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

    public void onRateUp(View view) {
        // Steps the rate up or down by 0.1, then restarts the overlay timeout.
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown(View view) {
        setRateDelta(false);
        showOverlay();
    }

    public void onRotate(View view) {
        int rotation = ConfigurationManager.getRotation(getApplicationContext());
        // Free (0) or portrait (2) become landscape (1), and landscape becomes portrait (2); the
        // result is stored and applied.
        int orientation = (rotation == 0 || rotation == 2) ? 1 : 2;
        ConfigurationManager.setRotation(getApplicationContext(), orientation);
        setRotation( orientation );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes touches that reach the activity itself.
        return true;
    }

	//=============================================================================================
	private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

		@Override
		protected ZonePlayerData doInBackground(Void... params) {
			// Fetches contents through infoURL with the current site, user, program and extinfo
			// values on a background thread.
			IntentDataParser parser = new IntentDataParser(getApplicationContext());
			return parser.parseRequestContents(infoURL, data.siteID,
					data.userID, data.pID, data.extInfo);
		}

		@Override
		protected void onPostExecute(ZonePlayerData result) {
			super.onPostExecute(result);
			// A result is kept in tempData and shows end dialog 3 with 1, no result shows it with
			// 0; mPlayCompleteDialog keeps it to one.
			if (result != null) {
				tempData = result;
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 1, MediaPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 0, MediaPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}
	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class InitializeAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread. A resume shows the spinner, the saved rate is read back,
			// and the source is cleared until chosen again.
			if (mPaused) startLoadingAnimation();
			mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
			mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
			mCurrentSourceURL = null;
		}

		@Override
		protected String doInBackground(String... params) {
			// Waits one second before reading the intent.
			try {
				// delay
				//noinspection BusyWait
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Left within that second: onDestroy has let the player go.
			if (isDestroyed()) return null;

			// An ACTION_VIEW first start parses the intent, shows the title, encodes the source
			// URL and may stop at the update check.
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (!mPaused) {
					data = initData();
					if (data != null) {
						mLocalPlay = isDownloadPlay();
						mAsyncTaskHandler.post(new Runnable() {
							@Override
							public void run() {
								if (StringUtil.isNotBlank(data.playTitle)) { mTitle.setText(data.playTitle); }
								if (StringUtil.equals(data.bookmarkOff, "1")) { mOverlayControllerLeft.setVisibility(View.INVISIBLE); }
							}
						});
						mCurrentSourceURL = parseEncodedURL(data.mrl);
						if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
							dialogUpdateAlert();
							return null;
						}
						// Study time and the furthest-time cap are seeded from data in seconds; a
						// blank progressTime turns the cap off.
						if (StringUtil.isNotBlank(data.studyTime)) {
							try {
								mStudyTime = Long.parseLong(data.studyTime);
							} catch (NumberFormatException e) {
								mStudyTime = 0;
							}
						} else {
							mStudyTime = 0;
						}
						if (StringUtil.isNotBlank(data.progressTime)) {
							setMaxTime(data.progressTime);
						} else {
							notUseMaxTime();
						}
						// A saved position asks whether to continue: "95" shows the text for 95000
						// ms, and onDialog id 5 then resumes from data.playCurTime.
						if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
							long curPos = 0;
							try {
								curPos = Long.parseLong(data.playCurTime);
							} catch (NumberFormatException e) { /* Empty */}
							String curTimeString = Lib.millisToString(curPos * 1000);
							dialogPlayContinue(curTimeString);
						} else {
							preparePlayBack(mCurrentSourceURL, "0");
						}
					}
				} else {
					// Returning from the background prepares again at the pause progress saved in
					// seconds.
					if (data != null) {
						mCurrentSourceURL = data.mrl;
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(getApplicationContext())));
					}
				}
			} else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
				if (data != null) {
					mReturnToPopup = true;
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
					if (StringUtil.isNotBlank(data.studyTime)) {
						try {
							mStudyTime = Long.parseLong(data.studyTime);
						} catch (NumberFormatException e) {
							mStudyTime = 0;
						}
					} else {
						mStudyTime = 0;
					}
					if (StringUtil.isNotBlank(data.progressTime)) {
						setMaxTime(data.progressTime);
					} else {
						notUseMaxTime();
					}
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
				}
			}

			return null;
		}

	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class PlayerMediaTimeProvider implements MediaTimeProvider {

		/**
		 * Adapts mSmiTrack's provider interface. Timing comes from SCHEDULE_SUBTITLE ticks, so the
		 * time-related methods here do nothing or return 0.
		 */
		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, String subtitlesPath, String ccPath, String encoding) {
			// A closed-caption path selects the two-file form, otherwise the subtitle path alone.
			if (StringUtil.isNotBlank(ccPath)) {
				listener.initialize(subtitlesPath, ccPath, encoding);
			} else {
				listener.initialize(subtitlesPath, encoding);
			}
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> arraySubtitles) {
			if (listener != null) {
				listener.initialize(arraySubtitles);
			}
		}

		@Override
		public void cancelNotifications(OnMediaTimeListener listener) { /* Empty */ }

		@Override
		public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
			return 0;
		}

		@Override
		public void notifyAt(long timeUs, OnMediaTimeListener listener) { /* Empty */ }

		@Override
		public void onPrepared(int status) {
			// A status of exactly 0 marks subtitles as present.
			if (status == 0) {
				mExistSubtitles = true;
			}
		}

		@Override
		public void onPrepared(int status, final ArrayList<SubtitlesData> parsedData) {
			// On status 0 the language names are listed, a saved index above 0 is re-applied and
			// the subtitle schedule starts.
			if (status == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> tempLang = new ArrayList<>();
						for (int i = 0; i < parsedData.size(); i++) {
							tempLang.add(parsedData.get(i).subtitlesTitle);
						}
						mSubtitlesAdapter.setSubtitlesList(tempLang);
						if (data.subtitlesIndex > 0) mSmiTrack.refreshSubtitles(data.subtitlesIndex);
					}
				});
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SmiData smi) {
			// Cue text is rendered as HTML into the subtitle view.
			mSubtitlesView.setText(Html.fromHtml(smi.getText()));
		}
	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

		@Override
		public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> arraySubtitles) {
			// Adapts mediaTimeTrack's provider interface and passes the application context with
			// the list.
			if (listener != null) {
				listener.initialize(getApplicationContext(), arraySubtitles);
			}
		}

		@Override
		public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
			// Lets the listener stop its own work.
			if (listener != null) {
				listener.onStop();
			}
		}

		@Override
		public void onPrepared(int status, final ArrayList<String> languages) {

			// On status 0 the language list comes from the parser, a saved index above 0 is
			// re-applied and the schedule starts.
			if (status == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> tempLang = new ArrayList<>();
						tempLang.addAll(languages);
						mSubtitlesAdapter.setSubtitlesList(tempLang);
						if (data.subtitlesIndex > 0) mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
					}
				});
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SubtitlesCue cue) {
			mSubtitlesView.setText(Html.fromHtml(cue.getText()));
		}
	}
	//=============================================================================================
	/*
	 * for external subtitles.
	 */
	@SuppressWarnings("WeakerAccess")
	private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Clears the subtitle text before new tracks load.
			super.onPreExecute();
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSubtitlesView != null) mSubtitlesView.setText("");
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Keeps only usable entries and numbers them 0, 1, 2 in order. Three streamed entries
			// where the second download fails end up with ids 0 and 1.
			ArrayList<SubtitlesData> tempList = new ArrayList<>();

			int subtitles_index = 0;
			if (mLocalPlay) {
				for (SubtitlesData subtitles : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitles.subtitlesPath)) {
						subtitles.subtitlesID = subtitles_index;
						tempList.add(subtitles);
						subtitles_index++;
					}
				}
			} else {
				for (SubtitlesData subtitles : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitles.subtitlesURL)) {
						// Streamed subtitles are downloaded to cache files; only entries whose
						// download returns 0 are kept, with the cache path as subtitlesPath.
						File cacheFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subtitles.subtitlesURL);
						if (mSubtitlesFileMgr.getSubtitlesFile(subtitles.subtitlesURL, cacheFile) == 0) {
							subtitles.subtitlesID = subtitles_index;
							subtitles.subtitlesPath = cacheFile.getAbsolutePath();
							tempList.add(subtitles);
							subtitles_index++;
						}
					}
				}
			}
			// The shared list is replaced in place, so later code sees only the usable entries.
			data.arrayListSubtitles.clear();
			data.arrayListSubtitles.addAll(tempList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With subtitles, the track chosen by the setting gets the list; without them, the CC
			// toggle is hidden.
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
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class HeadsetStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent aIntent) {
		    // Noisy audio pauses and a plug with a nonzero state starts the player. It calls the
		    // player directly, so mPlaying and the play/pause icon are left unchanged.
		    if (aIntent != null) {
		        String action = aIntent.getAction();
		        int state = aIntent.getIntExtra("state", 0);

            	if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                    if (player != null && player.isPlaying()) {
						player.pause();
					}
	            } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {

					if (state != 0) { // plugged
					    if (player != null && !player.isPlaying()) {
							player.start();
						}
	                }
				}
            }
		}
	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent aIntent) {
			if (aIntent != null) {
				// Ignored while paused. A missing active network does nothing; any active type
				// other than "WIFI" pauses, saves the position in seconds and shows the alert
				// once.
				if (mPaused) return;
				String action = aIntent.getAction();

				if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = null;
					if (connectivityManager != null) {
						networkInfo = connectivityManager.getActiveNetworkInfo();
					}
					if (networkInfo == null) return;
					if (networkInfo.getTypeName() != null) {
						if (!networkInfo.getTypeName().equals("WIFI")) {
							if (!mNetworkChangeAlert) {
								pausePlay();
								ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
								startLoadingAnimation();
								dialogNetworkChangeAlert();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the activity weakly and drops messages once it is gone; every branch works on the
	 * owner it gets back.
	 */
	private static class MediaPlayerHandler extends
			WeakHandler<MediaPlayer2Activity> {
		MediaPlayerHandler(MediaPlayer2Activity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaPlayer2Activity activity = getOwner();

			if (activity == null)
				return;

			switch (msg.what) {
			case FADE_OUT: // hide controller
				activity.hideOverlay();
				break;
			case SURFACE_SIZE:
				activity.changeSurfaceSize();
				break;
			case FADE_OUT_INFO:
				activity.fadeOutInfo();
				break;
			// Starts playback unless the external-display alert was shown: audio focus, overlay,
			// media keys and seek range, the bookmark list after 1 s, then the study and rate
			// timers.
			case PREPARED: // start playback
				if (!activity.isViewMiracastAlert) {
					activity.changeAudioFocus(true); // Focus Request 한다.
					activity.startPlayBack();
					activity.stopLoadingAnimation();
					activity.showOverlay(OVERLAY_TIMEOUT);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);
					if (data != null) {
						if (activity.player != null) {
							activity.mSeekBar.setRangeValues(0, activity.player.getDuration());
						}
						if (data.arrayListBookmark != null)
							activity.mMediaPlayerHandler.sendMessageDelayed(
									activity.mMediaPlayerHandler
											.obtainMessage(INIT_LIST), 1000L);
						activity.startStudyTimer();
						activity.startRateTimer();
					}
					activity.startDetectCaptureTimer();
					if (data != null ){
						// The learning-record interval doubles as the first delay; an unparsable
						// value gives 0, which disables it in startLMSSend.
						if ( StringUtil.isNotBlank(data.lmsTime ) && !StringUtil.equals(data.lmsTime, "0")) {
							int lmsTime = 0;

							try {
								lmsTime = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {}

							activity.startLMSSend(lmsTime, lmsTime);
						}
						// Auth repeats with the parsed period; a value of "0" skips it.
						if ( StringUtil.isNotBlank(data.authTime ) && !StringUtil.equals(data.authTime, "0")) {
							int AuthTime = 0;

							try {
								AuthTime = Integer.parseInt(data.authTime.trim());
							} catch (NumberFormatException e) {}

							activity.startAuth(data.authURL, data.siteID, data.userID, data.pID,  Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, AuthTime);
						}
						// Any non-blank DRM time starts one DRM check.
						if ( StringUtil.isNotBlank(data.drmTime ) ) {
							int drmTime = 0;

							try {
								drmTime = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {}

							activity.startDRMSend(5L, drmTime);
						}
					}

					activity.mRate.setText("X "+ Lib.formatRateString(activity.mCurrentPlayRate));
					// A saved rate other than 1.0 is applied after start.
					if(activity.mCurrentPlayRate != 1.0F) {

						try {
							PlaybackParams pp = activity.player.getPlaybackParams();
							pp.setSpeed(activity.mCurrentPlayRate);

							activity.player.setPlaybackParams(pp);
						} catch ( Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case PREPARED_SEEK: // start playback at the saved position
					// Captured before startPlayBack clears mPaused. After the seek a resumed
					// session is paused again, so returning from the background lands paused at
					// the saved position.
					boolean isPaused = activity.mPaused;

					if (activity.isViewMiracastAlert) {
						return;
					}

					activity.changeAudioFocus(true);
					activity.startPlayBack();

					try {
						if (activity.player != null && activity.mPaused) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								PlaybackParams pp = activity.player.getPlaybackParams();
								pp.setSpeed(activity.mCurrentPlayRate);
								activity.player.setPlaybackParams(pp);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					activity.stopLoadingAnimation();
					activity.showOverlay(OVERLAY_TIMEOUT);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);

					if (data != null) {
						if (activity.player != null) {
							activity.mSeekBar.setRangeValues(0, activity.player.getDuration());
						}
						activity.mMediaPlayerHandler.sendMessageDelayed(
								activity.mMediaPlayerHandler
										.obtainMessage(INIT_LIST), 1000L);
						activity.startStudyTimer();
						activity.startRateTimer();
					}
					activity.startDetectCaptureTimer();
					if (data != null)  {
						if ( StringUtil.isNotBlank(data.lmsTime ) && !StringUtil.equals(data.lmsTime, "0")) {
							int lmsTime = 0;

							try {
								lmsTime = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {}

							activity.startLMSSend(lmsTime, lmsTime);
						}
						if ( StringUtil.isNotBlank(data.authTime ) && !StringUtil.equals(data.authTime, "0")) {
							int AuthTime = 0;

							try {
								AuthTime = Integer.parseInt(data.authTime.trim());
							} catch (NumberFormatException e) {}

							activity.startAuth(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, AuthTime);
						}
						if ( StringUtil.isNotBlank(data.drmTime ) ) {
							int drmTime = 0;

							try {
								drmTime = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {}

							activity.startDRMSend(5L, drmTime);
						}
					}
					// The seek to the prepared position happens after all timers start.
					if (activity.player != null)
						activity.player.seekTo((int) activity.mPlaySeekPosition);

					activity.mRate.setText("X "+ Lib.formatRateString(activity.mCurrentPlayRate));

				if(activity.mCurrentPlayRate != 1.0F){
					try {
						PlaybackParams pp = activity.player.getPlaybackParams();
						pp.setSpeed(activity.mCurrentPlayRate);
						activity.player.setPlaybackParams(pp);
					} catch ( Exception e) {
						e.printStackTrace();
					}
				}

					if (isPaused) {
						activity.pausePlay();
					}
				break;
			case PREPARED_ERROR: // error
				// Ignored once playing. On a first start it shows error 100 with the source URL;
				// on a resume it releases the player, and the next loadInitializer or
				// surfaceCreated makes a new one.
				if (!activity.mPlaying) {
					if (!activity.mPaused) {
						activity.dialogError(100, "콘텐츠 URL 오류 "+ activity.mCurrentSourceURL);
					}
					else {
						if (activity.player != null) {
							activity.player.release();
							activity.player = null;
						}
					}
				}
				break;
			case BUFFERING_START: // start loading animation
				activity.startLoadingAnimation();
				break;
			case BUFFERING_END: // stop loading animation
				activity.mBuffering = false;
				activity.stopLoadingAnimation();
				break;
			case SHOW_PROGRESS:
				// The next refresh lands on the next whole second of playback: position 3400 waits
				// 600 ms.
				int pos = activity.setOverlayProgress();

				if (activity.canShowProgress()) {
					sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos%1000));
				}
				break;
			case REPEAT_MODE: // monitor repeat end
				// Checks the repeat end every second and stops checking once repeat is cleared.
				if( activity.mRepeatMode) {
					activity.monitorRepeatEnd();
					sendMessageDelayed(obtainMessage(REPEAT_MODE), 1000);
				}
				break;
			case INIT_LIST: // bookmark init
				// The seek range is set again before the bookmarks load.
				if (activity.player != null) {
					activity.mSeekBar.setRangeValues(0, activity.player.getDuration());
				}
				activity.initList(data.arrayListBookmark, data.arrayListIndex);
				break;
			case END_REACHED:
				// Gives up audio focus, animates the icon to play and shows the end dialog, which
				// also sends the "end" record.
				activity.changeAudioFocus(false);	// Focus Abandon 한다.
				activity.mPlaying = false;
				((Animatable) activity.mPlayPause.getDrawable()).start();
				activity.dialogEndReached();
				break;

			case SCHEDULE_SUBTITLE: // subtitles

				// Every 500 ms the active track gets the index and position, and the loop stops
				// once the player is gone.
				if (activity.player != null) {

					if( ConfigurationManager.getSubtitlesTrack(activity) ) {
						activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
					}
					else {
						activity.mSmiTrack.onTimedEvent( data.subtitlesIndex, activity.player.getCurrentPosition());
					}

					activity.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);

				}

				break;

			} // switch
		}
	}

	private class DetectCaptureTask extends TimerTask {

		/**
		 * Process names checked every 3 s through Lib.isRunningProcess.
		 */
		private final String[] detectProcess = { "com.rsupport", "com.ahranta.android.scrd.m"
				, "com.samsung.smartviewad", "com.samsung.smartview" };

		@Override
		public void run() {
			// After the capture dialog has shown, the next run cancels its own timer.
			if(isViewCaptureAlert ) {
				MediaPlayer2Activity.this.stopDetectCaptureTimer();
				return;
			}
			for(String packageName : detectProcess) {
				// Each running name posts a pause and the dialog; the alert flag keeps the dialog
				// to one.
				if(Lib.isRunningProcess(getApplicationContext(), packageName)) {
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
	};

	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {

			// Does nothing without a URL or player, and sends nothing while paused, finished or
			// after the end dialog.
			if (data == null || StringUtil.isBlank(data.lmsURL) || player == null) return;

			if (mPaused || mFinished) return;

			long duration = player.getDuration();
			long position = player.getCurrentPosition();

			String isPlay = "0";

			if( player.isPlaying()) isPlay = "1";

			if (data != null && !mPlayCompleteDialog) {

				saveLMSInfoToLocalDB ( duration/1000, position/1000, mStudyTime, mMaxTime/1000);

				// The local save runs first; reaching the use-time limit shows the limit dialog
				// instead of sending.
				if(isUseTimeLimit()){ // 사용시간 제한에 도달한 경우
					dialogUseTimeLimit(data.useLimitMessage);
					return;
				} else {
					SimpleHttpResponse lmsResponse = null;
					HashMap<String, String> values = new HashMap<String, String>();
					try {

						if ( isStartLms )
							values.put("mode", "play");
						else {
							isStartLms = true;
							values.put("mode", "start");
						}

						values.put("SiteID", data.siteID );
						values.put("UserID", data.userID );
						values.put("PID",	 data.pID );
						values.put("duration",  String.valueOf(duration/1000) );
						values.put("isplay", isPlay);
						values.put("PlayCurTime", String.valueOf(position/1000) );
						values.put("ProgressTime", String.valueOf( mMaxTime/1000 )  );	//최대재생시간
						values.put("StudyTime", String.valueOf(mStudyTime) );
						values.put("BookmarkList", makeBookmarkList() );
						values.put("rate-time", String.valueOf(getRateTime()));

						values.put("extinfo", URLEncoder.encode( StringUtil.isNotBlank(data.extInfo)? data.extInfo : "", "EUC-KR"));
						values.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
						values.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));
						previousStudyTime = mStudyTime;

					} catch ( UnsupportedEncodingException e ) {
						e.printStackTrace();
					}

					int lmsTime = 0;

					try {
						lmsTime = Integer.parseInt(data.lmsTime);
					} catch ( NumberFormatException e) {
						e.printStackTrace();
					}

					// Above 30 s, retries up to 5 times, 1 s apart, until the body contains "1"; a
					// code of "0" stops retrying and shows the DRM error dialog.
					if ( lmsTime > 30 ) {
						// up to 5 attempts, until the response contains "1"
						for( int i = 0; i < 5; i++ ) {
							lmsResponse = HttpUtility.getInstance().get(data.lmsURL, null, values);

							if (lmsResponse != null && lmsResponse.getHttpResponseBody() != null) {
								String response2 = new String(lmsResponse.getHttpResponseBody());
								if (ConfigurationManager.getDebug(getApplicationContext())) {
									mAsyncTaskHandler.post(new Runnable() {
										@Override
										public void run() {
											Lib.toaster(getApplicationContext(), "LMSTimerTask2: response: " + response2);
										}
									});
								}
								try {
									JSONObject lmsResult = new JSONObject(response2);

									if(lmsResult.has("code")) {
										if ( StringUtil.equals(lmsResult.getString("code"), "0") ) {
											if(lmsResult.has("message")){
												dialogDRMError(lmsResult.getString("message"));
											} else {
												dialogDRMError(null);
											}
											return;
										}
									}
								} catch ( JSONException e) {
									e.printStackTrace();
								}

								if (StringUtil.contains(response2, "1")) break;
								else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} else {
						// At 30 s or less, one attempt; a code of "0" also shows the DRM error
						// dialog.
						lmsResponse = HttpUtility.getInstance().get(data.lmsURL, null, values);

						if(lmsResponse != null && lmsResponse.getHttpResponseBody() != null) {
							String response = new String(lmsResponse.getHttpResponseBody());

							if (ConfigurationManager.getDebug(getApplicationContext())) {
								mAsyncTaskHandler.post(new Runnable() {
									@Override
									public void run() {
										Lib.toaster(getApplicationContext(), "LMSTimerTask2: response: " + response);
									}
								});
							}

							try {
								JSONObject lmsResult = new JSONObject(response);

								if(lmsResult.has("code")) {
									if ( StringUtil.equals(lmsResult.getString("code"), "0") ) {
										if(lmsResult.has("message")){
											dialogDRMError(lmsResult.getString("message"));
										} else {
											dialogDRMError(null);
										}
										return;
									}
								}
							} catch ( JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	private class DRMTimerTask extends TimerTask {

		@Override
		public void run() {
			// One DRM check unless the end dialog has shown or the activity is finishing.
			if (data != null
					&& !mPlayCompleteDialog
					&& !mFinished) {
				JSONObject drmResult = null;

				String response;
				String drmUrl = makeDRMURL(data);
				NetworkManager networkManager= new NetworkManager(getApplicationContext());
				response = networkManager.httpGet(drmUrl);
				// A JSON reply goes to parseDRMResponse and a non-JSON reply is ignored. An empty
				// reply shows the DRM error only when isDrmAuth is positive and the allow-non-DRM
				// setting is off.
				if (StringUtil.isNotBlank(response)) {
					try {
						drmResult = new JSONObject(response);
					} catch ( JSONException e ) {
						return;
					}
					parseDRMResponse(drmResult);
				}
				else {
					if( data.isDrmAuth > 0) {
						if( !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext() )) {
							dialogDRMError(null);
						}
					}
				}
			}
		}
	}
}
