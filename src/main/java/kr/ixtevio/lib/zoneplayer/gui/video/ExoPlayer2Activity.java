/*
 * Full-screen ExoPlayer video player for lesson contents. It parses the launch intent into the
 * shared static ZonePlayerData, offers to resume, prepares a progressive source, and drives
 * overlay controls, touch gestures, bookmarks, A-B repeat, rate and subtitles. MediaPlayerHandler
 * runs main-thread work by message number, and message 5 at a ready state starts the study, rate,
 * capture-check, LMS, authorization and DRM timers. Timer threads count study and rate time and
 * report progress to an LMS URL and a local database, while receivers pause playback on network,
 * headset, HDMI or display changes. onPause and onDestroy stop the timers, send one last report
 * and release the player unless it was handed off.
 */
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
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaRouter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import androidx.media.session.MediaButtonReceiver;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.Window;
import android.widget.Toast;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import android.text.Html;
import java.io.File;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.util.Pair;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

/**
 * The activity is its own listener for dialogs, authorization replies, intent-parse failures and
 * headset events. Every PlayerDialog result, auth reply, parse failure and headset key therefore
 * arrives on one of the methods below rather than on separate objects.
 */
@SuppressWarnings({"deprecation"})
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    // Static, so setContentsData and the popup and foreground services share this instance across
    // activity launches. Many methods below dereference it without a null check once
    // InitializeAsyncTask or PlayContentsAsyncTask has filled it.
    private static ZonePlayerData data;
    // needHoldPlayer stops onPause and completeDestroy from releasing the player after it has been
    // handed to the background audio service. needHoldProcess is set together with it and also by
    // the popup hand-off.
    boolean needHoldPlayer, needHoldProcess;
    // When true, the duration label shows "- " plus the time left instead of the total length.
    // Tapping either time label toggles it.
    private boolean mDisplayRemainingTime;
    private SurfaceView surfaceView;
    private PopupWindow mPwMoreMenu, mPwBookmark, mPwSubtitles;
    // Seconds moved by fast rewind and fast forward. It is loaded from settings and the skip
    // dialog keeps it between 5 and 60.
    private int mSkipTime;
    // Aspect mode index 0 to 6 read by changeSurfaceSize. Mode 3 (fill) has no case there, so it
    // keeps the full decor size.
    private int mCurrentSize = 0;
    // Bounds used by setRateDelta. RATE_MAX_4X replaces RATE_MAX in mCurrentRateMax when the 4x
    // setting is on.
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    final float RATE_MAX_4X = 4.0f;
    // Pinch zoom bounds for resizeScale, shown to the user as 50% and 200%.
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;
    private float mCurrentPlayRate = 1.0f;
    private float mCurrentRateMax = RATE_MAX;
    // StudyTime value at the last LMS report. betweenTime is computed against it, so each report
    // carries only the seconds counted since the one before.
    private long previousStudyTime;
    // Whether subtitles are on screen. It is set from the subtitle setting when tracks load and
    // flipped by the CC button.
    private boolean isViewClosedCaption;
    private String mCurrentSourceURL;
    // Last position in milliseconds read by setOverlayProgress. The popup and audio hand-offs send
    // it divided by 1000.
    private int mCurrentPosition;
    // Study seconds counted by TimesTimerTask while playing, seeded from data.studyTime when
    // contents load.
    private long mStudyTime;
    private BookmarkSimpleList mBookmarkSimpleList;
    private TextView mTvSkipTime;
    // Last system UI visibility seen by the pre-Jelly Bean listener. The start value -1 keeps the
    // first callback from being treated as unchanged.
    private int mUiVisibility = -1;
    // Created on the main thread together with the activity. Posting to it moves UI work off Timer
    // and AsyncTask threads onto the UI thread.
    private Handler mAsyncTaskHandler = new Handler();
    // There are two subtitle engines: the SMI provider and track pair, and the newer provider and
    // track pair below. ConfigurationManager.getSubtitlesTrack picks which pair SubtitlesInitTask,
    // message 13 and the language listener use.
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    // Downloads streamed subtitle files into cache files. completeDestroy deletes them for
    // streamed playback that had subtitles.
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);
    private StrokeTextView mSubtitlesView, mTime;
    private AudioManager mAudioManager;
    private ImageView mRatio, mPlayPause;
    private TextView mTvRotation;
    private View mMore;
    // Holds the activity only weakly. Every delayed or cross-thread UI step in this class is a
    // numbered message to this handler.
    private final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);
    // Media session callback for media button intents. Only key-down events are acted on.
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Key-up events, and intents without a KeyEvent, fall through to the default
                // session handling at the end.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();
                    switch (keyCode) {
                        // The toggle goes by the player's own playWhenReady rather than by
                        // mPlaying.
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

                        // These keys are reported as handled without doing anything, so they are
                        // not passed on to the default session handling.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            return true;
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
    // Single touch handler for the player layout. A drag picks seek, brightness or volume once,
    // two fingers zoom, and a one-finger drag on a zoomed surface pans it.
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Other overlay views share this listener only to swallow their touches. Returning
            // true keeps those touches from reaching the layout below.
            if (v.getId() != R.id.layout_player) return true;
            // 잠금 상태에서는 오버레이 표시만 토글한다.
            if (mLocked) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) showOverlay(8000);
                    else hideOverlay();
                }
                return true;
            }

            // Once a second pointer appears, the gesture stays in zoom mode until ACTION_UP clears
            // the flag, even after one finger lifts.
            if (event.getPointerCount() == 2) isMultiTouch = true;

            int brightness = 0;
            final float x = event.getX();
            final float y = event.getY();
            // dx and dy are measured from the down point. Each move applies the whole drag so far
            // to the value captured at ACTION_DOWN rather than adding up small steps.
            final float dx = x - mTouchX;
            final float dy = y - mTouchY;
            final float absDx = Math.abs(dx);
            final float absDy = Math.abs(dy);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch first closes any gesture dialog left over from the previous
                    // touch.
                    dismissBrightnessDialog();
                    dismissVolumeDialog();
                    dismissProgressDialog();
                    mTouchX = x;
                    mTouchY = y;
                    // Each touch picks at most one mode, and these flags stay set until the next
                    // ACTION_DOWN.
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
                        // A mode is chosen once the finger has moved more than 80 px. A horizontal
                        // move of at least 80 px means seek; otherwise the half of the screen
                        // where the touch started decides between brightness (left) and volume
                        // (right). Drags that start within 40 px of the top or bottom edge pick no
                        // mode.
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
                                    // A negative window brightness means "follow the system", so
                                    // the start value is read from the 0 to 255 system setting.
                                    // Otherwise the window's 0 to 1 value is scaled up to the same
                                    // 0 to 255 range.
                                    if (lp.screenBrightness < 0) {
                                        try {
                                            mGestureDownBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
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
                        // During the drag a seek only shows a preview; the actual seek happens on
                        // ACTION_UP.
                        if (mChangePosition) doSeekTouch(dx, false);
                        else if (mChangeVolume) {
                            final float upDistance = -dy;
                            final int maxVolumeVal = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // A drag of two thirds of the screen height spans the whole volume
                            // range. Example: height 1080, maximum 15 and a 360 px upward drag
                            // give 360*15*1.5/1080 = 7.5, truncated to 7 steps added to the start
                            // volume.
                            final int volumeChange = (int) (((upDistance * maxVolumeVal * 1.5) / mScreenHeight));
                            //기본값에서 변동된 값을 설정한다.
                            int volume = mGestureDownVolume + volumeChange;
                            if (volume > maxVolumeVal) {
                                volume = maxVolumeVal;
                            } else if (volume < 0) {
                                volume = 0;
                            }
                            // The shown percent follows the drag smoothly instead of in whole
                            // volume steps. With start volume 5 of 15 (5*100/15 = 33 in integer
                            // division) and a 360 px drag on a 1080 px screen, it is 33 + 50 = 83.
                            int volumeValue = (int) (((mGestureDownVolume * 100) / maxVolumeVal + ((upDistance * 1.5 * 100.0) / mScreenHeight)));
                            //표시용 값은 0~100 사이로 맞춰준다.
                            if (volumeValue > 100) {
                                volumeValue = 100;
                            } else if (volumeValue < 0) {
                                volumeValue = 0;
                            }
                            showVolumeDialog(volumeValue, 100);
                            // Flag 0 sets the volume without the system volume panel; the gesture
                            // dialog shows the level instead.
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                            //화면 밝기에 따른 처리를 여기서 한다.
                        } else if (mChangeBrightness) {
                            final float upDistance = -dy;
                            // Same scale as volume: 360 px up on a 1080 px screen adds
                            // 360*255*1.5/1080 = 127.5, truncated to 127 on the 0 to 255 scale.
                            final int brightnessChange = (int) (upDistance * 255.0f * 1.5 / mScreenHeight);

                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            //최대값이 아닐때는 계산식이 들어가 주어야하고 최대값, 최소값일때는 해당 값을 물려준다.
                            if ((mGestureDownBrightness + brightnessChange) / 255 >= 1) {
                                lp.screenBrightness = 1;
                                // playerBrightness mirrors the window value. onPause saves it and
                                // onResume restores it, so the player reopens at this brightness.
                                playerBrightness = 1;
                            } else if ((mGestureDownBrightness + brightnessChange) / 255 <= 0) {
                                lp.screenBrightness = 0.01f;
                                playerBrightness = 0.01f;
                            } else {
                                //기본값에서 변동된 값을 설정한다.
                                lp.screenBrightness = (mGestureDownBrightness + brightnessChange) / 255;
                                playerBrightness = lp.screenBrightness;
                            }
                            //퍼센트 수치로 변환해준다.
                            int brightnessValue = (int) (mGestureDownBrightness * 100.0f / 255.0f + (upDistance * 1.5 * 100.0) / mScreenHeight);

                            // brightness starts at 0, so a negative percent leaves it at 0 and
                            // anything above 100 shows 100.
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
                        // A touch that never chose a mode is a tap and toggles the overlay.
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
    // Stores the chosen decoder index and shows a toast. The running player is not rebuilt here.
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int id, int selected) {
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
            // Accepts whole seconds from 5 to 60 inclusive. Non-numbers and out-of-range values
            // only show a toast and keep the old setting; for example "4" is refused and "60" is
            // saved.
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
    // Saves the rotation choice, sets the More menu label from the same option array, and applies
    // the choice through setRotation.
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int id, int selected) {
            ConfigurationManager.setRotation(getApplicationContext(), selected);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[selected]);
            setRotation(selected);
        }
    };
    // Passes the error to the main thread as message 7. Message 7 shows an error only while
    // playback has not started.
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
    // With the end-of-play alert setting on and a positive duration, message 12 runs the
    // end-of-play steps one second later.
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext())) {
                if (mp.getDuration() > 0) {
                    mMediaPlayerHandler.sendEmptyMessageDelayed(12, 1000);
                }
            }
        }
    };
    // Range seek bar listener. While dragging, the overlay is pinned for an hour so it cannot hide
    // mid-drag; releasing the bar performs the seek.
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            mDragging = true;
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object maxValue) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            // maxValue carries the dragged position in milliseconds. In max-time mode, anything
            // past mMaxTime jumps to mMaxTime with a toast instead.
            long selectTime = (int) maxValue;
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

            // Message 8 shows the spinner. It stays until the player reports ready and message 9
            // hides it.
            mMediaPlayerHandler.sendEmptyMessage(8);
        }
    };
    // Plain SeekBar version of the same seek rules. While dragging, the info label shows the time
    // under the thumb and has no hide timer until release.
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
            long progressTime = seekBar.getProgress();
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
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData item) {
            int startTime = position;
            try {
                // The bookmark is looked up by position, not taken from item.
                // startTime is in seconds and is converted to milliseconds for seekTo.
                startTime = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(startTime);
        }
    };
    // Removes the bookmark from data, from the visible list, from the adapter and, for downloaded
    // playback, from the local database. The popup closes once the list is empty.
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int type, BookmarkData item, int position) {
            deleteBookmark(position, item);
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };
    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
        @Override
        public void onSelectIndex(int position, IndexData item) {
            // If the index time is not a number, startTime keeps the list position, and seekTo
            // uses that value as milliseconds.
            int startTime = position;
            try {
                // Index times are in seconds; for example "95" becomes 95000 ms.
                startTime = Integer.parseInt(item.startTime) * 1000;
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
    // The toggle goes by player.getPlayWhenReady(), and mPlaying follows it for the timer tasks.
    // The icon change is posted, so it runs after the current click has been handled.
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player.getPlayWhenReady()) {
                mPlaying = false;
                player.setPlayWhenReady(false);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // From Marshmallow the icon is an animated vector drawable that is started
                        // after being set. Older versions get a static icon.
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
    // The lock state is checked by mOnTouch, onBackPressed and the overlay methods; while locked
    // the overlay shows only the lock button.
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
    // Stores the chosen language index in the shared data. Message 13 and later refreshes then use
    // it for whichever engine is active.
    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        @Override
        public void onSelectSubtitlesLang(int languageIndex, String muxLangCode) {
            data.subtitlesIndex = languageIndex;
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext()))
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            else mSmiTrack.refreshSubtitles(data.subtitlesIndex);
        }
    };
    // Clears pinch zoom and pan, then lays the surface out again in the current aspect mode.
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };
    // Hands playback to PopupPlayerService. Positions are sent as seconds, and the video size is
    // sent only when the window player setting is off and a video format is known.
    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 다른 앱 위에 그리기 권한이 있어야 팝업 플레이어를 시작한다.
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    // finishActivity only marks the activity and requests finishing, so the fields
                    // read below still hold their current values.
                    needHoldProcess = true;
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
                } else {
                    // Without the permission, dialog 42 offers the permission settings screen
                    // through onDialog.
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
    // Switches to audio-only background playback. The video renderer of the same player is
    // disabled, and the player is passed with its track selector to PlayerForegroundService.
    private final View.OnClickListener soundPlayerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();

            parametersBuilder.setRendererDisabled(videoRendererIndex, true);
            parametersBuilder.clearSelectionOverrides(videoRendererIndex);
            trackSelector.setParameters(parametersBuilder);

            // Both hold flags must be set before finishActivity, so onPause and completeDestroy
            // leave the handed-off player running.
            needHoldProcess = true;
            needHoldPlayer = true;
            // The activity's listener is detached, so this activity's state handling no longer
            // reacts once the service owns the player.
            player.removeListener(mPlayerEventListener);
            data.mrl = mCurrentSourceURL;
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
            // Opens the info bottom sheet with the video resolution and the app name and version.
            // getMediaInfo needs a known video format.
            MoreBottomSheet.getInstance(getMediaInfo(), getPlayerInfo(), mMoreBottomSheetListener).show(getSupportFragmentManager(), "MoreBottomSheet");
        }
    };
    private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
        @Override
        public void onBottomSheetListen(int requestCode, int selected) {
        }
    };
    // Each tap first clears zoom, then moves the aspect mode from 0 to 6 and wraps 6 back to 0. It
    // then relays out and shows the mode's name and icon.
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOverlay(8000);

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
    // Opens or closes the language popup only when subtitles exist. This menu version also hides
    // the overlay when opening; the close button's version below does not.
    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
    // Each new surface builds a fresh player, releasing the old one, and attaches it. The media
    // itself is prepared later by setPlayReady.
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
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

    // A video size change stores the new dimensions and queues message 3 so the surface layout is
    // recomputed on the main thread.
    AnalyticsListener analyticsListener  = new AnalyticsListener() {
        @Override
        public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        }

        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(3);
        }
    };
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

    // Registered in initPlayer. It drives startup, the end of buffering, and the end of play
    // through the handler.
    private final Player.EventListener mPlayerEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Ready with playWhenReady marks real playback. Message 5 runs the startup steps only
            // when this ready state does not end a seek (mBuffering false), and message 9 always
            // clears the buffering flag and the spinner.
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
            // Message 12 runs the end-of-play steps 300 ms later.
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
                for (int i = 0; i < count; i++) {
                    TrackGroupArray rendererTrackGroup = mappedTrackInfo.getTrackGroups(i);
                    if (rendererTrackGroup != null && rendererTrackGroup.length > 0) {
                        // The first renderer that has tracks and handles video wins.
                        // soundPlayerListener disables that renderer index.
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
    // Whether the overlay controls are shown. showOverlay and hideOverlay flip it, which keeps
    // animations from repeating.
    private boolean mShowing;

	/*
	 * Video player activity built on ExoPlayer.
	 */

    private boolean mPaused;
    boolean isViewDialog;
    private DisplayMetrics mScreen;
    // Keeps the end-of-play dialog to one at a time; onDialog id 3 clears it.
    private boolean mPlayCompleteDialog;
    // Set while the mobile-network alert is shown, so repeated connectivity broadcasts do not
    // stack dialogs.
    private boolean mNetworkChangeAlert;
    // When true, startSingleLMSSend returns at once. It is set by the first final report and by
    // exits whose dialogs skip the report, and cleared in loadInitializer and
    // PlayContentsAsyncTask.
    private boolean mLastLMSSend;
    PowerManager.WakeLock wakeLock;

    // Range bar holding the playback position plus the A-B repeat markers placed by
    // setRepeatSection.
    private RangeSeekBar<Integer> mSeekBar;

    private MediaSessionCompat mMediaSessionCompat;
    private MediaRouter mMediaRouter;

    private ContentsDatabase2 db;

    // Lets other components supply the shared data. The return-from-popup path of
    // InitializeAsyncTask goes no further when it has not been set.
    public static void setContentsData(ZonePlayerData zData) {
        data = zData;
    }

    // Active session with both handling flags set, so hardware and headset media keys reach
    // mMediaSessionCallback.
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mMediaSessionCompat.setActive(true);
    }

    // Builds the views and a first player, plus the media session, audio manager and database
    // handle. Playback itself starts from onResume through loadInitializer.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player_2);

        initMediaSession();

        initView();
        initAnimation();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        db = ContentsDatabase2.getInstance(getApplicationContext());

        // From Jelly Bean, whenever the system bars reappear the navigation bar is hidden again,
        // with sticky immersive mode on KitKat and later. Older versions instead show the overlay
        // when the system UI becomes visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == mUiVisibility) return;
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        if (!mShowing && !isFinishing()) {
                            showOverlay(8000);
                        }
                    }
                    mUiVisibility = visibility;
                }
            });
        }
    }

    // Order matters here: timers stop and the "close" report is sent while the player still
    // exists, and only then is the player released, unless the background service holds it.
    @Override
    protected void onPause() {
        super.onPause();

        if(mMediaRouter != null) mediaRouterAddCallback(false);

        // This call reads the player's duration and position, so it must run before the release
        // below.
        stopAllTimerScheduler("close");

        // mPaused sends the next onResume down the resume path of loadInitializer and
        // InitializeAsyncTask, which seeks back to the saved pause position.
        mPaused = true;
        mPlaying = false;

        if(surfaceView != null) surfaceView.setVisibility(View.GONE);

        if(!needHoldPlayer) {
            if (player != null) {
                player.release();
                player.seekTo(0);
            }
        }
        if(wakeLock != null) wakeLock.release();

        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    // Each resume reruns loadInitializer, refreshes the screen size used by gestures, takes a
    // dim-screen wake lock and restores the saved player brightness.
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onResume() {
        super.onResume();

        loadInitializer();

        if(mMediaRouter != null) mediaRouterAddCallback(true);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            // Released by stopAllTimerScheduler and again by onPause; unreferenced, the second is harmless.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), lp.screenBrightness);
        playerBrightness = lp.screenBrightness;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        completeDestroy();

        if(mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    // Back is ignored while locked. Otherwise it asks for confirmation through dialog 2.
    @Override
    public void onBackPressed() {
        if (!mLocked) dialogFinishDialog();
    }

    // On rotation, zoom is cleared unless the user is zoomed in, message 3 relays out the surface,
    // and the screen size used by gestures is refreshed.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(!isViewScale) initSurfaceScale();
        mMediaPlayerHandler.sendEmptyMessage(3);

        if(mPwMoreMenu != null && mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showOverlay(8000);
        return true;
    }

    // Single exit for every PlayerDialog: dialogId tells which dialog closed and result tells
    // which button was pressed. Ids: 1 network warning, 2 finish, 3 end of play, 5 continue, 7
    // network change, 8 update, 42 overlay permission; the remaining listed ids close the
    // activity.
    @Override
    public void onDialog(int dialogId, int dialogType, int result) {
        isViewDialog = false;
        if (dialogId == 1) {
            // Dialog 1: result 1 accepts mobile data and starts initialization; anything else
            // closes.
            if (result != 1) finishActivity();
            else (new InitializeAsyncTask()).execute(null, null, null);
        } else if(dialogId == 2) {
            if(result == 1) finishActivity();
        } else if(dialogId == 3){
            mPlayCompleteDialog = false;
            // Dialog 3: -1 replays from the start, 0 loads the next contents held in tempData, and
            // any other result closes.
            switch (result) {
                case -1:
                    startLoadingAnimation();
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() { mSeekBar.setCurrentValue(0); }
                    });
                    preparePlayBack(mCurrentSourceURL, "0");
                    initVariables();
                    break;
                case 0:
                    (new PlayContentsAsyncTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    finishActivity();
                    break;
            }
        } else if(dialogId == 5) {
            // Dialog 5: -1 starts over, 1 resumes at data.playCurTime seconds, and anything else
            // closes.
            if (result == -1) preparePlayBack(mCurrentSourceURL, "0");
            else if (result == 1) preparePlayBack(mCurrentSourceURL, data.playCurTime);
            else finishActivity();
        } else if(dialogId == 7) {
            mNetworkChangeAlert = false;
            if (result == 1) resumePlay();
            else finishActivity();
        } else if(dialogId == 8) {
            // Declining the update also skips the final LMS report before closing.
            if (result != 1) {
                mLastLMSSend = true;
                finishActivity();
            } else updateStore();
        } else if(dialogId == 9) {
            finishActivity();
        } else if(dialogId == 10) {
            finishActivity();
        } else if(dialogId == 11) {
            finishActivity();
        } else if(dialogId == 12) {
            finishActivity();
        } else  if(dialogId == 26){
            finishActivity();
        } else if(dialogId == 21) {
            finishActivity();
        } else if(dialogId == 43) {
            finishActivity();
        } else if(dialogId == 42) {
            if(result == 1) showOverlayPermissionWindow();
        } else {
            // Other ids, such as error dialog 4, close only on result 1, again without a final
            // report.
            if (result == 1) {
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    // Authorization replies may be JSON or plain text. Only a code or text of "0" ends playback.
    @Override
    public void onAuthorization(String resultText) {
        if (StringUtil.isNotBlank(resultText)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(resultText);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(resultText);
                return;
            }
            parseAuthResponse(jsonObject);
        }
    }

    @Override
    public void onParseFail(int failMessage) {
        dialogError(failMessage);
    }

    @Override
    public void onParseMessage(int failStatusMessage, String failMessage) {
        dialogError(failStatusMessage, failMessage);
    }

    // Headset events: noisy audio pauses, the play-type keys toggle playback, and previous and
    // next skip by mSkipTime seconds.
    @Override
    public void onMediaButtonTabbed(String action, int type, int keyCode, int event) {
        if(player != null) {
            if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if(player.getPlayWhenReady()) pausePlay();
            } else if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                if(event == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        if(player.getPlayWhenReady()) pausePlay();
                        else resumePlay();
                    } else if(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        fastRewind();
                    } else if(keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        fastForward();
                    }
                }
            }
        }
    }


	// Surface & Holder
	private FrameLayout surfaceFrame;
	// Holder used for the fixed buffer size calls in changeSurfaceSize and changeSurfaceScale.
	private SurfaceHolder surfaceHolder;
	// Pinch distances between the two fingers, in pixels. A value of 0 means no earlier sample, so
	// the first two-finger move only records a distance.
	private float oldDist, newDist;
	// Zoom factor applied on top of resizeWidth and resizeHeight, which are the layout size from
	// the last changeSurfaceSize.
	private float resizeScale;
	private double resizeWidth, resizeHeight;
	// True for downloaded playback. It selects local subtitle paths, the local database writes,
	// and "DRM" rather than "STREAMING" in the DRM URL.
	private boolean mLocalPlay;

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
	private TextView mDecoder;
	private View mZoom;
	private ImageView mZoomReset;
	private StrokeTextView mZoomText;

	private View mBookmarkAdd;
	private View mBookmarkList;
	private View mFastRewind;
	private View mFastForward;
	private StrokeTextView mDuration;
	private View mRotation;
	private View mClosedCaptionToggle;
	private ImageView mRepeat;
	private TextView mRate;
	private BookmarkAdapter mBookmarkAdapter;
	private ListView mListViewBookmark;
	private SubtitlesLangAdapter mSubtitlesAdapter;
	// Decision made in loadInitializer and reset to false right after use.
	private boolean mNetworkAllowed;
	// Set on the return-from-popup start so the first seek skips the last-10-seconds rule. seekTo
	// clears it.
	private boolean mReturnToPopup;
	// A-B repeat bounds in milliseconds; clearing repeat sets both to -1.
	private long mRepeatStart;
	private long mRepeatEnd;
	private boolean mRepeatMode;
	// Set by finishActivity. It stops the timer tasks from counting once finishing was requested,
	// before onPause runs.
	private boolean mFinished;
	// Query parameter of the launch URI. RequestContentsAsyncTask uses it to fetch the next
	// contents.
	private String infoURL;


	// Finds the views, attaches the listeners and builds the More, bookmark and subtitle popups
	// once per activity. Labels and flags come from ConfigurationManager.
	private void initView() {
		// player
		surfaceFrame = findViewById(R.id.frame_player);
		surfaceView = findViewById(R.id.surface_player);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			boolean allowCapture = ConfigurationManager.getAllowCapture(getApplicationContext());
			if (allowCapture == false) {
				// When capture is not allowed, a secure surface keeps video frames out of
				// screenshots and screen recordings.
				surfaceView.setSecure(true);
			}
		}
		findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);
		// A player exists from here on. surfaceCreated later releases it and builds the one that
		// gets the surface.
		initPlayer();

		mLoading = findViewById(R.id.player_loading);
		mInfo = findViewById(R.id.player_info);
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
		mFinish = findViewById(R.id.player_finish);
		mFinish.setOnClickListener(mFinishListener);
		mTitle = findViewById(R.id.player_title);
		mLock = findViewById(R.id.player_lock);
		mLock.setOnClickListener(mLockListener);
		mRatio = findViewById(R.id.player_ratio);
		mRatio.setOnClickListener(mRatioListener);

		mMore = findViewById(R.id.player_more);

		mDecoder = findViewById(R.id.decoder_tv);
		mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager
				.getDecoderMode(getApplicationContext())]);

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

		mPwMoreMenu = new PopupWindow(
				getResources().getDimensionPixelSize(R.dimen.popup_width),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

		View layoutDecoder = view.findViewById(R.id.layout_decoder);
		TextView tvDecoder = view.findViewById(R.id.tv_decoder_option);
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
		mTvSkipTime = view.findViewById(R.id.tv_skip_setting);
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
		mTvRotation = view.findViewById(R.id.tv_rotation);
		final CharSequence[] rotationArr = getResources().getTextArray(R.array.rotation_option);
		mTvRotation.setText(rotationArr[ConfigurationManager.getRotation(getApplicationContext())]);
		layoutRotation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogRotationSetting();
				hideOverlay();
			}
		});
		// Applies the saved orientation preference before the first layout.
		setRotation(ConfigurationManager.getRotation(getApplicationContext()));

		mPwMoreMenu.setContentView(view);

		mMore.setOnClickListener(mMoreMenuListener);

		mBookmarkSimpleList = new BookmarkSimpleList();
		mBookmarkAdapter = new BookmarkAdapter(ExoPlayer2Activity.this, mBookmarkSimpleList.getArrayList());
		mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
		mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);

		mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height));
		View bookmarkView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
		View closeBtn = bookmarkView.findViewById(R.id.iv_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleShowBookmarkPopup();
			}
		});
		mListViewBookmark = bookmarkView.findViewById(R.id.list_bookmark);
		mListViewBookmark.setAdapter(mBookmarkAdapter);
		mPwBookmark.setContentView(bookmarkView);

		mSubtitlesView = findViewById(R.id.subtitles_view);
		mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
		mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

		mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), LinearLayout.LayoutParams.WRAP_CONTENT);
		View subtitlesView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
		View closeSubtitlesBtn = subtitlesView.findViewById(R.id.iv_close);
		closeSubtitlesBtn.setOnClickListener(mSubtitlesListener);

		Switch subtitlesOnSwitch = subtitlesView.findViewById(R.id.sw_subtitles_on_off);
		// The switch only toggles visibility and the saved setting; subtitle tracks keep loading
		// either way.
		subtitlesOnSwitch.setChecked((ConfigurationManager
				.getUseSubtitles(getApplicationContext())));
		subtitlesOnSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mSubtitlesView.setVisibility(View.VISIBLE);
						} else {
							mSubtitlesView.setVisibility(View.GONE);
						}

						ConfigurationManager.setUseSubtitles(ExoPlayer2Activity.this.getApplicationContext(), isChecked);
					}
				});
		ListView subtitlesLangList = subtitlesView.findViewById(R.id.list_subtitles_lang);
		subtitlesLangList.setAdapter(mSubtitlesAdapter);

		mPwSubtitles.setContentView(subtitlesView);

		// From Jelly Bean the title sits to the right of the finish button.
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
			mCurrentRateMax = RATE_MAX_4X;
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

	// Returns to the unzoomed state: scale 1, no translation, no pinch history, zoom controls
	// hidden. hideZoomMode runs before isViewScale is cleared because it only hides the controls
	// while the flag is still set. Callers follow with changeSurfaceSize when a relayout is
	// needed.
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

	// Clears playback and study state between contents. The saved pause progress is reset to 0 as
	// well, so a later resume starts from the beginning.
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

	// Releases any previous player, then builds a new one with an adaptive track selector and
	// attaches the state and analytics listeners. trackSelector and videoTrackSelectionFactory are
	// replaced too, so soundPlayerListener always hands over the current pair.
	private void initPlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
		player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();
		// The timer tasks here and in PlayerForegroundService read the player from their own threads.
		player.setThrowsWhenUsingWrongThread(false);
		player.addListener(mPlayerEventListener);
		player.addAnalyticsListener(analyticsListener);
	}

	// mFinished stops the timer tasks from counting before onPause runs.
	private void finishActivity() {
		mFinished = true;

		finish();
	}

	// Teardown order: reset state, unregister the receivers and the route callback, restore the
	// saved volume and give up audio focus, cancel subtitle ticks, delete streamed subtitle
	// caches, and finally release the player unless it was handed off.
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

	// A first start (mPaused false) decides network permission, registers the receivers, clears
	// zoom and saves the volume. A resume after onPause always goes ahead and relies on
	// InitializeAsyncTask's resume path.
	private void loadInitializer() {
		surfaceView.setVisibility(View.VISIBLE);

		if (!mPaused) {
			// Playback is allowed on Wi-Fi, with the mobile-data setting on, or for downloaded
			// contents; otherwise dialog 1 asks.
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
			new InitializeAsyncTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			dialogNetworkWarning();
		}

		// Reset so the next check starts fresh, and allow one final LMS report again for the next
		// stop.
		mNetworkAllowed = false;
		mLastLMSSend = false;
	}

	// Downloaded playback is recognized by the launch URI host matching the host_download_play
	// string.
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

	// This activity is the parser's listener, so parse errors come back through onParseFail and
	// onParseMessage as error dialogs.
	private ZonePlayerData initData() {
		Intent intent = getIntent();
		IntentDataParser intentDataParser = new IntentDataParser(getApplicationContext(), intent, this);

		if (intent.getData() != null) {
			infoURL = intent.getData().getQueryParameter("infourl");
		}

		return (ZonePlayerData) intentDataParser.parseIntentData();
	}

	// Standard 8-second overlay, skipped while paused.
	private void showOverlay() {
		if (mPaused) {
			return;
		}
		showOverlay(8000);
	}


	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private long mPlaySeekPosition;
	private boolean mPlaySeek;

	// Shows the controls unless paused and starts the progress refresh. timeout is the delay
	// before message 1 hides them; 0 leaves any pending hide timer as it is.
	private void showOverlay(int timeout) {

		if(mPaused) {
			return;
		}

		// Message 2 updates the progress once and keeps repeating while canShowProgress holds.
		mMediaPlayerHandler.sendEmptyMessage(2);

		if (!mShowing) {
			mShowing = true;
			// While locked, only the background and the lock button appear.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);

				// The left controls stay hidden when data.bookmarkOff is "1".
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

				// While the controls are shown, the subtitle view drops its ALIGN_PARENT_BOTTOM
				// rule; hideOverlay adds it back.
				if (this.mExistSubtitles) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mSubtitlesView.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					this.mSubtitlesView.setLayoutParams(params);
				}
			}
			mBackgroundLayout.startAnimation(mFadeIn);
			mBackgroundLayout.setVisibility(View.VISIBLE);
			mLock.startAnimation(mFadeIn);
			mLock.setVisibility(View.VISIBLE);
		}

		// Each call restarts the hide timer, so the overlay hides timeout ms after the last
		// interaction.
		Message msg = mMediaPlayerHandler.obtainMessage(1);

		if (timeout != 0) {
			mMediaPlayerHandler.removeMessages(1);
			mMediaPlayerHandler.sendMessageDelayed(msg, timeout);
		}
	}

	// Hides the controls and stops the progress refresh. It also closes the More menu, so the menu
	// never stays open without its overlay.
	private void hideOverlay() {

        if (mExistSubtitles) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.mSubtitlesView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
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
			mBackgroundLayout.setVisibility(View.GONE);

			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);

			mShowing = false;

			if(mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			}
		}
	}

	// Header buttons shared by showing, hiding and locking. The CC toggle is included only when
	// subtitles exist.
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

		// Applies only from Jelly Bean, or when Lib.hasNavBar reports a navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || Lib.hasNavBar()) {
			if (fullscreen) {
				hideSystemUI();
			} else {
				showSystemUI();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void hideSystemUI() {
		int uiOptions = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				  View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void showSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
				  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	// Posts an icon update that matches the player's playWhenReady. It is skipped while locked or
	// when there is no player.
	private void updateOverlayPausePlay() {
		if (player == null) {
			return;
		}
		if (mLocked) {
			return;
		}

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

	// Reads position and duration in milliseconds, moves the seek bar and the labels, and returns
	// the position used by message 2's scheduling. Returns 0 without changes while paused or
	// buffering.
	private int setOverlayProgress() {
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

		// Example in remaining-time mode: duration 600000 and position 150000 show "- " followed
		// by 450000 ms formatted by Lib.millisToString.
		if (duration >= 0)
			mDuration.setText((mDisplayRemainingTime && duration > 0) ? ("- " + Lib.millisToString(duration - mCurrentPosition)) : Lib.millisToString(duration));

		return mCurrentPosition;
	}

	// Progress keeps refreshing only while the overlay is shown, no drag is in progress and the
	// player is set to play.
	private boolean canShowProgress() {
		return player != null && !mDragging && mShowing && player.getPlayWhenReady();
	}

	// Shows the text in the info label for duration ms, after which message 4 fades it out. Blank
	// text is ignored.
	private void showInfo(String text, int duration) {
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

	// Shows the text without a hide timer, so it stays until hideInfo or another showInfo queues
	// message 4.
	private void showInfo(String text) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);

		mMediaPlayerHandler.removeMessages(4);
	}

	private void hideInfo(int time) {
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, time);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	// Target of message 4: fades the info label and closes every gesture dialog.
	private void fadeOutInfo() {
		if (mInfo.getVisibility() == View.VISIBLE) {
			mInfo.startAnimation(mFadeOut);
			mInfo.setVisibility(View.INVISIBLE);
		}

		dismissBrightnessDialog();
		dismissVolumeDialog();
		dismissProgressDialog();
	}

	// Hides every control except the lock button. hideOverlay then fades the lock button too, so a
	// tap is needed to show it again.
	private void lockScreen() {
		showInfo(R.string.locked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_close);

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

		hideOverlay();
	}

	// mShowing is cleared first, so showOverlay runs its full show branch even while the lock-only
	// overlay is visible.
	private void unlockScreen() {
		showInfo(R.string.unlocked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_open);
		mShowing = false;
		showOverlay();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) private void lockScreenOrientation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			switch (getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
				case Configuration.ORIENTATION_LANDSCAPE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
			}
		}
	}

	private void unlockScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	// Called every second by message 10. Once the position passes mRepeatEnd it seeks back to
	// mRepeatStart; pending message 10 is removed first so the handler's own repost stays the only
	// one.
	private void monitorRepeatEnd() {
		mMediaPlayerHandler.removeMessages(10);
		if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
			seekTo((int) mRepeatStart);
		}
	}

	private void setRepeatSection() {
		// The position in milliseconds at the tap becomes the next marker.
		long currentPosition = player.getCurrentPosition();

		if (mSeekBar != null) {
			// On the setRepeatRange result, REPEAT_START records the start and REPEAT_END the end, and
			// REPEAT_END also starts monitoring. REPEAT_CLEAR clears both to -1; the refusals only toast.
			switch (mSeekBar.setRepeatRange((int) currentPosition)) {
				case RangeSeekBar.REPEAT_INVALID:
					toast(getResources().getString(R.string.toast_invalid_repeat));
					break;

				case RangeSeekBar.REPEAT_TOO_SHORT:
					toast(getResources().getString(R.string.toast_too_short_repeat));
					break;

				case RangeSeekBar.REPEAT_START:
					mRepeatStart = currentPosition;
					mRepeat.setImageResource(R.drawable.ic_repeat_03);
					break;

				case RangeSeekBar.REPEAT_END:
					mRepeatMode = true;
					mRepeatEnd = currentPosition;
					mMediaPlayerHandler.sendEmptyMessage(10);
					mRepeat.setImageResource(R.drawable.ic_repeat_02);
					break;

				case RangeSeekBar.REPEAT_CLEAR:
					mRepeatMode = false;
					mRepeatStart = mRepeatEnd = -1;
					mRepeat.setImageResource(R.drawable.ic_repeat_01);
					break;
			}
		}
	}

	// One listener instance is kept and reused, because abandonAudioFocus must receive the same
	// listener that requested focus.
	private void changeAudioFocus(boolean acquire) {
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

	// Sets subtitle visibility from the subtitle setting, then starts the 500 ms subtitle tick
	// (message 13) right away, replacing any tick already queued.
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

	// The zoom controls animate in only on the first pinch, while isViewScale is still false.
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

	// startTime is in seconds; blank, non-numeric or zero values start at the beginning. Example:
	// "95" gives mPlaySeekPosition 95000.
	private void preparePlayBack(String url, String startTime) {
		long extractStartTime = 0;

		try {
			extractStartTime = Long.parseLong(startTime);
		} catch (NumberFormatException nfe) {
			extractStartTime = 0;
		}

		if (extractStartTime > 0) {
			mPlaySeek = true;
			mPlaySeekPosition = extractStartTime * 1000L;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0;
		}

		setPlayReady(url, mPlaySeekPosition);
	}

	private void startPlayBack() {
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.setPlayWhenReady(true);
		}
	}

	// Shows the spinner and sets mBuffering, which pauses progress updates until the next ready
	// state sends message 9.
	private void seekTo(long time) {
		startLoadingAnimation();
		if (player != null) {
			// If the target lies within the last 10 seconds,
			// move 10 seconds back.
			if (time > (player.getDuration() - 10000) && !mReturnToPopup) {
				time = time - 10000;
			}

			// Example: duration 600000 and target 595000 seek to 585000. mReturnToPopup exempts
			// exactly one seek from this rule.
			mBuffering = true;
			mReturnToPopup = false;

			player.seekTo((int) time);
		}
	}

	// Each move event compares the finger distance with the previous one and changes the scale by
	// 0.08/density. At density 2 that is 0.04 per event, so about 25 events take 100% to 200%.
	private void doResizeScale(MotionEvent event) {

		if (event.getPointerCount() == 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			newDist = (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

			// oldDist is 0 on the first two-finger event, so that event only records a distance.
			if (newDist > 0 && oldDist > 0) {

				if (newDist > oldDist) {
					if (resizeScale < SCALE_MAX) {
						resizeScale = Lib.formatFloat(resizeScale + (0.08f / mScreen.density));
						// A step past 200% shows the limit without resizing the surface.
						if (resizeScale > SCALE_MAX) {
							showInfo("200%", 1000);
							mZoomText.setText("200%");
						} else {
							changeSurfaceScale();
							showInfo((int) (resizeScale * 100) + "%", 1000);
							mZoomText.setText((int) (resizeScale * 100) + "%");
						}
						// Any zoom change enters scaled mode, which turns one-finger drags into
						// panning and blocks seeking.
						isViewScale = true;
					}
				} else {
					if (resizeScale > SCALE_MIN) {
						resizeScale = Lib.formatFloat(resizeScale - (0.08f / mScreen.density));
						if (resizeScale < SCALE_MIN) {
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
			oldDist = newDist;
		}
	}

	// coef is the horizontal drag in pixels. seek is false while dragging (preview only) and true
	// on release.
	private void doSeekTouch(float coef, boolean seek) {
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

		// Only the release seeks, and only for a known positive duration. Example: on a 1920 px
		// wide screen, a 480 px drag to the right moves 80000*480/1920 = 20000 ms.
		if (seek && length > 0) {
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

		// Streams of unknown or zero length show a notice instead of the preview.
		if (length > 0) {
			long jump = target - time;
			showProgressDialog(coef, Lib.millisToStringWithoutHour(target),
				  (jump >= 0 ? "+" : "") + Lib.millisToStringWithoutHour(jump), 100);
		} else
			showInfo(R.string.un_seek_able_stream, 1000);
	}

	// mTouchX and mTouchY hold the down point minus the surface position. Placing the surface at
	// the raw finger position minus them keeps the grab offset while panning.
	private void doPanTouch(MotionEvent motionEvent) {
		float xf = motionEvent.getRawX() - mTouchX;
		float yf = motionEvent.getRawY() - mTouchY;

		surfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		surfaceView.setX(xf);
		surfaceView.setY(yf);
		surfaceView.invalidate();
	}

    // receivers
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    // Music stream volume saved when the restore setting is on; completeDestroy writes it back.
    private int restoreVolume;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    // Computes the surface layout size from the decor size, the video size and mCurrentSize. It
    // returns early while either size is still unknown.
    private void changeSurfaceSize() {
        // get screen size
        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight();
        double dw = screenWidth;
        double dh = screenHeight;

        Configuration configuration = getResources().getConfiguration();
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // When the decor dimensions disagree with the configured orientation, width and height are
        // swapped before use.
        if (screenWidth > screenHeight && isPortrait || screenWidth < screenHeight && !isPortrait) {
            double tmp = dw;
            dw = dh;
            dh = tmp;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        // Example for best fit: screen 1920x1080 (dar 1.78) and video 640x480 (ar 1.33) give dw =
        // 1080*1.33 = 1440, so the surface is 1440x1080. Mode 3 has no case and keeps the full
        // decor size.
        switch (mCurrentSize) {
            case 0:     // best fit
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 1:     // fit horizontal
                dh = dw / ar;
                break;
            case 2:     // fit vertical
                dw = dh * ar;
                break;
            case 4:     // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 5:     // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 6:     // original
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        resizeWidth = dw;
        resizeHeight = dh;

        // The buffer stays at the video's own size; only the view's layout size changes.
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        surfaceView.setLayoutParams(lp);

        lp = surfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        surfaceFrame.setLayoutParams(lp);

        surfaceView.invalidate();
        surfaceFrame.invalidate();
    }

    // Applies resizeScale to the last layout size. Example: 1440x1080 at 1.2 becomes 1728x1296,
    // and the frame switches to match_parent.
    private void changeSurfaceScale() {
        double dw = resizeWidth * resizeScale;
        double dh = resizeHeight * resizeScale;

        surfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        surfaceView.setLayoutParams(lp);
        lp = surfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        surfaceFrame.setLayoutParams(lp);
        surfaceView.invalidate();
        surfaceFrame.invalidate();
    }

    private void startLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.INVISIBLE);
    }

    // Moves the rate by 0.1 within RATE_MIN and mCurrentRateMax. A step outside the range is
    // undone and nothing is applied; for example, at 2.0 with a 2x maximum, +0.1 gives 2.1, which
    // is reverted.
    private void setRateDelta(boolean plus) {
        if (plus) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }
        mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));    // 소수점 1 자리 테스트

        if (!(mCurrentPlayRate >= RATE_MIN && mCurrentRateMax >= mCurrentPlayRate)) {
            if (plus) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
            return;
        }

        try {
            setPlaybackParams(mCurrentPlayRate);
            mRate.setText("X " + String.format("%s", mCurrentPlayRate));
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    private void resetRate() {
        try {
            mCurrentPlayRate = 1.0f;
            setPlaybackParams(mCurrentPlayRate);
            mRate.setText("X 1.0");
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    // Attaches the route callback on resume and detaches it on pause. Does nothing before Jelly
    // Bean MR1.
    private void mediaRouterAddCallback(boolean addFlag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter != null) {
            if (addFlag)
                mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            else
                mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    // Watches connectivity only when mobile data is not allowed and the contents are streamed. It
    // registers at most once until stopNetworkStateReceiver runs.
    private void startNetworkStateReceiver() {
        if (netStateReceiver != null)
            return;

        // 인터넷 사용 허락할 경우 네트워크 감지 안하도록
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;

        if (isDownloadPlay())
            return;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    // Applies the same setting and download checks as startNetworkStateReceiver before
    // unregistering.
    private void stopNetworkStateReceiver() {
        // 인터넷 사용 허락할 경우 네트워크 감지 안하도록
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;

        if (isDownloadPlay())
            return;

        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    // High-priority filter for headset plug and noisy-audio broadcasts, skipped when headset
    // detection is off.
    private void startHeadsetStateReceiver() {
        if (headsetReceiver != null)
            return;

        // 설정에서 끄도록 되어 있으면 감지안함
        if (!ConfigurationManager.getHeadsetDetect(getApplicationContext()))
            return;

        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        headsetReceiver = new HeadsetStateReceiver();
        registerReceiver(headsetReceiver, filter);
    }

    private void stopHeadsetStateReceiver() {
        // 설정에서 끄도록 되어 있으면 해제안함
        if (!ConfigurationManager.getHeadsetDetect(getApplicationContext()))
            return;

        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    // Registers for two HDMI broadcast actions unless miracast is allowed.
    private void startHDMIReceiver() {
        if (hdmiReceiver != null)
            return;

        // 미라캐스트를 허락한 경우엔 감지안함
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
        hdmiReceiver = new HDMIPluggedReceiver();
        registerReceiver(hdmiReceiver, filter);
    }

    private void stopHDMIReceiver() {
        // 미라캐스트를 허락한 경우엔 해제안함
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    // Checks the current live video route once and then watches for route changes. Any
    // presentation display stops playback and shows dialog 12. An existing router and callback
    // make this a no-op.
    private void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter != null && mMediaRouterCallback != null)
            return;

        // 미라캐스트를 허락한 경우엔 여기서 안타도록
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (route.getPresentationDisplay() != null) {
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);

                dialogMiracastDetect();
            }
        }

        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                if (info.getPresentationDisplay() != null) {
                    if (player != null && player.getPlayWhenReady())
                        player.stop(true);

                    dialogMiracastDetect();
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return;

        if (mMediaRouter == null || mMediaRouterCallback == null)
            return;

        // 미라캐스트를 허락한 경우엔 여기서 안타도록
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()))
            return;

        if (mMediaRouter != null)
            mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    private void getHardwareSettings() {
        // 하드웨어 세팅 저장여부
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()))
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void restoreHardwareSettings() {
        // 하드웨어 세팅을 저장한 경우에만 복구하도록
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()))
            if (mAudioManager != null)
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
    }

    // Stores duration and position in seconds in the shared data and records them as the latest
    // played contents.
    private void saveLatestInfo(long totalTime, long currentTime) {
        if (data == null)
            return;

        data.durationTime = Long.toString(totalTime / 1000);
        data.playCurTime = Long.toString(currentTime / 1000);
        db.addLatestInfo(data);
    }

    // Joins the bookmark times, in seconds, with commas and skips null and blank entries. Example:
    // times 12, blank and 95 give "12,95".
    private String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkData bookmark : data.arrayListBookmark) {
            if (bookmark == null)
                continue;

            if (!StringUtil.isNotBlank(bookmark.startTime))
                continue;

            if (sb.length() > 0)
                sb.append(",");
            try {
                sb.append(bookmark.startTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    // Builds the DRM check URL and returns null without data, a user ID or a DRM URL. Query fields
    // are joined with "&" when drmURL already holds a "?". drmID is UTF-8 encoded and extInfo
    // EUC-KR encoded, and each falls back to its raw text if the charset is unsupported.
    private String makeDRMURL(ZonePlayerData data) {
        String ret = null;
        if (data == null)
            return ret;

        if (!StringUtil.isNotBlank(data.userID))
            return ret;

        if (!StringUtil.isNotBlank(data.drmURL))
            return ret;
        String additionalQuery = "?";
        if (data.drmURL.contains("?"))
            additionalQuery = "&";

        String drmId = "";
        if (StringUtil.isNotBlank(data.drmID))
            try {
                drmId = URLEncoder.encode(data.drmID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                drmId = data.drmID;
            }

        String extId = "";
        if (StringUtil.isNotBlank(data.extInfo)) {
            try {
                extId = URLEncoder.encode(data.extInfo, "EUC-KR");
            } catch (UnsupportedEncodingException e) {
                extId = data.extInfo;
            }
        }

        StringBuilder sb = new StringBuilder()
                .append(data.drmURL)
                .append(additionalQuery)
                .append("siteid").append("=").append(data.siteID)
                .append("&")
                .append("drmauthid").append("=").append(drmId)
                .append("&")
                .append("userid").append("=").append(data.userID)
                .append("&")
                .append("extinfo").append("=").append(extId)
                .append("&")
                .append("deviceinfo").append("=").append(Lib.getAndroidID(getApplicationContext()))
                .append("&")
                .append("devicemodel").append("=").append(Lib.getModelName())
                .append("&")
                .append("os").append("=").append("android")
                .append("&")
                .append("status").append("=").append("1")
                .append("&")
                .append("mode").append("=").append(mLocalPlay ? "DRM" : "STREAMING");
        ret = sb.toString();

        return ret;
    }

    // Plain-text auth reply: "0", ignoring surrounding whitespace, shows a failure toast and
    // finishes. Any other text is accepted.
    private void parseAuthPlainResponse(String response) {
        if (response == null)
            return;
        if (response.trim().equals("0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });

            finishActivity();
        }
    }

    // JSON auth reply: a missing code counts as "1" and is accepted. Only code "0" ends playback,
    // with the server message or a default text.
    private void parseAuthResponse(JSONObject obj) {
        if (obj == null)
            return;

        try {
            String code = "1";
            String msg = getResources().getString(R.string.toast_fail_auth_user);

            if (obj.has("code"))
                code = obj.getString("code");
            if (obj.has("message"))
                msg = obj.getString("message");

            if (StringUtil.equals(code, "0")) {
                final String toastMsg = msg;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(toastMsg);
                    }
                });

                finishActivity();
            }
        } catch (JSONException e) {
            Lib.log("auth response json fail: " + obj.toString());
        }
    }

    // Only the exact text "0" counts as a refusal.
    private void parseDRMPlainResponse(String response) {
        // 0 이면 DRM 허락 안됨
        if (StringUtil.equals(response, "0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    // Code "0" stops the player and shows dialog 21 with the server message, or with the default
    // DRM text when none is given.
    private void parseDRMResponse(JSONObject obj) {
        if (obj == null)
            return;

        try {
            String code = null;
            String msg = null;

            if (obj.has("code"))
                code = obj.getString("code");
            if (obj.has("message"))
                msg = obj.getString("message");

            if (StringUtil.equals(code, "0")) {
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);
                dialogDRMError(msg);
            }
        } catch (JSONException e) {
            // ignored
        }
    }

    // True only for JSON whose code is "1"; blank or malformed replies give false.
    private boolean parseLMSResponse(String response) {
        if (StringUtil.isNotBlank(response)) {
            try {
                JSONObject obj = new JSONObject(response);
                String code = null;
                if (obj.has("code"))
                    code = obj.getString("code");
                return StringUtil.equals(code, "1");
            } catch (JSONException js) {
                return false;
            }
        }
        return false;
    }

    // Writes progress in seconds for downloaded contents that have a file ID. Callers pass study
    // seconds as maxTime and the max-time position as saveTime, and saveTime is written only in
    // max-time mode. studyRate is the percent watched; for example, 300 of 1200 gives 25.
    private void saveLMSInfoToLocalDB(long totalTime, long currentTime, long maxTime, long saveTime) {
        if (!mLocalPlay)
            return;

        if (!StringUtil.isNotBlank(data.fileID))
            return;

        // A totalTime of 0 makes the float division give Infinity, or NaN when currentTime is also
        // 0; the int cast turns these into Integer.MAX_VALUE or 0.
        int studyRate = (int) ((float) currentTime / (float) totalTime * 100);

        if (mUseMaxTime)
            db.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(maxTime), Long.toString(saveTime), studyRate);
        else
            db.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(maxTime), null, studyRate);
    }


    // Timers for study seconds, the one-shot DRM check, the periodic LMS report and capture
    // detection; each runs on its own thread.
    private Timer timerTimes;

    private Timer timerDRM;

    private Timer timerLMS;

    private NetworkManager authMgr;

    private Timer timerDetectCapture;

    // Set once dialog 26 has been shown. DetectCaptureTask then cancels its own timer.
    private boolean isViewCaptureAlert;

    // Set once dialog 12 has been shown. It also stops message 5 from starting the timers.
    private boolean isViewMiracastAlert;



    // Every 3 seconds, checks whether any listed remote-control or mirroring process is running.
    // On a match it pauses and shows dialog 26 on the main thread.
    private class DetectCaptureTask extends TimerTask {

        private final String[] detectProcess = new String[]{
                "com.rsupport",                  //요다쏘 원격제어
                "com.ahranta.android.scrd.m",    //SKT 스마트기기 원격제어
                "com.samsung.smartviewad",       //A/D 버젼 미러링  : smartView 파일 주고 받기, 출력, 스마트 윈도우(앱실행)
                "com.samsung.smartview"          //미러링, 리모컨, 파일 주고 받기, 출력
        };

        @Override
        public void run() {
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }

            for (String process : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), process)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    // Called on pause and at the end of play. It needs a live player because it reads the duration
    // and position first. It saves the pause position and rate, sends one final LMS report in the
    // given mode, records the latest info, then cancels every timer and releases the wake lock.
    private void stopAllTimerScheduler(String mode) {
        final long totalTime = player.getDuration(); //milliseconds
        final long currentPosition = player.getCurrentPosition(); //milliseconds

        // Stored in seconds; InitializeAsyncTask's resume path seeks back to this position.
        ConfigurationManager.setPauseProgress(getApplicationContext(), currentPosition / 1000);
        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);

        startSingleLMSSend(mode, totalTime, currentPosition);
        saveLatestInfo(totalTime, currentPosition);

        stopLMSSend();
        stopAuth();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();
        if (null != wakeLock) {
            wakeLock.release();
        }
    }

    // Starts only when capture is not allowed and no timer is running; the first check runs after
    // 3 seconds.
    private void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
            return;
        }

        if (null == timerDetectCapture) {
            timerDetectCapture = new Timer();

            long delay = 3000L;
            long period = 3000L;
            timerDetectCapture.schedule(new DetectCaptureTask(), delay, period);
        }
    }

    private void stopDetectCaptureTimer() {
        if (null != timerDetectCapture) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    // Runs every second on the Timer thread. Only flags are read there; the player read is posted
    // to the main thread.
    private class TimesTimerTask extends TimerTask {

        @Override
        public void run() {

            if (mPlaying) {
                if (!mFinished) {
                    if (!mPaused) {
                        mStudyTime++;
                    }
                }
            }
            // mMaxTime only grows. It holds the furthest position reached, in milliseconds, which
            // bounds forward seeks.
            if (mUseMaxTime) {
                if (!mFinished) {
                    if (!mPaused) {
                        // The player is asked on its own (main) thread, not on this Timer's.
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (player == null) return;
                                final int currPos = (int) player.getCurrentPosition();
                                if (currPos > mMaxTime) {
                                    mMaxTime = currPos;
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    // Also sets mPlaying, so the first tick one second later already counts.
    private void startStudyTimer() {
        mPlaying = true;
        if (null == timerTimes) {
            timerTimes = new Timer();

            long delay = 1000L;
            long period = 1000L;
            timerTimes.schedule(new TimesTimerTask(), delay, period);
        }
    }

    private void stopStudyTimer() {
        if (null != timerTimes) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    // delay and period are in seconds. A period of 0 turns reporting off and anything under 10 is
    // raised to 10; for example, lmsTime "5" reports first after 5 seconds and then every 10
    // seconds. Any running LMS timer is replaced.
    private void startLMSSend(long delay, long period) {
        if (period == 0) {
            return;
        }
        if (null != timerLMS) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();
        if (period < 10) {
            period = 10;
        }
        timerLMS.schedule(new LMSTimerTask2(), delay * 1000, period * 1000);
    }

    private void stopLMSSend() {
        if (null != timerLMS) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    // Schedules one DRMTimerTask one second later on a new timer.
    private void startDRMSend(long delay, long period) {
        timerDRM = new Timer();
        timerDRM.schedule(new DRMTimerTask(), 1000);
    }

    private void stopDRMSend() {
        if (null != timerDRM) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    // Final report for this playback, sent at most once until loadInitializer or
    // PlayContentsAsyncTask clears mLastLMSSend. isPlay is read here on the calling thread; the
    // local database write and the HTTP calls run on a new thread.
    private void startSingleLMSSend(final String mode, final long totalTime, final long currentPosition) {
        if (mLastLMSSend)
            return;

        // check logging capability
        if (null == data) {
            return;
        }

        mLastLMSSend = true;

        final String isPlay = player.getPlayWhenReady() ? "1" : "0";

        new Thread(new Runnable() {
            @Override
            public void run() {

                saveLMSInfoToLocalDB(totalTime / 1000,
                        currentPosition / 1000,
                        mStudyTime,
                        mMaxTime / 1000);
                // Without an LMS URL only the local write happens.
                if (data == null || StringUtil.isBlank(data.lmsURL)) {
                    return;
                }

                // send to LMS

                final HashMap<String, String> params = new HashMap<>();

                try {
                    params.put("mode", mode);
                    params.put("SiteID", data.siteID);
                    params.put("UserID", data.userID);
                    params.put("PID", data.pID);
                    params.put("duration", String.valueOf(totalTime / 1000));
                    params.put("isplay", isPlay);
                    params.put("PlayCurTime", String.valueOf(currentPosition / 1000));
                    params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                    params.put("StudyTime", String.valueOf(mStudyTime));
                    params.put("BookmarkList", makeBookmarkList());
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));

                    params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                    // betweenTime is the study seconds since the last report; previousStudyTime
                    // then moves up to the current value.
                    params.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));

                    previousStudyTime = mStudyTime;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int compareValue = 0;
                try {
                    compareValue = Integer.parseInt(data.lmsTime);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // For an LMS interval over 30 seconds, up to five attempts one second apart stop
                // at the first body containing "1". Shorter intervals send once.
                if (compareValue > 30) {
                    // retry up to 5 times until the server answers "1"
                    for (int i = 0; i < 5; i++) {
                        SimpleHttpResponse res = HttpUtility.getInstance().get(data.lmsURL, null, params);
                        if (res != null && null != res.getHttpResponseBody()) {
                            final String body = new String(res.getHttpResponseBody());

                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.log(params.toString() + "\nresponse: " + body);
                                        Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + body);
                                    }
                                });
                            }

                            if (StringUtil.contains(body, "1")) {
                                break;
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    SimpleHttpResponse res = HttpUtility.getInstance().get(data.lmsURL, null, params);
                    if (res != null && null != res.getHttpResponseBody()) {
                        final String body = new String(res.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log(params.toString() + "\nresponse: " + body);
                                    Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + body);
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    // NetworkManager runs the periodic authorization and reports back through onAuthorization.
    private void startAuth(String authURL, String siteID, String userID, String pID, String deviceID, String mrl, long currentTime, long totalTime) {
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(authURL, siteID, userID, pID, deviceID, mrl, this, currentTime, totalTime);
    }

    // Stops the periodic check and tells the server the session ended, using the shared data's
    // fields.
    private void stopAuth() {
        if (null != authMgr) {
            authMgr.stopAuth();
            authMgr.sendAuthEnd(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    // Last PlayerDialog shown; each dialog method replaces it.
    private PlayerDialog dialog;

    // Each dialog method returns while finishing. Results arrive in onDialog under the dialog's
    // id.
    private void dialogFinishDialog() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }
    // Dialog 5 with the formatted resume time; result 1 continues from data.playCurTime.
    private void dialogPlayContinue(String localProgressTime) {
        if (isFinishing()) return;

        isViewDialog = true;
        dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), localProgressTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int result) {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(4, result, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int result, String msg) {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(4, result, msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkWarning() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    // Shown once per alert; onDialog id 7 clears mNetworkChangeAlert again.
    private void dialogNetworkChangeAlert() {
        if (isFinishing()) return;

        if (!mNetworkChangeAlert) {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    private void dialogMediaError() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    // Shown at most once per activity instance, because isViewMiracastAlert is only ever set to
    // true.
    private void dialogMiracastDetect() {
        if (isViewMiracastAlert) return;
        if (isFinishing()) return;

        pausePlay();
        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewMiracastAlert = true;
    }

    // Shown at most once per activity instance, because isViewCaptureAlert is only ever set to
    // true.
    private void dialogCaptureDetect() {
        if (isViewCaptureAlert) return;
        if (isFinishing()) return;

        pausePlay();
        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        isViewCaptureAlert = true;
    }

    // Pauses, shows dialog 21 with the server message or the default DRM text, and cancels the DRM
    // timer. onDialog then closes the activity.
    private void dialogDRMError(String msg) {
        if (isFinishing()) return;

        pausePlay();
        if (StringUtil.isNotBlank(msg))
            dialog = PlayerDialog.getInstance(21, 0, msg, this);
        else
            dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        stopDRMSend();
    }

    // Reports "end" and stops the timers even when finishing, then shows dialog 3 once.
    private void dialogEndReached() {
        stopAllTimerScheduler("end");

        if (isFinishing()) return;

        if (!mPlayCompleteDialog) {
            dialog = PlayerDialog.getInstance(3, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mPlayCompleteDialog = true;
        }
    }

    private void dialogUpdateAlert() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogOverlayPermission() {
        if (isFinishing()) return;

        dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogDecoderSetting() {
        if (isFinishing()) return;

        SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener).show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    // Pauses and shows dialog 43 with the server text or a default text; any result closes the
    // activity.
    void dialogUseTimeLimit(String msg) {
        if (isFinishing()) return;
        pausePlay();

        if (StringUtil.isBlank(msg))
            msg = getString(R.string.dialog_use_time_limit);

        dialog = PlayerDialog.getInstance(43, -1, msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogSkipSetting() {
        if (isFinishing()) return;

        EditTextDialog.getInstance(2, mSkipSettingListener).show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private void dialogRotationSetting() {
        if (isFinishing()) return;

        SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener).show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    // 0 follows the sensor freely, 1 keeps landscape and 2 keeps portrait, each allowing the
    // sensor to flip it. Other values change nothing.
    private void setRotation(int rotation) {
        switch (rotation)
        {
            case 0: { //기기의 방향대로
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;

            }
            case 1: { //가로화면
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            }
            case 2: { //세로화면
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            }
        }
    }

    // Rebuilds the visible bookmark list from the data bookmarks; the index list is not used here.
    private void initList(ArrayList<BookmarkData> bookmarks, ArrayList<IndexData> indexes) {
        mBookmarkSimpleList.clear();
        if (bookmarks.size() > 0) {
            for (BookmarkData bookmarkData : bookmarks) {
                try {
                    mBookmarkSimpleList.add(bookmarkData);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Adds the current second as a bookmark, up to 20 of them; when add returns false, only the
    // already-bookmarked toast shows. Downloaded playback also stores the bookmark under the
    // numeric file ID.
    private void addBookmark() {
        if (mBookmarkSimpleList.size() == 20) {
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }
        long position = player.getCurrentPosition();

        BookmarkData bookmark = new BookmarkData();
        bookmark.title = getResources().getString(R.string.bookmark);
        bookmark.startTime = Long.toString(position / 1000);
        bookmark.flag = "1";

        if (mBookmarkSimpleList.add(bookmark)) {
            if (data != null) {
                data.arrayListBookmark.add(bookmark);
            }
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            if (mLocalPlay) {
                try {
                    db.addBookmarkData(Integer.parseInt(data.fileID), bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    // Removes by object from both lists and, for downloaded playback, from the database.
    private void deleteBookmark(int index, BookmarkData bookmark) {
        if (data != null) {
            data.arrayListBookmark.remove(bookmark);
        }
        mBookmarkSimpleList.remove(bookmark);
        if (mLocalPlay) {
            try {
                db.deleteBookmarkData(Integer.parseInt(data.fileID), bookmark);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        mBookmarkAdapter.notifyDataSetChanged();
    }

    private void toggleShowMoreMenu() {
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }


    protected ImageView mDialogBrightnessImageView;
    protected TextView mDialogBrightnessTextView;
    protected ProgressBar mDialogBrightnessProgressBar;

    protected ImageView mDialogVolumeImageView;
    protected TextView mDialogVolumeTextView;
    protected ProgressBar mDialogVolumeProgressBar;

    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogIcon;

    protected Dialog mBrightnessDialog;
    protected Dialog mVolumeDialog;
    protected Dialog mProgressDialog;

    private Timer mTimerRateTime;

    private Toast mToast;

    MediaSource mediaSource;

    private void toggleShowBookmarkPopup() {
        if (mPwBookmark != null) {
            if (mPwBookmark.isShowing()) {
                mPwBookmark.dismiss();
            } else {
                mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
            }
        }
    }

    // Does nothing when already playing. The posted block also hides the spinner.
    private void resumePlay() {
        if (player != null && !player.getPlayWhenReady()) {
            mPlaying = true;
            player.setPlayWhenReady(true);

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopLoadingAnimation();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                }
            });
        }
    }
    // Does nothing when already paused.
    private void pausePlay() {
        if (player == null)
            return;

        if (player.getPlayWhenReady()) {
            mPlaying = false;
            player.setPlayWhenReady(false);

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                }
            });
        }
    }

    // Moves back mSkipTime seconds, clamped at 0. Example with a 10-second skip: 25000 ms becomes
    // 15000, and 4000 ms becomes 0.
    private void fastRewind() {
        long position = (int)(player.getCurrentPosition() - (mSkipTime * 1000));
        if (position < 0)
            position = 0;
        seekTo(position);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(position));
    }

    // Moves ahead mSkipTime seconds. In max-time mode, a target past mMaxTime seeks to mMaxTime
    // instead. seekTo may then pull targets in the last 10 seconds back by 10 seconds.
    private void fastForward() {
        long position = (int)(player.getCurrentPosition() + (mSkipTime * 1000));
        if (mUseMaxTime) {
            if (position > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            }
            else {
                seekTo(position);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(position));
            }
        }
        else {
            seekTo(position);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(position));
        }
    }

    // Finishes, then opens the store page built from url_play_store plus the package name.
    private void updateStore() {
        finishActivity();
        // 구글 마켓으로 이동
        String marketUrl = getResources().getString(R.string.url_play_store)+getPackageName();
        Uri marketUri = Uri.parse(marketUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        startActivity(intent);
    }

    // Converts progress seconds to milliseconds. A non-numeric value still turns max-time mode on,
    // with a limit of 0.
    private void setMaxTime(String time) {
        mUseMaxTime = true;
        try {
            mMaxTime = Long.parseLong(time) * 1000;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() { mUseMaxTime = false; }

    // Cancels the previous toast, so quick messages replace each other instead of queuing.
    private void toast(String message) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    // Prepares a progressive source and plays at once from the start, then reloads the subtitles.
    private void setPlayReady(String mrl) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);

        this.mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mrl));
        player.prepare(this.mediaSource);
        player.setPlayWhenReady(true);

        setSubtitlesBundles2();
    }

    // 재생 속도를 적용하고 지정 위치(ms)로 이동한 뒤, 일시 정지 상태였다면 멈춘 채로 둔다
    private void setPlayReady(String mrl, long seekTo) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "zoneplayer"), bandwidthMeter);

        this.mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mrl));
        player.prepare(this.mediaSource);

        mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));

        if (mCurrentPlayRate != 1.0f) {
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // seekTo is in milliseconds. A positive value seeks before playback starts, and on a
        // resume after pause the player is left stopped with the play icon shown.
        if (seekTo > 0) {
            player.seekTo(seekTo);
            if (!mPaused) {
                player.setPlayWhenReady(true);
            }
            else {
                stopLoadingAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_play);
                }
            }
        }
        else {
            player.setPlayWhenReady(true);
        }
        // Cleared after use, so it only affects this first prepare after a resume.
        mPaused = false;

        setSubtitlesBundles2();
    }

    // Percent-encodes every character outside the listed set. A "%20" already in the URL is kept,
    // while a space becomes "%20".
    public String parseEncodedURL(String url) {
        return Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
    }

    private int getNormalTime() {
        return (int)data.mNormalTime;
    }

    private int getRateTime() {
        return (int)data.mRateTime;
    }

    // Opens this package's overlay permission screen with request code 9999.
    public void showOverlayPermissionWindow() {
        // 오버레이 퍼미션(동의) 얻기
        startActivityForResult(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())), 9999);
    }

    // Restarts the 400 ms rate accounting from now.
    private void startRateTimer() {
        stopRateTimer();

        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
        }
    }

    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    // limitUseTime is in minutes and is compared with study seconds, so a 30-minute limit is
    // exceeded at 1801 seconds (30.02). A value of 0 or less turns the limit off.
    boolean isUseTimeLimit() {
        return (data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60.0f);
    }

    public void setSubtitlesBundles2() {
        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Resolution text for the More sheet, such as "1280 x 720"; it needs a known video format.
    private String getMediaInfo() {
        return String.valueOf(player.getVideoFormat().width) + " x " + player.getVideoFormat().height;
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }

    // Background step for the next contents: sets the title and source URL, checks the required
    // version (which shows dialog 8 and stops), and seeds the study time and max-time mode.
    private void setZonePlayerData() {
        if (data != null) {
            mLocalPlay = isDownloadPlay();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StringUtil.isNotBlank(data.playTitle)) {
                        mTitle.setText(data.playTitle);
                    }
                }
            });

            mCurrentSourceURL = parseEncodedURL(data.mrl);

            if (StringUtil.isNotBlank(data.reqVersion)) {
                if (Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                    dialogUpdateAlert();
                    return;
                }
            }

            long studytime = 0;
            if (StringUtil.isNotBlank(data.studyTime)) {
                try {
                    studytime = Long.parseLong(data.studyTime);
                } catch (NumberFormatException e) {
                    studytime = 0;
                }
            }
            mStudyTime = studytime;

            if (StringUtil.isNotBlank(data.progressTime)) {
                setMaxTime(data.progressTime);
            }
            else {
                notUseMaxTime();
            }
        }
    }

    // Asks whether to continue when a nonzero start second is stored; otherwise starts at 0.
    private void postSetZonePlayerData() {
        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
            long millis = 0;
            try {
                millis = Long.parseLong(data.playCurTime);
            } catch (NumberFormatException e) {
                millis = 0;
            }
            millis = millis * 1000;
            dialogPlayContinue(Lib.millisToString(millis));
        }
        else {
            preparePlayBack(mCurrentSourceURL, String.valueOf(0));
        }
    }

    // Inflates one reusable dialog on first use. brightness is a clamped percent, and duration is
    // how long until message 4 hides the dialog.
    private void showBrightnessDialog(int brightness, int duration) {
        if (mBrightnessDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = view.findViewById(R.id.brightness_image_tip);
            mDialogBrightnessTextView = view.findViewById(R.id.tv_brightness);
            mDialogBrightnessProgressBar = view.findViewById(R.id.brightness_progressbar);
            mBrightnessDialog = createDialogWithView(view);
        }
        if (!mBrightnessDialog.isShowing())
            mBrightnessDialog.show();
        if (brightness > 100)
            brightness = 100;
        else if (brightness < 0)
            brightness = 0;
        mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
        mDialogBrightnessTextView.setText(brightness + "%");
        mDialogBrightnessProgressBar.setProgress(brightness);
        // message 4 hides the gesture dialogs
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null)
            mBrightnessDialog.dismiss();
    }

    private void showVolumeDialog(int volume, int duration) {
        if (mVolumeDialog == null) {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = view.findViewById(R.id.volume_image_tip);
            mDialogVolumeTextView = view.findViewById(R.id.tv_volume);
            mDialogVolumeProgressBar = view.findViewById(R.id.volume_progressbar);
            mVolumeDialog = createDialogWithView(view);
        }
        if (!mVolumeDialog.isShowing())
            mVolumeDialog.show();
        // The icon switches to muted at 0 or below, before clamping.
        if (volume <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }
        if (volume > 100)
            volume = 100;
        else if (volume < 0)
            volume = 0;
        mDialogVolumeTextView.setText(volume + "%");
        mDialogVolumeProgressBar.setProgress(volume);
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null)
            mVolumeDialog.dismiss();
    }

    // The sign of delta picks the forward or rewind icon; target and jump arrive already
    // formatted.
    private void showProgressDialog(float delta, String target, String jump, int duration) {
        if (mProgressDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = view.findViewById(R.id.tv_current);
            mDialogSeekTime = view.findViewById(R.id.tv_seek);
            mDialogIcon = view.findViewById(R.id.duration_image_tip);
            mProgressDialog = createDialogWithView(view);
        }
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
        mDialogSeekTime.setText(jump);
        mDialogCurrentTime.setText(target);
        if (delta > 0F)
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        else
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);

        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    // Not focusable or touchable, so touches keep reaching the player layout while a gesture
    // dialog is up.
    public Dialog createDialogWithView(View view){
        Dialog dialog = new Dialog(this, R.style.dialog_control);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = Gravity.CENTER;
        window.setAttributes(attrs);
        return dialog;
    }

    public void onRateUp(View v) {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown(View v) {
        setRateDelta(false);
        showOverlay();
    }

    // Toggles between landscape (1) and portrait (2); free mode 0 goes to landscape.
    public void onRotate(View v) {
        int rotation = ConfigurationManager.getRotation(getApplicationContext());

        if (rotation == 0 ||
                rotation  == 2)
            rotation = 1;
        else
            rotation = 2;

        ConfigurationManager.setRotation(getApplicationContext(), rotation);

        setRotation(rotation);
    }

    // From Nougat, speeds above 1.0 are lowered by 0.0000001 before being set. Failures are only
    // logged.
    private void setPlaybackParams(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && speed > 1.0f)
            speed = speed - 0.0000001f;

        try {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Consumes touches that reach the activity itself.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    // Next contents fetched by RequestContentsAsyncTask; PlayContentsAsyncTask copies it into
    // data.
    private ZonePlayerData tempData;

    /**
     * Reads the launch intent in the background, then on the UI thread either asks whether to
     * continue or starts playback, unless doInBackground returned "update" for the forced update
     * dialog. The first step depends on the intent action and on mPaused.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPaused)
                startLoadingAnimation();
            // The saved rate is normalized through Lib.formatRateString and applied later in
            // setPlayReady.
            mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
            mCurrentPlayRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
            // Cleared so that the background step or the resume path sets it fresh.
            mCurrentSourceURL = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Returns when parsing gave no data, when an update is required ("update"), or when
            // the activity is already destroyed.
            if (data == null || result != null || isDestroyed())
                return;
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) { // 재생

                if (!mPaused) {
                    // 재생위치
                    if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                        long playCurTime = 0;
                        try {
                            playCurTime = Long.parseLong(data.playCurTime);
                        } catch (NumberFormatException e) {
                        }
                        dialogPlayContinue(Lib.millisToString(playCurTime * 1000L));

                    } else {
                        preparePlayBack(mCurrentSourceURL, "0");
                    }
                } else {
                    if (data != null) {
                        mCurrentSourceURL = data.mrl;
                        // Resume after onPause, from the seconds that stopAllTimerScheduler saved.
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                }

            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Waits one second before reading the intent.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) { // 재생

                if (!mPaused) {

                    data = initData();
                    if (data == null) {

                        return null;
                    }

                    mLocalPlay = isDownloadPlay();


                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (StringUtil.isNotBlank(data.playTitle))
                                mTitle.setText(data.playTitle);
                            if (StringUtil.equals(data.bookmarkOff, "1")) {
                                mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                    // Only the ACTION_VIEW path encodes the URL. The popup-return path uses
                    // data.mrl unchanged.
                    mCurrentSourceURL = parseEncodedURL(data.mrl);

                    // 최소요구버전 확인
                    if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                        // The "update" result keeps onPostExecute from starting playback.
                        dialogUpdateAlert(); // 강제 업데이트
                        return "update";
                    }

                    // 학습완료 기준시간
                    if (StringUtil.isNotBlank(data.studyTime)) {
                        try {
                            mStudyTime = Long.parseLong(data.studyTime);
                        } catch (NumberFormatException e) {
                            mStudyTime = 0;
                        }
                    } else {
                        mStudyTime = 0;
                    }

                    if (StringUtil.isNotBlank(data.progressTime)) {
                        setMaxTime(data.progressTime);
                    } else {
                        notUseMaxTime();
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                if (data == null)
                    return null;

                // Exempts the first seek from seekTo's last-10-seconds rule.
                mReturnToPopup = true;

                mLocalPlay = isDownloadPlay();

                if (StringUtil.isNotBlank(data.playTitle)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTitle.setText(data.playTitle);
                        }
                    });
                }

                mCurrentSourceURL = data.mrl;

                // 학습완료 기준시간
                if (StringUtil.isNotBlank(data.studyTime)) {
                    try {
                        mStudyTime = Long.parseLong(data.studyTime);
                    } catch (NumberFormatException e) {
                        mStudyTime = 0;
                    }
                } else {
                    mStudyTime = 0;
                }

                if (StringUtil.isNotBlank(data.progressTime)) {
                    setMaxTime(data.progressTime);
                } else {
                    notUseMaxTime();
                }
            }

            return null;
        }
    }

    // SMI engine callbacks. Initialization passes files with or without a charset, and onPrepared
    // with result 0 fills the language list and starts the subtitle tick.
    private class PlayerMediaTimeProvider implements MediaTimeProvider {

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String path, String charset, String lang) {
            if (StringUtil.isNotBlank(charset)) {
                listener.initialize(path, charset, lang);
            } else {
                listener.initialize(path, lang);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener,
                                   ArrayList<SubtitlesData> arrayList) {
            if (listener != null) {
                listener.initialize(arrayList);
            }
        }

        @Override
        public void onPrepared(int result) {
            if (result == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
            if (result == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ArrayList<String> temp = new ArrayList<String>();
                        for (int i = 0; i < parsedData.size(); i++) {
                            temp.add(parsedData.get(i).subtitlesTitle);
                        }
                        mSubtitlesAdapter.setSubtitlesList(temp);
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        /**
         * The cue text is rendered as HTML into the subtitle view.
         */
        @Override
        public void onData(SmiData data) {
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }

        @Override
        public long getCurrentTimeUs(boolean lowPrecision, boolean max) throws IllegalStateException {
            return 0;
        }

    }

    // Same role for the newer track engine, which receives a context at initialization and can be
    // stopped through cancelNotifications.
    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> arrayList) {
            if (listener != null) {
                listener.initialize(getApplicationContext(), arrayList);
            }
        }

        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
            if (listener != null)
                listener.onStop();
        }

        @Override
        public void onPrepared(int result, final ArrayList<String> languages) {
            if (result == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> temp = new ArrayList<String>();
                        temp.addAll(languages);
                        mSubtitlesAdapter.setSubtitlesList(temp);
                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue cue) {
            mSubtitlesView.setText(Html.fromHtml(cue.getText()));
        }
    }

    // Fetches the next contents from infoURL and keeps the result in tempData. It shows dialog 3
    // once, with 1 when contents were found and 0 when not.
    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... params) {
            IntentDataParser parser = new IntentDataParser(getApplicationContext());
            return parser.parseRequestContents(infoURL, data.siteID, data.userID, data.pID, data.extInfo);
        }

        @Override
        protected void onPostExecute(ZonePlayerData result) {
            super.onPostExecute(result);

            if (result != null) {
                tempData = result;
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, ExoPlayer2Activity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, ExoPlayer2Activity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }
    }

    // Switches to tempData: resets state on the main thread, loads the fields in the background,
    // then offers to resume or starts playback.
    private class PlayContentsAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            data = tempData;

            initVariables();

            mLastLMSSend = false;
            startLoadingAnimation();

            if (player != null)
                player.stop();

            if (mSeekBar != null)
                mSeekBar.resetSelectedValues();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Here locality is judged from the URL form, unlike the launch path, which uses the
            // intent host.
            mLocalPlay = isLocalData(data.mrl);
            setZonePlayerData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // setZonePlayerData has shown the forced update instead.
            if (Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion))
                return;
            postSetZonePlayerData();
        }
    }

    // Clears the subtitle text, builds the list of usable subtitles in the background, and hands
    // it to the selected engine.
    private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mAsyncTaskHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mSubtitlesView != null)
                        mSubtitlesView.setText("");
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<SubtitlesData> temp = new ArrayList<SubtitlesData>();
            int id = 0;
            // Downloaded playback keeps the entries that have a local path. IDs are renumbered 0,
            // 1, 2 over the kept entries only.
            if (mLocalPlay) {// 이러닝 재생
                for (SubtitlesData subtitles : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(subtitles.subtitlesPath)) {
                        subtitles.subtitlesID = id;

                        temp.add(subtitles);

                        id++;
                    }
                }
            } else { // 브라우져 재생
                for (SubtitlesData subtitles : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(subtitles.subtitlesURL)) {
                        // Streamed playback downloads each URL into a cache file. Only status 0
                        // keeps the entry, with its path set to the cache file.
                        File cacheFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subtitles.subtitlesURL);
                        int statusCode = mSubtitlesFileMgr.getSubtitlesFile(subtitles.subtitlesURL, cacheFile);
                        if (statusCode == 0) {
                            subtitles.subtitlesID = id;
                            subtitles.subtitlesPath = cacheFile.getAbsolutePath();

                            temp.add(subtitles);

                            id++;
                        }
                    }
                }
            }
            // The shared list is replaced in place, so data holds only usable subtitles.
            data.arrayListSubtitles.clear();

            data.arrayListSubtitles.addAll(temp);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With no usable subtitles the CC button is hidden and subtitles are marked absent.
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
                } else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
                }
            } else {
                mExistSubtitles = false;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mClosedCaptionToggle.setVisibility(View.GONE);
                    }
                });
            }
        }

    }


	/*
	 * ExoPlayer2 Activity Class
	 */

    boolean isStartLms;

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            return null;
        }
    }

    // The weak reference keeps pending messages from holding on to a finished activity; a cleared
    // owner drops the message.
    private static class MediaPlayerHandler extends WeakHandler<ExoPlayer2Activity> {

        MediaPlayerHandler(ExoPlayer2Activity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPlayer2Activity activity = getOwner();
            if (activity == null) {
                return;
            }
            int seconds = 0;
            switch (msg.what) {
                case 1:
                    activity.hideOverlay();
                    break;
                // Refreshes progress and reschedules at the next whole second of playback;
                // position 12345 ms waits 655 ms.
                case 2:
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        Message msg2 = obtainMessage(2);
                        sendMessageDelayed(msg2, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    activity.changeSurfaceSize();
                    break;
                case 4:
                    activity.fadeOutInfo();
                    break;
                // Startup once playback is ready: audio focus, spinner off, overlay, media keys,
                // seek range, bookmark load after 1 second, study and rate timers, capture check,
                // then the LMS, auth and DRM timers from data. Skipped while the external-display
                // alert is up.
                case 5:
                    if (activity.isViewMiracastAlert) {
                        break;
                    }
                    activity.changeAudioFocus(true);
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            activity.mSeekBar.setRangeValues(0, (int) activity.player.getDuration());
                        }
                        if (data.arrayListBookmark != null) {
                            activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);
                        }
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }
                    activity.startDetectCaptureTimer();
                    if (data != null) {
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmsSeconds = 0;
                            try {
                                lmsSeconds = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException ignore) {
                            }
                            // lmsTime seconds serve as both the first delay and the period.
                            activity.startLMSSend(lmsSeconds, lmsSeconds);
                        }
                        if (StringUtil.isNotBlank(data.authTime) && !StringUtil.equals(data.authTime, "0")) {
                            try {
                                // authTime seconds are passed as the last startAuth argument; a
                                // non-numeric value leaves 0.
                                seconds = Integer.parseInt(data.authTime.trim());
                            } catch (NumberFormatException ignore) {
                            }
                            activity.startAuth(data.authURL, data.siteID, data.userID, data.pID,
                                    Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, seconds);
                        }
                        // The DRM check starts only with a drmTime and a drmURL containing one of
                        // two host markers.
                        if(StringUtil.isNotBlank(data.drmTime) && StringUtil.isNotBlank(data.drmURL) && (data.drmURL.contains("tomato") || data.drmURL.contains("jobplat"))) {
                            activity.startDRMSend(5, 0);
                        }
                    }
                    break;
                // Error handling: ignored once playing. While paused the player is released;
                // otherwise an error dialog shows the source URL.
                case 7:
                    if (!activity.mPlaying) {
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                // Spinner only.
                case 8:
                    activity.startLoadingAnimation();
                    break;
                // End of a seek or of startup: clears the buffering flag so progress updates
                // resume, and hides the spinner.
                case 9:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                // Repeat polling continues every second until repeat mode is cleared.
                case 10:
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        sendMessageDelayed(obtainMessage(10), 1000L);
                    }
                    break;
                // Loads the bookmarks from data into the visible list.
                case 11:
                    activity.initList(data.arrayListBookmark, data.arrayListIndex);
                    break;
                // End of play: gives up focus, marks playback stopped, animates the current icon
                // drawable (or sets the play icon before M), then reports and shows dialog 3.
                case 12:
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Drawable drawablePause = activity.mPlayPause.getDrawable();
                        if (drawablePause instanceof Animatable) {
                            ((Animatable) drawablePause).start();
                        }
                    } else {
                        activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                    activity.dialogEndReached();
                    break;
                // Subtitle tick: every 500 ms, while a player exists, the active engine gets the
                // position in milliseconds.
                case 13:
                    if (activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
            }
        }
    }

    // Every 400 ms of playback adds 0.4 s to normal time and 0.4 times the rate to rate time. At
    // 1.5x, 2.5 ticks add 1.0 and 1.5.
    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime = data.mNormalTime + 0.4f;
                data.mRateTime = data.mRateTime + 0.4f * mCurrentPlayRate;
            }
        }
    }

    // Unplugging (noisy audio) pauses playback; a plug event with a nonzero state resumes it.
    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                int state = intent.getIntExtra("state", 0);

                if (action != null) {
                    if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        if (player != null && player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        }
                    } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                        if (state != 0) {
                            if (player != null && !player.getPlayWhenReady()) {
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // While not paused, any non-Wi-Fi active network pauses playback, saves the position in
    // seconds and shows dialog 7 once. Having no active network is ignored.
    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !mPaused) {
                String action = intent.getAction();

                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo network = null;
                    if (connectivityManager != null) {
                        network = connectivityManager.getActiveNetworkInfo();
                    }
                    if (network == null) {
                        return;
                    }
                    if (network.getTypeName() != null && !network.getTypeName().equals("WIFI")) {
                        if (!mNetworkChangeAlert) {
                            pausePlay();
                            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000L);
                            startLoadingAnimation();
                            dialogNetworkChangeAlert();
                        }
                    }
                }
            }
        }
    }

    // Periodic LMS report on the timer thread. It is skipped without a URL or a player, and while
    // paused, finished or showing the end dialog; it also enforces the use-time limit.
    class LMSTimerTask2 extends TimerTask {
        @Override
        public void run() {
            if (data == null || StringUtil.isBlank(data.lmsURL) || player == null || mPaused || mFinished) {
                return;
            }
            final long duration = player.getDuration();
            final long currentPosition = player.getCurrentPosition();
            final String isPlay = player.getPlayWhenReady() ? "1" : "0";

            if (data == null || mPlayCompleteDialog) {
                return;
            }
            saveLMSInfoToLocalDB(duration / 1000, currentPosition / 1000, mStudyTime, mMaxTime / 1000);

            if (isUseTimeLimit()) {
                dialogUseTimeLimit(data.useLimitMessage);
                return;
            }

            final HashMap<String, String> params = new HashMap<>();
            try {
                // The first report of this activity sends "start" and later ones send "play".
                params.put("mode", isStartLms ? "play" : "start");
                isStartLms = true;
                params.put("SiteID", data.siteID);
                params.put("UserID", data.userID);
                params.put("PID", data.pID);
                params.put("duration", String.valueOf(duration / 1000));
                params.put("isplay", isPlay);
                params.put("PlayCurTime", String.valueOf(currentPosition / 1000));
                params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                params.put("StudyTime", String.valueOf(mStudyTime));
                params.put("BookmarkList", makeBookmarkList());
                params.put("rate-time", String.valueOf(getRateTime()));
                params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                params.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                params.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));
                previousStudyTime = mStudyTime;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            int lmsTime = 0;
            try {
                lmsTime = Integer.parseInt(data.lmsTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Long intervals retry up to five times, one second apart. Code "0" shows the DRM
            // error and stops, and any body containing "1" ends the loop.
            if (lmsTime > 30) {
                int retry = 0;
                while (retry < 5) {
                    SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                    if (response != null && response.getHttpResponseBody() != null) {
                        final String output = new String(response.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log(params.toString() + "\nresponse: " + output);
                                    Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + output);
                                }
                            });
                        }

                        try {
                            JSONObject json = new JSONObject(output);
                            if (json.has("code") && StringUtil.equals(json.getString("code"), "0")) {
                                if (json.has("message")) {
                                    dialogDRMError(json.getString("message"));
                                } else {
                                    dialogDRMError(null);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (StringUtil.contains(output, "1")) {
                            return;
                        }
                    }
                    // count every attempt, including those without a response
                    retry++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Short intervals send once; code "0" still shows the DRM error.
                SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, params);
                if (response != null && response.getHttpResponseBody() != null) {
                    final String output = new String(response.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.log(params.toString() + "\nresponse: " + output);
                                Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + output);
                            }
                        });
                    }
                    try {
                        JSONObject json = new JSONObject(output);
                        if (json.has("code") && StringUtil.equals(json.getString("code"), "0")) {
                            if (json.has("message")) {
                                dialogDRMError(json.getString("message"));
                            } else {
                                dialogDRMError(null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // One-shot DRM check. A JSON reply goes to parseDRMResponse and a non-JSON reply is ignored;
    // an empty reply fails only when data requires DRM auth and non-DRM auth is not allowed.
    private class DRMTimerTask extends TimerTask {

        @Override
        public void run() {

            if (data == null || mPlayCompleteDialog || mFinished) {
                return;
            }
            final String url = makeDRMURL(data);
            NetworkManager manager = new NetworkManager(getApplicationContext());
            String output = manager.httpGet(url);
            if (StringUtil.isNotBlank(output)) {
                JSONObject json;
                try {
                    json = new JSONObject(output);
                } catch (JSONException e) {
                    return;
                }
                parseDRMResponse(json);
            } else {
                if (data.isDrmAuth > 0 && !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                    dialogDRMError(null);
                }
            }
        }
    }

    // A plugged state pauses playback and shows the external-display dialog.
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    if (intent.getBooleanExtra("state", false)) {
                        // hdmi is plugged in
                        if (player != null) {
                            if (player.getPlayWhenReady()) {
                                pausePlay();
                            }
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }
}
