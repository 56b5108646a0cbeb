package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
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
 * Full-screen video player activity built on ExoPlayer. It handles intent parsing, authorization,
 * dialogs and headset events, and owns the player's lifetime unless needHoldPlayer is set.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements
		BaseDialogListener,
		AuthorizationListener,
		IntentDataParserListener,
		BaseInterface,
		IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener {

	// Surface & Holder
	private FrameLayout surfaceFrame;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private boolean isViewScale;
	private float oldDist, newDist;
	private float resizeScale;
	private double resizeWidth, resizeHeight;

	// Player
	SimpleExoPlayer player;
	DefaultTrackSelector trackSelector;
	AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
	private boolean mLocalPlay;
	private float mCurrentRateMax;

	// subtitles
	private SubtitlesFileManager mSubtitlesFileMgr;
	private boolean mExistSubtitles;

	// View
	private ProgressBar mLoading;
	private TextView mInfo;
	private View mBackgroundLayout;

	// overlay
	private View mOverlayControllerLeft;
	private View mOverlayControllerRight;
	private View mOverlayController;
	private View mOverlayProgress;

	private Animation mFadeIn;
	private Animation mFadeOut;
	private Animation mLeftEnter;

	// controller
	private ImageView mFinish;
	private StrokeTextView mTitle;
	private ImageView mLock;
	private ImageView mRatio;
	private View mMore;
	private TextView mDecoder;
	private TextView mTvSkipTime;
	private View mZoom;
	private ImageView mZoomReset;
	private StrokeTextView mZoomText;

	private View mBookmarkAdd;
	private View mBookmarkList;
	private View mFastRewind;
	private ImageView mPlayPause;
	private View mFastForward;
	private StrokeTextView mTime;
	private RangeSeekBar<Integer> mSeekBar;
	private StrokeTextView mDuration;
	private View mRotation;
	private TextView mTvRotation;
	private View mClosedCaptionToggle;
	private ImageView mRepeat;
	private TextView mRate;

	// close caption
	private StrokeTextView mSubtitlesView;

	// more menu
	private PopupWindow mPwMoreMenu;

	// bookmark
	private PopupWindow mPwBookmark;
	private BookmarkSimpleList mBookmarkSimpleList;
	private BookmarkAdapter mBookmarkAdapter;
	private ListView mListViewBookmark;

	private PopupWindow mPwSubtitles;
	private SubtitlesLangAdapter mSubtitlesAdapter;

	// audio manager
	private AudioManager mAudioManager;

	boolean needHoldPlayer;
	private boolean mNetworkAllowed;
	private boolean mReturnToPopup;

	// data
	private int mSkipTime;
	private long mRepeatStart;
	private long mRepeatEnd;
	private long mMaxTime;
	private boolean mRepeatMode;

	private long previousStudyTime;
	private long mStudyTime;
	private boolean mFinished;
	private boolean mPaused;
	private boolean mPlaying;
	private boolean mBuffering;
	private boolean mLastLMSSend;
	private String infoURL;

	// listeners
	private View.OnTouchListener mOnTouch;
	/**
	 * These listeners are final, so each must be assigned during construction, before initView
	 * attaches them to views.
	 */
	private final SurfaceHolder.Callback mSurfaceCallback;
	AnalyticsListener analyticsListener;
	private final Player.EventListener mPlayerEventListener;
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
	private final View.OnClickListener soundPlayerListener;
	private final View.OnClickListener mRatioListener;
	private final View.OnClickListener mFinishListener;
	private final View.OnClickListener mRepeatListener;
	private final View.OnClickListener mRemainingTimeListener;
	private final View.OnClickListener mSubtitlesListener;


	/**
	 * Binds every control and builds the popups. The player is created here, after the surface
	 * callback is registered and before the overlay views are looked up.
	 */
	private void initView() {
		// player
		surfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
		surfaceView = (SurfaceView) findViewById(R.id.surface_player);
		// setSecure exists from API 17. When capture is not allowed, the surface is marked secure
		// so its contents are kept out of screenshots and non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			boolean allowCapture = ConfigurationManager.getAllowCapture(getApplicationContext());
			if (allowCapture == false) {
				surfaceView.setSecure(true);
			}
		}
		findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);
		initPlayer();

		mLoading = (ProgressBar) findViewById(R.id.player_loading);
		mInfo = (TextView) findViewById(R.id.player_info);
		mBackgroundLayout = findViewById(R.id.player_background);

		// overlay
		mOverlayControllerLeft = findViewById(R.id.player_controller_left);
		mOverlayControllerRight = findViewById(R.id.player_controller_right);
		mOverlayController = findViewById(R.id.player_controller);
		mOverlayProgress = findViewById(R.id.layout_seek_bar);

		mOverlayControllerLeft.setOnTouchListener(mOnTouch);
		mOverlayControllerRight.setOnTouchListener(mOnTouch);
		mOverlayController.setOnTouchListener(mOnTouch);
		findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
		findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);

		// overlay - controller
		mFinish = (ImageView) findViewById(R.id.player_finish);
		mFinish.setOnClickListener(mFinishListener);
		mTitle = (StrokeTextView) findViewById(R.id.player_title);
		mLock = (ImageView) findViewById(R.id.player_lock);
		mLock.setOnClickListener(mLockListener);
		mRatio = (ImageView) findViewById(R.id.player_ratio);
		mRatio.setOnClickListener(mRatioListener);

		mMore = findViewById(R.id.player_more);

		mDecoder = (TextView) findViewById(R.id.decoder_tv);
		// The stored decoder mode is used as an index into decoder_option, so it must stay within
		// that array's bounds.
		mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager
				.getDecoderMode(getApplicationContext())]);

		mZoom = findViewById(R.id.player_zoom);
		mZoomReset = (ImageView) findViewById(R.id.player_zoom_reset);
		mZoomReset.setOnClickListener(mZoomResetListener);
		mZoomText = (StrokeTextView) findViewById(R.id.player_zoom_text);
		mBookmarkAdd = findViewById(R.id.player_bookmark);
		mBookmarkAdd.setOnClickListener(mBookmarkAddListener);
		mBookmarkList = findViewById(R.id.player_bookmark_list);
		mBookmarkList.setOnClickListener(mBookmarkListListener);
		mFastRewind = findViewById(R.id.player_fast_rewind);
		mFastRewind.setOnClickListener(mFastRewindListener);
		mPlayPause = (ImageView) findViewById(R.id.player_play);
		mPlayPause.setOnClickListener(mPlayPauseListener);
		mFastForward = findViewById(R.id.player_fast_forward);
		mFastForward.setOnClickListener(mFastForwardListener);
		mTime = (StrokeTextView) findViewById(R.id.player_time);
		mTime.setOnClickListener(mRemainingTimeListener);

		mSeekBar = (RangeSeekBar) findViewById(R.id.player_seek_bar);
		mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);

		mDuration = (StrokeTextView) findViewById(R.id.player_length);
		mDuration.setOnClickListener(mRemainingTimeListener);

		mRotation = findViewById(R.id.player_rotation);

		mRepeat = (ImageView) findViewById(R.id.player_repeat);
		mRepeat.setOnClickListener(mRepeatListener);

		mRate = (TextView) findViewById(R.id.player_rate);
		mClosedCaptionToggle = findViewById(R.id.player_cc_on_off);
		mClosedCaptionToggle.setOnClickListener(mClosedCaptionListener);

		// The more-menu popup is built once here and reused; its width comes from popup_width and
		// its height wraps its content.
		mPwMoreMenu = new PopupWindow(
				getResources().getDimensionPixelSize(R.dimen.popup_width),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

		View layoutDecoder = view.findViewById(R.id.layout_decoder);
		TextView tvDecoder = (TextView) view.findViewById(R.id.tv_decoder_option);
		final String[] decoderArr = getResources().getStringArray(R.array.decoder_option);
		tvDecoder.setText(decoderArr[ConfigurationManager.getDecoderMode(getApplicationContext())]);
		layoutDecoder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDecoderSetting();
				hideOverlay();
			}
		});

		View layoutSkipSetting = view.findViewById(R.id.layout_skip_setting);
		mTvSkipTime = (TextView) view.findViewById(R.id.tv_skip_setting);
		// The stored number is joined to the seconds label, e.g. 10 shows as "10" followed by that
		// string.
		mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
		layoutSkipSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSkipSetting();
				hideOverlay();
			}
		});

		View layoutPopupPlayer = view.findViewById(R.id.layout_popup_player);
		layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);

		View viewPopupPlayerBottom = view.findViewById(R.id.view_popup_player_bottom);
		viewPopupPlayerBottom.setVisibility(View.VISIBLE);

		View layoutSoundPlayerSetting = view.findViewById(R.id.layout_sound_player);
		layoutSoundPlayerSetting.setVisibility(View.VISIBLE);
		layoutSoundPlayerSetting.setOnClickListener(soundPlayerListener);

		View layoutRotation = view.findViewById(R.id.layout_rotation);
		mTvRotation = (TextView) view.findViewById(R.id.tv_rotation);
		final CharSequence[] rotationArr = getResources().getTextArray(R.array.rotation_option);
		// The stored rotation is an index into rotation_option and must stay within its bounds;
		// the same value is then applied to the screen.
		mTvRotation.setText(rotationArr[ConfigurationManager.getRotation(getApplicationContext())]);
		layoutRotation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogRotationSetting();
				hideOverlay();
			}
		});
		setRotation(ConfigurationManager.getRotation(getApplicationContext()));

		mPwMoreMenu.setContentView(view);

		mMore.setOnClickListener(mMoreMenuListener);

		mBookmarkSimpleList = new BookmarkSimpleList();
		mBookmarkAdapter = new BookmarkAdapter(ExoPlayer2Activity.this, mBookmarkSimpleList.getArrayList());
		mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
		mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);

		// The bookmark popup has a fixed size from popup_width and popup_height. Its close button
		// toggles the popup, which hides it while it is shown.
		mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height));
		View bookmarkView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
		View closeBtn = bookmarkView.findViewById(R.id.iv_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleShowBookmarkPopup();
			}
		});
		mListViewBookmark = (ListView) bookmarkView.findViewById(R.id.list_bookmark);
		mListViewBookmark.setAdapter(mBookmarkAdapter);
		mPwBookmark.setContentView(bookmarkView);

		mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
		mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
		mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
		mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

		mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), LinearLayout.LayoutParams.WRAP_CONTENT);
		View subtitlesView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
		View closeSubtitlesBtn = subtitlesView.findViewById(R.id.iv_close);
		closeSubtitlesBtn.setOnClickListener(mSubtitlesListener);

		Switch subtitlesOnSwitch = (Switch) subtitlesView.findViewById(R.id.sw_subtitles_on_off);
		subtitlesOnSwitch.setChecked((ConfigurationManager
				.getUseSubtitles(getApplicationContext())));
		subtitlesOnSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The subtitle view is shown or hidden at once, and the choice is saved
						// for later sessions.
						if (isChecked) {
							mSubtitlesView.setVisibility(View.VISIBLE);
						} else {
							mSubtitlesView.setVisibility(View.GONE);
						}

						ConfigurationManager.setUseSubtitles(ExoPlayer2Activity.this.getApplicationContext(), isChecked);
					}
				});
		ListView subtitlesLangList = (ListView) subtitlesView.findViewById(R.id.list_subtitles_lang);
		subtitlesLangList.setAdapter(mSubtitlesAdapter);

		mPwSubtitles.setContentView(subtitlesView);

		// From API 16 the title is laid out to the right of the finish button; below that, the
		// window is made fullscreen instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) mTitle
					.getLayoutParams();
			titleParam.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
			mTitle.setLayoutParams(titleParam);
		} else {
			// API 16 미만: 전체 화면 플래그 설정
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// 4x 배속 지원
		if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
			// Raised to 4 only when allowed; otherwise the value is left as it is.
			mCurrentRateMax = 4.0f;
		}

		// 사용자 지정 skip time
		mSkipTime = ConfigurationManager
				.getFastSeekTime(getApplicationContext());
	}

	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	/**
	 * Returns the surface to unscaled, untranslated state and clears pinch distances, so a new
	 * pinch starts from scale 1.
	 */
	private void initSurfaceScale() {
		resizeScale = 1;
		surfaceView.setTranslationX(0);
		surfaceView.setTranslationY(0);

		oldDist = 0;
		newDist = 0;
		resizeWidth = 0;
		resizeHeight = 0;

		hideZoomMode();

		isViewScale = false;
	}

	/**
	 * Clears playback, repeat and study-time state, and stores a pause progress of 0 so no old
	 * resume point is kept.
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

		ConfigurationManager.setPauseProgress(
				getApplicationContext(), 0);
	}

	private void initPlayer() {
		// Any earlier player is released before a new one is built, so only one instance holds the
		// decoder and listeners are attached only to the current one.
		if (player != null) {
			player.release();
			player = null;
		}

		videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
		player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
		player.addListener(mPlayerEventListener);
		player.addAnalyticsListener(analyticsListener);
	}

	/**
	 * mFinished is set before finish() so lifecycle callbacks that run while the activity is
	 * closing can tell this exit from others.
	 */
	private void finishActivity() {
		mFinished = true;

		finish();
	}

	/**
	 * Resets state and stored pause progress first, then unregisters receivers, restores hardware
	 * settings, drops audio focus, and cancels scheduled subtitle and alert tasks before the
	 * player is let go.
	 */
	private void completeDestroy() {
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

		// The subtitle cache file is deleted only when subtitles were loaded and playback was not
		// local; local play keeps its file.
		if (mSubtitlesFileMgr != null && mExistSubtitles && !mLocalPlay) {
			mSubtitlesFileMgr.deleteCacheFile();
		}

		// release player
		if (!needHoldPlayer && player != null) {
			player.stop(true);
			player.release();
			player = null;
		}
	}

	private void loadInitializer() {
		surfaceView.setVisibility(View.VISIBLE);

		// On a fresh start, playback is allowed on Wi-Fi, when mobile data is allowed in settings,
		// or for download-play, which is assumed not to need the network.
		if (!mPaused) {
			if (Lib.isWifi(this)
					|| ConfigurationManager
							.getAllowDataNetwork(getApplicationContext())
					|| isDownloadPlay()) {
				mNetworkAllowed = true;
			} else {
				mNetworkAllowed = false;
			}

			startNetworkStateReceiver();
			startHDMIReceiver();
			startMediaRouterCallback();

			initSurfaceScale();
			getHardwareSettings();
		} else {
			mNetworkAllowed = true;
		}

		if (mNetworkAllowed) {
			// Run on the thread pool executor so this task does not wait behind other AsyncTasks
			// on the default serial executor.
			new InitializeAsyncTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			dialogNetworkWarning();
		}

		// Cleared after every decision, so the next call starts from false and must pass the check
		// again, or come in through the paused branch.
		mNetworkAllowed = false;
		mLastLMSSend = false;
	}

	/**
	 * True only when the intent has a data URI whose host equals host_download_play.
	 */
	private boolean isDownloadPlay() {
		return getIntent().getData() != null
				&& StringUtil.equals(getIntent().getData().getHost(),
						getString(R.string.host_download_play));
	}

	private boolean isLocalData(String url) {
		return StringUtil.isNotBlank(url)
				&& (StringUtil.startsWith(url, "http://localhost") || StringUtil
						.startsWith(url, "file://"));
	}

	/**
	 * infoURL is read from the "infourl" query parameter only when the intent carries a data URI;
	 * otherwise it keeps its earlier value.
	 */
	private ZonePlayerData initData() {
		Intent mIntent = getIntent();
		IntentDataParser intentDataParser = new IntentDataParser(getApplicationContext(), mIntent, this);

		if (mIntent.getData() != null) {
			infoURL = mIntent.getData().getQueryParameter("infourl");
		}

		return (ZonePlayerData) intentDataParser.parseIntentData();
	}

	/**
	 * Does nothing while paused; otherwise passes 8000 to the overload.
	 */
	private void showOverlay() {
		if (mPaused) {
			return;
		}
		showOverlay(8000);
	}

}
