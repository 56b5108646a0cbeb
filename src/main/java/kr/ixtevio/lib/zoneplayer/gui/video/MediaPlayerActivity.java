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

/**
 * Serves as its own dialog, authorization, intent-parsing and headset listener, so those callbacks
 * all land on this instance.
 */
public class MediaPlayerActivity
    extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

  /** Pauses playback and warns when an HDMI/Miracast display gets connected. */
  private class HDMIPluggedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent hdmiStatusIntent) {
      // Ignores a null intent, which has no action to match.
      if (hdmiStatusIntent != null) {
        final String action = hdmiStatusIntent.getAction();
        // Accepts both the platform HDMI broadcast and a vendor-specific one. Both carry the
        // connection as a boolean "state" extra.
        if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
          // A missing extra reads as disconnected, so only an explicit connect pauses playback and
          // warns.
          final boolean hdmiStatus = hdmiStatusIntent.getBooleanExtra("state", false);
          if (hdmiStatus) {
            if (MediaPlayerActivity.this.player != null && MediaPlayerActivity.this.player.isPlaying()) {
              MediaPlayerActivity.this.pausePlay();
            }
            // The warning appears on every connect, even when nothing was playing or the player is
            // null.
            MediaPlayerActivity.this.dialogMiracastDetect();
          }
        }
      }
    }

  }

  /** Pauses when audio becomes noisy and resumes when a headset is plugged in. */
  private class HeadsetStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent headsetStatusIntent) {
      if (headsetStatusIntent != null) {
        final String action = headsetStatusIntent.getAction();
        // For ACTION_HEADSET_PLUG, 0 means unplugged. A missing extra also reads as 0, so it never
        // resumes playback.
        final int state = headsetStatusIntent.getIntExtra("state", 0);

        // The system sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to move to the
        // speaker, such as on headset removal.
        if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
          if (MediaPlayerActivity.this.player != null && MediaPlayerActivity.this.player.isPlaying()) {
            // Unlike the HDMI path, this pauses the MediaPlayer directly instead of going through
            // pausePlay().
            MediaPlayerActivity.this.player.pause();
          }
        } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && state != 0) {
          // Resumes any player that is not playing, including one the user paused before the
          // headset was plugged in.
          if (MediaPlayerActivity.this.player != null && !MediaPlayerActivity.this.player.isPlaying()) {
            MediaPlayerActivity.this.player.start();
          }
        }
      }
    }
  }

  /**
   * 0.4 is the same span as PERIOD_RATE_TIME's 400 counted in thousandths.
   */
  private static final float UNIT_RATE_TIME = 0.4f;
  /**
   * 8000 ms, so the controls hide after 8 seconds without interaction.
   */
  private static final int OVERLAY_TIMEOUT = 8000;
  /**
   * 3,600,000 ms is one hour. Used as the overlay timeout, it keeps the controls up for the rest
   * of any normal session.
   */
  private static final int OVERLAY_INFINITE = 3600000;
  /**
   * These codes, together with FADE_OUT_INFO (4) and REPEAT_MODE (10) below, are all distinct. A
   * new code must not reuse any of them.
   */
  private static final int FADE_OUT = 1;
  private static final int SHOW_PROGRESS = 2;
  private static final int PREPARED = 5;
  private static final int PREPARED_SEEK = 6;
  private static final int PREPARED_ERROR = 7;

  /* Update the buffer loading */
  private static final int BUFFERING_START = 8;
  private static final int BUFFERING_END = 9;

  private static final int INIT_LIST = 11;
  private static final int END_REACHED = 12;
  private static final int SCHEDULE_SUBTITLE = 13;
  private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

  private static final int SURFACE_SIZE = 3;
  /**
   * Surface layout modes take the values 0 to 6. SURFACE_FILL shares the value 3 with
   * SURFACE_SIZE, so the two sets must not be mixed in one switch.
   */
  private static final int SURFACE_BEST_FIT = 0;
  private static final int SURFACE_FIT_HORIZONTAL = 1;
  private static final int SURFACE_FIT_VERTICAL = 2;
  private static final int SURFACE_FILL = 3;
  private static final int SURFACE_16_9 = 4;
  private static final int SURFACE_4_3 = 5;
  private static final int SURFACE_ORIGINAL = 6;

  private static final int PERIOD_RATE_TIME = 400;

  private static final int SYSTEM_UI = 40;

  private static final int THRESHOLD = 80;
  private static final int FADE_OUT_INFO = 4;
  private static final int REPEAT_MODE = 10;

  private Timer mTimerRateTime;

  private MediaPlayerActivity.PlayerMediaTimeProvider mMediaTimeProvider;
  private MultiSmiTrack mSmiTrack;

  private Handler mAsyncTaskHandler;
  private SubtitlesFileManager mSubtitlesFileMgr;

  /** The surface holding the video */
  private SurfaceView surfaceView;
  private SurfaceHolder surfaceHolder;
  private FrameLayout surfaceFrame;

  private DisplayMetrics mScreen;
  private MediaRouter mMediaRouter;
  private MediaRouter.SimpleCallback mMediaRouterCallback;

  private BookmarkSimpleList mBookmarkSimpleList;
  private BookmarkAdapter mBookmarkAdapter;
  private SubtitlesLangAdapter mSubtitlesAdapter;

  private boolean mUseMaxTime;
  private boolean mPlayCompleteDialog;

  /**
   * Static, so it is shared by all instances of this activity and outlives any single one within
   * the process, unlike tempData.
   */
  private static ZonePlayerData data;
  private ZonePlayerData tempData;

  private boolean mShowing, mLocked;
  private boolean mDragging, mBuffering;
  private boolean mFinished, mPaused, mPlaying;
  private boolean mLocalPlay, mPlaySeek;
  private boolean mRepeatMode, mDisplayRemainingTime;

  /** URL of the media to read */
  private String mCurrentSourceURL;

  private long mPlaySeekPosition, mMaxTime;
  private long mRepeatStart, mRepeatEnd;

  private AudioManager mAudioManager;
  private MediaSessionCompat mMediaSessionCompat;
  private MediaPlayer player;

  /**
   * 0 is SURFACE_BEST_FIT, so layout starts in best-fit mode.
   */
  private int mCurrentSize = 0;
  private int mSkipTime;
  private int mVideoHeight, mVideoWidth;
  private int mCurrentPosition;
  private boolean mPrepared;
  private boolean mReturnToPopup;
  private boolean mLastLMSSend;

  private View mRotation;
  private TextView mTvRotation;

  private Timer timerTimes;
  private Timer timerLMS;
  private Timer timerDetectCapture;

  private PlayerDialog dialog;
  private HDMIPluggedReceiver hdmiReceiver;
  private HeadsetStateReceiver headsetReceiver;
  private Toast mToast;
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
  private boolean isViewClosedCaption, isViewScale;
  private boolean isViewCaptureAlert, isViewMiracastAlert;

  private ImageView mRepeat;

  private ProgressBar mLoading;
  private View mBackgroundLayout;
  private boolean mNetworkAllowed, mNetworkChangeAlert, mExistSubtitles;
  private NetworkStateReceiver netStateReceiver;
  private NetworkManager authMgr;
  private ContentsDatabase2 cb;
  private long mStudyTime, previousStudyTime;

  private Animation mFadeIn;
  private Animation mFadeOut;
  private Animation mLeftEnter;

  private boolean mChangeBrightness, mChangePosition, mChangeVolume;
  private boolean needHoldProcess;

  private float mGestureDownBrightness;
  private float oldDist, newDist;

  private TextView mTvSkipTime;

  private float mTouchX;
  private float mTouchY;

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

  // 넓은화면보기 변수
  final float SCALE_MIN;
  /**
   * SCALE_MIN and SCALE_MAX have no initializer either and must be assigned in every constructor.
   */
  final float SCALE_MAX;
  private double resizeHeight;
  private double resizeWidth;
  private float resizeScale;

  private int mGestureDownVolume;
  private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

  private boolean isMultiTouch = false;
  boolean isStartLms;
  private String infoURL;

  private Timer timerDRM;

  private MediaTimeTrack mediaTimeTrack;
  private PlayerMediaTimeProvider2 mediaTimeProvider2;

  private int restoreVolume;
  private int mUiVisibility;

  /**
   * These finals have no initializer, so every constructor must assign each of them or the class
   * will not compile.
   */
  private final Handler mMediaPlayerHandler;
  private final MediaSessionCompat.Callback mMediaSessionCallback2;
  private View.OnTouchListener mOnTouch;
  private final SingleChoiceDialogListener mDecoderSettingListener;
  private final EditTextDialogListener mSkipSettingListener;
  private final SingleChoiceDialogListener mRotationSettingListener;
  private final SurfaceHolder.Callback mSurfaceCallback;
  private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
  private final MediaPlayer.OnPreparedListener mPreparedListener;
  private final MediaPlayer.OnErrorListener mErrorListener;
  private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
  private final MediaPlayer.OnCompletionListener mCompletionListener;
  private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
  private final SeekBar.OnSeekBarChangeListener mSeekListener;
  private final View.OnClickListener mMoreMenuListener;
  private final View.OnClickListener mBookmarkAddListener;
  private final View.OnClickListener mBookmarkListListener;
  private final BookmarkSelectListener mBookMarkSelectListener;
  private final BookmarkDeleteListener mBookMarkDeleteListener;
  private final View.OnClickListener mQnAListener;
  private final IndexSelectListener mIndexSelectListener;
  private final View.OnClickListener mFastRewindListener;
  private final View.OnClickListener mFastForwardListener;
  private final View.OnClickListener mPlayPauseListener;
  private final View.OnClickListener mLockListener;
  private final View.OnClickListener mClosedCaptionListener;
  private final SubtitlesLangSelectListener mLangSelectedListener;
  private final View.OnClickListener mZoomResetListener;
  private final View.OnClickListener mPopupPlayerStartListener;
  private final View.OnClickListener mMoreListener;
  private final BottomSheetListener mMoreBottomSheetListener;
  private final View.OnClickListener mRatioListener;
  private final View.OnClickListener mFinishListener;
  private final View.OnClickListener mRepeatListener;
  private final View.OnClickListener mRemainingTimeListener;
  private final View.OnClickListener mSubtitlesMenuListener;
  private final View.OnClickListener mSubtitlesListener;
}
