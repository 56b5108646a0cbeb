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

public class MediaPlayer2Activity extends AppCompatActivity implements
		BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	/**
	 * Display size modes. They are numbered 0 to 6 in cycling order.
	 */
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_SIZE = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;

	/**
	 * This field is static, so it is shared by every instance of this activity and outlives a
	 * recreated activity for as long as the process lives.
	 */
	private static ZonePlayerData data;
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

	private long mRepeatStart;
	private long mRepeatEnd;

	private RangeSeekBar<Integer> mSeekBar;

	private ImageView mRatio;

	private float mCurrentPlayRate;
	private float mCurrentRateMax;

	private boolean mFinished;

	/**
	 * Starts at 0, which is SURFACE_BEST_FIT.
	 */
	private int mCurrentSize = 0;
	private boolean mNetworkChangeAlert;
	private String mCurrentSourceURL;
	private int mCurrentPosition;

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

	private boolean mLocalPlay;
	private TextView mInfo;
	private TextView mRate;
	private TextView mDecoder;

	private DisplayMetrics mScreen;

	private ImageView mFinish;
	private boolean mReturnToPopup;

	private PlayerDialog dialog;
	private NetworkManager authMgr;
	private String infoURL;

	private boolean mNetworkAllowed;

    private ListView mListViewBookmark;
	private BookmarkAdapter mBookmarkAdapter;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private ContentsDatabase2 cb;
	boolean isStartLms;
	boolean isViewDialog;
	private boolean isViewMiracastAlert;

	/*
	 * 자막관련 - SMI 자막 트랙
	 */
	private MultiSmiTrack mSmiTrack;

	private int mScreenHeight;
	private int mScreenWidth;
	private int mVideoHeight;
	private int mVideoWidth;

	private long previousStudyTime;
	private double resizeWidth;
	private double resizeHeight;
	private float resizeScale;

	/*
	 * 자막관련 - 자막 파일 관리
	 */
	private SubtitlesFileManager mSubtitlesFileMgr;
	private MediaTimeTrack mediaTimeTrack;

	private static final int SYSTEM_UI = 40;

	/*
	 * 자막관련 - 자막 여부 확인
	 */
	private boolean mExistSubtitles;
	private boolean isViewClosedCaption;

	/*
	 * 자막관련 - 자막 타입 구분(메들레이어 정보 수신자)
	 */
	private PlayerMediaTimeProvider mMediaTimeProvider;
	private PlayerMediaTimeProvider2 mediaTimeProvider2;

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

	private static final int THRESHOLD = 80;
	/**
	 * As milliseconds, 3600000 is one hour, long enough to act as "stay visible". OVERLAY_TIMEOUT
	 * is eight seconds.
	 */
	private static final int OVERLAY_INFINITE = 3600000;
	private static final int OVERLAY_TIMEOUT = 8000;
	/**
	 * These codes identify Handler messages. Codes 1 through 14 must stay distinct, because the
	 * handler tells messages apart by this value alone.
	 */
	private static final int FADE_OUT = 1;
	private static final int FADE_OUT_INFO = 4;
	private static final int SHOW_PROGRESS = 2;

	private static final int SURFACE_FILL = 3;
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
	 * This value and UNIT_RATE_TIME describe the same step and must change together: a 400 ms
	 * period matches 0.4 seconds per tick.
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

	private Handler mAsyncTaskHandler;

	private NetworkStateReceiver netStateReceiver;
	private HDMIPluggedReceiver hdmiReceiver;
	private HeadsetStateReceiver headsetReceiver;

	private Timer timerTimes;
	private Timer timerDRM;
	private Timer timerLMS;
	private Timer timerDetectCapture;

	PowerManager.WakeLock wakeLock;

	private int mUiVisibility;

	private View mBackgroundLayout;

	/**
	 * These blank finals have no initializer here, so every constructor must assign each of them
	 * exactly once.
	 */
	final float SCALE_MIN;
	final float SCALE_MAX;

	private boolean isViewScale;
	private boolean isViewCaptureAlert;

	final float RATE_MIN;
	final float RATE_MAX;
	final float RATE_MAX_4X;

	/**
	 * Study time that is tracked separately from previousStudyTime.
	 */
	private long mStudyTime;

	private int mSkipTime;

	private PopupWindow mPwBookmark;
	private BookmarkSimpleList mBookmarkSimpleList;

	/**
	 * Each final handler and listener below must likewise be assigned in the constructor, before
	 * any lifecycle callback can reach it.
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

	/**
	 * Pauses playback and raises the Miracast alert when an external display is reported as
	 * connected.
	 */
	private class HDMIPluggedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is ignored rather than dereferenced.
			if (intent != null) {
				final String action = intent.getAction();

				// The platform action and a vendor-specific action are handled the same way.
				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
					// Only a connect (state true) is acted on. A disconnect, or a missing extra
					// that defaults to false, leaves playback alone.
					if (intent.getBooleanExtra("state", false)) {
						// Pause before the alert so video does not keep playing on the external
						// display while the dialog is up. The isPlaying check keeps pausePlay from
						// running on a stopped player.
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
	 * Pauses when audio output becomes noisy and resumes when a headset is plugged back in.
	 */
	private class HeadsetStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				// A missing "state" extra reads as 0, which counts as unplugged, so such a
				// broadcast never resumes playback.
				final int state = intent.getIntExtra("state", 0);

				// BECOMING_NOISY arrives when audio is about to move back to the built-in speaker.
				// The player is paused directly, and only while it is actually playing.
				if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					if (player != null && player.isPlaying()) player.pause();
				} else if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
					// A nonzero state means a headset was plugged in. Playback then resumes
					// whenever a player exists and is not playing.
					if (state != 0 && player != null && !player.isPlaying()) player.start();
				}
			}
		}
	}
}
