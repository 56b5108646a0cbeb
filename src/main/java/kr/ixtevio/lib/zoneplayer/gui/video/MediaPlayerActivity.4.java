package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine
        , MediaButtonIntentReceiver.HeadsetEventListener {

	
	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static ZonePlayerData data;
	
	private boolean mFinished;
	private boolean mShowing;
	private boolean mDragging;
	private boolean mPaused;
	private boolean mPlaying;
	private boolean mPlaySeek;
	private boolean mLocked;
	private boolean mBuffering;
	
	private boolean mRepeatMode;
	private boolean mUseMaxTime;
	private boolean mLocalPlay;
	private boolean mNetworkAllowed;
	private boolean mLastLMSSend;
	private boolean mExistSubtitles;
	private boolean mReturnToPopup;
	private boolean mDisplayRemainingTime;
	
	private int mCurrentPosition;
	
	private long mStudyTime;
	private long previousStudyTime;
	private long mMaxTime;
	private long mPlaySeekPosition;
	
	private long mRepeatStart;
	private long mRepeatEnd;
	
	private SurfaceView surfaceView;
	private MediaPlayer player;
	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	
	private ImageView mLock;
	private ImageView mPlayPause;
	private ImageView mRepeat;
	private ImageView mRatio;
	
	private ImageView mFinish;
	private TextView mInfo;
	private StrokeTextView mTitle;
	private StrokeTextView mDuration;
	private StrokeTextView mTime;
	private RangeSeekBar<Integer> mSeekBar;
	private View mOverlayController;
	private View mOverlayControllerLeft;
	private View mOverlayProgress;
	private View mMore;
	private View mRotation;
	private View mBackgroundLayout;
	private View mClosedCaptionToggle;
	private String infoURL;
	
	private Animation mFadeIn;
	private Animation mFadeOut;
	private Animation mLeftEnter;
	
	private boolean isViewClosedCaption;
	private StrokeTextView mSubtitlesView;
	
	private PopupWindow mPwMoreMenu;
	
	private boolean isViewScale;
	private View mZoom;
	private StrokeTextView mZoomText;
	private DisplayMetrics mScreen;
	
	private float resizeScale;
	private float oldDist;
	private float newDist;
	private double resizeWidth;
	private double resizeHeight;


	private Handler mAsyncTaskHandler;
	private SubtitlesFileManager mSubtitlesFileMgr;
	
	private static final int OVERLAY_TIMEOUT 					= 1;
	private static final int SHOW_PROGRESS 						= 2;
	private static final int FADE_OUT_INFO 						= 4;
	private static final int REPEAT_PLAY   						= 10;
	private static final int SHOW_SUBTITLE 						= 13;
	private static final int SHOW_SET_SEEK_TIME 				= 14;
	
	private final Handler mMediaPlayerHandler;
	private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
	private final MediaPlayer.OnPreparedListener mPreparedListener;
	private final MediaPlayer.OnErrorListener mErrorListener;
	private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
	private final MediaPlayer.OnCompletionListener mCompletionListener;
	
	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}
	
	private void initSurfaceScale() {
		resizeScale = 1.0f;
		surfaceView.setTranslationX(0);
		surfaceView.setTranslationY(0);
		oldDist = 0.0f;
		newDist = 0.0f;
		resizeWidth = 0;
		resizeHeight = 0;
		// Must run before isViewScale is cleared, because hideZoomMode does nothing when
		// isViewScale is false.
		hideZoomMode();
		isViewScale = false;
	}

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
		// Also clears the stored pause progress, so a later start does not reuse it.
		ConfigurationManager.setPauseProgress(getApplicationContext(), 0);
	}
	
	private void finishActivity() {
		// Set before finish() so that the lifecycle callbacks running afterwards can see the
		// activity is closing.
		mFinished = true;
		
		if (player != null && player.isPlaying())
			player.stop();
		
		finish();
	}
	
	/**
	 * The player is stopped and released last, after receivers, focus and scheduled messages are
	 * gone. The subtitle cache file is deleted only for non-local playback that has subtitles.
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
			if (mExistSubtitles && !mLocalPlay) 
				mSubtitlesFileMgr.deleteCacheFile();
		}
		
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	private void loadInitializer() {
		
		surfaceView.setVisibility(View.VISIBLE);
		
		// Listeners are attached only when a new player is created; a reused player keeps the ones
		// it already has.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(mPreparedListener);
			player.setOnErrorListener(mErrorListener);
			player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
			player.setOnSeekCompleteListener(mSeekCompleteListener);
			player.setOnCompletionListener(mCompletionListener);
		}
		
		// On a resume from pause, the receivers, surface scale and hardware settings are left
		// alone, and the network check is skipped by forcing mNetworkAllowed to true.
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
		
		if (mNetworkAllowed) {
			new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			dialogNetworkWarning();
		}
		
		// Reset after use, so every call decides the network permission again.
		mNetworkAllowed = false;
		mLastLMSSend = false;
	}
	
	private boolean isDownloadPlay() {
		// True only when the intent URI's host equals the host_download_play string resource.
		return (getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), (String) getString(R.string.host_download_play)));
	}
	
	private ZonePlayerData initData() {
		Intent intent = getIntent();
		
		IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);
		
		// infourl is read only when the intent carries a data URI. Otherwise infoURL keeps its
		// previous value.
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
	 * A timeout of 0 schedules nothing new, and any OVERLAY_TIMEOUT already pending stays in
	 * place. A non-zero timeout replaces the pending one.
	 */
	private void showOverlay(int timeout) {
		if (mPaused) return;
		mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
		
		Message msg;
		
		// The fade-in runs only on the hidden→shown transition. Repeated calls just refresh the
		// progress and the timeout.
		if (!mShowing) {
			mShowing = true;
			
			// While locked, only the background and the lock button are shown.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);
				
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
				
				// Unpins the subtitles from the bottom edge while the controls are visible;
				// hideOverlay pins them again.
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
	
	private void hideOverlay() {
		
		// Runs even when the overlay is already hidden, so the subtitles always end up
		// bottom-aligned.
		if (mExistSubtitles) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mSubtitlesView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			mSubtitlesView.setLayoutParams(params);
		}
		
		if (mShowing) {
			mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
			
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
		if (mExistSubtitles) {
			mClosedCaptionToggle.startAnimation(ani);
			mClosedCaptionToggle.setVisibility(visibility);
		}
	}
	
	private void dimStatusBarEx(boolean makeSleep) {
		if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
			if (makeSleep) hideSystemUI();
			else showSystemUI();
		}
	}
	
	@SuppressLint("NewApi")
	private void hideSystemUI() {
		int flags = 0;
		
		// Below API 16 no flags are set, so hideSystemUI and showSystemUI do nothing there.
		if (Build.VERSION.SDK_INT >= 16) {
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		
		if (Build.VERSION.SDK_INT >= 19) {
			// Sticky immersive mode (API 19+) lets a swipe reveal the bars briefly without
			// clearing the fullscreen flags.
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}
	
	@SuppressLint("NewApi")
	private void showSystemUI() {
		
		if (Build.VERSION.SDK_INT >= 16) {
			// Keeps the layout flags but drops FULLSCREEN and HIDE_NAVIGATION, so the bars
			// reappear without the content being laid out again.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			);
		}
	}

	private void updateOverlayPausePlay() {
		if (player == null) return;
		if (mLocked) return;
		
		mAsyncTaskHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Reads isPlaying when the runnable runs, not when it is posted.
				mPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);				
			}
		});
	}
	
	@SuppressLint("SetTextI18n")
	private int setOverlayProgress() {		
		// Returns 0 and leaves the UI unchanged while there is no player, while paused or while a
		// seek is buffering.
		if (player == null || mPaused) return 0;
		if (mBuffering) return 0;
		
		// update progress bar
		mCurrentPosition = player.getCurrentPosition();
		int duration = player.getDuration();
		
		mSeekBar.setCurrentValue(mCurrentPosition);

		if (mCurrentPosition >= 0) 
			mTime.setText(Lib.millisToString(mCurrentPosition));
		if (duration >= 0) 
			mDuration.setText(mDisplayRemainingTime && duration > 0 ? "- " + (Lib.millisToString(duration - mCurrentPosition)) : Lib.millisToString(duration));
		
		return mCurrentPosition;
	}

	private boolean canShowProgress() {
		return player != null && !mDragging && mShowing && player.isPlaying();
	}
	
	private void showInfo(String text, int duration) {
		// Blank text is ignored, and any previous message and its fade stay as they are.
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
	 * Shows the text with no automatic fade. Any pending fade is removed, so the text stays until
	 * hideInfo is called.
	 */
	private void showInfo(String text) {		
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		// Remove messages
		mMediaPlayerHandler.removeMessages(FADE_OUT_INFO);
	}
	
	private void hideInfo(int duration) {		
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}	

	@SuppressWarnings("unused")
	private void hideInfo() {		
		hideInfo(0);
	}	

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
		// Cleared so that showOverlay runs its fade-in branch even if the overlay was marked as
		// shown.
		mShowing = false;
		showOverlay();
	}
	
	private void lockScreenOrientation() {
		if (Build.VERSION.SDK_INT >= 18) {
			@SuppressLint("SourceLockedOrientationActivity")
			int o =  ActivityInfo.SCREEN_ORIENTATION_LOCKED;
			setRequestedOrientation(o);
		} else {
			// Below API 18 the current orientation is mapped to its sensor variant. Any other
			// orientation value leaves the request unchanged.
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
	 * Any pending REPEAT_PLAY is removed first so that only one check is ever queued. The jump
	 * back to mRepeatStart goes through seekTo, so its near-end adjustment also applies here.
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
	
	/**
	 * player must be non-null. The RangeSeekBar result decides the state. 1002 records the start,
	 * 1003 records the end and turns repeat on, and 1001 clears both to -1. -1 and -2 only show a
	 * toast.
	 */
	private void setRepeatSection() {
		int currentPos = player.getCurrentPosition();
		
		if (mSeekBar != null) {
			int ret = mSeekBar.setRepeatRange(currentPos);
			
			// result codes of RangeSeekBar.setRepeatRange
			switch (ret) {
				case 1003:
					mRepeatMode = true;
					mRepeatEnd = (long)currentPos;
					
					// Starts the first end-of-range check right away.
					mMediaPlayerHandler.sendEmptyMessage(REPEAT_PLAY);
					
					mRepeat.setImageResource(R.drawable.ic_repeat_02);
					break;
				case 1002:
					mRepeatStart = (long)currentPos;
					
					mRepeat.setImageResource(R.drawable.ic_repeat_03);
					break;
				case -1:
					toast(getResources().getString(R.string.toast_too_short_repeat));
					break;
				case 1001:
					mRepeatMode = false;
					mRepeatEnd = -1;
					mRepeatStart = -1;
					
					mRepeat.setImageResource(R.drawable.ic_repeat_01);
					break;
				case -2:
					toast(getResources().getString(R.string.toast_invalid_repeat));
					break;
				default:
					break;
			}
		}
	}
	
	private void changeAudioFocus(final boolean acquire) {
		
		// The listener is created once and reused, because abandonAudioFocus must get the same
		// instance that requestAudioFocus was given. Focus changes themselves are ignored.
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
			
			// Removing first keeps a single SHOW_SUBTITLE in the queue when this is called
			// repeatedly.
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
	 * playPos is in seconds and is converted to milliseconds. Example: "90" → 90000. A value that
	 * does not parse, or is 0 or less, starts from the beginning.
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
	 * Unlike the String overload, playPos here is already in milliseconds.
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
	
	private void startPlayBack() {
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.start();
		}
	}
	
	/**
	 * Seeks past the last 10 seconds are pulled back 10 seconds, unless mReturnToPopup is set;
	 * that flag is then cleared, so it covers one seek only. Example: duration 600000, target
	 * 595000 → 585000. mBuffering makes setOverlayProgress return 0 until it is cleared again.
	 */
	private void seekTo(long millis) {
		startLoadingAnimation();
		if (player != null) {
			if (millis > (player.getDuration() - 10000) && !mReturnToPopup) {
				millis = millis - 10000;
			}
			mBuffering = true;
			mReturnToPopup = false;
			player.seekTo((int) millis);
		}
	}
	
	/**
	 * Only two-pointer events are handled. The first one, with oldDist 0, just records the
	 * distance. Each later move changes the scale by 0.08 / density per event. Example: density
	 * 2.0 → 0.04, so 1.00 becomes 1.04.
	 */
	private void doResizeScale(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			
			newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			
			if ((newDist > 0) && (oldDist > 0)) {
							
				if (newDist > oldDist) {
					if (resizeScale < 2.00f) {
						resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
						
						// Once the scale passes 2.0, the value is kept but the surface is not
						// rescaled, and the label is pinned at 200%. Later spreads are ignored
						// until the scale drops below 2.0.
						if (resizeScale > 2.00f) {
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
					if (resizeScale > 0.50f) {
						resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));
						
						// The same applies to the 0.5 floor: the surface keeps its last valid
						// scale and the label shows 50%.
						if (resizeScale < 0.50f) {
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
			// Updated on every two-pointer event, so each step compares with the previous event,
			// not with the gesture start.
			oldDist = newDist;
		}
	}
}
