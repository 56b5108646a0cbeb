package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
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

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener
        , AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine
        , MediaButtonIntentReceiver.HeadsetEventListener {

    private MediaPlayer player;
    /**
     * Static, so this state outlives the activity and is shared with the popup player that is
     * started from here.
     */
    private static ZonePlayerData data;

    /**
     * Index of the surface size mode, from 0 to 6, as listed in the ratio listener.
     */
    private int mCurrentSize = 0;

    /**
     * Play rate bounds: 0.5x to 2x normally, and up to 4x when the higher limit applies.
     */
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2f;
    final float RATE_MAX_4X = 4f;
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2f;
    private float mCurrentPlayRate = 1.0f;
    /**
     * The current upper rate limit starts at the normal 2x maximum.
     */
    private float mCurrentRateMax = 2f;

    private boolean mPlaying;
    private boolean isMultiTouch;
    private boolean isViewClosedCaption;
    private boolean isViewScale;

    private int mSkipTime;
    private boolean mExistSubtitles;
    private boolean mShowing;
    private boolean mPrepared;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mUiVisibility = -1;
    private boolean mLocked;
    private boolean mDragging;
    private boolean mPlaySeek;
    private boolean mDisplayRemainingTime;
    private int mCurrentPosition;
    private boolean mUseMaxTime;
    private long mMaxTime;
    private long mStudyTime;
    private String mCurrentSourceURL;
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private float mTouchX;
    private float mTouchY;
    private int mGestureDownVolume;
    private AudioManager mAudioManager;
    private float mGestureDownBrightness;
    float playerBrightness;

    /**
     * Used to post icon updates after a click has been handled.
     */
    private Handler mAsyncTaskHandler = new Handler();

    private BookmarkSimpleList mBookmarkSimpleList;

    private PopupWindow mPwBookmark;
    private PopupWindow mPwSubtitles;
    private PopupWindow mPwMoreMenu;

    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();

    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    private SurfaceView surfaceView;

    private StrokeTextView mSubtitlesView;

    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();


    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);


    private ImageView mPlayPause;

    private StrokeTextView mTime;

    private View mMore;

    private ImageView mRatio;

    private TextView mTvSkipTime;

    private TextView mTvRotation;

    private boolean needHoldProcess;

    private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so one button press does not toggle play and pause
                // twice.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pausePlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The player is created in surfaceCreated, so a play/pause key that
                            // arrives before the surface exists has no player to query.
                            if (MediaPlayer2Activity.this.player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumePlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        // These keys are reported as handled so that the session does not apply
                        // any default behaviour for them.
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
            // Any intent that is not a media button, or a key event that is missing or not a
            // key-down, goes to the default session handling.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    //region View Listener
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.layout_player) {
                    // While the screen is locked, every event is consumed and only the finger lift
                    // toggles the overlay, so no gesture can seek or change volume or brightness.
                    if (mLocked) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!mShowing)
                                showOverlay(8000);
                            else
                                hideOverlay();
                        }

                        return true;
                    }

                    // Once a second pointer appears, the touch stays in zoom mode until ACTION_UP,
                    // even if one finger lifts first.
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

                            // When the view is zoomed, the down point is stored relative to the
                            // surface's position so that panning can move the surface from where
                            // it currently sits.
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
                                // No gesture is chosen until the finger has moved more than 80 px
                                // from the down point. Because the flags are cleared only on
                                // ACTION_DOWN, the first gesture chosen stays fixed for the rest
                                // of the touch.
                                if (absDeltaX > 80 || absDeltaY > 80) {

                                    // A horizontal move of 80 px or more always chooses seeking,
                                    // even when the vertical move is larger.
                                    if (absDeltaX >= 80) {
                                        // 40 for distance of top and bottom
                                        if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                            mChangePosition = true;
                                        }
                                    } else {
                                        // left is brightness adjust
                                        if (mTouchX < mScreenWidth * 0.5f) {
                                            // 40 for distance of top and bottom
                                            if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                                mChangeBrightness = true;

                                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                                // A negative window brightness means the window has
                                                // no override of its own. In that case the system
                                                // setting, already on 0..255, is the start value. If
                                                // that setting is missing, the previous gesture's
                                                // value is kept.
                                                if (lp.screenBrightness < 0) {
                                                    try {
                                                        mGestureDownBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                                                    } catch (Settings.SettingNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // A window override is stored as 0..1, so it is
                                                    // scaled to 0..255 to match the system setting.
                                                    mGestureDownBrightness = lp.screenBrightness * 255;
                                                }
                                            }
                                        } else {
                                            // 40 for distance of top and bottom

                                            if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                                mChangeVolume = true;
                                                mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                            }
                                        }


                                    }
                                }
                            }

                            if (mChangePosition) {
                                doSeekTouch(deltaX, false);
                            } else if (mChangeVolume) {
                                deltaY = -deltaY;
                                int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                // Volume moves by 1.5 times its full range over one screen height,
                                // so a swipe of two thirds of the screen covers it all. Example:
                                // max 15, height 1000, a 200 px upward swipe gives (int)(15 * 200
                                // * 1.5 / 1000) = 4 steps, and the result is clamped to 0..max.
                                int deltaV = (int) (max * deltaY * 1.5 / mScreenHeight);
                                int index = mGestureDownVolume + deltaV;
                                if (index > max) index = max;
                                else if (index < 0) index = 0;

                                // The percentage is computed separately from the step index and
                                // uses integer division for the starting part. Example: down
                                // volume 7 of 15 gives 700 / 15 = 46, plus 200 * 1.5 * 100 / 1000
                                // = 30, so the dialog shows 76, clamped to 0..100.
                                int w = (int) (mGestureDownVolume * 100 / max + deltaY * 1.5 * 100 / mScreenHeight);
                                if (w > 100) w = 100;
                                else if (w < 0) w = 0;
                                showVolumeDialog(w, 100);

                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
                            } else if (mChangeBrightness) {
                                deltaY = -deltaY;
                                // Brightness is tracked on a 0..255 scale and uses the same 1.5
                                // screen-height gain. Example: height 1000, a 100 px upward swipe
                                // gives (int)(255 * 100 * 1.5 / 1000) = 38, so a start of 128
                                // becomes 166 / 255 = 0.65.
                                int deltaV = (int) (255 * deltaY * 1.5 / mScreenHeight);

                                WindowManager.LayoutParams params = getWindow().getAttributes();
                                if (((mGestureDownBrightness + deltaV) / 255) >= 1) {//这和声音有区别，必须自己过滤一下负值
                                    params.screenBrightness = 1;
                                    playerBrightness = 1;
                                } else if (((mGestureDownBrightness + deltaV) / 255) <= 0) {
                                    // The lower bound is 0.01 rather than 0, so a downward swipe
                                    // never sets the window brightness to zero.
                                    params.screenBrightness = 0.01f;
                                    playerBrightness = 0.01f;
                                } else {
                                    params.screenBrightness = (mGestureDownBrightness + deltaV) / 255;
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
                            // Ending a pinch only clears the flag. It neither toggles the overlay
                            // nor commits a seek.
                            if (isMultiTouch) {
                                isMultiTouch = false;
                                break;
                            } else if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                                if (!mShowing)
                                    showOverlay(8000);
                                else
                                    hideOverlay();
                            }

                            // A horizontal drag previews the seek while moving, and only this call
                            // with true performs the seek, once the finger lifts.
                            if (mChangePosition && !isViewScale) {
                                doSeekTouch(deltaX, true);
                            }
                            break;
                        }
                    }
            }
            // Returning true for every event keeps the MOVE and UP events coming to this listener.
            return true;
        }
    };
    /**
     * Listener for decoder change
     */
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int result) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), result);

            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int which, String result) {
            int time;
            try {
                // Only whole numbers from 5 to 60 inclusive are accepted, and any other input
                // leaves the setting unchanged.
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
                // The label shows the text as it was typed. For example, "07" is stored as 7 but
                // displayed as "07".
                mTvSkipTime.setText(result + getResources().getString(R.string.seconds));
            }
        }
    };

    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int result) {
            ConfigurationManager.setRotation(getApplicationContext(), result);
            // The result indexes rotation_option, so it must fall inside that array.
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[result]);

            setRotation(result);
        }
    };

    /**
     * Listener for surface. Take important for playing media file.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            // The player and its listeners are created only once. A recreated surface only rebinds
            // the display, so the position and state survive.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }
            player.setDisplay(surfaceholder);
        }

        public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {

        }

        public void surfaceDestroyed(SurfaceHolder surfaceholder) {

        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaplayer, int i, int j) {
            // The size is stored before posting, so the handler reads the new dimensions.
            mVideoWidth = i;
            mVideoHeight = j;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }
    };

    /**
     * Listener when media file ready to play.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaplayer) {
            mPrepared = true;
            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
            ((Animatable) mPlayPause.getDrawable()).start();

            // Whether a pending seek exists decides which message is posted and how long it is
            // delayed.
            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(5, 500);
            }
        }
    };

    /**
     * Listener when meet media player error.
     */
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
            // Error code -38 posts nothing. Every error is reported as handled, and with
            // MediaPlayer that also means the completion listener is not called for it.
            if (what != -38) {
                mMediaPlayerHandler.sendEmptyMessage(7);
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
            mMediaPlayerHandler.sendEmptyMessage(9);
        }
    };

    /**
     * Listener when complete media player.
     */
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // The end alert is posted only when the setting is on and the media reports a duration
            // above zero.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && player.getDuration() > 0) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(12, 1000);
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

            showOverlay(8000);
            hideInfo();

            // The value is unboxed from Object, so the bar must report Integer values, or the cast
            // throws.
            int progress = (int) value;
            // With a max time in effect, a seek past mMaxTime lands on mMaxTime instead. In that
            // branch only a toast is shown, and the overlay progress and time label are left
            // unchanged. Values are in milliseconds.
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

            // This message is sent after every release, whether or not the seek was clamped.
            mMediaPlayerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            mDragging = true;
            // Dragging keeps the overlay up for an hour so it does not hide mid-drag, and
            // releasing restores the 8 s timeout.
            showOverlay(3600000);
        }
    };

    /**
     * Listener for moving playing position
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekbar) {
            mDragging = true;

            showOverlay(3600000);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags show the time info, so progress updates made by code stay silent.
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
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
    };

    /**
     * Listener for click more button
     */
    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverlay(3600000);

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
            showOverlay(8000);

            addBookmark();
        }
    };

    /**
     * Listener for click bookmark list button
     */
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            // An empty list shows a toast instead of opening a popup with nothing in it.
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
        public void onSelectedBookmark(int pos, BookmarkData data) {
            // On a parse failure the position itself is used as the seek time
            int onTime = pos;
            try {
                // Bookmark start times are whole seconds, converted here to milliseconds. For
                // example, "90" seeks to 90000. The entry is looked up by position, not taken from
                // the data argument.
                onTime = Integer.parseInt(mBookmarkSimpleList.get(pos).startTime) * 1000;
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
        public void onDeleteBookmark(int pos, BookmarkData data, int index) {
            deleteBookmark(index, data);

            // The popup closes once the last bookmark is deleted.
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
        @Override
        public void onSelectIndex(int position, IndexData data) {
            // On a parse failure the position itself is used as the seek time
            int onTime = position;

            try {
                // Index start times are whole seconds. For example, "125" seeks to 125000 ms.
                onTime = Integer.parseInt(data.startTime) * 1000;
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
            // mPlaying is updated before the player call. The icon change is posted, so it runs
            // after this click has been handled.
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // From API 23 the play/pause icon is an animated drawable and is started
                        // after being set. Older versions get a static icon.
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
            showOverlay(8000);
        }
    };

    /**
     * Listener for click lock button
     */
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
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

    /**
     * Listener for click closed caption button
     */
    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The caption flag is toggled only when the subtitle view exists, so the flag and the
            // view's visibility stay in step.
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
            // The chosen language is stored in the static data, which is also what gets handed to
            // the popup player.
            data.subtitlesIndex = which;

            // The setting decides which of the two subtitle tracks is refreshed.
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext()))
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            else
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
        }
    };

    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reset only acts while zoomed. The scale is cleared before the surface is resized so
            // that the resize uses a scale of 100%.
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

            // From API 23 the popup player needs the draw-over-other-apps permission. Without it
            // the activity stays open and a permission dialog is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    // This flag is set before finishing, and only on this branch.
                    needHoldProcess = true;
                    finishActivity();

                    // data is static and can be null here, so a fresh instance is created to carry
                    // the state.
                    if (data == null) {
                        data = new ZonePlayerData();
                    }

                    data.mrl = mCurrentSourceURL ;
                    // Positions go to the service in whole seconds. For example, 125400 ms becomes
                    // "125", and mMaxTime is divided the same way.
                    data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000);

                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

                    // Video dimensions are passed on only when the window-player setting is off
                    // and a player exists.
                    if (!ConfigurationManager.getWindowPlayer(getApplicationContext())) {
                        if (player != null) {
                            data.videoWidth = player.getVideoWidth();
                            data.videoHeight = player.getVideoHeight();
                        }
                    }

                    PopupPlayerService popupPlayerService = new PopupPlayerService();
                    popupPlayerService.startService(getApplicationContext(), data);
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

                PopupPlayerService popupPlayerService = new PopupPlayerService();
                popupPlayerService.startService(getApplicationContext(), data);
            }
        }
    };

    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MoreBottomSheet moreBottomSheet = MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener);
            moreBottomSheet.show(getSupportFragmentManager(), "MoreBottomSheet");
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
            showOverlay(8000);

            // The zoom is reset before each mode change, so a pinch scale never carries over into
            // the next mode.
            initSurfaceScale();

            // mCurrentSize cycles 0 to 6 and then wraps to 0. Each value is one of the modes
            // listed below.
            if (mCurrentSize < 6) {
                mCurrentSize++;
            } else {
                mCurrentSize = 0;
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

            // This only flips between showing elapsed time and remaining time.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens when there are no subtitles or the popup has not been built.
            if (mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing()) {
                    mPwSubtitles.dismiss();
                } else {
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);

                    // Opening the subtitle popup from the menu hides the overlay, while the plain
                    // subtitles button leaves it visible.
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
