package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.MoreBottomSheet;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * Video player screen built on MediaPlayer and a SurfaceView. It handles touch gestures for seek,
 * volume, brightness and zoom, lock mode, bookmarks, index seeking, subtitles, media buttons and
 * hand-off to the popup player service.
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    /**
     * Static, so it is shared across instances and outlives any one activity.
     */
    private static ZonePlayerData data;
    private MediaPlayer player;

    private String mCurrentSourceURL;

    private SurfaceView surfaceView;
    private int mCurrentSize = 0;
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mUiVisibility = -1;
    private boolean isViewScale;
    private boolean isMultiTouch;
    private float mTouchX;
    private float mTouchY;

    /**
     * Bound to the looper of the thread that builds the activity.
     */
    private Handler mAsyncTaskHandler = new Handler();
    private ImageView mPlayPause;
    private StrokeTextView mSubtitlesView;
    private StrokeTextView mTime;
    private boolean isViewClosedCaption;
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    private long mStudyTime;
    private int mCurrentPosition;
    private BookmarkSimpleList mBookmarkSimpleList;
    private ImageView mRatio;
    private View mMore;
    private long mMaxTime;
    private boolean mExistSubtitles;
    private PopupWindow mPwSubtitles;
    private boolean mDisplayRemainingTime;
    private PopupWindow mPwBookmark;
    private PopupWindow mPwMoreMenu;
    private TextView mTvRotation;
    private TextView mTvSkipTime;
    private int mSkipTime;

    private boolean mShowing;
    private boolean mLocked;
    private boolean mPlaying;
    private boolean mPlaySeek;
    private boolean mUseMaxTime;
    private boolean mDragging;
    private boolean needHoldProcess;
    /*
     * gestures
     */
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private boolean mPrepared;

    private int mVideoWidth;
    private int mVideoHeight;

    /*
     * media
     */
    private AudioManager mAudioManager;
    private int mGestureDownVolume;
    private float mGestureDownBrightness;

    /*
     * handler
     */
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            String intentAction = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events are acted on, so one press toggles play/pause once. Key-up
                // and other media-button intents go to the default handling.
                if (null != event && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if(player.isPlaying()) {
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
                        // These keys are consumed with no action, which keeps them from reaching
                        // the default session handling. Any other key code on key-down returns
                        // false.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            return true;
                    }
                    return false;
                }
            }
            return super.onMediaButtonEvent(intent);
        }
    };

    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() != R.id.layout_player)
                return true;

            // While locked, all touches are consumed. Only a release toggles the overlay, so no
            // gesture or seek can start.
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

            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }

            float x = event.getX();
            float y = event.getY();

            // dx and dy are measured from the ACTION_DOWN point, not from the previous move event.
            // Seek, volume and brightness therefore track the total drag distance.
            float dx = x - mTouchX;
            float dy = y - mTouchY;
            float absDX = Math.abs(dx);
            float absDY = Math.abs(dy);

            // getAction() is not masked, so secondary-pointer down and up events match no case.
            // isMultiTouch is set by the pointer count and cleared only on the final ACTION_UP.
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

                    // While zoomed, the down point is stored relative to the surface's current
                    // offset. Pan handling works from that offset instead of from dx and dy.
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
                            // The drag direction is chosen once per touch, when either offset
                            // first passes 80 px. It then stays fixed until the next ACTION_DOWN
                            // clears the three flags. Touches that start within 40 px of the top
                            // or bottom edge never start a gesture.
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness && (absDX > 80 || absDY > 80)) {
                                if (absDX >= 80) {
                                    if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                        mChangePosition = true;
                                    }
                                } else {
                                    if (mTouchX < mScreenWidth * 0.5f) {
                                        if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                            mChangeBrightness = true;
                                            WindowManager.LayoutParams lp = getWindow().getAttributes();

                                            // A negative window brightness means the window
                                            // follows the system setting. In that case the
                                            // starting level is read from the system value on a
                                            // 0..255 scale. Otherwise the 0..1 window value is
                                            // scaled to 255. If the setting is missing, the value
                                            // from the previous gesture is kept.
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
                                        if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                            mChangeVolume = true;
                                            mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        }
                                    }
                                }
                            }

                            if (mChangePosition) {
                                doSeekTouch(dx, false);
                            } else if (mChangeVolume) {
                                float inc = -dy;
                                int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                                // Dragging the full screen height changes the volume by 1.5 times
                                // the max steps. For example, max 15, height 1000 and an upward
                                // drag of 400 px gives 400*15*1.5/1000 = 9 steps above the
                                // starting volume, clamped to 0..max.
                                int index = (int) (inc * max * 1.5 / mScreenHeight);
                                index += mGestureDownVolume;
                                if (index > max) {
                                    index = max;
                                } else if (index < 0) {
                                    index = 0;
                                }

                                // This shows the level as a percentage, worked out separately from
                                // the step index. With a start of 5 of 15 and the same drag, the
                                // result is 5*100/15 = 33 (integer division) plus 60, so 93. It is
                                // clamped to 0..100.
                                int volume = (int) (mGestureDownVolume * 100 / max + 1.5 * inc * 100 / mScreenHeight);

                                if (volume > 100) {
                                    volume = 100;
                                } else if (volume < 0) {
                                    volume = 0;
                                }

                                // Change volume
                                showVolumeDialog(volume, 100);
                                // Flags 0 changes the stream volume without the system volume UI.
                                // Only the app's own dialog shows the level.
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

                            } else if (mChangeBrightness) {
                                float inc = -dy;

                                // For example, a start of 128 with a 300 px upward drag on a 1000
                                // px screen gives 255*300*1.5/1000 = 114. The window brightness
                                // becomes (128+114)/255 ≈ 0.95.
                                int index = (int) (255 * inc * 1.5 / mScreenHeight);
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                if ((mGestureDownBrightness + index) / 255 >= 1) {
                                    lp.screenBrightness = 1.0f;
                                } else if ((mGestureDownBrightness + index) / 255 <= 0) {
                                    // The lower bound is 0.01 rather than 0, so dragging down
                                    // never sets the window brightness to zero.
                                    lp.screenBrightness = 0.01f;
                                } else {
                                    lp.screenBrightness = (mGestureDownBrightness + index) / 255;
                                }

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
                    if (isMultiTouch) {
                        isMultiTouch = false;
                    } else {
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (!mShowing) {
                                showOverlay(8000);
                            } else {
                                hideOverlay();
                            }
                        }

                        // The seek is committed with the final flag only on release, and never
                        // while the view is zoomed.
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

    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int dialogId, int select) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), select);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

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

            // Only whole seconds from 5 to 60 inclusive are stored. Non-numeric input shows a
            // toast and changes nothing.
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
                // The label uses the raw input text, so "07" is shown as typed while 7 is stored.
                mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
            }
        }
    };

    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int dialogId, int select) {
            ConfigurationManager.setRotation(getApplicationContext(), select);
            // select indexes the rotation_option array, so it must be within that array's bounds.
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[select]);

            setRotation(select);
        }
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The player is created only once, with its listeners attached before any data source.
            // When the surface is recreated, only the display is re-attached to the existing
            // player.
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

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer media) {
            // mPrepared is set before the delayed message is posted. The delay is longer when a
            // start seek is pending.
            mPrepared = true;
            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(5, 500);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Errors with what == -38 are ignored without posting. Returning true in every case
            // marks the error as handled, so MediaPlayer does not go on to call the completion
            // listener.
            if (what != -38) {
                mMediaPlayerHandler.sendEmptyMessage(7);
            }
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessage(9);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end alert is skipped when the setting is off or the duration is not positive.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(12, 1000);
            }
        }
    };

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(RangeSeekBar rangeSeekBar, Object obj) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            // The value object must be an Integer. Any other type makes this cast throw.
            int progress = (int) obj;
            // When a max time is in force, a drop past it is clamped to mMaxTime and a toast is
            // shown. The overlay progress and time text are left unchanged in that branch. This
            // logic matches the SeekBar listener below, and the two must be kept in step.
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

            mMediaPlayerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Object o, Object o1) {
            mDragging = true;
            // A 3600000 ms (one hour) timeout keeps the overlay up for the whole drag. The normal
            // 8000 ms timeout is restored on release.
            showOverlay(3600000);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(3600000);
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

            mMediaPlayerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(3600000);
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

            // With no bookmarks, a toast is shown instead of an empty popup.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };

    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {

        @Override
        public void onSelectedBookmark(int type, BookmarkData item) {
            // falls back to the given position when the start time is not a number
            int seekMs = type;
            try {
                // The start time is in whole seconds, so "90" seeks to 90000 ms.
                int seekSec = Integer.parseInt(mBookmarkSimpleList.get(type).startTime);
                seekMs = seekSec * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(seekMs);
        }
    };

    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {

        @Override
        public void onDeleteBookmark(int type, BookmarkData item, int longPositionClick) {
            deleteBookmark(longPositionClick, item);
            // The popup is closed once the last bookmark is removed, so an empty list is never
            // left open.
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
                // If no activity handles this action, the exception is caught and the tap does
                // nothing.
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
        public void onSelectIndex(int type, IndexData item) {
            // falls back to the given position when the start time is not a number
            int seekMs = type;
            try {
                // The start time is in whole seconds, so "90" seeks to 90000 ms.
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
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                // The icon change is posted to the handler created with the activity, so it runs
                // after this click has been handled. mPlaying is kept in step with the player
                // state.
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
            // The caption flag flips only when a subtitle view exists.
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
        public void onSelectSubtitlesLang(int position, String lang) {
            // The chosen index is stored in the shared data before refreshing. Which track is
            // refreshed depends on the subtitles-track setting.
            data.subtitlesIndex = position;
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
            // This has an effect only while zoomed. It resets the scale and re-applies the current
            // size mode.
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

            // needHoldProcess is set before finishActivity() so that the finish path can see the
            // hand-off to the popup player.
            needHoldProcess = true;
            finishActivity();

            // data is static and shared by every instance. It is created here if nothing has set
            // it yet.
            if (data == null) {
                data = new ZonePlayerData();
            }

            data.mrl = mCurrentSourceURL;
            // Positions are handed over as whole seconds in strings. For example, 95500 ms becomes
            // "95", and mMaxTime is converted the same way. mStudyTime is passed unchanged.
            data.playCurTime = Integer.toString(mCurrentPosition / 1000);
            data.studyTime = Long.toString(mStudyTime);
            data.progressTime = Long.toString(mMaxTime / 1000);
            data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

            // Video dimensions are copied only when a player exists. Otherwise the previous values
            // in data are kept.
            if (player != null) {
                data.videoWidth = player.getVideoWidth();
                data.videoHeight = player.getVideoHeight();
            }

            PopupPlayerService popupPlayerService = new PopupPlayerService();
            popupPlayerService.startService(getApplicationContext(), data);
        }
    };

    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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

            // Cycles through the seven modes 0..6 and wraps back to 0. Adding a mode means raising
            // this bound and adding a case below. initSurfaceScale() runs first so that any zoom
            // is cleared before the new mode is applied.
            if (mCurrentSize < 6)
                mCurrentSize++;
            else
                mCurrentSize = 0;
            changeSurfaceSize();

            switch (mCurrentSize) {
                case 0:
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                case 1:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                case 2:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                case 3:
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                case 4:
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                case 5:
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                case 6:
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
            dialogFinishDialog();
        }
    };

    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This does nothing unless subtitles exist and their popup has been built.
            if (mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing()) {
                    mPwSubtitles.dismiss();
                } else {
                    // Unlike the listener below, opening from the menu also hides the overlay.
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

}
