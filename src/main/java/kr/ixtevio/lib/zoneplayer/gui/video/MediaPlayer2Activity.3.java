package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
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
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
        AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private PlayerDialog dialog;
    private MediaPlayer player;
    private AudioManager mAudioManager;

    private SurfaceView surfaceView;
    private String mCurrentSourceURL;
    private int mScreenWidth;
    private int mScreenHeight;
    private PopupWindow mPwMoreMenu;
    private boolean mPaused;
    private boolean mPlaying;
    private boolean mLocked;
    private boolean mLastLMSSend;
    private boolean mShowing;
    private int mUiVisibility;
    // Set through setContentsData().
    private static ZonePlayerData data;
    private ContentsDatabase2 cb;
    private Handler mAsyncTaskHandler;
    private final Handler mMediaPlayerHandler;
    private MediaRouter mMediaRouter;
    private DisplayMetrics mScreen;
    private RangeSeekBar<Integer> mSeekBar;
    boolean isViewDialog;
    private boolean isViewScale;
    private boolean mNetworkChangeAlert;
    private boolean mPlayCompleteDialog;
    private MediaSessionCompat mMediaSessionCompat;
    private final MediaSessionCompat.Callback mMediaSessionCallback2;
    float playerBrightness;
    PowerManager.WakeLock wakeLock;

    /**
     * Stored in a static field, so the value is shared by every instance and outlives the
     * activity. It must be set before a dialog reply with id 5 and type 1 reads playCurTime.
     */
    public static void setContentsData(ZonePlayerData data) {
        MediaPlayer2Activity.data = data;
    }

    /**
     * The media-button and transport-control flags plus setActive(true) route headset and remote
     * keys into mMediaSessionCallback2. The session is released in onDestroy.
     */
    private void initMediaSession() {
        ComponentName mediaReceiverComponentName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(),  "Tag", mediaReceiverComponentName, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback2);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setActive(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player_2);

        initMediaSession();

        initView();
        initAnimation();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        cb = ContentsDatabase2.getInstance(getApplicationContext());

        // On API 16 and later the system bars are hidden again whenever they reappear. Older
        // versions instead show the overlay when the bars become visible.
        if (Build.VERSION.SDK_INT >= 16) {
            // Set up to watch for changes in system UI state.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Hide the system UI again once the fullscreen flag is cleared.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        // IMMERSIVE_STICKY only exists from KitKat, so it is added only there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated callbacks with an unchanged value are ignored. mUiVisibility tracks
                    // the last value seen.
                    if (visibility == mUiVisibility)
                        return;
                    if (visibility == 0) {
                        // The overlay is not re-shown if it is already up or the activity is
                        // closing.
                        if (!mShowing && !isFinishing())
                            showOverlay(8000);
                    }
                    mUiVisibility = visibility;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMediaRouter != null) {
            mediaRouterAddCallback(false);
        }
        stopAllTimerScheduler("close");
        mPaused = true;
        mPlaying = false;
        if (surfaceView != null)
            surfaceView.setVisibility(View.GONE);
        // Pausing also rewinds to position 0, so the player is left at the start rather than where
        // it stopped.
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
        // Set to null so a later dismiss is not attempted on a stale dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (wakeLock != null)
            wakeLock.release();

        //밝기 설정값 저장
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadInitializer();
        if (mMediaRouter != null) {
            mediaRouterAddCallback(true);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if(powerManager != null) {
            powerManager.newWakeLock(6, "zone-player").acquire();
        }

        // 현재 밝기 설정값을 불러온다.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The saved brightness falls back to the window's current value when nothing is stored.
        params.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), params.screenBrightness);
        playerBrightness = params.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        completeDestroy();

        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While the screen is locked, back is swallowed entirely and no exit dialog appears.
        if (!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The surface is rescaled after rotation only when the user has not chosen a scale.
        if (!isViewScale)
            initSurfaceScale();
        mMediaPlayerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
            // 화면 회전 시 열려 있는 팝업 메뉴를 닫는다
            mPwMoreMenu.dismiss();
        }
        // Cached sizes are refreshed because width and height swap on rotation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showOverlay(8000);
        return true;
    }

    @Override
    public void onDialog(int id, int status, int type) {
        isViewDialog = false;
        // Dialog replies are dispatched by dialog id. The type value selects the button's meaning
        // per dialog.
        if(id == 1){
            if(type != 1){
                finishActivity();
            } else {
                new InitializeAsyncTask().execute(null,null,null);
            }
        } else if(id == 2){
            if(type == 1){
                finishActivity();
            }

        } else if(id == 3){
            mPlayCompleteDialog = false;
            // Type -1 replays from the start, resetting the seek bar and playback variables. Any
            // other type closes the player.
            if(type != -1){
                finishActivity();
            }else {
                startLoadingAnimation();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSeekBar.setCurrentValue(0);
                    }
                });
                preparePlayBack(mCurrentSourceURL, "0");
                initVariables();
            }
        } else if(id == 5){

            // Type -1 starts from 0, type 1 resumes at the stored playCurTime, and anything else
            // finishes with mLastLMSSend set.
            if(type == -1){
                preparePlayBack(mCurrentSourceURL,"0");
            } else if(type == 1){
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else {
                mLastLMSSend = true;
                finishActivity();
            }
        } else if (id == 7) {
            // Cleared first so a later network change can raise the alert again.
            mNetworkChangeAlert = false;
            if(type == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if(id == 8){
            if(type == 1){
                updateStore();
            }else{
                mLastLMSSend = true;
                finishActivity();
            }
        } else if( id == 9){
            finishActivity();
        } else if( id == 10){
            finishActivity();
        } else if(id == 11){
            finishActivity();
        } else if( id == 12){
            finishActivity();
        } else if( id == 26){
            finishActivity();
        } else if( id == 21){
            finishActivity();
        } else if( id == 43){
            finishActivity();
        } else if (id == 42){
            if (type == 1) {
                showOverlayPermissionWindow();
            }
        } else {
            // For any id not listed, only type 1 closes the player. Other types simply dismiss.
            if(type == 1){
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String xml) {
        // Blank responses are ignored. A response that is not valid JSON is handed to the
        // plain-text parser instead.
        if(StringUtil.isNotBlank(xml)){
            JSONObject json;
            try {
                json = new JSONObject(xml);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(xml);
                return;
            }
            parseAuthResponse(json);
        }
    }

    @Override
    public void onParseFail(int id) {
        dialogError(id);
    }

    @Override
    public void onParseMessage(int id, String message) {
        dialogError(id, message);
    }

    @Override
    public void onMediaButtonTabbed(String action, int actionType, int keyCode, int keyEventCode) {
        if(player == null)
            return;

        // Playback pauses when audio output is about to switch to the speaker, such as on
        // headphone unplug. Nothing happens if it was already paused.
        if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            if(player.isPlaying())
                pausePlay();
        } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            // Only the key-down event is acted on, so one press toggles once instead of twice.
            if (keyEventCode == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // All four play/pause keys toggle based on the current state. Pressing PLAY
                    // while playing therefore pauses.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (player.isPlaying())
                            pausePlay();
                        else
                            resumePlay();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        fastRewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        fastForward();
                        break;
                }
            }
        }
    }
}
