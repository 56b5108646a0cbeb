package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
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

@SuppressWarnings("deprecation")
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	private Handler mAsyncTaskHandler;

	/**
	 * Static, so it outlives a single activity instance. The "action_return_from_popup" and paused
	 * paths reuse it without parsing the intent again.
	 */
	private static ZonePlayerData data;
	private ZonePlayerData tempData;
	private String infoURL;
	private String mCurrentSourceURL;

    private boolean mExistSubtitles;

	private boolean mReturnToPopup;
	private boolean mLocalPlay;

	//---------------------------------- Widget ---------------------------------------//
	private PlayerDialog dialog;

	private View mClosedCaptionToggle;

	private View mOverlayControllerLeft;

	private SubtitlesLangAdapter mSubtitlesAdapter;
	private StrokeTextView mTitle, mSubtitlesView;

	//---------------------------------- Player ---------------------------------------//
	private SubtitlesFileManager mSubtitlesFileMgr;

	private MultiSmiTrack mSmiTrack;
	private PlayerMediaTimeProvider mMediaTimeProvider;

	private MediaTimeTrack mediaTimeTrack;
	private PlayerMediaTimeProvider2 mediaTimeProvider2;

	private MediaPlayer player;

	private long mStudyTime;
	private float mCurrentPlayRate;

	private boolean mPlayCompleteDialog;
	private boolean mNetworkChangeAlert;

	private boolean mPaused;

	//=============================================================================================
	private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

		@Override
		protected ZonePlayerData doInBackground(Void... params) {
			IntentDataParser parser = new IntentDataParser(getApplicationContext());
			return parser.parseRequestContents(infoURL, data.siteID,
					data.userID, data.pID, data.extInfo);
		}

		@Override
		protected void onPostExecute(ZonePlayerData result) {
			super.onPostExecute(result);
			if (result != null) {
				// The new contents go into tempData and leave data untouched; the dialog below is
				// the only thing that reacts to them.
				tempData = result;
				// mPlayCompleteDialog makes sure the completion dialog is shown once per activity,
				// whether the request worked or not. Only the second getInstance argument differs
				// between the two branches.
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 1, MediaPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 0, MediaPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}
	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class InitializeAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mPaused) startLoadingAnimation();
			mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
			String formatRate = Lib.formatRateString(mCurrentPlayRate);
			// The rate is passed through its formatted string so the value used for playback
			// matches the text shown for it.
			mCurrentPlayRate = Float.parseFloat(formatRate);
			// Cleared so a URL from an earlier run is not reused if no branch below sets it.
			mCurrentSourceURL = null;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// delay
				//noinspection BusyWait
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Everything from here runs off the main thread, so view changes are posted through
			// mAsyncTaskHandler instead of being made directly.
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (!mPaused) {
					data = initData();
					if (data != null) {
						mLocalPlay = isDownloadPlay();
						mAsyncTaskHandler.post(new Runnable() {
							@Override
							public void run() {
								if (StringUtil.isNotBlank(data.playTitle)) { mTitle.setText(data.playTitle); }
								if (StringUtil.equals(data.bookmarkOff, "1")) { mOverlayControllerLeft.setVisibility(View.INVISIBLE); }
							}
						});
						mCurrentSourceURL = parseEncodedURL(data.mrl);
						// If the version check fails, this returns before any of the time values
						// are set or playback is prepared.
						if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
							dialogUpdateAlert();
							return null;
						}
						if (StringUtil.isNotBlank(data.studyTime)) {
							try {
								// A studyTime that is not a number counts as 0.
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
						// playCurTime is in seconds. A value like "90" becomes 90000 ms for the
						// continue dialog. A value that will not parse falls back to 0 but still
						// opens the dialog.
						if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
							long curPos = 0;
							try {
								curPos = Long.parseLong(data.playCurTime);
							} catch (NumberFormatException e) { /* Empty */}
							String curTimeString = Lib.millisToString(curPos * 1000);
							dialogPlayContinue(curTimeString);
						} else {
							// An empty or "0" saved position starts playback from the beginning
							// with no prompt.
							preparePlayBack(mCurrentSourceURL, "0");
						}
					}
				} else {
					// Resuming after a pause uses the stored pause progress in seconds (written as
					// position / 1000 in NetworkStateReceiver), and data.mrl as it is.
					if (data != null) {
						mCurrentSourceURL = data.mrl;
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(getApplicationContext())));
					}
				}
			} else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
				// This path uses data left over from the earlier session. mrl is used without
				// parseEncodedURL, and playCurTime is passed on without the continue dialog.
				if (data != null) {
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
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
				}
			}

			return null;
		}

	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class PlayerMediaTimeProvider implements MediaTimeProvider {

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, String subtitlesPath, String ccPath, String encoding) {
			// A non-blank ccPath picks the three-argument initialize. Otherwise the closed-caption
			// file is left out.
			if (StringUtil.isNotBlank(ccPath)) {
				listener.initialize(subtitlesPath, ccPath, encoding);
			} else {
				listener.initialize(subtitlesPath, encoding);
			}
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> arraySubtitles) {
			if (listener != null) {
				listener.initialize(arraySubtitles);
			}
		}

		@Override
		public void cancelNotifications(OnMediaTimeListener listener) { /* Empty */ }

		@Override
		public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
			// This provider always reports time 0.
			return 0;
		}

		@Override
		public void notifyAt(long timeUs, OnMediaTimeListener listener) { /* Empty */ }

		@Override
		public void onPrepared(int subtitle_lang_count) {
			// A count of exactly 0 is the value that marks subtitles as present.
			if (subtitle_lang_count == 0) {
				mExistSubtitles = true;
			}
		}

		@Override
		public void onPrepared(int subtitle_lang_count, final ArrayList<SubtitlesData> parsedData) {
			if (subtitle_lang_count == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> tempLang = new ArrayList<>();
						for (int i = 0; i < parsedData.size(); i++) {
							tempLang.add(parsedData.get(i).subtitlesTitle);
						}
						mSubtitlesAdapter.setSubtitlesList(tempLang);
						// Index 0 keeps the track's default selection. Only a positive stored
						// index triggers a refresh.
						if (data.subtitlesIndex > 0) mSmiTrack.refreshSubtitles(data.subtitlesIndex);
					}
				});
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SmiData smi) {
			mSubtitlesView.setText(Html.fromHtml(smi.getText()));
		}
	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

		@Override
		public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> arraySubtitles) {
			if (listener != null) {
				listener.initialize(getApplicationContext(), arraySubtitles);
			}
		}

		@Override
		public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
			if (listener != null) {
				listener.onStop();
			}
		}

		@Override
		public void onPrepared(int subtitle_lang_count, final ArrayList<String> lang_list) {

			if (subtitle_lang_count == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> tempLang = new ArrayList<>();
						// The adapter is given its own copy, not the list it was handed.
						tempLang.addAll(lang_list);
						mSubtitlesAdapter.setSubtitlesList(tempLang);
						if (data.subtitlesIndex > 0) mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
					}
				});
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SubtitlesCue cue) {
			String str = cue.getText();
			mSubtitlesView.setText(Html.fromHtml(str));
		}
	}
	//=============================================================================================
	/*
	 * for external subtitles.
	 */
	@SuppressWarnings("WeakerAccess")
	private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSubtitlesView != null) mSubtitlesView.setText("");
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<SubtitlesData> tempList = new ArrayList<>();

			// IDs are given in order from 0 to kept entries only. With three entries where the
			// middle one has a blank path, the IDs are 0 and 1.
			int subtitles_index = 0;
			if (mLocalPlay) {
				for (SubtitlesData subtitles : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitles.subtitlesPath)) {
						subtitles.subtitlesID = (subtitles_index);
						tempList.add(subtitles);
						subtitles_index++;
					}
				}
			} else {
				for (SubtitlesData subtitles : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitles.subtitlesURL)) {
						File cacheFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subtitles.subtitlesURL);
						// Only a return of 0 counts as success. Subtitles that fail to download
						// are dropped from the list.
						if (mSubtitlesFileMgr.getSubtitlesFile(subtitles.subtitlesURL, cacheFile) == 0) {
							subtitles.subtitlesID = (subtitles_index);
							subtitles.subtitlesPath = (cacheFile.getAbsolutePath());
							tempList.add(subtitles);
							subtitles_index++;
						}
					}
				}
			}
			// The list is replaced in place, so every holder of data.arrayListSubtitles now sees
			// only usable entries, with their IDs and paths set.
			data.arrayListSubtitles.clear();
			data.arrayListSubtitles.addAll(tempList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no usable subtitles, the caption toggle is hidden and no track is started.
			if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
				// The stored setting chooses between the subtitles2 track and the SMI track. Only
				// one of the two providers is attached.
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
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class HDMIPluggedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Both broadcasts carry a boolean "state" extra, and only true (connected) acts.
				// Playback is paused before the dialog is shown.
				if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
						StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
					if (intent.getBooleanExtra("state", false)) {
						if (player != null && player.isPlaying()) {
							pausePlay();
						}
						dialogMiracastDetect();
					}
				}
			}
		}
	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class HeadsetStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent aIntent) {
		    if (aIntent != null) {
		        String action = aIntent.getAction();
		        int state = aIntent.getIntExtra("state", 0);

            	// Audio becoming noisy pauses the player directly, without going through
            	// pausePlay.
            	if (action.equalsIgnoreCase(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                    if (player != null && player.isPlaying()) {
						player.pause();
					}
	            } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {

					// A non-zero state means plugged in. Playback resumes only if it is not
					// already playing.
					if (state != 0) { // plugged
					    if (player != null && !player.isPlaying()) {
							player.start();
						}
	                }
				}
            }
		}
	}
	//=============================================================================================
	@SuppressWarnings("WeakerAccess")
	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent aIntent) {
			if (aIntent != null) {
				// Network changes are ignored while the activity is paused.
				if (mPaused) return;
				String action = aIntent.getAction();

				if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = null;
					if (connectivityManager != null) {
						networkInfo = connectivityManager.getActiveNetworkInfo();
					}
					// With no active network, nothing happens.
					if (networkInfo == null) return;
					if (networkInfo.getTypeName() != null) {
						// Any type name other than "WIFI" counts as leaving Wi-Fi.
						if (!networkInfo.getTypeName().equals("WIFI")) {
							if (!mNetworkChangeAlert) {
								pausePlay();
								// The position is stored in seconds, for example 125400 ms becomes
								// 125. The paused path in InitializeAsyncTask reads it back to
								// resume.
								ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
								startLoadingAnimation();
								dialogNetworkChangeAlert();
							}
						}
					}
				}
			}
		}
	}
}
