package kr.ixtevio.lib.zoneplayer.gui.video;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements
		BaseDialogListener, AuthorizationListener, IntentDataParserListener,
		BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	private static ZonePlayerData data;
	private MediaPlayer player;
	private boolean mPlayCompleteDialog;
	private boolean mFinished;
	private boolean mPlaying;
	private boolean mPaused;
	private boolean isViewCaptureAlert;
	private boolean isViewMiracastAlert;
	private boolean mBuffering;
	private float mCurrentPlayRate;
	private String mCurrentSourceURL;
	private long mPlaySeekPosition;
	private boolean mRepeatMode;
	private MultiSmiTrack mSmiTrack;
	private MediaTimeTrack mediaTimeTrack;
	private long mMaxTime;
	private boolean mUseMaxTime;
	private Handler mAsyncTaskHandler;
	private RangeSeekBar<Integer> mSeekBar;
	private TextView mRate;
	private ImageView mPlayPause;
	private long mStudyTime;
	private long previousStudyTime;
	boolean isStartLms;

	private final Handler mMediaPlayerHandler;

	private static class MediaPlayerHandler extends
			WeakHandler<MediaPlayer2Activity> {
		MediaPlayerHandler(MediaPlayer2Activity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaPlayer2Activity activity = getOwner();

			// The owner may already be gone. Pending messages are then dropped.
			if (activity == null)
				return;

			switch (msg.what) {
			case 1: // hide controller
				activity.hideOverlay();
				break;
			case 3: // surface size
				activity.changeSurfaceSize();
				break;
			case 4: // fade out info
				activity.fadeOutInfo();
				break;
			case 5: // start playback
				// Nothing starts while the Miracast alert is showing.
				if (!activity.isViewMiracastAlert) {
					activity.changeAudioFocus(true); // Focus Request 한다.
					activity.startPlayBack();
					activity.stopLoadingAnimation();
					activity.showOverlay(8000);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);
					if (data != null) {
						if (activity.player != null) {
							int duration = activity.player.getDuration();
							activity.mSeekBar.setRangeValues(0, duration);
						}
						if (data.arrayListBookmark != null)
							activity.mMediaPlayerHandler.sendMessageDelayed(
									activity.mMediaPlayerHandler
											.obtainMessage(11), 1000L);
						activity.startStudyTimer();
						activity.startRateTimer();
					}
					activity.startDetectCaptureTimer();
					if (data != null ){
						// A blank value or "0" turns the LMS report off. A value that is not a
						// number still starts it, with 0.
						if ( StringUtil.isNotBlank(data.lmsTime ) && !StringUtil.equals(data.lmsTime, "0")) {
							int LMSTime = 0;

							try {
								LMSTime = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {}

							activity.startLMSSend(LMSTime, LMSTime);
						}
						if ( StringUtil.isNotBlank(data.authTime ) && !StringUtil.equals(data.authTime, "0")) {
							int AuthTime = 0;

							try {
								AuthTime = Integer.parseInt(data.authTime.trim());
							} catch (NumberFormatException e) {}

							activity.startAuth(data.authURL, data.siteID, data.userID, data.pID,  Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, AuthTime);
						}
						// Unlike the LMS and auth times, "0" is not excluded here. A value that is
						// not a number also falls back to 0.
						if ( StringUtil.isNotBlank(data.drmTime ) ) {
							int drmTime = 0;

							try {
								drmTime = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {}

							activity.startDRMSend(5L, drmTime);
						}
					}

					activity.mRate.setText("X "+ Lib.formatRateString(activity.mCurrentPlayRate));
					// The speed is only pushed to the player when it differs from normal. A
					// failure is caught so playback continues at 1x.
					if(activity.mCurrentPlayRate != 1.0F) {

						try {
							PlaybackParams pp = activity.player.getPlaybackParams();
							pp.setSpeed(activity.mCurrentPlayRate);

							activity.player.setPlaybackParams(pp);
						} catch ( Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 6: // play next
					// Taken before startPlayBack so the state at the time the message arrived
					// decides whether to pause again at the end.
					boolean isPaused = activity.mPaused;

					if (activity.isViewMiracastAlert) {
						return;
					}

					activity.changeAudioFocus(true);
					activity.startPlayBack();

					try {
						if (activity.player != null && activity.mPaused) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								PlaybackParams pp = activity.player.getPlaybackParams();
								pp.setSpeed(activity.mCurrentPlayRate);
								activity.player.setPlaybackParams(pp);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					activity.stopLoadingAnimation();
					activity.showOverlay(8000);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);

					if (data != null) {
						if (activity.player != null) {
							int duration = activity.player.getDuration();
							activity.mSeekBar.setRangeValues(0, duration);
						}
						activity.mMediaPlayerHandler.sendMessageDelayed(
								activity.mMediaPlayerHandler
										.obtainMessage(11), 1000L);
						activity.startStudyTimer();
						activity.startRateTimer();
					}
					activity.startDetectCaptureTimer();
					if (data != null)  {
						if ( StringUtil.isNotBlank(data.lmsTime ) && !StringUtil.equals(data.lmsTime, "0")) {
							int LMSTime = 0;

							try {
								LMSTime = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {}

							activity.startLMSSend(LMSTime, LMSTime);
						}
						if ( StringUtil.isNotBlank(data.authTime ) && !StringUtil.equals(data.authTime, "0")) {
							int AuthTime = 0;

							try {
								AuthTime = Integer.parseInt(data.authTime.trim());
							} catch (NumberFormatException e) {}

							activity.startAuth(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(activity.getApplicationContext()), data.mrl, 0, AuthTime);
						}
						if ( StringUtil.isNotBlank(data.drmTime ) ) {
							int drmTime = 0;

							try {
								drmTime = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {}

							activity.startDRMSend(5L, drmTime);
						}
					}
					// The restarted source resumes from the saved position instead of the start.
					if (activity.player != null)
						activity.player.seekTo((int) activity.mPlaySeekPosition);

					activity.mRate.setText("X "+ Lib.formatRateString(activity.mCurrentPlayRate));

				if(activity.mCurrentPlayRate != 1.0F){
					try {
						PlaybackParams pp = activity.player.getPlaybackParams();
						pp.setSpeed(activity.mCurrentPlayRate);
						activity.player.setPlaybackParams(pp);
					} catch ( Exception e) {
						e.printStackTrace();
					}
				}

					if (isPaused) {
						activity.pausePlay();
					}
				break;
			case 7: // error
				// Errors are ignored once playback has started. When paused, the player is
				// released quietly instead of showing the URL error.
				if (activity.mPlaying == false) {
					if (!activity.mPaused) {
						activity.dialogError(100, "콘텐츠 URL 오류 "+ activity.mCurrentSourceURL);
					}
					else {
						if (activity.player != null) {
							activity.player.release();
							activity.player = null;
						}
					}
				}
				break;
			case 8: // start loading animation
				activity.startLoadingAnimation();
				break;
			case 9: // stop loading animation
				activity.mBuffering = false;
				activity.stopLoadingAnimation();
				break;
			case 2: // show progress
				int pos = activity.setOverlayProgress();

				if (activity.canShowProgress()) {
					Message mes = obtainMessage(2);
					// Schedules the next tick on the next whole second of playback: at pos 12340
					// ms the delay is 660 ms, so the label updates near 13000 ms.
					sendMessageDelayed(mes, 1000 - (pos%1000));
				}
				break;
			case 10: // monitor repeat end
				// The check re-arms itself every second only while repeat mode is on. Turning
				// repeat off ends the loop.
				if( activity.mRepeatMode == true) {
					activity.monitorRepeatEnd();
					Message msg2 = obtainMessage(10);
					sendMessageDelayed(msg2, 1000);
				}
				break;
			case 11: // bookmark init
				if (activity.player != null) {
					int duration = activity.player.getDuration();
					activity.mSeekBar.setRangeValues(0, duration);
				}
				activity.initList(data.arrayListBookmark, data.arrayListIndex);
				break;
			case 12: // end reached
				activity.changeAudioFocus(false);	// Focus Abandon 한다.
				activity.mPlaying = false;
				((Animatable) activity.mPlayPause.getDrawable()).start();
				activity.dialogEndReached();
				break;

			case 13: // subtitles

				if (activity.player != null) {

					if( ConfigurationManager.getSubtitlesTrack(activity) ) {
						activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
					}
					else {
						activity.mSmiTrack.onTimedEvent( data.subtitlesIndex, activity.player.getCurrentPosition());
					}

					// Subtitles are polled every 500 ms. Polling stops once the player is gone.
					activity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500);

				}

				break;

			} // switch
		}
	}

	private class DetectCaptureTask extends TimerTask {

		private final String[] detectProcess = { "com.rsupport", "com.ahranta.android.scrd.m"
				, "com.samsung.smartviewad", "com.samsung.smartview" };

		@Override
		public void run() {
			// Once the capture alert has been shown, the timer cancels itself instead of alerting
			// again.
			if(isViewCaptureAlert ) {
				MediaPlayer2Activity.this.stopDetectCaptureTimer();
				return;
			}
			// There is no break, so every matching package posts its own pause and dialog.
			for(String packageName : detectProcess) {
				if(Lib.isRunningProcess(getApplicationContext(), packageName)) {
					// TimerTask runs on the Timer's thread, so UI work is posted to the handler.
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
	};

	private class TimesTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {
				// Counts one unit per run, and only while actually playing.
				mStudyTime++;
			}

			if(mUseMaxTime&& !mFinished && !mPaused) {
				long mMaxTime2 = player.getCurrentPosition();

				// High-water mark in ms. It never moves back when the user seeks backwards.
				if ( mMaxTime2 > mMaxTime ) {
					mMaxTime = mMaxTime2;
				}
			}
		}
	}

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {

				// Each run adds 0.4 to normal time and rate × 0.4 to rate time. At 1.5x, rate time
				// grows by 0.6 per run, so rate time divided by normal time gives the average
				// playback speed.
				data.mNormalTime += 0.4f;
				data.mRateTime += mCurrentPlayRate * 0.4f;
			}
		}
	}

	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {

			// No report when there is no LMS URL or player, or while paused or finished.
			if (data == null || StringUtil.isBlank(data.lmsURL) || player == null) return;

			if (mPaused || mFinished) return;

			long duration = player.getDuration();
			long position = player.getCurrentPosition();

			String isPlay = "0";

			if( player.isPlaying()) isPlay = "1";

			if (data != null && !mPlayCompleteDialog) {

				// Saved locally before the limit check, so progress is stored even when the limit
				// stops playback.
				saveLMSInfoToLocalDB ( duration/1000, position/1000, mStudyTime, mMaxTime/1000);

				if(isUseTimeLimit()){ // 사용시간 제한에 도달한 경우
					dialogUseTimeLimit(data.useLimitMessage);
					return;
				} else {
					SimpleHttpResponse lmsResponse = null;
					HashMap<String, String> values = new HashMap<String, String>();
					try {

						// The first report sends "start" and all later ones send "play". The flag
						// is set before sending, so a failed first request is never resent as
						// "start".
						if ( isStartLms )
							values.put("mode", "play");
						else {
							isStartLms = true;
							values.put("mode", "start");
						}

						values.put("SiteID", data.siteID );
						values.put("UserID", data.userID );
						values.put("PID",	 data.pID );
						values.put("duration",  String.valueOf(duration/1000) );
						values.put("isplay", isPlay);
						values.put("PlayCurTime", String.valueOf(position/1000) );
						values.put("ProgressTime", String.valueOf( mMaxTime/1000 )  );	//최대재생시간
						values.put("StudyTime", String.valueOf(mStudyTime) );
						values.put("BookmarkList", makeBookmarkList() );
						values.put("rate-time", String.valueOf(getRateTime()));

						values.put("extinfo", URLEncoder.encode( StringUtil.isNotBlank(data.extInfo)? data.extInfo : "", "EUC-KR"));
						values.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
						// Study units since the last report, e.g. 150 - 120 = 30. The baseline
						// moves before the request is sent, so an interval whose request fails is
						// not reported again.
						values.put("betweenTime", String.valueOf(mStudyTime - previousStudyTime));
						previousStudyTime = mStudyTime;

					} catch ( UnsupportedEncodingException e ) {
						e.printStackTrace();
					}

					int lmsTime = 0;

					try {
						// Not trimmed here. A value that fails to parse gives 0 and takes the
						// single-request branch.
						lmsTime = Integer.parseInt(data.lmsTime);
					} catch ( NumberFormatException e) {
						e.printStackTrace();
					}

					// For intervals over 30, retry up to 5 times with a 1 s pause. A null response
					// skips the pause and retries at once.
					if ( lmsTime > 30 ) {
						// up to 5 attempts, until the response contains "1"
						for( int i = 0; i < 5; i++ ) {
							lmsResponse = HttpUtility.getInstance().get(data.lmsURL, null, values);

							if (lmsResponse != null && lmsResponse.getHttpResponseBody() != null) {
								String response2 = new String(lmsResponse.getHttpResponseBody());
								if (ConfigurationManager.getDebug(getApplicationContext())) {
									mAsyncTaskHandler.post(new Runnable() {
										@Override
										public void run() {
											Lib.toaster(getApplicationContext(), "LMSTimerTask2: response: " + response2);
										}
									});
								}
								try {
									JSONObject lmsResult = new JSONObject(response2);

									if(lmsResult.has("code")) {
										// A "code" of "0" shows the DRM error and stops all
										// retries.
										if ( StringUtil.equals(lmsResult.getString("code"), "0") ) {
											if(lmsResult.has("message")){
												dialogDRMError("message");
											} else {
												dialogDRMError(null);
											}
											return;
										}
									}
								} catch ( JSONException e) {
									e.printStackTrace();
								}

								// Any "1" anywhere in the body counts as success.
								if (StringUtil.contains(response2, "1")) break;
								else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} else {
						lmsResponse = HttpUtility.getInstance().get(data.lmsURL, null, values);

						if(lmsResponse != null && lmsResponse.getHttpResponseBody() != null) {
							String response = new String(lmsResponse.getHttpResponseBody());

							if (ConfigurationManager.getDebug(getApplicationContext())) {
								mAsyncTaskHandler.post(new Runnable() {
									@Override
									public void run() {
										Lib.toaster(getApplicationContext(), "LMSTimerTask2: response: " + response);
									}
								});
							}

							try {
								JSONObject lmsResult = new JSONObject(response);

								if(lmsResult.has("code")) {
									if ( StringUtil.equals(lmsResult.getString("code"), "0") ) {
										if(lmsResult.has("message")){
											dialogDRMError("message");
										} else {
											dialogDRMError(null);
										}
										return;
									}
								}
							} catch ( JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	private class DRMTimerTask extends TimerTask {

		@Override
		public void run() {
			if (data != null
					&& !mPlayCompleteDialog
					&& !mFinished) {
				JSONObject drmResult = null;

				String response;
				String drmUrl = makeDRMURL(data);
				NetworkManager networkManager= new NetworkManager(getApplicationContext());
				response = networkManager.httpGet(drmUrl);
				// An unparsable response is dropped silently.
				if (StringUtil.isNotBlank(response)) {
					try {
						drmResult = new JSONObject(response);
					} catch ( JSONException e ) {
						return;
					}
					parseDRMResponse(drmResult);
				}
				else {
					// An empty response is an error only when DRM auth is required and non-DRM
					// auth is not allowed.
					if( data.isDrmAuth > 0) {
						if( !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext() )) {
							dialogDRMError(null);
						}
					}
				}
			}
		}
	}
}
