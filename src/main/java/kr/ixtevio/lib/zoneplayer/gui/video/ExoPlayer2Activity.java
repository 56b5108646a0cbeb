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
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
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

@SuppressWarnings({"deprecation"})
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    // Static, so it is shared by all instances and survives this activity; the popup handoff fills
    // it in.
    private static ZonePlayerData data;
    boolean needHoldPlayer, needHoldProcess;
    private boolean mDisplayRemainingTime;
    private SurfaceView surfaceView;
    private PopupWindow mPwMoreMenu, mPwBookmark, mPwSubtitles;
    private int mSkipTime;
    private int mCurrentSize = 0;
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    final float RATE_MAX_4X = 4.0f;
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;
    private float mCurrentPlayRate = 1.0f;
    // The rate ceiling starts at RATE_MAX; RATE_MAX_4X is the alternative ceiling.
    private float mCurrentRateMax = RATE_MAX;
    private long previousStudyTime;
    private boolean isViewClosedCaption;
    private String mCurrentSourceURL;
    private int mCurrentPosition;
    private long mStudyTime;
    private BookmarkSimpleList mBookmarkSimpleList;
    private TextView mTvSkipTime;
    // -1 means no UI visibility has been recorded yet.
    private int mUiVisibility = -1;
    // Created during construction, so it posts to the main thread.
    private Handler mAsyncTaskHandler = new Handler();
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);
    private StrokeTextView mSubtitlesView, mTime;
    private AudioManager mAudioManager;
    private ImageView mRatio, mPlayPause;
    private TextView mTvRotation;
    private View mMore;
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);
    private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only ACTION_DOWN of a media key is handled here. Key-up events, null events and
            // non-media-button intents go to the default handling.
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (player.getPlayWhenReady()) {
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

                        // These keys are consumed and ignored so the session's default handling
                        // does not act on them.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            return true;
                        // Returning false for other keys lets them pass on unhandled.
                        default:
                            return false;
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };
    SimpleExoPlayer player;
    DefaultTrackSelector trackSelector;
    int videoRendererIndex;
    AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
    private int mVideoWidth;
    private int mVideoHeight;
    private long mMaxTime;
    private boolean mBuffering;
    private boolean mDragging;
    private boolean mExistSubtitles;
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches from any view other than layout_player are consumed without action.
            if (v.getId() != R.id.layout_player) return true;
            // 잠금 상태에서는 오버레이 표시만 토글한다.
            if (mLocked) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) showOverlay(8000);
                    else hideOverlay();
                }
                return true;
            }

            // Once two pointers have been seen, the touch stays in multi-touch mode until
            // ACTION_UP, even after a finger lifts.
            if (event.getPointerCount() == 2) isMultiTouch = true;

            int brightness = 0;
            final float x = event.getX();
            final float y = event.getY();
            // dx and dy are measured from the ACTION_DOWN point. In zoom mode that point has the
            // surface offset subtracted.
            final float dx = x - mTouchX;
            final float dy = y - mTouchY;
            final float absDx = Math.abs(dx);
            final float absDy = Math.abs(dy);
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

                    /**
                     * 패닝 화면일 경우에 좌표를 통일하기 위해 surface의 위치만큼 터치 좌표에서 빼준다.
                     */
                    if (isViewScale) {
                        mTouchX -= surfaceView.getX();
                        mTouchY -= surfaceView.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    /**
                     * 확대 화면에 대해 확대 수치 및 좌표 계산
                     */
                    if (isMultiTouch) {
                        showZoomMode();
                        doResizeScale(event);
                    } else if (isViewScale) {
                        doPanTouch(event);
                    }
                    else {
                        // The gesture is chosen once per touch, after the finger moves more than
                        // 80 px. A horizontal move of 80 px or more always means seek, even when
                        // the vertical move is larger. Otherwise the left half of the screen means
                        // brightness and the right half means volume. A touch that starts within
                        // 40 px of the top or bottom edge starts no gesture.
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness && (absDx > 80 || absDy > 80)) {
                            if (absDx >= 80) {
                                if (mTouchY > 40 && mTouchY < mScreenHeight - 40) mChangePosition = true;
                            } else if (mTouchX < mScreenWidth * 0.5f) {
                                /**
                                 * 화면 밝기 조절
                                 */
                                if (mTouchY > 40 && mTouchY < mScreenHeight - 40) {
                                    mChangeBrightness = true;
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    // A negative window brightness means the window follows the
                                    // system setting, so the start value is read from the system
                                    // setting (0..255). If that setting is missing, the previous
                                    // mGestureDownBrightness is kept.
                                    if (lp.screenBrightness < 0) {
                                        try {
                                            mGestureDownBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                                        } catch (Settings.SettingNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // An explicit window brightness is 0..1 and is scaled to
                                        // the same 0..255 range as the system setting.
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
                        // During a move the seek is only previewed (false); it is committed with
                        // true on ACTION_UP.
                        if (mChangePosition) doSeekTouch(dx, false);
                        else if (mChangeVolume) {
                            final float durationVal = -dy;
                            final int maxVolumeVal = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // A swipe over the full screen height changes the volume by 1.5 times
                            // the stream maximum, and swiping up (negative dy) raises it. For
                            // example, with max 15, height 1000 and dy -200: 200*15*1.5/1000 =
                            // 4.5, so 4 steps up from mGestureDownVolume.
                            final int fixVolumeVal = (int) (((durationVal * maxVolumeVal * 1.5) / mScreenHeight));
                            //기본값에서 변동된 값을 설정한다.
                            int volume = mGestureDownVolume + fixVolumeVal;
                            if (volume > maxVolumeVal) {
                                volume = maxVolumeVal;
                            } else if (volume < 0) {
                                volume = 0;
                            }
                            // The percentage shown is computed apart from the actual volume, and
                            // the first term uses integer division. For example, start 7 of 15
                            // gives 700/15 = 46, plus 200*150/1000 = 30, so 76 is shown.
                            int volumeValue = (int) (((mGestureDownVolume * 100) / maxVolumeVal + ((durationVal * 1.5 * 100.0) / mScreenHeight)));
                            //표시용 값은 0~100 사이로 맞춰준다.
                            if (volumeValue > 100) {
                                volumeValue = 100;
                            } else if (volumeValue < 0) {
                                volumeValue = 0;
                            }
                            showVolumeDialog(volumeValue, 100);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                            //화면 밝기에 따른 처리를 여기서 한다.
                        } else if (mChangeBrightness) {
                            final float durationVal = -dy;
                            // The brightness change is in 0..255 units, with the same 1.5 factor
                            // per screen height. For example, dy -200 on a 1000 px screen gives
                            // 200*255*1.5/1000 = 76.
                            final int currentBrightness = (int) (durationVal * 255.0f * 1.5 / mScreenHeight);

                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            //최대값이 아닐때는 계산식이 들어가 주어야하고 최대값, 최소값일때는 해당 값을 물려준다.
                            if ((mGestureDownBrightness + currentBrightness) / 255 >= 1) {
                                lp.screenBrightness = 1;
                                playerBrightness = 1;
                            } else if ((mGestureDownBrightness + currentBrightness) / 255 <= 0) {
                                lp.screenBrightness = (float) 0.01;
                                playerBrightness = (float) 0.01;
                            } else {
                                //기본값에서 변동된 값을 설정한다.
                                lp.screenBrightness = (mGestureDownBrightness + currentBrightness) / 255;
                                playerBrightness = lp.screenBrightness;
                            }
                            //퍼센트 수치로 변환해준다.
                            int brightnessValue = (int) (mGestureDownBrightness * 100.0f / 255.0f + (durationVal * 1.5 * 100.0) / mScreenHeight);

                            // brightness starts at 0, so a negative percentage is shown as 0.
                            if (brightnessValue > 100) brightness = 100;
                            else if (brightnessValue >= 0) brightness = brightnessValue;

                            showBrightnessDialog(brightness, 100);
                            getWindow().setAttributes(lp);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    /**
                     * 멀티터치 이후의 터치 해제는 다른 동작 없이 상태만 초기화한다.
                     */
                    if (isMultiTouch) isMultiTouch = false;
                    else {
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (!mShowing) showOverlay(8000);
                            else hideOverlay();
                        }
                        /**
                         * 확대 화면이 적용됐을때는 탐색하지 않는다.
                         */
                        if (mChangePosition && !isViewScale) doSeekTouch(dx, true);
                    }

                    break;
            }
            return true;
        }
    };
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int id, int selected) {
            // The decoder mode is only saved here; the toast announces the change rather than
            // applying it to the current player.
            ConfigurationManager.setDecoderMode(getApplicationContext(), selected);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {

        @Override
        public void onDialog(int id, String message) {
            int skipTime;
            try {
                skipTime = Integer.parseInt(message);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            // The skip time must be a whole number of seconds from 5 to 60 inclusive; anything
            // else leaves the stored value unchanged.
            if (skipTime < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            } else if (skipTime > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), skipTime);
            mSkipTime = skipTime;
            if (mTvSkipTime != null)
                mTvSkipTime.setText(message + getResources().getString(R.string.seconds));
        }
    };
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int id, int selected) {
            ConfigurationManager.setRotation(getApplicationContext(), selected);
            // selected must be a valid index into rotation_option; the label and rotation are both
            // set from it.
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[selected]);
            setRotation(selected);
        }
    };
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // -38 오류는 무시한다.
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
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext())) {
                // The end alert is sent only when the setting is on and the media reports a
                // positive duration; it is delayed by one second.
                if (mp.getDuration() > 0) {
                    mMediaPlayerHandler.sendEmptyMessageDelayed(12, 1000);
                }
            }
        }
    };
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            // While dragging, the overlay is kept for 3600000 ms (one hour) so it does not hide
            // mid-drag. Releasing drops it back to 8000 ms.
            mDragging = true;
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object maxValue) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            // The cast unboxes maxValue, so the bar must report an Integer of milliseconds.
            int selectMs = (int) maxValue;
            long selectTime = selectMs;
            // With a max time in force, a seek past mMaxTime is clamped to mMaxTime and a toast is
            // shown. On that clamped path the overlay progress and time text are not updated here.
            if (mUseMaxTime) {
                if (selectTime > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(selectTime);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(selectTime));
                }
            } else {
                seekTo(selectTime);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(selectTime));
            }

            // Message 8 is sent whether or not the seek was clamped.
            mMediaPlayerHandler.sendEmptyMessage(8);
        }
    };
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }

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
            long progressTime = progress;
            if (mUseMaxTime) {
                if (progressTime > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(progressTime);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(progressTime));
                }
            } else {
                seekTo(progressTime);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(progressTime));
            }
            mMediaPlayerHandler.sendEmptyMessage(8);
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
        public void onClick(View view) {
            showOverlay(8000);
            addBookmark();
        }
    };
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOverlay(8000);
            // An empty bookmark list only shows a toast; the popup is never opened empty.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int view, BookmarkData data) {
            int startTime = view;
            try {
                // The bookmark is looked up by the index passed as view, not taken from data.
                // startTime is in seconds and is converted to milliseconds for seekTo.
                startTime = Integer.parseInt(mBookmarkSimpleList.get(view).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(startTime);
        }
    };
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int requestCode, BookmarkData item, int viewResource) {
            deleteBookmark(viewResource, item);
            // The popup closes when the last bookmark is deleted, since an empty list cannot be
            // shown.
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };
    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
        @Override
        public void onSelectIndex(int selectListNumber, IndexData data) {
            int startTime = selectListNumber;
            try {
                // Index start times are seconds; times 1000 gives milliseconds.
                startTime = Integer.parseInt(data.startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(startTime);
        }
    };
    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fastRewind();
        }
    };
    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fastForward();
        }
    };
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player.getPlayWhenReady()) {
                mPlaying = false;
                player.setPlayWhenReady(false);
                // The icon change is posted, so it runs after this click has been handled. From
                // API 23 the drawable is an animated vector that is cast to Animatable and
                // started; older versions swap to a static icon.
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            Animatable animatable = (Animatable) mPlayPause.getDrawable();
                            animatable.start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.ic_play);
                        }
                    }
                });
            } else {
                mPlaying = true;
                player.setPlayWhenReady(true);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            Animatable animatable = (Animatable) mPlayPause.getDrawable();
                            animatable.start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.ic_pause);
                        }
                    }
                });
            }
            showOverlay(8000);
        }
    };
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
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
            // Captions toggle only once the subtitle view exists; otherwise the flag is left
            // unchanged.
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
        public void onSelectSubtitlesLang(int languageIndex, String muxLangCode) {
            // The chosen language index is kept in shared data. The subtitle engine that is
            // refreshed depends on the subtitles-track setting.
            data.subtitlesIndex = languageIndex;
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext()))
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            else mSmiTrack.refreshSubtitles(data.subtitlesIndex);
        }
    };
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reset is a no-op unless zoom mode is on; it restores 100% scale.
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
            // From API 23 the popup player needs the draw-over-other-apps permission; without it,
            // only the permission dialog is shown. Older versions start the popup without a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 다른 앱 위에 그리기 권한이 있어야 팝업 플레이어를 시작한다.
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    needHoldProcess = true;
                    finishActivity();
                    // data is static and may not be set yet, so it is created here before being
                    // filled.
                    if (data == null) data = new ZonePlayerData();
                    data.mrl = mCurrentSourceURL;
                    data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000);
                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
                    // The video size is passed only when the window-player setting is off and the
                    // player already has a video format.
                    if (!ConfigurationManager.getWindowPlayer(getApplicationContext()) && player != null && player.getVideoFormat() != null) {
                        data.videoWidth = player.getVideoFormat().width;
                        data.videoHeight = player.getVideoFormat().height;
                    }
                    new PopupPlayerService().startService(getApplicationContext(), data);
                } else {
                    dialogOverlayPermission();
                }

            } else {
                finishActivity();
                if (data == null) data = new ZonePlayerData();
                data.mrl = mCurrentSourceURL;
                data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                data.studyTime = Long.toString(mStudyTime);
                data.progressTime = Long.toString(mMaxTime / 1000);
                data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
                if (!ConfigurationManager.getWindowPlayer(getApplicationContext()) && player != null && player.getVideoFormat() != null) {
                    data.videoWidth = player.getVideoFormat().width;
                    data.videoHeight = player.getVideoFormat().height;
                }
                new PopupPlayerService().startService(getApplicationContext(), data);
            }

        }
    };
    private final View.OnClickListener soundPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
            // Audio-only handoff: the video renderer is disabled and its overrides cleared on this
            // trackSelector before the same player instance is given to the foreground service.
            // videoRendererIndex keeps its default of 0 until onTracksChanged has found the video
            // renderer.
            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();

            parametersBuilder.setRendererDisabled(videoRendererIndex, true);
            parametersBuilder.clearSelectionOverrides(videoRendererIndex);
            trackSelector.setParameters(parametersBuilder);

            needHoldProcess = true;
            needHoldPlayer = true;
            // This activity's listener is detached so the player, now driven by the service, no
            // longer posts state changes here. Both hold flags are set before finishActivity()
            // runs, and finishActivity() runs last.
            player.removeListener(mPlayerEventListener);
            data.mrl = mCurrentSourceURL;
            // Positions go out as whole seconds in strings, truncated; for example
            // mCurrentPosition 65432 ms gives "65". progressTime is mMaxTime in seconds, truncated
            // the same way.
            data.playCurTime = Integer.toString(mCurrentPosition / 1000);
            data.studyTime = Long.toString(mStudyTime);
            data.progressTime = Long.toString(mMaxTime / 1000);
            data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

            new PlayerForegroundService().startService(getApplicationContext(), data, mCurrentPlayRate, previousStudyTime, player, videoTrackSelectionFactory, trackSelector);

            finishActivity();
        }
    };
    private final View.OnClickListener mMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener).show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };
    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int requestCode, int selected) {
        }
    };
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOverlay(8000);

            // Any zoom is reset first. The mode then cycles through 0..6 and wraps back to 0 after
            // 6 (original size).
            initSurfaceScale();
            if (mCurrentSize < 6) {
                mCurrentSize++;
            } else {
                mCurrentSize = 0;
            }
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
        public void onClick(View view) {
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
            // The menu opens only when subtitles exist and their popup has been built. This
            // variant also hides the overlay when it opens.
            if (mExistSubtitles) {
                if (mPwSubtitles != null) {
                    if (mPwSubtitles.isShowing()) {
                        mPwSubtitles.dismiss();
                    } else {
                        mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                        hideOverlay();
                    }
                }
            }
        }
    };
    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mExistSubtitles) {
                if (mPwSubtitles != null) {
                    if (mPwSubtitles.isShowing()) {
                        mPwSubtitles.dismiss();
                    } else {
                        mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                    }
                }
            }
        }
    };
    private boolean mLocked;
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private boolean mUseMaxTime;
    private float mTouchX, mTouchY;
    private int mScreenWidth, mScreenHeight;
    private int mGestureDownVolume;
    /**
     * 터치로 조절하는 화면 밝기의 시작값
     */
    private float mGestureDownBrightness;
    /**
     * 멀티 터치 여부
     */
    private boolean isMultiTouch;
    /**
     * 패닝(확대) 모드 여부.
     * 부가적인 스와이프 기능과 충돌 예방하기 위해 모드 구분을 둔다.
     */
    private boolean isViewScale;
    private boolean mPlaying;
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The player must exist before the surface is attached. Each new surface calls
            // initPlayer() again.
            initPlayer();
            player.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    AnalyticsListener analyticsListener  = new AnalyticsListener() {
        @Override
        public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Surface surface) {
        }

        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // The size is cached before message 3 is sent, so the handler reads the new
            // dimensions.
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }
    };
    // This listener repeats the play/end handling of mPlayerEventListener, without the
    // track-mapping step.
    Player.EventListener mPlayerEventListener2 = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only READY with playWhenReady counts as playing. Message 5 is skipped while
            // buffering, and message 9 is always sent.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (!mBuffering) mMediaPlayerHandler.sendEmptyMessage(5);
                mPlaying = true;
                mMediaPlayerHandler.sendEmptyMessage(9);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Animatable animatable = (Animatable) mPlayPause.getDrawable();
                    animatable.start();
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_pause);
                }
            }
            // End of playback is reported through message 12 after 300 ms. The MediaPlayer
            // completion path sends the same message after 1000 ms.
            if (playbackState == Player.STATE_ENDED) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(12, 300);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    private final Player.EventListener mPlayerEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (!mBuffering) mMediaPlayerHandler.sendEmptyMessage(5);
                mPlaying = true;
                mMediaPlayerHandler.sendEmptyMessage(9);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Animatable animatable = (Animatable) mPlayPause.getDrawable();
                    animatable.start();
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_pause);
                }
            }
            if (playbackState == Player.STATE_ENDED) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(12, 300);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // 비디오 렌더러의 인덱스를 찾아 둔다.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                int count = mappedTrackInfo.getRendererCount();
                // The first renderer that has track groups and is of video type is taken. If none
                // is found, videoRendererIndex keeps its previous value.
                for (int i = 0; i < count; i++) {
                    TrackGroupArray rendererTrackGroup = mappedTrackInfo.getTrackGroups(i);
                    if (rendererTrackGroup != null && rendererTrackGroup.length > 0) {
                        if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                            videoRendererIndex = i;
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {

        }
    };
    /**
     * 화면 밝기 확인용 변수
     */
    float playerBrightness;
    private boolean mShowing;
}
