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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media.session.MediaButtonReceiver;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen video player activity with overlay controls, bookmarks, subtitles, media-button
 * handling and dialog result routing.
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Shared content data is static and set through setContentsData before the activity starts;
     * onPause checks it for null, but the resume choice in onDialog reads data.playCurTime
     * directly.
     */
    private static ZonePlayerData data;

    private boolean isViewScale = false;

    private boolean mNetworkChangeAlert = false;

    private int mUiVisibility;

    private int mSkipTime;
    private boolean mLocked = false;

    private boolean mPaused = false;
    private boolean mPlaying = false;
    private boolean mShowing = false;
    private boolean mPlayCompleteDialog = false;

    PowerManager.WakeLock wakeLock;

    private AudioManager mAudioManager;
    private MediaPlayer player;
    private FrameLayout surfaceFrame;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ProgressBar mLoading;
    private TextView mInfo;
    private View mBackgroundLayout;
    private View mOverlayController;
    private View mOverlayControllerLeft;
    private View mOverlayProgress;

    private StrokeTextView mTitle;
    private ImageView mFinish;
    private ImageView mLock;
    private ImageView mRatio;
    private View mZoom;
    private View mMore;
    private ImageView mZoomReset;
    private TextView mDecoder;
    private StrokeTextView mZoomText;
    private PopupWindow mPwMoreMenu;
    private View mBookmarkAdd;
    private View mBookmarkList;
    private View mFastRewind;
    private ImageView mPlayPause;
    private View mFastForward;
    private StrokeTextView mTime;
    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mDuration;
    private View mRotation;
    private ImageView mRepeat;
    private View mClosedCaptionToggle;
    private DisplayMetrics mScreen;

    private MediaRouter mMediaRouter;
    private ContentsDatabase2 cb;
    private int mScreenWidth;
    private int mScreenHeight;

    private View.OnTouchListener mOnTouch;

    private String mCurrentSourceURL;
    private Handler mAsyncTaskHandler;

    private TextView mTvSkipTime;
    private TextView mTvRotation;
    private MediaSessionCompat mMediaSessionCompat;

    private BookmarkSimpleList mBookmarkSimpleList;
    private BookmarkAdapter mBookmarkAdapter;
    private PopupWindow mPwBookmark;
    private ListView mListViewBookmark;
    private StrokeTextView mSubtitlesView;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private PopupWindow mPwSubtitles;

    private final MediaSessionCompat.Callback mMediaSessionCallback2;
    private final SurfaceHolder.Callback mSurfaceCallback;
    private final Handler mMediaPlayerHandler;
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mBookmarkAddListener;
    private final View.OnClickListener mBookmarkListListener;
    private final BookmarkSelectListener mBookMarkSelectListener;
    private final BookmarkDeleteListener mBookMarkDeleteListener;
    private final View.OnClickListener mFastRewindListener;
    private final View.OnClickListener mFastForwardListener;
    private final View.OnClickListener mLockListener;
    private final View.OnClickListener mPlayPauseListener;
    private final View.OnClickListener mClosedCaptionListener;
    private final SubtitlesLangSelectListener mLangSelectedListener;
    private final View.OnClickListener mSubtitlesListener;
    private final View.OnClickListener mZoomResetListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;

    private void initMediaSession() {
        ComponentName mediaButtonReceiverComponent = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The session routes hardware media buttons and transport controls to
        // mMediaSessionCallback2 and is released in onDestroy.
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiverComponent, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback2);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setActive(true);
    }

    public static void setContentsData(ZonePlayerData data) {
        MediaPlayerActivity.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        // 미디어세션 시작.
        initMediaSession();
        /**
         * Setup the user interface
         */
        initView();
        initAnimation();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //we want the volume change to affect music/media
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        cb = ContentsDatabase2.getInstance(getApplicationContext());

        // From API 16 the bars are hidden again whenever fullscreen is dropped; older versions use
        // the window fullscreen flag set in initView.
        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int arg0) {
                    // re-hide the system bars once fullscreen is left
                    if ((arg0 & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // 2 is the bit value of View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, so the
                        // navigation bar is hidden again along with the layout flags added below.
                        int newUiOptions = 2;
                        if (Build.VERSION.SDK_INT >= 16) {
                            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        }
                        if (Build.VERSION.SDK_INT >= 19) {
                            // Sticky immersive mode exists only from API 19, so older devices get
                            // just the hide and layout flags.
                            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Below API 16 the callback can repeat the same value, so mUiVisibility
                    // filters duplicates and the overlay is shown only on a real change to
                    // visible.
                    if (visibility == mUiVisibility)
                        return;
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        if (!mShowing && !isFinishing()) {
                            // The overlay is shown for 8000 ms when the system bars come back,
                            // unless it is already showing or the activity is closing.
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

        if (mMediaRouter != null){
            mediaRouterAddCallback(false);
        }

        long duration = player.getDuration();
        long pos = player.getCurrentPosition();
        // The position is read and saved before the seekTo(0) below; swapping the order would
        // store 0 as the resume point.
        ConfigurationManager.setPauseProgress(getApplicationContext(), pos);
        startSingleLMSSend("close", duration, pos);

        if(data != null){
            cb.saveFileLastTime(data.fileID);
        }

        mPaused = true;
        mPlaying = false;
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
        if (player != null) {
            player.pause();
            // Rewinding after the position has been saved means the next start goes through
            // onResume and loadInitializer rather than continuing the old stream in place.
            player.seekTo(0);
        }

        // All periodic senders, timers and scheduled subtitle or alert tasks are stopped so none
        // of them runs against a paused, rewound player.
        stopLMSSend();
        stopAuth();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();

        if (wakeLock != null) {
            // This pairs with the acquire in onResume, keeping exactly one held lock per resumed
            // period.
            wakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadInitializer();

        if (mMediaRouter != null){
            mediaRouterAddCallback(true);
        }

        // Immersive flags are cleared whenever the window loses focus, so they are applied again
        // on every resume.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // A new wake lock is acquired on every resume with no timeout; onPause must release
            // it, or the screen stays on after leaving the player.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }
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
        // While the controls are locked, the back key is swallowed entirely.
        if (!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The surface is fitted to the new size only when the user has not scaled it, so a manual
        // zoom survives rotation.
        if (!isViewScale) {
            initSurfaceScale();
        }
        mMediaPlayerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
            mPwMoreMenu.dismiss();
        }
        // Width and height are read again because an orientation change swaps them, and this path
        // does not pass through onResume.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // A trackball event only brings back the controls for 8000 ms and is always consumed.
        showOverlay(8000);
        return true;
    }

    @Override
    public void onDialog(int requestCode, int resultCode, int dialogResult) {
        // Each request code names the dialog that produced the result; for most of them the
        // resulting choice is whether to finish the activity.
        switch (requestCode) {
            case 1:
                // Any result other than 1 finishes; 1 retries initialization from the start.
                if (dialogResult != 1) {
                    finishActivity();
                } else {
                    new InitializeAsyncTask().execute(null, null, null);
                }
                break;
            case 2:
                if (dialogResult == 1) {
                    finishActivity();
                }
                break;
            case 3:
                // The flag is cleared first so a later completion can show this dialog again.
                mPlayCompleteDialog = false;
                switch (dialogResult) {
                    case -1:
                        startLoadingAnimation();
                        // The seek bar reset is posted to mAsyncTaskHandler rather than done
                        // directly, and playback restarts from position 0.
                        mAsyncTaskHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mSeekBar.setCurrentValue(0);
                            }
                        });
                        preparePlayBack(mCurrentSourceURL, 0L);
                        initVariables();
                        break;
                    default:
                        finishActivity();
                        break;
                }
                break;
            case 5:
                switch (dialogResult) {
                    case 1:
                        // 1 resumes at the stored time in data, -1 starts from 0, and any other
                        // result finishes.
                        preparePlayBack(mCurrentSourceURL, data.playCurTime);
                        break;
                    case -1:
                        preparePlayBack(mCurrentSourceURL, 0L);
                        break;
                    default:
                        finishActivity();
                        break;
                }
                break;
            case 7:
                // Clearing the flag allows a later network change to raise this alert again.
                mNetworkChangeAlert = false;
                if (dialogResult != 1) {
                    finishActivity();
                } else {
                    resumePlay();
                }
                break;
            case 8:
                if (dialogResult != 1) {
                    finishActivity();
                } else {
                    updateStore();
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                finishActivity();
                break;
            case 26:
                finishActivity();
                break;
            case 21:
                finishActivity();
                break;
            case 43:
                finishActivity();
                break;
            default:
                // Unlisted request codes finish only when the result is 1 and are otherwise
                // ignored.
                if (dialogResult == 1) {
                    finishActivity();
                }
                break;
        }
    }

    @Override
    public void onAuthorization(String xmlDoc) {
        // Blank responses are ignored; a body that is not valid JSON is handed to the plain-text
        // parser instead.
        if (StringUtil.isNotBlank(xmlDoc)) {
            JSONObject json = null;
            try {
                json = new JSONObject(xmlDoc);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(xmlDoc);
                return;
            }
            parseAuthResponse(json);
        }
    }

    @Override
    public void onParseFail(final int errCode) {
        dialogError(errCode);
    }

    @Override
    public void onParseMessage(final int errCode, final String ebody) {
        dialogError(errCode, ebody);
    }

    @Override
    public void onMediaButtonTabbed(String action, int type, int keyCode, int repeatCount) {
        // Media button and noisy events are dropped until a player exists.
        if (player == null) return;
        // This string is the value of AudioManager.ACTION_AUDIO_BECOMING_NOISY; playback is only
        // paused here, never resumed.
        if(action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
            if (player.isPlaying()) pausePlay();
        }else if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)){
            // Only the first key event is handled, so holding a button does not toggle or skip
            // repeatedly.
            if(repeatCount == 0) {
                switch (keyCode) {
                    // These keys all toggle by the current player state instead of forcing play or
                    // pause.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (player.isPlaying()) {
                            pausePlay();
                        } else {
                            resumePlay();
                        }
                        break;
                    // The previous and next keys reuse the rewind and forward actions of the
                    // on-screen buttons.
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

    /************** private *********************/

    private void initView() {
        surfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);

        // Unless capture is allowed in settings, the surface is marked secure on API 17 and later,
        // so screenshots and screen recordings show no video.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !ConfigurationManager.getAllowCapture(getApplicationContext()))
            surfaceView.setSecure(true);

        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        mLoading = (ProgressBar) findViewById(R.id.player_loading);
        mInfo = (TextView) findViewById(R.id.player_info);

        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerLeft = findViewById(R.id.player_controller_left);
        mOverlayController = findViewById(R.id.player_controller);

        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        mOverlayControllerLeft.setOnTouchListener(mOnTouch);
        mOverlayController.setOnTouchListener(mOnTouch);

        findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
        findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);

        mFinish = (ImageView) findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);
        mTitle = (StrokeTextView) findViewById(R.id.player_title);

        mLock = (ImageView) findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);
        mRatio = (ImageView) findViewById(R.id.player_ratio);
        mRatio.setOnClickListener(mRatioListener);
        mMore = findViewById(R.id.player_more);
        mDecoder = (TextView) findViewById(R.id.decoder_tv);
        // The saved decoder mode is used as an index into decoder_option and must stay within that
        // array.
        mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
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
        mSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.player_seek_bar);
        mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);
        mDuration = (StrokeTextView) findViewById(R.id.player_length);
        mDuration.setOnClickListener(mRemainingTimeListener);

        mRotation = findViewById(R.id.player_rotation);

        mRepeat = (ImageView) findViewById(R.id.player_repeat);
        mRepeat.setOnClickListener(mRepeatListener);
        mClosedCaptionToggle = findViewById(R.id.player_cc_on_off);
        mClosedCaptionToggle.setOnClickListener(mClosedCaptionListener);

        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View moreMenuLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);
        View decoderLayout = moreMenuLayout.findViewById(R.id.layout_decoder);
        TextView decoderTv = (TextView) moreMenuLayout.findViewById(R.id.tv_decoder_option);
        decoderTv.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        decoderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });
        View skipLayout = moreMenuLayout.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = (TextView) moreMenuLayout.findViewById(R.id.tv_skip_setting);
        // The skip time is stored in seconds and shown with the seconds label; mSkipTime below is
        // read from the same setting.
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + (getResources().getString(R.string.seconds)));
        skipLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogSkipSetting();
                hideOverlay();
            }
        });

        View mLayoutPopupPlayer = moreMenuLayout.findViewById(R.id.layout_popup_player);
        if (mLayoutPopupPlayer != null) {
            // The popup player entry of the shared menu layout is hidden in this activity.
            mLayoutPopupPlayer.setVisibility(View.GONE);
        }

        //  ***********************  rotation
        View rotationLayout = moreMenuLayout.findViewById(R.id.layout_rotation);
        mTvRotation = (TextView) moreMenuLayout.findViewById(R.id.tv_rotation);
        // The saved rotation is an index into rotation_option and is also applied to the screen
        // just below.
        mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getApplicationContext())]);
        rotationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogRotationSetting();
                hideOverlay();
            }
        });
        setRotation(ConfigurationManager.getRotation(getApplicationContext()));
        //  ***********************  rotation
        mPwMoreMenu.setContentView(moreMenuLayout);
        mMore.setOnClickListener(mMoreMenuListener);

        mBookmarkSimpleList = new BookmarkSimpleList();
        mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
        mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
        mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
        // The bookmark popup has a fixed size, so long lists scroll inside the ListView.
        mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height));
        View bookmarkPopupLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
        bookmarkPopupLayout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleShowBookmarkPopup();
            }
        });
        mListViewBookmark = (ListView) bookmarkPopupLayout.findViewById(R.id.list_bookmark);
        mListViewBookmark.setAdapter(mBookmarkAdapter);
        mPwBookmark.setContentView(bookmarkPopupLayout);
        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);
        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View closedCaptionPopupLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
        closedCaptionPopupLayout.findViewById(R.id.iv_close).setOnClickListener(mSubtitlesListener);
        Switch subtitlesToggle = (Switch) closedCaptionPopupLayout.findViewById(R.id.sw_subtitles_on_off);
        // The switch is set from the saved preference before the listener is attached, so this
        // initial state does not run the listener or write the setting back.
        subtitlesToggle.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        subtitlesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
                ConfigurationManager.setUseSubtitles(getApplicationContext(), isChecked);
            }
        });
        ((ListView) closedCaptionPopupLayout.findViewById(R.id.list_subtitles_lang)).setAdapter(mSubtitlesAdapter);
        mPwSubtitles.setContentView(closedCaptionPopupLayout);

        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());

        // From API 16 the title is placed to the right of the finish button; older versions hide
        // the status bar through a window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else { // hide status bar on window
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}
