package kr.ixtevio.lib.zoneplayer.gui.video;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media.session.MediaButtonReceiver;
import com.google.android.exoplayer2.SimpleExoPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video player activity built on ExoPlayer.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface,
        IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    SimpleExoPlayer player;

    private AudioManager mAudioManager;

    private boolean mPaused;
    boolean isViewDialog;
    private boolean isViewScale;
    private boolean mPlaying;
    private DisplayMetrics mScreen;
    private boolean mPlayCompleteDialog;
    private boolean mNetworkChangeAlert;
    private boolean mLastLMSSend;
    private boolean mShowing;       // Is the overlay currently showing?
    private boolean mLocked;            // Are the controls locked?
    /**
     * System UI visibility last seen by onSystemUiVisibilityChange.
     */
    private int mUiVisibility;
    PowerManager.WakeLock wakeLock;

    private SurfaceView surfaceView;

    private final Handler mMediaPlayerHandler;
    private Handler mAsyncTaskHandler;

    private RangeSeekBar<Integer> mSeekBar;

    private MediaSessionCompat mMediaSessionCompat;
    private MediaRouter mMediaRouter;
    private PopupWindow mPwMoreMenu;

    private int mScreenWidth;
    private int mScreenHeight;

    private ContentsDatabase2 cb;

    private String mCurrentSourceURL;

    boolean needHoldPlayer;
    float playerBrightness;

    /**
     * Static, so it is shared by every instance and outlives any one activity. It keeps the last
     * value passed to setContentsData.
     */
    private static ZonePlayerData data;

    private final MediaSessionCompat.Callback mMediaSessionCallback2;

    public static void setContentsData(ZonePlayerData zData) {
        data = zData;
    }

    /**
     * Media buttons are routed to MediaButtonReceiver, and the session takes transport controls
     * and media buttons. Created in onCreate and released in onDestroy.
     */
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback2);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mMediaSessionCompat.setActive(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player_2);

        initMediaSession();

        initView();
        initAnimation();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        cb = ContentsDatabase2.getInstance(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The bars came back (fullscreen flag cleared), so navigation is hidden again.
                    // IMMERSIVE_STICKY is added only from KitKat on, where that flag exists.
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
                    // Before Jelly Bean only real changes count, and mUiVisibility holds the last
                    // value. When the bars appear and the overlay is hidden, the overlay is shown,
                    // but not while finishing.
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

    @Override
    protected void onPause() {
        super.onPause();

        // The router callback is removed here and added back in onResume, both only when a router
        // exists.
        if(mMediaRouter != null) mediaRouterAddCallback(false);

        stopAllTimerScheduler("close");

        mPaused = true;
        mPlaying = false;

        if(surfaceView != null) surfaceView.setVisibility(View.GONE);

        // With needHoldPlayer set, the player is left untouched across pause.
        if(!needHoldPlayer) {
            if (player != null) {
                player.release();
                player.seekTo(0);
            }
        }
        if(wakeLock != null) wakeLock.release();

        // Saved so the next onResume restores the same brightness.
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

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
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Falls back to the window's current brightness when nothing is saved. playerBrightness
        // mirrors it so onPause writes it back.
        lp.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), lp.screenBrightness);
        playerBrightness = lp.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        completeDestroy();

        if(mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            // Nulled so a repeated release is skipped.
            mMediaSessionCompat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the controls are locked. Otherwise it asks for confirmation
        // instead of closing at once.
        if (!mLocked) dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A scale the user chose (isViewScale) is kept across rotation. Otherwise the surface is
        // fitted again.
        if(!isViewScale) initSurfaceScale();
        mMediaPlayerHandler.sendEmptyMessage(3);

        // The popup was placed for the old screen size, so it is dismissed instead of moved.
        if(mPwMoreMenu != null && mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();

        // Refreshed because width and height swap on rotation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showOverlay(8000);
        return true;
    }

    /**
     * isViewDialog is cleared first because any result means the dialog has closed. Each dialogId
     * has its own result codes. An unlisted id finishes the activity only when result is 1.
     */
    @Override
    public void onDialog(int dialogId, int dialogType, int result) {
        isViewDialog = false;
        if (dialogId == 1) {
            if (result != 1) finishActivity();
            else (new InitializeAsyncTask()).execute(null, null, null);
        } else if(dialogId == 2) {
            if(result == 1) finishActivity();
        } else if(dialogId == 3){
            mPlayCompleteDialog = false;
            switch (result) {
                case -1:
                    startLoadingAnimation();
                    // The seek bar reset is posted to mAsyncTaskHandler, while loading and
                    // restarting from "0" happen right here.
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
            if (result == -1) preparePlayBack(mCurrentSourceURL, "0");
            else if (result == 1) preparePlayBack(mCurrentSourceURL, data.playCurTime);
            else finishActivity();
        } else if(dialogId == 7) {
            mNetworkChangeAlert = false;
            if (result == 1) resumePlay();
            else finishActivity();
        } else if(dialogId == 8) {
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
            if (result == 1) {
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String resultText) {
        // Blank responses are ignored. Text that is not JSON goes to the plain-text parser, and
        // the return keeps parseAuthResponse from getting a null object.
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

    /**
     * Does nothing while player is null, and action must not be null. Becoming-noisy (e.g.
     * headphones unplugged) only ever pauses. Media keys act on ACTION_DOWN only, so one press and
     * release toggles once. Play, pause, play/pause and the headset hook all toggle based on
     * getPlayWhenReady() rather than on which key was pressed.
     */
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
}
