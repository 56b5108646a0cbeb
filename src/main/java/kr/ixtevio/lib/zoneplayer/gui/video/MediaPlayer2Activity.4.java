package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

/**
 * Full-screen video player built on android.media.MediaPlayer rendering into a SurfaceView, with
 * overlay controls, a more-menu, and bookmark and subtitle popups.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	/*
	 * Media Player
	 */
	private MediaPlayer player;
	private FrameLayout surfaceFrame;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/*
	 * Data
	 */
	private static ZonePlayerData data;
	private String infoURL;

	/*
	 * Flag
	 */
	private boolean mPlaying;
	private boolean mShowing;
	private boolean mLocked;
	private boolean mFinished;
	private boolean mPaused;
	private boolean mRepeatMode;
	private boolean mBuffering;
	private boolean mReturnToPopup;
	private boolean mExistSubtitles;
	private boolean mNetworkAllowed;
	private boolean mLocalPlay;
	private boolean mLastLMSSend;

	/*
	 * Time Stamp
	 */
	private long mRepeatStart;
	private long mRepeatEnd;
	private long previousStudyTime;
	private long mStudyTime;
	private long mMaxTime;

	/*
	 * Widgets
	 */
	private ProgressBar mLoading;
	private View mBackgroundLayout;
	private View mOverlayControllerLeft;
	private View mOverlayControllerRight;
	private View mOverlayController;
	private View mOverlayProgress;
	private ImageView mFinish;
	private StrokeTextView mTitle;
	private ImageView mLock;
	private ImageView mRatio;
	private View mMore;
	private TextView mDecoder;
	private View mZoom;
	private ImageView mZoomReset;
	private StrokeTextView mZoomText;
	private View mBookmarkAdd;
	private View mBookmarkList;
	private View mFastRewind;
	private View mFastForward;
	private ImageView mPlayPause;
	private StrokeTextView mTime;
	private RangeSeekBar<Integer> mSeekBar;
	private StrokeTextView mDuration;
	private View mRotation;
	private ImageView mRepeat;
	private TextView mRate;
	private View mClosedCaptionToggle;
	private PopupWindow mPwMoreMenu;
	private TextView mTvSkipTime;
	private TextView mTvRotation;
	private BookmarkSimpleList mBookmarkSimpleList;
	private BookmarkAdapter mBookmarkAdapter;
	private PopupWindow mPwBookmark;
	private ListView mListViewBookmark;
    private TextView mInfo;

    /*
	 * Subtitles
	 */
	private StrokeTextView mSubtitlesView;
	private SubtitlesFileManager mSubtitlesFileMgr;
	private SubtitlesLangAdapter mSubtitlesAdapter;
	private PopupWindow mPwSubtitles;

	/*
	 * Animation
	 */
	private Animation mFadeOut;
	private Animation mFadeIn;
	private Animation mLeftEnter;

	/*
	 * Options
	 */
	private int mSkipTime;
	private float mCurrentRateMax;

	/*
	 * Hardware Control
	 */
	private AudioManager mAudioManager;

	/*
	 * Zoom Variables
	 */
	private float resizeScale;
	private double resizeHeight;
	private double resizeWidth;
	private float oldDist;
	private float newDist;
	private boolean isViewScale;

	/*
	 * Handler and Listeners
	 */
	private final Handler mMediaPlayerHandler;
	private View.OnTouchListener mOnTouch;
	private final SurfaceHolder.Callback mSurfaceCallback;
	private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
	private final MediaPlayer.OnPreparedListener mPreparedListener;
	private final MediaPlayer.OnErrorListener mErrorListener;
	private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
	private final MediaPlayer.OnCompletionListener mCompletionListener;
	private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
	private final View.OnClickListener mMoreMenuListener;
	private final View.OnClickListener mBookmarkAddListener;
	private final View.OnClickListener mBookmarkListListener;
	private final BookmarkSelectListener mBookMarkSelectListener;
	private final BookmarkDeleteListener mBookMarkDeleteListener;
	private final View.OnClickListener mFastRewindListener;
	private final View.OnClickListener mFastForwardListener;
	private final View.OnClickListener mPlayPauseListener;
	private final View.OnClickListener mLockListener;
	private final View.OnClickListener mClosedCaptionListener;
	private final SubtitlesLangSelectListener mLangSelectedListener;
	private final View.OnClickListener mZoomResetListener;
	private final View.OnClickListener mPopupPlayerStartListener;
	private final View.OnClickListener mRatioListener;
	private final View.OnClickListener mFinishListener;
	private final View.OnClickListener mRepeatListener;
	private final View.OnClickListener mRemainingTimeListener;
	private final View.OnClickListener mSubtitlesListener;

	private void initView() {
		surfaceFrame = findViewById(R.id.frame_player);
		surfaceView = findViewById(R.id.surface_player);

		// When capture is not allowed, the secure surface keeps video frames out of screenshots
		// and screen recordings. SurfaceView.setSecure exists only from API 17, hence the version
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !ConfigurationManager.getAllowCapture(getApplicationContext())) {
			surfaceView.setSecure(true);
		}

		View layoutPlayer = findViewById(R.id.layout_player);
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
		// The stored decoder mode is used directly as an index into decoder_option, so it must lie
		// within that array's bounds.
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
		// The stored rotation is an index into rotation_option and must stay within its bounds.
		mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getApplicationContext())]);
		layoutRotation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogRotationSetting();
				hideOverlay();
			}
		});
		// The saved rotation is applied at startup, not only when the rotation dialog is used.
		int savedRotation = ConfigurationManager.getRotation(getApplicationContext());
		setRotation(savedRotation);
		mPwMoreMenu.setContentView(moreMenuView);

		mMore.setOnClickListener(mMoreMenuListener);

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
		// Subtitles are shown or hidden immediately when the switch changes, and the choice is
		// saved for later sessions.
		mSubtitlesView = findViewById(R.id.subtitles_view);
		mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
		mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);
		mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		View subtitlesView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
		View ivSubtitlesCloseView = subtitlesView.findViewById(R.id.iv_close);
		ivSubtitlesCloseView.setOnClickListener(mSubtitlesListener);
		Switch swSubtitles = subtitlesView.findViewById(R.id.sw_subtitles_on_off);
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

		// From API 16 the title is placed to the right of the finish button. Older versions
		// instead get a fullscreen window flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
			mTitle.setLayoutParams(layoutParams);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Only raises the maximum rate to 4x. Otherwise this method leaves mCurrentRateMax
		// unchanged.
		if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
			mCurrentRateMax = 4f;
		}

		// Read once here, so a later change to the skip setting needs mSkipTime updated as well.
		mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
	}

	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	/**
	 * Resets pinch zoom to scale 1 with no pan offset. Nothing is still zoomed afterwards, so the
	 * zoom indicator is hidden and isViewScale cleared.
	 */
	private void initSurfaceScale() {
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

	/**
	 * Resets playback state for a fresh start. mShowing, mLocked, mExistSubtitles and mLocalPlay
	 * are not touched here. The saved pause position is also cleared to 0.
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

		ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
	}

	/**
	 * mFinished is set before stopping so callbacks fired during shutdown can tell the activity is
	 * closing. stop() runs only while playing.
	 */
	private void finishActivity() {
		mFinished = true;

		if (player != null && player.isPlaying()) {
			player.stop();
		}

		finish();
	}

	/**
	 * Tears down in order: receivers and callbacks, hardware settings, audio focus, scheduled
	 * tasks, subtitle cache, then the player.
	 */
	private void completeDestroy() {
		initVariables();

		stopNetworkStateReceiver();
		stopHDMIReceiver();
		stopMediaRouterCallback();
		restoreHardwareSettings();

		// Audio focus is given up before mAudioManager is cleared below.
		changeAudioFocus(false);

		if (mAudioManager != null) {
			mAudioManager = null;
		}

		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();

		// The subtitle cache file is deleted only for non-local playback that actually had
		// subtitles.
		if (mSubtitlesFileMgr != null && mExistSubtitles && !mLocalPlay) {
			mSubtitlesFileMgr.deleteCacheFile();
		}

		// The player is stopped, released and set to null, so the next loadInitializer builds a
		// new one with fresh listeners.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Reuses an existing player. Listeners are attached only when a new one is created.
	 */
	private void loadInitializer() {
		surfaceView.setVisibility(View.VISIBLE);

		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(mPreparedListener);
			player.setOnErrorListener(mErrorListener);
			player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
			player.setOnSeekCompleteListener(mSeekCompleteListener);
			player.setOnCompletionListener(mCompletionListener);
		}

		// A first start checks the network and registers receivers. A resume from pause skips
		// these and is always allowed to proceed.
		if (!mPaused) {
			// Allowed when on Wi-Fi, when mobile data is permitted in settings, or when playing a
			// download link.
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
			// Runs on the thread pool rather than the default serial executor, so it is not queued
			// behind other AsyncTasks.
			new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			dialogNetworkWarning();
		}

		// Cleared after use so each call re-evaluates the network instead of reusing a stale
		// result.
		mNetworkAllowed = false;
		mLastLMSSend = false;
	}

	/**
	 * True only when the intent carries a data Uri whose host equals host_download_play.
	 */
	private boolean isDownloadPlay() {
		return getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
	}

	private ZonePlayerData initData() {
		final Intent intent = getIntent();

		final IntentDataParser mParser = new IntentDataParser(getApplicationContext(), intent, this);

		final Uri uriData = intent.getData();

		if (uriData != null) {
			// Taken from the "infourl" query parameter. Without a data Uri, infoURL keeps whatever
			// value it had.
			infoURL = intent.getData().getQueryParameter("infourl");
		}

		return (ZonePlayerData) mParser.parseIntentData();
	}

    /**
     * Default auto-hide of 8000 ms.
     */
    private void showOverlay() {
		if (mPaused)
			return;

		showOverlay(8000);
	}

	/**
	 * Ignored while paused. Message 2 is sent on every call, even when the overlay is already
	 * visible.
	 */
	private void showOverlay(int timeout) {
		if (mPaused)
			return;

		mMediaPlayerHandler.sendEmptyMessage(2);

		if (!mShowing) {
			mShowing = true;

			// While locked, only the background and the lock button appear. All other controls
			// stay hidden.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);

				// The left controller is skipped entirely when bookmarkOff is "1".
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

				// Passing 0 removes the bottom-alignment rule, so subtitles are not pinned to the
				// screen bottom while the controls cover it. hideOverlay adds the rule back.
				if (mExistSubtitles) {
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

		// Set the timeout.
		Message mMsg = mMediaPlayerHandler.obtainMessage(1);

		// Each call restarts the hide countdown: calling at 0 ms and again at 5000 ms moves the
		// hide to 13000 ms. A timeout of 0 schedules no new hide and leaves any already pending
		// hide message in place.
		if (timeout != 0) {
			mMediaPlayerHandler.removeMessages(1);
			mMediaPlayerHandler.sendMessageDelayed(mMsg, timeout);
		}
	}

    /**
     * The subtitle bottom rule is restored even when the overlay is already hidden. Message 2 is
     * removed only when it was showing.
     */
    private void hideOverlay() {
        if (mExistSubtitles) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mSubtitlesView.setLayoutParams(layoutParams);
		}

        if (mShowing) {
			mMediaPlayerHandler.removeMessages(2);
			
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
			// The background becomes GONE while the other controls stay INVISIBLE.
			mBackgroundLayout.setVisibility(View.GONE);
			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);
			mShowing = false;
			
			// An open more-menu is closed together with the overlay so it is not left floating
			// without its controls.
			if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			}
		}
	}

}
