package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {


	///////////////////////// player ////////////////////////////
	private ProgressBar mLoading;
	private RangeSeekBar<Integer> mSeekBar;

	private int mVideoWidth;
	private int mVideoHeight;
	private int mCurrentSize = 0;
	private int mCurrentPosition;
	private int mScreenWidth;

	private long mMaxTime;
	/**
	 * -1 in both when no repeat section is set.
	 */
	private long mRepeatStart;
	private long mRepeatEnd;
	/**
	 * Milliseconds; used only when mPlaySeek is true.
	 */
	private long mPlaySeekPosition;

	private double resizeWidth;
	private double resizeHeight;

	private float resizeScale;
	private float mTouchX;
	private float mTouchY;
	private float oldDist;
	private float newDist;
	private float mCurrentPlayRate;
	private float mCurrentRateMax;

	private boolean mUseMaxTime;
	private boolean mPlaying;
	private boolean mShowing;
	private boolean mDragging;
	private boolean mLocked;
	private boolean mDisplayRemainingTime;
	private boolean mPaused;
	private boolean mReturnToPopup;
	private boolean mPlaySeek;
	private boolean mBuffering;
	private boolean isViewScale;
	private boolean isViewClosedCaption;
	private boolean mRepeatMode;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private FrameLayout surfaceFrame;
	private MediaPlayer player;
	private DisplayMetrics mScreen;

	// controllers
	private ImageView mFinish;
	private StrokeTextView mTitle;
	private View mMore;
	private ImageView mRatio;
	private ImageView mLock;
	private View mRotation;
	private ImageView mRepeat;
	private TextView mInfo;

	private ImageView mPlayPause;
	private StrokeTextView mTime;
	private StrokeTextView mDuration;
	private View mZoom;
	private StrokeTextView mZoomText;
	private View mOverlayController;
	private View mOverlayControllerLeft;
	private View mOverlayControllerRight;
	private View mOverlayProgress;
	private TextView mRate;
    ///////////////////////// player ////////////////////////////

    ///////////////////////// subtitle ////////////////////////////
	private View mClosedCaptionToggle;
	private boolean mExistSubtitles;
	private StrokeTextView mSubtitlesView;
    ///////////////////////// subtitle ////////////////////////////

	private Animation mFadeOut;
	private Animation mLeftEnter;

	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static ZonePlayerData data;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private MediaRouter mMediaRouter;
	private MediaRouter.SimpleCallback mMediaRouterCallback;


	private Handler mAsyncTaskHandler;
	private final Handler mMediaPlayerHandler;

	///////////////////////// func ////////////////////////////


	private void showHeaderWithoutLock(Animation mAnimation, int visibility){
		mFinish.startAnimation(mAnimation);
		mFinish.setVisibility(visibility);

		mTitle.startAnimation(mAnimation);
		mTitle.setVisibility(visibility);

		mMore.startAnimation(mAnimation);
		mMore.setVisibility(visibility);

		mRatio.startAnimation(mAnimation);
		mRatio.setVisibility(visibility);

		mRotation.startAnimation(mAnimation);
		mRotation.setVisibility(visibility);

		mRepeat.startAnimation(mAnimation);
		mRepeat.setVisibility(visibility);

		if(mExistSubtitles){
			mClosedCaptionToggle.startAnimation(mAnimation);
			mClosedCaptionToggle.setVisibility(visibility);
		}
	}

	@SuppressLint("ObsoleteSdkInt")
	private void dimStatusBarEx(boolean dim) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || Lib.hasNavBar()) {
			if(dim) hideSystemUI();
			else showSystemUI();
		}
	}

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

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			getWindow().getDecorView().setSystemUiVisibility(flag);
	}

	private void updateOverlayPausePlay() {
		if (player == null)
			return;

		// No icon change while the screen is locked.
		if (mLocked) return;

		mAsyncTaskHandler.post(new Runnable() {

			@Override
			public void run() {
				// The icon is chosen from the player state when the runnable runs, not when it was
				// posted.
				mPlayPause.setImageResource(player.isPlaying() ? R.drawable.avd_morph_pause_play : R.drawable.avd_morph_play_pause);
				((Animatable)mPlayPause.getDrawable()).start();
			}
		});
	}

	private int setOverlayProgress() {

		// Returns 0 without updating anything when there is no player, or while paused or
		// buffering.
		if(player == null || mPaused) return 0;
		if(mBuffering) return 0;

		mCurrentPosition = player.getCurrentPosition();
		int duration = player.getDuration();

        mSeekBar.setCurrentValue(mCurrentPosition);

		if (mCurrentPosition >= 0)
			mTime.setText(Lib.millisToString(mCurrentPosition));

		if (duration >= 0) {
			// Remaining time is shown only for a positive duration.
			mDuration.setText((mDisplayRemainingTime && duration > 0) ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
		}

		return mCurrentPosition;
	}

	private boolean canShowProgress() {
		return player != null && !mDragging && mShowing && player.isPlaying();
	}

	// handler message 4 hides the info text
	private void showInfo(String text, int duration) {

		// Blank text is ignored, and the info view keeps its current state.
		if(StringUtil.isBlank(text)) return;

		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mMediaPlayerHandler.removeMessages(4);
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void showInfo(int textId, int duration) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(textId);
		mMediaPlayerHandler.removeMessages(4);
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
	}

	/**
	 * Cancels any pending hide, so the text stays until hideInfo is called.
	 */
	private void showInfo(String text) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mMediaPlayerHandler.removeMessages(4);
	}

	private void hideInfo(int duration) {
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	private void fadeOutInfo() {
		if (mInfo.getVisibility() == View.VISIBLE) {
			mInfo.startAnimation(mFadeOut);
			mInfo.setVisibility(View.INVISIBLE);
		}
		// Also closes the brightness, volume and progress dialogs.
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

			// When data.bookmarkOff is "1", the left controller is not touched.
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
		// Reset before showOverlay so the overlay is treated as hidden and shown again.
		mShowing = false;
		showOverlay();
	}

	private void lockScreenOrientation() {
		// API 18+ locks the current orientation directly. Older versions pick the sensor variant
		// of the current orientation, and any other orientation value leaves the request
		// unchanged.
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
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	// handler message 10 checks the end of the repeat section
	private void monitorRepeatEnd() {
		// Clears message 10 but does not schedule it again. When repeat is on and playback has
		// passed the end, it jumps back to the start.
		mMediaPlayerHandler.removeMessages(10);
		if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
			seekTo((int)mRepeatStart);
		}
	}

	private void setRepeatSection() {
		int control = 0;
		// Requires a non-null player.
		int position = player.getCurrentPosition();

		if(mSeekBar!= null)
			control = mSeekBar.setRepeatRange(position);
		// The seek bar's result decides the step: 1002 sets the start, 1003 sets the end and turns
		// repeat on, 1001 clears both to -1, and -2 or -1 report an invalid or too short range.
		// With no seek bar the result is 0 and nothing changes.
		switch (control){
			case 1002:
				mRepeatStart = position;
				mRepeat.setImageResource(R.drawable.ic_repeat_03);
				break;
			case 1003:
				mRepeatMode = true;
				mRepeatEnd = position;
				mMediaPlayerHandler.sendEmptyMessage(10);
				mRepeat.setImageResource(R.drawable.ic_repeat_02);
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
			case -1:
				toast(getResources().getString(R.string.toast_too_short_repeat));
				break;
			default: break;
		}
	}

	private void changeAudioFocus(boolean acquire) {
		// The listener is created once and reused, so abandonAudioFocus releases the same listener
		// that requested focus.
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

	// handler message 13 updates the subtitles
	private void scheduleSubtitleListener() {
        if(!mExistSubtitles) return;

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

		// Message 13 is replaced, not queued twice, and fires at once.
		mMediaPlayerHandler.removeMessages(13);
		mMediaPlayerHandler.sendEmptyMessageDelayed(13, 0);
	}

	private void cancelScheduleSubtitle() {
        if(!mExistSubtitles) return;
		mMediaPlayerHandler.removeMessages(13);
	}

	private void cancelSchedulePlayAlert() {
		// Message 14 is only used when max time is enabled.
		if(!mUseMaxTime) return;

		mMediaPlayerHandler.removeMessages(14);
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

	private void preparePlayBack(String uri, String start_time) {
		long startTimeSec = 0;
		try {
			// start_time is in seconds. A null, unparsable, zero or negative value starts at 0;
			// "90" seeks to 90000 ms.
			startTimeSec = Long.parseLong(start_time);
		} catch (NumberFormatException e) {
		}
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
		mPlaying = true;
		mPaused = false;

		if (player != null) {
			player.start();
		}
	}

	private void seekTo(long time) {
		startLoadingAnimation();
		if (player != null) {
			// Seeks that land in the last 10 seconds are pulled back by 10 seconds, e.g. duration
			// 600000 and target 595000 gives 585000. A set mReturnToPopup skips this once and is
			// cleared here.
			if (time > player.getDuration() - 10000L && !mReturnToPopup) {
				time -= 10000;
			}
			// While this stays true, setOverlayProgress returns 0 without touching the seek bar or
			// the time labels.
			mBuffering = true;
			mReturnToPopup = false;
			player.seekTo((int) time);
		}
	}

	private void doResizeScale(MotionEvent event) {
		// Only two-finger gestures scale.
		if(event.getPointerCount() !=2) return;

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		newDist = (float) Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2) );
		if ( newDist > 0.0f && oldDist > 0.0f ) {
			if ( newDist > oldDist ) {
				if ( resizeScale < 2.0f ) {
					// Each move event changes the scale by 0.08 / density, e.g. 0.04 (4%) at
					// density 2. Zoom is confined to 0.5..2.0. A step that overshoots is stored
					// but not applied, and the label shows the bound instead.
					resizeScale = Lib.formatFloat(resizeScale + 0.08f / mScreen.density);
					if ( resizeScale > 2.0f ) {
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
				if ( resizeScale > 0.5f ) {
					resizeScale = Lib.formatFloat(resizeScale - 0.08f / mScreen.density);
					if ( resizeScale < 0.5f ) {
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
		// Updated on every two-finger event, so the first event after oldDist is 0 only records
		// the distance.
		oldDist = newDist;
	}

	private void doSeekTouch(float coef, boolean click) {
		long length = player.getDuration();
		long time = player.getCurrentPosition();
		// target position, moved proportionally to the horizontal drag distance
		long jump = (long) (time + 80000.0f * coef / mScreenWidth);

		if (jump > length) {
			jump = length;
		} else if (jump < 0) {
			jump = 0;
		}

		// Only a click actually seeks, and never when the duration is 0 or negative. With max time
		// enabled, targets past mMaxTime stop at mMaxTime.
		if (click && length > 0) {
			if(mUseMaxTime && jump > mMaxTime){
				seekTo((int) mMaxTime);
				toast(getResources().getString(R.string.toast_cannot_over_max_time));
			} else {
				seekTo((int)jump);
			}
		}
		if (length > 0) {
			showProgressDialog(coef, Lib.millisToStringWithoutHour(jump),
					(jump - time >= 0 ? "+" : "") + Lib.millisToStringWithoutHour(jump - time), 100);
		} else {
			showInfo(R.string.un_seek_able_stream, 1000);
		}

	}

	private void doPanTouch(MotionEvent event) {
		final SurfaceView surfaceView = this.surfaceView;

		float mCurrentMoveX = event.getRawX() - mTouchX;
		float mCurrentMoveY = event.getRawY() - mTouchY;

		// Pan moves the view by the raw distance from the touch origin, keeping the buffer at
		// video size.
		surfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		surfaceView.setX(mCurrentMoveX);
		surfaceView.setY(mCurrentMoveY);
		surfaceView.invalidate();
	}

	private void changeSurfaceSize() {
		// get screen size
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();
		boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		double surfaceWidth = dw;
		double surfaceHeight = dh;

		// swap the sides when the decor view does not match the orientation yet
		if(isPortrait && dw>dh || !isPortrait && dw <dh ) {
			double tmp = surfaceWidth;
			surfaceWidth = surfaceHeight;
			surfaceHeight = tmp;
		}

		// A zero side on either the surface or the video would make a ratio divide by zero, so
		// nothing is resized.
		if(surfaceWidth * surfaceHeight == 0 || mVideoWidth * mVideoHeight == 0) {
			Lib.log("Invalid surface size");
			return;
		}

		// calculate aspect ratio
		double ar = (double) mVideoWidth / (double) mVideoHeight;
		// calculate display aspect ratio
		double dar = surfaceWidth / surfaceHeight;

		switch (mCurrentSize){
			case 0: // fit to screen
				if (dar < ar) surfaceHeight = surfaceWidth / ar;
				else surfaceWidth = surfaceHeight * ar;
				break;
			case 1: // fit width
				surfaceHeight = surfaceWidth / ar;
				break;
			case 2: // fit height
				surfaceWidth = surfaceHeight * ar;
				break;
			case 4: // 16:9
				double surfaceRatio_16_9 = 1.7777777777777777d;
				if (dar < surfaceRatio_16_9) surfaceHeight = surfaceWidth / surfaceRatio_16_9;
				else surfaceWidth = surfaceHeight * surfaceRatio_16_9;
				break;
			case 5: // 4:3
				double surfaceRatio_4_3 = 1.3333333333333333d;
				if (dar < surfaceRatio_4_3) surfaceHeight = surfaceWidth / surfaceRatio_4_3;
				else surfaceWidth = surfaceHeight * surfaceRatio_4_3;
				break;
			case 6: // original size
				surfaceHeight = mVideoHeight;
				surfaceWidth = mVideoWidth;
				break;
			// Mode 3 and unknown modes keep the full decor size and stretch the video.
			default: break;
		}

		final SurfaceView surfaceView = this.surfaceView;
		final SurfaceHolder surfaceHolder = this.surfaceHolder;
		final FrameLayout surfaceFrame = this.surfaceFrame;

		// Saved as the base size that changeSurfaceScale multiplies, so that method depends on
		// this one having run first.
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
		// Wrap content here, whereas changeSurfaceScale switches the frame to match parent.
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		surfaceFrame.setLayoutParams(lp);

		surfaceView.invalidate();
		surfaceFrame.invalidate();
	}

	private void changeSurfaceScale() {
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
		if(mLoading != null) mLoading.setVisibility(View.VISIBLE);
	}

	private void stopLoadingAnimation() {
		if(mLoading != null) mLoading.setVisibility(View.INVISIBLE);
	}

	private void setRateDelta(boolean increase) {

		if(increase){
			mCurrentPlayRate += 0.1f;
		}
		else {
			mCurrentPlayRate -= 0.1f;
		}

		// Rounding through the formatted string keeps repeated 0.1 steps from piling up float
		// error.
		mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));

		// Rates outside 0.5..mCurrentRateMax undo the 0.1 step and are not applied to the player.
		if(!(0.5f <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate)){

			if (increase) {
				mCurrentPlayRate -= 0.1f;
			} else {
				mCurrentPlayRate += 0.1f;
			}
			return;
		}

		try {
			PlaybackParams params;
			params = player.getPlaybackParams();
			params.setSpeed(mCurrentPlayRate);
			player.setPlaybackParams(params);

			mRate.setText("X " + String.format("%s", mCurrentPlayRate));
		} catch (Exception e){
			e.printStackTrace();
			toast(getString(R.string.toast_speed_fail));
		}
	}

	private void resetRate(){
		try {
			mCurrentPlayRate = 1.0f;
			PlaybackParams params;
			params = player.getPlaybackParams();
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
		// With no media router this does nothing.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && mMediaRouter != null) {

			if(add){
				mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
			} else {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
	}

	///////////////////////// func ////////////////////////////


}
