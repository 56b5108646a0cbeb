package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

/**
 * AsyncTask and single-argument Html.fromHtml are deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    protected Dialog mProgressDialog;
    protected Dialog mBrightnessDialog;
    protected Dialog mVolumeDialog;

    protected ImageView mDialogIcon;
    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogBrightnessImageView;
    protected TextView mDialogBrightnessTextView;
    protected ProgressBar mDialogBrightnessProgressBar;
    protected ImageView mDialogVolumeImageView;
    protected TextView mDialogVolumeTextView;
    protected ProgressBar mDialogVolumeProgressBar;

    /**
     * Static, so the parsed data outlives this activity instance and is shared with later ones,
     * such as a return from popup.
     */
    private static ZonePlayerData data;
    private PlayerDialog dialog;
    private String infoURL;
    private Handler mAsyncTaskHandler;
    private long mStudyTime;
    private StrokeTextView mTitle;

    // mLocalPlay 값이 true일 경우 자막 파일을 로컬 경로에서 사용
    private boolean mLocalPlay;

    private StrokeTextView mSubtitlesView;
    private SubtitlesFileManager mSubtitlesFileMgr;

    private View mClosedCaptionToggle;
    private View mOverlayControllerLeft;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private MultiSmiTrack mSmiTrack;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private PlayerMediaTimeProvider2 mediaTimeProvider2;

    private MediaTimeTrack mediaTimeTrack;
    private boolean mExistSubtitles;

    private final Handler mMediaPlayerHandler;

    private String mCurrentSourceURL;

    private boolean mReturnToPopup;

    private boolean mPlayCompleteDialog;

    private boolean mPaused;

    private ZonePlayerData tempData;

    /**
     * Inflates the overlay once on first use and reuses it afterwards. percent is shown clamped to
     * 0..100, and time is the hide delay.
     */
    private void showBrightnessDialog(int percent, int time) {
        if (mBrightnessDialog == null) {

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = view.findViewById(R.id.brightness_image_tip);
            mDialogBrightnessTextView = view.findViewById(R.id.tv_brightness);
            mDialogBrightnessProgressBar = view.findViewById(R.id.brightness_progressbar);

            mBrightnessDialog = createDialogWithView(view);
        }

        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }

        // Clamps to the progress range, for example 130 becomes 100 and -8 becomes 0.
        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
        mDialogBrightnessTextView.setText(percent + "%");
        mDialogBrightnessProgressBar.setProgress(percent);

        // All three overlays share message 4, so removing it first means only the most recent show
        // call's timeout stays pending. Each new gesture update pushes the timer back instead of
        // stacking several.
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, time);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null)
            mBrightnessDialog.dismiss();
    }

    private void showVolumeDialog(int percent, int time) {
        if (mVolumeDialog == null) {

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = view.findViewById(R.id.volume_image_tip);
            mDialogVolumeTextView = view.findViewById(R.id.tv_volume);
            mDialogVolumeProgressBar = view.findViewById(R.id.volume_progressbar);

            mVolumeDialog = createDialogWithView(view);
        }

        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }

        // The icon is chosen before the clamp, so any value at or below 0 shows the muted icon.
        // For example, -5 shows muted and is displayed as 0%.
        if (percent <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {

            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }

        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }
        mDialogVolumeTextView.setText(percent + "%");
        mDialogVolumeProgressBar.setProgress(percent);

        // Shares message 4 with the brightness and seek overlays, so this restarts their common
        // timer.
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, time);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void showProgressDialog(float distance, String time, String duration_time, int timeOut) {
        if (mProgressDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = view.findViewById(R.id.tv_current);
            mDialogSeekTime = view.findViewById(R.id.tv_seek);
            mDialogIcon = view.findViewById(R.id.duration_image_tip);

            mProgressDialog = createDialogWithView(view);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mDialogSeekTime.setText(duration_time);
        mDialogCurrentTime.setText(time);
        // Only a positive distance shows fast forward. Zero or negative shows rewind.
        if (distance > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        // Shares message 4 with the brightness and volume overlays, so the last call's timeOut
        // wins.
        mMediaPlayerHandler.removeMessages(4);
        mMediaPlayerHandler.sendEmptyMessageDelayed(4, timeOut);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public Dialog createDialogWithView(View v) {
        Dialog dialog = new Dialog(this, R.style.dialog_control);
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        // The overlay is not focusable and not touchable, so touches pass to the player
        // underneath. That lets the same drag gesture keep updating the overlay while it is
        // visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * Resolves the launch intent into playback: either a fresh parse, a resume after pause, or a
     * return from the popup player.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // mPaused 플래그가 true일 때
            // 이어서 재생이므로 로딩 이미지 실행
            if (mPaused) {
                startLoadingAnimation();
            }

            // Cleared up front so an early return further down does not leave the previous source
            // URL in place.
            mCurrentSourceURL = null;

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Waits one second before reading the intent. An interruption is only logged and
                // initialisation continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A fresh ACTION_VIEW launch parses the intent. When mPaused is set, it resumes the
            // already parsed data from the saved pause progress instead.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                if (!mPaused) {

                    data = initData();

                    if (data != null) {

                        // mLocalPlay 변수 값 설정(초기화 설정 작업)
                        mLocalPlay = isDownloadPlay();

                        // 컨트롤러의 재생속도 버튼
                        // 1: 사용안함, 0: 사용
                        data.rateOff = "1";

                        // doInBackground runs on a worker thread, so view changes are posted
                        // through mAsyncTaskHandler instead of being made here.
                        mAsyncTaskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (StringUtil.isNotBlank(data.playTitle)) {
                                    mTitle.setText(data.playTitle);
                                }

                                if (StringUtil.equals(data.bookmarkOff, "1")) {
                                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                                }
                            }
                        });

                        // mrl 문자열 디코딩 작업
                        mCurrentSourceURL = parseEncodedURL(data.mrl);

                        // 최소 리퀘스트 버전 맞는지 여부 판단
                        if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                            // 현재 앱이 mReqVersion 최소 리퀘 버전 미만일 경우 알림창 나타냄.
                            dialogUpdateAlert();

                            // 최소 버전 맞지 않기 때문에 재생은 하지 않게끔 메소드 종료
                            return null;
                        }

                        // 공부시간 long 변수로 변환 및 예외 처리
                        if (StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch (NumberFormatException exception) {
                                mStudyTime = 0;
                            }
                        } else {
                            mStudyTime = 0;
                        }

                        // 동영상 재생시간 max 값 설정
                        if (StringUtil.isNotBlank(data.progressTime)) {
                            setMaxTime(data.progressTime);
                        } else {
                            notUseMaxTime();
                        }

                        // 이어서 재생인지 체크
                        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                            // playCurTime is in seconds. If it fails to parse, curTime stays 0 and
                            // the continue dialog still appears. For example, "90" becomes 90000
                            // ms.
                            long curTime = 0;
                            try {
                                curTime = Long.parseLong(data.playCurTime);
                            } catch (NumberFormatException exception) {

                            }

                            String contunueTime = Lib.millisToString(curTime * 1000);

                            // 이어서 재생하시겠습니까 메세지 다이얼로그 보여줌.
                            dialogPlayContinue(contunueTime);

                        } else {
                            // 이어서 재생이 아니므로 처음부터 재생
                            preparePlayBack(mCurrentSourceURL, 0L);
                        }
                    }

                } else {

                    if (data != null) {

                        // On resume, mrl is used as stored, without going through parseEncodedURL.
                        mCurrentSourceURL = data.mrl;

                        preparePlayBack(mCurrentSourceURL, ConfigurationManager.getPauseProgress(getApplicationContext()));
                    }

                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {

                mReturnToPopup = true;

                // mLocalPlay 변수 값 설정(초기화 설정 작업)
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

                // 공부시간 값 변환
                if (StringUtil.isNotBlank(data.studyTime)) {
                    try {
                        mStudyTime = Long.parseLong(data.studyTime);
                    } catch (NumberFormatException exception) {
                        mStudyTime = 0;
                    }
                } else {
                    mStudyTime = 0;
                }

                // 재생시간 progressTime
                if (StringUtil.isNotBlank(data.progressTime)) {
                    setMaxTime(data.progressTime);
                } else {
                    notUseMaxTime();
                }

                // The position is passed as the raw playCurTime string here, unlike the long used
                // in the ACTION_VIEW branch.
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }

            return null;
        }
    }

    /**
     * Fetches the content that follows the finished one, then offers a completion dialog based on
     * whether anything came back.
     */
    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            IntentDataParser parser = new IntentDataParser(getApplicationContext());

            // Requests the next content using identifiers from the current data, so data must
            // already be set.
            ZonePlayerData nextData = parser.parseRequestContents(infoURL, data.siteID, data.userID, data.pID, data.extInfo);

            return nextData;
        }

        @Override
        protected void onPostExecute(ZonePlayerData zonePlayerData) {
            super.onPostExecute(zonePlayerData);

            if (zonePlayerData != null) {
                // Keeps the fetched content for a later dialog response.
                tempData = zonePlayerData;

                // The flag ensures only one completion dialog is shown. A fetch that returns null
                // gets the other dialog variant.
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }

            } else {

                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }
    }


    public void onRotate(View view) {
        int rotate = ConfigurationManager.getRotation(this.getApplicationContext());

        // Toggles between orientations. A stored 0 or 2 becomes 1, and anything else, including 1,
        // becomes 2.
        int newRotate = 2;
        if (rotate == 0 || rotate == 2) {
            newRotate = 1;
        }

        // 방향 바꾼 값 설정 저장
        ConfigurationManager.setRotation(this.getApplicationContext(), newRotate);
        // The new value is saved before it is applied, so the choice persists for later sessions.
        setRotation(newRotate);
    }

    /**
     * 자막 언어 객체를 설정하는 내부 클래스
     */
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
        protected Void doInBackground(Void... voids) {

            // Rebuilds the list with only usable entries and renumbers subtitlesID from 0 without
            // gaps. For example, keeping the 1st and 3rd of three entries gives IDs 0 and 1.
            ArrayList<SubtitlesData> subtitlesList = new ArrayList<>();

            SubtitlesData subData;

            int count = 0;
            // 1: Local Play
            if (mLocalPlay) {

                // Assumes data and its subtitle list are non-null at this point.
                Iterator<SubtitlesData> iterator = data.arrayListSubtitles.iterator();

                while (iterator.hasNext()) {
                    subData = iterator.next();

                    // Local play keeps only entries that already have a file path.
                    if (StringUtil.isNotBlank(subData.subtitlesPath)) {
                        subData.subtitlesID = count;
                        subtitlesList.add(subData);
                        count++;
                    }
                }
            } else {

                Iterator<SubtitlesData> iterator = data.arrayListSubtitles.iterator();

                while (iterator.hasNext()) {
                    subData = iterator.next();

                    if (StringUtil.isNotBlank(subData.subtitlesURL)) {
                        File subtitlesFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subData.subtitlesURL);

                        // A remote subtitle is kept only when its download into the cache file
                        // returns 0. Its path is then pointed at that cache file.
                        int result = mSubtitlesFileMgr.getSubtitlesFile(subData.subtitlesURL, subtitlesFile);
                        if (result == 0) {
                            subData.subtitlesID = count;
                            subData.subtitlesPath = subtitlesFile.getAbsolutePath();
                            subtitlesList.add(subData);
                            count++;
                        }
                    }
                }
            }

            // Replaces the contents in place, so every holder of data.arrayListSubtitles sees the
            // filtered list.
            data.arrayListSubtitles.clear();
            data.arrayListSubtitles.addAll(subtitlesList);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {

                // The stored setting decides which track parses the subtitles. Only one of the two
                // is given the list.
                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
                } else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
                }
            } else {
                // With no usable subtitles, the closed caption toggle is hidden.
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

    /**
     * 자막 정보 제공자
     */
    private class PlayerMediaTimeProvider implements MediaTimeProvider {

        @Override
        public void scheduleUpdate(OnMediaTimeListener l, String extension, String mrl1, String mrl2) {
            // mrl1 is preferred when it is not blank. Otherwise initialisation uses mrl2 alone.
            if (StringUtil.isNotBlank(mrl1)) {
                l.initialize(extension, mrl1, mrl2);
            } else {
                l.initialize(extension, mrl2);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener l, ArrayList<SubtitlesData> arrayListSubtitles) {
            if (l != null) {
                l.initialize(arrayListSubtitles);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener l) {
        }

        @Override
        public long getCurrentTimeUs(boolean schedule, boolean bySystemTime) throws IllegalStateException {
            return 0;
        }

        @Override
        public void notifyAt(long time, OnMediaTimeListener l) {

        }

        @Override
        public void onPrepared(int status) {
            if (status == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int status, final ArrayList<SubtitlesData> parsedData) {
            if (status == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> languageList = new ArrayList<>();

                        for (int i = 0; i < parsedData.size(); i++) {
                            languageList.add(parsedData.get(i).subtitlesTitle);
                        }

                        mSubtitlesAdapter.setSubtitlesList(languageList);

                        // Index 0 leaves the track on its default language. Only a higher saved
                        // index forces a refresh.
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                // Runs right after posting, so it does not wait for the adapter update above.
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            // Cue text is rendered as HTML markup, not plain text.
            mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }
    }

    /**
     * 자막 정보 제공자
     */
    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        @Override
        public void scheduleUpdate(OnMediaTimeListener l, ArrayList<SubtitlesData> arrayListSubtitles) {
            if (l != null) {
                l.initialize(getApplicationContext(), arrayListSubtitles);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener l) {

            if (l != null) {
                // Stops the listener when notifications are cancelled. A null listener is ignored.
                l.onStop();
            }
        }

        @Override
        public void onPrepared(int status, final ArrayList<String> lang_list) {
            if (status == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<String> languageList = new ArrayList<>();
                        languageList.addAll(lang_list);

                        mSubtitlesAdapter.setSubtitlesList(languageList);

                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue subtitlesCue) {
            String message = subtitlesCue.getText();
            mSubtitlesView.setText(Html.fromHtml(message));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the activity, so none propagate further.
        return true;
    }
}
