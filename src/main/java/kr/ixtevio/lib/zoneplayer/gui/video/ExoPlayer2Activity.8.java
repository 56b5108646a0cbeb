package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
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
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener,
        BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    SimpleExoPlayer player;

    /**
     * Static, so the value outlives this instance. The popup-return path and the paused resume
     * path both reuse it rather than parsing the intent again.
     */
    private static ZonePlayerData data;
    private ZonePlayerData tempData;
    private String infoURL;

    private SubtitlesFileManager mSubtitlesFileMgr;

    private String mCurrentSourceURL;
    private Handler mAsyncTaskHandler;

    private boolean mLocalPlay;
    private boolean mExistSubtitles;
    private boolean mLastLMSSend, mReturnToPopup, mPlayCompleteDialog;
    private long mStudyTime;
    private boolean mPaused;

    private PlayerDialog dialog;
    private View mOverlayControllerLeft;
    private View mClosedCaptionToggle;
    private StrokeTextView mTitle, mSubtitlesView;
    private RangeSeekBar<Integer> mSeekBar;

    private SubtitlesLangAdapter mSubtitlesAdapter;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private MultiSmiTrack mSmiTrack;

    private PlayerMediaTimeProvider2 mediaTimeProvider2;
    private MediaTimeTrack mediaTimeTrack;
    private float mCurrentPlayRate;

    /**
     * Reads the launch intent in the background, then on the UI thread either asks whether to
     * continue or starts playback. The first step depends on the intent action and on mPaused.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPaused)
                startLoadingAnimation();
            mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
            String playRateStr = Lib.formatRateString(mCurrentPlayRate);
            // Passes the rate through its formatted string, so the field holds the rate as
            // formatted rather than the raw stored float.
            mCurrentPlayRate =  Float.parseFloat(playRateStr);
            // Cleared here so that if doInBackground returns early, the later preparePlayBack
            // calls receive null rather than a stale URL.
            mCurrentSourceURL = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (data == null)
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
                        String curTimeStr = Lib.millisToString(playCurTime * 1000L);
                        dialogPlayContinue(curTimeStr);

                    } else {
                        preparePlayBack(mCurrentSourceURL, "0");
                    }
                } else {
                    // A paused resume uses data.mrl as it is, not the parsed URL, and starts from
                    // the saved pause progress.
                    if (data != null) {
                        mCurrentSourceURL = data.mrl;
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                }

            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                // Resumes at data.playCurTime, passed as the raw string.
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Waits one second before reading the intent. An interrupt is only logged and the
                // work continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) { // 재생

                if (!mPaused) {

                    // Data is parsed from the intent only on a fresh start. A paused resume keeps
                    // the static data from before.
                    data = initData();
                    if (data == null) {

                        return null;
                    }

                    mLocalPlay = isDownloadPlay();


                    // View updates go through mAsyncTaskHandler because this method runs off the
                    // UI thread.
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

                    // Only the ACTION_VIEW path decodes the URL. The popup-return path uses
                    // data.mrl unchanged.
                    mCurrentSourceURL = parseEncodedURL(data.mrl);

                    // 최소요구버전 확인
                    if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                        dialogUpdateAlert(); // 강제 업데이트
                        return null;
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

                    // The presence of progressTime decides whether a max time applies at all.
                    if (StringUtil.isNotBlank(data.progressTime)) {
                        setMaxTime(data.progressTime);
                    } else {
                        notUseMaxTime();
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                if (data == null)
                    return null;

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

    /**
     * Only forwards initialization to the SMI listener. Notification scheduling does nothing and
     * the reported time is always 0.
     */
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
            // Only result 0 marks subtitles as present. Other results leave the flag unchanged.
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
                        // Index 0 keeps the track's default selection. Only a positive index
                        // forces a refresh.
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                // Runs on the calling thread right after the post above, so it can run before the
                // adapter list is filled.
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            // The cue text is rendered as HTML, so markup in the subtitle file is applied.
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }

        @Override
        public long getCurrentTimeUs(boolean lowPrecision, boolean max) throws IllegalStateException {
            return 0;
        }

    }

    /**
     * Provider for the subtitles2 track. Unlike the SMI provider, cancelling stops the listener.
     */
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
        public void onPrepared(int result, final ArrayList<String> lang_list) {
            if (result == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> temp = new ArrayList<String>();
                        temp.addAll(lang_list);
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
            String text = cue.getText();

            mSubtitlesView.setText(Html.fromHtml(text));
        }
    }

    /**
     * Requests the next content using the current data's IDs, so data must be non-null when this
     * runs.
     */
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
                // A non-null result is kept in tempData for PlayContentsAsyncTask.
                // mPlayCompleteDialog makes sure the dialog shows at most once.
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

    /**
     * Switches playback to the content stored in tempData.
     */
    private class PlayContentsAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The swap has to happen before initVariables and before doInBackground reads
            // data.mrl.
            data = tempData;

            initVariables();

            mLastLMSSend = false;
            startLoadingAnimation();

            // Stops the current stream before the new data is set up.
            if (player != null)
                player.stop();

            if (mSeekBar != null)
                mSeekBar.resetSelectedValues();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mLocalPlay = isLocalData(data.mrl);
            setZonePlayerData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            postSetZonePlayerData();
        }
    }

    /**
     * Collects usable subtitle entries, downloading remote ones to cache files, then hands them to
     * one of the two subtitle tracks.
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
        protected Void doInBackground(Void... params) {

            ArrayList<SubtitlesData> temp = new ArrayList<SubtitlesData>();
            // IDs are renumbered from 0 over the kept entries only. For three entries with a blank
            // second path, the IDs are 0 and 1.
            int id = 0;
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
                        File cacheFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subtitles.subtitlesURL);
                        int statusCode = mSubtitlesFileMgr.getSubtitlesFile(subtitles.subtitlesURL, cacheFile);
                        // Only downloads that return 0 are kept. Failed entries are dropped and
                        // use no ID.
                        if (statusCode == 0) {
                            subtitles.subtitlesID = id;
                            subtitles.subtitlesPath = cacheFile.getAbsolutePath();

                            temp.add(subtitles);

                            id++;
                        }
                    }
                }
            }
            // Refills the same list object in place, so anything holding this list sees the
            // filtered entries.
            data.arrayListSubtitles.clear();

            data.arrayListSubtitles.addAll(temp);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
                // This setting chooses between the subtitles2 track and the SMI track.
                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
                } else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
                }
            } else {
                // With no usable subtitles, the closed-caption toggle is hidden.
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

}
