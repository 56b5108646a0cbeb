package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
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

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
	SimpleExoPlayer player;

	private boolean isViewScale = false;
	private boolean isViewClosedCaption = false;
	private Animation mFadeIn;
	private Animation mFadeOut;
	private Animation mLeftEnter;
	private View mBackgroundLayout;
	private View mOverlayController;
	private View mOverlayControllerLeft;
	private View mOverlayControllerRight;
	private View mOverlayProgress;
	private View mZoom;
	private View mClosedCaptionToggle;
	private View mMore;
	private View mRotation;
	private StrokeTextView mTitle;
	private StrokeTextView mTime;
	private StrokeTextView mDuration;
	private StrokeTextView mZoomText;
	private TextView mInfo;
	private ImageView mPlayPause;
	private ImageView mLock;
	private ImageView mRatio;
	private ImageView mFinish;
	private ImageView mRepeat;
	private RangeSeekBar<Integer> mSeekBar;
	private StrokeTextView mSubtitlesView;
	private SurfaceView surfaceView;

	private final Handler mMediaPlayerHandler;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private PopupWindow mPwMoreMenu;
	private int mScreenWidth, mVideoWidth, mVideoHeight;
	private int mCurrentPosition;
	private float mTouchX;
	private float mTouchY;
	private long mRepeatStart;
	private long mRepeatEnd;

	private long mMaxTime;
	private boolean mUseMaxTime;
	private long mPlaySeekPosition;
	private boolean mBuffering;
	private boolean mShowing;
	private boolean mLocked;
	private boolean mExistSubtitles;
	private boolean mPlaySeek;
	private boolean mRepeatMode;
	private boolean mReturnToPopup;
	private boolean mDisplayRemainingTime = false;
	private boolean mPaused;
	private boolean mPlaying;

	// Stretching
	private DisplayMetrics mScreen;

	private float oldDist, newDist, resizeScale;

	// Async Handler
	private Handler mAsyncTaskHandler;

	private static ZonePlayerData data;

	private void showOverlay(int timeout) {

		// While paused the overlay is never shown and no hide is scheduled.
		if(mPaused) {
			return;
		}

		// Message 2 goes out on every call; hideOverlay removes pending ones.
		mMediaPlayerHandler.sendEmptyMessage(2);

		if (!mShowing) {
			mShowing = true;
			// When locked, only the background and the lock icon appear.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);

				// bookmarkOff "1" keeps the left controller hidden in show, hide and lock alike.
				if(!StringUtil.equals(data.bookmarkOff, "1")) {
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

				if (this.mExistSubtitles) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mSubtitlesView.getLayoutParams();
					// Removing the bottom rule lets subtitles move off the bottom edge while the
					// controls show. hideOverlay sets it back to true (-1).
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					this.mSubtitlesView.setLayoutParams(params);
				}
			}
			mBackgroundLayout.startAnimation(mFadeIn);
			mBackgroundLayout.setVisibility(View.VISIBLE);
			mLock.startAnimation(mFadeIn);
			mLock.setVisibility(View.VISIBLE);
		}

		Message msg = mMediaPlayerHandler.obtainMessage(1);

		// A zero timeout schedules no auto-hide and leaves any message 1 already queued in place.
		if (timeout != 0) {
			// Removing first keeps a single pending hide, so the latest timeout wins.
			mMediaPlayerHandler.removeMessages(1);
			mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
		}
	}

	private void hideOverlay() {

        // Subtitles are re-pinned even when the overlay is already hidden.
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.mSubtitlesView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            this.mSubtitlesView.setLayoutParams(params);
        }

		if (mShowing) {
			mMediaPlayerHandler.removeMessages(2);
			if (!mLocked) {
				showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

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

				if (isViewScale) {
					mZoom.startAnimation(mFadeOut);
					mZoom.setVisibility(View.INVISIBLE);
				}
			}
			mBackgroundLayout.startAnimation(mFadeOut);
			// The background goes GONE rather than INVISIBLE, unlike the other views.
			mBackgroundLayout.setVisibility(View.GONE);

			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);

			mShowing = false;

			// The more menu is closed with the overlay so it never outlives it.
			if(mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			}
		}
	}

	private void showHeaderWithoutLock(Animation animation, int visibility) {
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

		if(this.mExistSubtitles) {
			mClosedCaptionToggle.startAnimation(animation);
			mClosedCaptionToggle.setVisibility(visibility);
		}
	}

	/**
	 * Toggle the fullscreen mode
	 */
	private void dimStatusBarEx(boolean fullscreen) {

		// Below API 16 both helpers set no flags, so the nav-bar check changes nothing there.
		if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
			if (fullscreen) {
				hideSystemUI();
			} else {
				showSystemUI();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void hideSystemUI() {
		int t = 0;

		if (Build.VERSION.SDK_INT >= 16) {
			t = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				  View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= 19) {
			// Sticky immersive mode lets a swipe reveal the bars briefly without leaving
			// fullscreen.
			t = t | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		if (Build.VERSION.SDK_INT >= 16) {
			this.getWindow().getDecorView().setSystemUiVisibility(t);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void showSystemUI() {
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(
				  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	private void updateOverlayPausePlay() {
		if (player == null) {
			return;
		}
		// While locked the play/pause icon is not updated.
		if (mLocked) {
			return;
		}

		// The drawable is chosen inside the posted task, so it reflects getPlayWhenReady at run
		// time.
		mAsyncTaskHandler.post(new Runnable() {
			@Override public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.avd_morph_pause_play : R.drawable.avd_morph_play_pause);
					((Animatable)mPlayPause.getDrawable()).start();
				} else {
					mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.ic_play : R.drawable.ic_pause);
				}
			}
		});
	}

	private int setOverlayProgress() {
		// Returns 0 with no player, while paused, or while a seek is buffering. The seek bar and
		// labels keep their old values.
		if (player == null || mPaused) {
			return 0;
		}
		if (mBuffering) {
			return 0;
		}

		this.mCurrentPosition = (int)player.getCurrentPosition();
		int duration = (int)player.getDuration();

		mSeekBar.setCurrentValue(mCurrentPosition);

		if (mCurrentPosition >= 0)
			mTime.setText(Lib.millisToString(mCurrentPosition));

		// Remaining time is shown only when the duration is positive.
		if (duration >= 0)
			mDuration.setText((mDisplayRemainingTime && duration > 0) ? ("- " + Lib.millisToString(duration - mCurrentPosition)) : Lib.millisToString(duration));

		return mCurrentPosition;
	}

	private boolean canShowProgress() {
		return player != null && !mDragging && mShowing && player.getPlayWhenReady();
	}

	private void showInfo(String text, int duration) {
		// Blank text is ignored here. The other overloads show whatever they are given.
		if(StringUtil.isBlank(text)) {
			return;
		}

		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);

		mMediaPlayerHandler.removeMessages(4);
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void showInfo(int text, int duration) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);

		mMediaPlayerHandler.removeMessages(4);
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void showInfo(String text) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);

		// No hide is scheduled, so the text stays until hideInfo or a timed showInfo.
		mMediaPlayerHandler.removeMessages(4);
	}

	private void hideInfo(int time) {
		// Earlier pending hides are not removed, so the earliest one still fires first.
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, time);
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

		// These views are faded here directly because hideOverlay fades them only when mLocked is
		// false.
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

		// Fades the background and the lock icon and clears mShowing.
		hideOverlay();
	}

	private void unlockScreen() {
		showInfo(R.string.unlocked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_open);
		// Clearing mShowing forces showOverlay through its show branch even if the overlay was
		// already marked as shown.
		mShowing = false;
		showOverlay();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) private void lockScreenOrientation() {
		if (Build.VERSION.SDK_INT >= 18) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			// Below API 18 only portrait and landscape are pinned. Any other orientation leaves
			// the request unchanged.
			switch (getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
				case Configuration.ORIENTATION_LANDSCAPE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
			}
		}
	}

	private void unlockScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	private void monitorRepeatEnd() {
		mMediaPlayerHandler.removeMessages(10);
		// The repeat end is checked once per message 10. The jump back goes through seekTo, which
		// moves it 10 seconds earlier if the start lies within the last 10 seconds.
		if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
			seekTo((int) mRepeatStart);
		}
	}

	private void setRepeatSection() {
		// Assumes player is set.
		long currentPosition = player.getCurrentPosition();

		if (mSeekBar != null) {
			// On the setRepeatRange result, 1002 records the start and 1003 the end, and 1003 also
			// starts monitoring. 1001 clears both to -1, and -1 and -2 only show a toast.
			switch (mSeekBar.setRepeatRange((int) currentPosition)) {
				case -2:
					toast(getResources().getString(R.string.toast_invalid_repeat));
					break;

				case -1:
					toast(getResources().getString(R.string.toast_too_short_repeat));
					break;

				case 1002:
					mRepeatStart = currentPosition;
					mRepeat.setImageResource(R.drawable.ic_repeat_03);
					break;

				case 1003:
					mRepeatMode = true;
					mRepeatEnd = currentPosition;
					mMediaPlayerHandler.sendEmptyMessage(10);
					mRepeat.setImageResource(R.drawable.ic_repeat_02);
					break;

				case 1001:
					mRepeatMode = false;
					mRepeatStart = mRepeatEnd = -1;
					mRepeat.setImageResource(R.drawable.ic_repeat_01);
					break;
			}
		}
	}

	private void changeAudioFocus(boolean acquire) {
		// The listener is made once and kept, so abandonAudioFocus gets the same instance that
		// requested focus. It ignores focus changes.
		if (mAudioFocusListener == null) {
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override public void onAudioFocusChange(int focusChange) {
				}
			};
		}
		final AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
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
					@Override public void run() {
						mSubtitlesView.setVisibility(View.VISIBLE);
					}
				});
			} else {
				isViewClosedCaption = false;
				mAsyncTaskHandler.post(new Runnable() {
					@Override public void run() {
						mSubtitlesView.setVisibility(View.GONE);
					}
				});
			}

			// Removing before sending keeps a single message 13 queued.
			mMediaPlayerHandler.removeMessages(13);
			mMediaPlayerHandler.sendEmptyMessageDelayed(13, 0);
		}
	}

	private void cancelScheduleSubtitle() {
		if (mExistSubtitles) {
			mMediaPlayerHandler.removeMessages(13);
		}
	}

	private void cancelSchedulePlayAlert() {
		if(mUseMaxTime) {
			mMediaPlayerHandler.removeMessages(14);
		}
	}

	private void showZoomMode() {
		// Slides in only when no scale is active. hideZoomMode acts only when one is.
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

	private void preparePlayBack(String $url, String startTime) {
		long extractStartTime = 0;

		try {
			// startTime is in seconds: "90" gives 90000 ms. Null or non-numeric text throws
			// NumberFormatException and falls back to 0.
			extractStartTime = Long.parseLong(startTime);
		} catch (NumberFormatException nfe) {
			extractStartTime = 0;
		}

		// A start of zero or less plays from the beginning without a seek.
		if (extractStartTime > 0) {
			mPlaySeek = true;
			mPlaySeekPosition = extractStartTime * 1000L;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0;
		}

		setPlayReady($url, mPlaySeekPosition);
	}

	private void startPlayBack() {
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.setPlayWhenReady(true);
		}
	}

	private void seekTo(long time) {
		startLoadingAnimation();
		if (player != null) {
			// If the target lies within the last 10 seconds,
			// move 10 seconds back.
			if (time > (player.getDuration() - 10000) && !mReturnToPopup) {
				// With a duration of 300000 and a target of 295000, the seek goes to 285000.
				time = time - 10000;
			}

			// While mBuffering is true, setOverlayProgress returns without touching the seek bar
			// or labels.
			mBuffering = true;
			// mReturnToPopup exempts only one seek from the 10-second pull-back; it is reset here.
			mReturnToPopup = false;

			player.seekTo((int) time);
		}
	}

	private boolean mDragging;

	private void doResizeScale(MotionEvent event) {

		if (event.getPointerCount() == 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			newDist = (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

			// The first two-finger event only records a distance, because oldDist must already be
			// positive to compare against.
			if (newDist > 0 && oldDist > 0) {

				if (newDist > oldDist) {
					if (resizeScale < 2f) {
						resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
						if (resizeScale > 2f) {
							showInfo("200%", 1000);
							mZoomText.setText("200%");
						} else {
							changeSurfaceScale();
							showInfo((int) (resizeScale * 100) + "%", 1000);
							mZoomText.setText((int) (resizeScale * 100) + "%");
						}
						isViewScale = true;
					}
				} else {
					if (resizeScale > 0.5f) {
						// Same step going down. A value that falls below 0.5 is kept but not
						// applied, and the outer check blocks any further shrinking.
						resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));
						if (resizeScale < 0.5f) {
							showInfo("50%", 1000);
							mZoomText.setText("50%");
						} else {
							changeSurfaceScale();
							showInfo((int) (resizeScale * 100) + "%", 1000);
							mZoomText.setText((int) (resizeScale * 100) + "%");
						}
						isViewScale = true;
					}
				}
			}
			// Updated on every two-finger event, so each step compares against the previous move,
			// not the start of the gesture.
			oldDist = newDist;
		}
	}

	private void doSeekTouch(float coef, boolean seek) {
		// coef is divided by mScreenWidth below: at width 1080, a coef of 540 puts the target
		// 40000 ms ahead.
		long length = player.getDuration();
		long time = player.getCurrentPosition();

		// Target position: a swipe across the full screen width moves 80 seconds
		long target = (long)(time + 80000f * coef / mScreenWidth);

		// Keep the target inside the stream
		if (target > length) {
			target = length;
		} else if (target < 0) {
			target = 0;
		}

		// With seek false the target is only previewed in the dialog. A length of 0 or less never
		// seeks.
		if (seek && length > 0) {
			// When a max time is set, targets past it are clamped to mMaxTime with a toast.
			if(mUseMaxTime) {
				if(target > mMaxTime) {
					seekTo((int) mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo((int) target);
				}
			} else {
				seekTo((int) target);
			}
		}

		if (length > 0) {
			long jump = target - time;
			showProgressDialog(coef, Lib.millisToStringWithoutHour(target),
				  (jump >= 0 ? "+" : "") + Lib.millisToStringWithoutHour(jump), 100);
		} else
			showInfo(R.string.un_seek_able_stream, 1000);
	}

	private void doPanTouch(MotionEvent motionEvent) {
		// Offsets are measured from mTouchX/mTouchY in raw screen coordinates and set as the
		// view's position.
		float xf = motionEvent.getRawX() - mTouchX;
		float yf = motionEvent.getRawY() - mTouchY;

		SurfaceView svVideo = surfaceView;

		// The surface buffer is held at the video size while the view moves.
		svVideo.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		svVideo.setX(xf);
		svVideo.setY(yf);
		svVideo.invalidate();
	}
}
