/*
 * Drives a native media player and turns its results into listener events on the activity's UI
 * thread. The static block loads the decoder and player libraries before the constructor's
 * initNative runs. Pause, start, seek and source loading run native calls on AsyncTasks and report
 * back in onPostExecute. onUpdateTime and onFFNetworkEvents store native values in fields and post
 * runnables to the UI thread. The time fields feed position queries and reconnect seeks.
 * mbTCPErrorReconnect blocks pause and start, and a nonzero m_stop_time from stop silences most
 * listener callbacks.
 */
package kr.co.ixtevio.zoneplayer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Zoneplayer {
    /**
     * This is microseconds per second. Native times arrive in microseconds and are reduced to
     * whole seconds by dividing by the double form.
     */
    final long AV_TIME_BASE = 1000000L;
    final double AV_TIME_BASE_DOUBLE = 1000000d;

	private long mNativePlayer;
	private final Activity activity;
	public static final int UNKNOWN_STREAM = -1;
	public static final int NO_STREAM = -2;

	private ZoneplayerListener mpegListener = null;
	private Runnable FFNetworkEventsRunnable;
	private Runnable updateTimeRunnable;
	private long mEventsCommand;
	private long mEventsParam1;
	private long mEventsParam2;

	private final Zoneplayer.RenderedFrame mRenderedFrame = new Zoneplayer.RenderedFrame();

	private long mCurrentTimeUs;
	private long mVideoDurationUs;

	public Zoneplayer(Activity context) {
		super();
		FFNetworkEventsRunnable = new Runnable() {
			@Override
			public void run() {
				// take action based on the events sent back here
				try {
					// Reads the event slot that onFFNetworkEvents fills on this thread just before.
					// If the listener is null, the exception is swallowed and the timer below is
					// never installed.
					mpegListener.onFFNetworkEvents(mEventsCommand, mEventsParam1, mEventsParam2);
					// Event (0, 1800) starts the reconnect timer: the first seek runs after 1 s,
					// then every 15 s until a time update gets through.
					if ((mEventsCommand == 0)&&(mEventsParam1 == 1800)) //TCP 에러 발생,  TCP RECONNECT TimerTask INSTALL
					{
						InstallTCPErrorReconnectTimerTimer(1000, 15000);
					}
				} catch (Exception e) {
				}
			}
		};
		updateTimeRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Updates are dropped after stop. During a reconnect, the first update that
					// arrives cancels the timer, and the listener is told with a synthetic network
					// event.
					if (mpegListener != null && m_stop_time == 0) {
						mpegListener.onFFUpdateTime(
								(int) (mCurrentTimeUs / AV_TIME_BASE_DOUBLE),
								(int) (mVideoDurationUs / AV_TIME_BASE_DOUBLE),
								mIsFinished);
						if (mbTCPErrorReconnect){
							UnInstallTCPErrorReconnectTimerTimer();
							mEventsCommand = 0; mEventsParam1 = 2800; mEventsParam2 = 0; //TCP RECONNECT 성공!, 여기서 FFNETORK EVENT 로 TCP 정보 전송
							mpegListener.onFFNetworkEvents(mEventsCommand, mEventsParam1, mEventsParam2);
						}
					}
				} catch (Exception e) {
				}
			}
		};


		this.activity = context;

		int ret;
		// A nonzero code from initNative aborts construction, so no instance exists without a
		// native player.
		if ((ret = this.initNative()) != 0)
			throw new RuntimeException(String.format("Could not initialize player: %d", ret));

	}
	// TCP error reconnection support
	private TimerTask 	mTCPErrorReconnectTimerTask = null;
	private Timer		mTCPErrorReconnectTimerTimer= null;

	/**
	 * InstallTCPErrorReconnectTimerTimer sets this and UnInstall clears it. While it is true,
	 * pause and start return without doing anything, so the listener gets no onFFPause or
	 * onFFResume.
	 */
	public  boolean		mbTCPErrorReconnect 		= false;
	/**
	 * Holds the wall-clock milliseconds of the stop call; 0 means not stopped. Nothing in this
	 * class resets it, so after stop the task results and time updates no longer reach the
	 * listener.
	 */
	public	long		m_stop_time					= 0;


	@Override
	protected void finalize() throws Throwable
	{
		// The timer is cancelled before the native player is freed, so no reconnect seek is
		// started against it afterwards.
		UnInstallTCPErrorReconnectTimerTimer();

		deallocNative();
		super.finalize();
	}
	public boolean IsNetworkError(){
		return (this.mbTCPErrorReconnect);
	}

	void InstallTCPErrorReconnectTimerTimer(int nDelay, int nPeriod)
	{
		// Uninstalling first cancels and drops the Timer and nulls the task. A java.util.Timer
		// cannot schedule after cancel, and a TimerTask cannot be scheduled twice. Each install
		// therefore builds a fresh pair, and both null checks below always pass.
		this.UnInstallTCPErrorReconnectTimerTimer();
		this.mbTCPErrorReconnect = true;

		if(mTCPErrorReconnectTimerTask == null ) {

			mTCPErrorReconnectTimerTask = new TimerTask()
			{
					@Override
					public void run()
					{
						// reconnect by seeking to the current position
						seekTo((int)(mCurrentTimeUs / AV_TIME_BASE_DOUBLE));
					}
			};
		}

		if(mTCPErrorReconnectTimerTimer == null ) mTCPErrorReconnectTimerTimer = new Timer();
		mTCPErrorReconnectTimerTimer.schedule( mTCPErrorReconnectTimerTask, nDelay, nPeriod );
	}

	void UnInstallTCPErrorReconnectTimerTimer()
	{
		if( mTCPErrorReconnectTimerTimer != null ) { mTCPErrorReconnectTimerTimer.cancel(); mTCPErrorReconnectTimerTimer = null; }
		mTCPErrorReconnectTimerTask  = null;
		mbTCPErrorReconnect 		 = false;
	}
	
	private boolean mIsFinished;

	public void setDisplay(SurfaceHolder holder) {
		render(holder.getSurface());
	}

	private ZoneplayerStreamInfo[] mStreamsInfos = null;

	private void setStreamsInfo(ZoneplayerStreamInfo[] infos) {
		this.mStreamsInfos = infos;
	}

	protected ZoneplayerStreamInfo[] getStreamsInfo() {
		return this.mStreamsInfos;
	}

	public long getCurrentPosition() {

		// The value is truncated to whole seconds before scaling to milliseconds. For example,
		// 12,345,678 µs gives 12.345678, then 12, then 12000 ms.
		return (long)(mCurrentTimeUs / AV_TIME_BASE_DOUBLE) * 1000;

	}

	public long getDuration() {
		return (long)(mVideoDurationUs / AV_TIME_BASE_DOUBLE) * 1000;
	}
	
	

	public boolean isPlaying() {
		return this.isPlayingNative() != 0;
	}

	public int width() {
		return this.widthNative();
	}

	public int height() {
		return this.heightNative();
	}

	public void pause() {
		if(IsNetworkError() ) return ;
		new PauseTask(this).execute();
	}
	
	public void seekTo(long seconds) {
		// 12 s becomes 12,000,000 µs, and then 12,000 ms is passed to seekNative.
		long microseconds = seconds * AV_TIME_BASE;
		new SeekTask(this).execute(microseconds / 1000);
	}

	public void start() {
		if(IsNetworkError() ) return ;
		new ResumeTask(this).execute();
	}

	protected boolean	GetHWCodecUse(){

		// Command 101 reads the flag with param1 0 and writes it with param1 1, as SetHWCodecUse
		// does. An empty reply counts as off. A non-numeric reply makes parseInt throw
		// NumberFormatException. The OpenGL and fast-mode flags follow the same pattern.
		String strResult = CommandNative(100+1, 0, 0, 0, "", "", "");
		if(strResult.equals("")) strResult = "0";

		return ( Integer.parseInt(strResult) != 0 );

	}

	protected void		SetHWCodecUse(boolean bEnable){

		CommandNative(100+1, 1, (bEnable == false ?  0 : 1), 0, "", "", "");
	}



	protected boolean	GetOpenGLUse(){

		String strResult = CommandNative(100+18, 0, 0, 0, "", "", "");
		if(strResult.equals("")) strResult = "0";

		return ( Integer.parseInt(strResult) != 0 );
	}

	protected void		SetOpenGLUse(boolean bEnable){

		CommandNative(100+18, 1, (bEnable == false ?  0 : 1), 0, "", "", "");
	}

	protected boolean	GetSWCodecFastMode(){

		String strResult = CommandNative(100+2, 0, 0, 0, "", "", "");
		if(strResult.equals("")) strResult = "0";

		return ( Integer.parseInt(strResult) != 0 );

	}

	protected void		SetSWCodecFastMode(boolean bEnable){

		CommandNative(100+2, 1, (bEnable == false ? 0 : 1), 0, "", "", "");
	}

	public double GetRate()
	{
		// An empty reply is read as normal speed 1.0. The rate travels as text both ways; SetRate
		// passes it in strParam4.
		String strResult = CommandNative(100, 0, 0, 0, "", "", "");
		if(strResult.equals("")) strResult = "1.0";
		return Double.parseDouble(strResult);
	}

	public void SetRate(double nNewRate)
	{
		CommandNative(100, 1, 0, 0, String.valueOf(nNewRate), "", "");
	}

	public String Command(long lCommand, long lParam1, long lParam2, long lParam3, String strParam4, String strParam5, String strParam6) {

		return CommandNative(lCommand, lParam1, lParam2, lParam3, strParam4, strParam5, strParam6);

	}

	static {
	    // The decoder library loads first, then the player library. Both loaders swallow link
	    // errors, so a missing library surfaces as an UnsatisfiedLinkError at initNative in the
	    // constructor.
	    NativeTester.loadFFmpegLibrary();
		NativeTester.loadZoneplayerLibrary();

	}
	
	static class RenderedFrame {
	    public Bitmap bitmap;
	    public int width, height;
	};
	
	/**
	 * Records the requested size in mRenderedFrame, but returns the new ARGB_8888 bitmap to the
	 * caller instead of storing it there.
	 */
	private Bitmap prepareFrame(int width, int height) {
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    mRenderedFrame.height = height;
	    mRenderedFrame.width = width;
	    return bitmap;
	}
	
	
	/**
	 * Values are stored before posting, so the UI-thread runnable and getCurrentPosition read the
	 * latest ones. Once stopped, the post is skipped.
	 */
	private void onUpdateTime(long lCurrentTime, long lVideoDuration, boolean bFinished){
		mCurrentTimeUs = lCurrentTime;
		mVideoDurationUs = lVideoDuration;
		mIsFinished = bFinished;
		if (this.m_stop_time == 0){

			try{
		        activity.runOnUiThread(updateTimeRunnable);				
			} catch (Exception e){
				e.printStackTrace();
			}

		}
	}
	
	private void onFFNetworkEvents(final int nCommand, final int nParameter1, final int nParameter2)
	{
		try {
			// The event fields are written on the UI thread just before FFNetworkEventsRunnable
			// runs there, so it reads this event's values and not those of a later event.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mEventsCommand = nCommand;
					mEventsParam1  = nParameter1;
					mEventsParam2  = nParameter2;
					FFNetworkEventsRunnable.run();
				}
			});
		} catch (Exception e) {
		}
	}
	
	private void onEvents(long nEvent, long param1, long param2, long param3){
		Log.v("ZONEPLAYER", "onEvents : cmd=" + nEvent);

		int	status = 0;

		if(nEvent < 0) {
			 status = -1;
		} else if ( nEvent == 0 ){
			status = 0;
		} else {
			status = 1;
		}
		
	}

	/**
	 * Builds the channel mask for the given count. When the AudioTrack constructor rejects it with
	 * IllegalArgumentException, it retries with 2 channels, then 1, then rethrows. For 6 channels
	 * that means 6, then stereo, then mono. A count of 7 or above 8 uses the stereo mask but keeps
	 * its count, so a failure still steps down to 2. The buffer is the minimum size for 16-bit
	 * PCM.
	 */
	private AudioTrack prepareAudioTrack(int sampleRateInHz, int numChannels) {
		int channelConfig;

		while (true) {
			if (numChannels == 1)
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			else if (numChannels == 2)
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			else if (numChannels == 3)
				channelConfig = AudioFormat.CHANNEL_OUT_FRONT_CENTER
						| AudioFormat.CHANNEL_OUT_FRONT_RIGHT
						| AudioFormat.CHANNEL_OUT_FRONT_LEFT;
			else if (numChannels == 4)
				channelConfig = AudioFormat.CHANNEL_OUT_FRONT_RIGHT
						| AudioFormat.CHANNEL_OUT_FRONT_LEFT
						| AudioFormat.CHANNEL_OUT_BACK_RIGHT
						| AudioFormat.CHANNEL_OUT_BACK_LEFT;
			else if (numChannels == 5)
				channelConfig = AudioFormat.CHANNEL_OUT_FRONT_RIGHT
						| AudioFormat.CHANNEL_OUT_FRONT_LEFT
						| AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
						| AudioFormat.CHANNEL_OUT_BACK_RIGHT
						| AudioFormat.CHANNEL_OUT_BACK_LEFT;
			else if (numChannels == 6)
				channelConfig = AudioFormat.CHANNEL_OUT_FRONT_CENTER
						| AudioFormat.CHANNEL_OUT_FRONT_RIGHT
						| AudioFormat.CHANNEL_OUT_FRONT_LEFT
						| AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
						| AudioFormat.CHANNEL_OUT_BACK_RIGHT
						| AudioFormat.CHANNEL_OUT_BACK_LEFT;
			else if (numChannels == 8)
				channelConfig = AudioFormat.CHANNEL_OUT_FRONT_CENTER
						| AudioFormat.CHANNEL_OUT_FRONT_RIGHT
						| AudioFormat.CHANNEL_OUT_FRONT_LEFT
						| AudioFormat.CHANNEL_OUT_LOW_FREQUENCY
						| AudioFormat.CHANNEL_OUT_BACK_RIGHT
						| AudioFormat.CHANNEL_OUT_BACK_LEFT
						| AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER
						| AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER;
			else
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;

			try {
				final int minBufferSize = AudioTrack.getMinBufferSize(
						sampleRateInHz, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT);

				return new AudioTrack(AudioManager.STREAM_MUSIC, // streamType
						sampleRateInHz,
						channelConfig,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufferSize, // bufferSizeInBytes
						AudioTrack.MODE_STREAM); // mode
			} catch (IllegalArgumentException ex) {
				// fall back to fewer channels
				if (numChannels > 2) {
					numChannels = 2;
				} else if (numChannels > 1) {
					numChannels = 1;
				} else {
					throw ex;
				}
			}
		}

	}
    private void setVideoListener(ZoneplayerListener l) {
        this.setMpegListener(l);
    }

	public void setDataSource(String location, Context context) {
		this.setDataSource(location, null, -1, -1, -2, context);
	}
	public void setDataSource(String location, Map<String, String> headers, int width, int height, int fps, Context context) {
		// Position resets to 0 at once, so getCurrentPosition stops reporting the previous source
		// while opening runs in the background.
		this.mCurrentTimeUs = 0;
		new SetDataSourceTask(this).execute(location, headers, width, height, fps, context);
	}

	/**
	 * Runs resumeNative off the UI thread and hands any NotPlayingException to onFFResume as a
	 * value rather than throwing it; the pause and seek tasks work the same way.
	 */
	private static class ResumeTask extends AsyncTask<Void, Void, NotPlayingException> {
		private final Zoneplayer player;

		public ResumeTask(Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected NotPlayingException doInBackground(Void... params) {
			try {
				this.player.resumeNative();
				return null;
			} catch (NotPlayingException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(NotPlayingException exception) {
			try {
				if (this.player.mpegListener != null && this.player.m_stop_time == 0) this.player.mpegListener.onFFResume(exception);
			} catch (Exception ignored) {			
			}
		}
	}

	private static class PauseTask extends AsyncTask<Void, Void, NotPlayingException> {
		private final Zoneplayer player;

		public PauseTask(Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected NotPlayingException doInBackground(Void... params) {
			try {
				this.player.pauseNative();
				return null;
			} catch (NotPlayingException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(NotPlayingException exception) {
			try {
				if (this.player.mpegListener != null && this.player.m_stop_time == 0) this.player.mpegListener.onFFPause(exception);
			} catch (Exception ignored) {
			}
		}
	}

	private static class SeekTask extends AsyncTask<Long, Void, NotPlayingException> {
		private final Zoneplayer player;

		public SeekTask(Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected NotPlayingException doInBackground(Long... params) {
			try {
				this.player.seekNative(params[0]);
				return null;
			} catch (NotPlayingException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(NotPlayingException exception) {
			try {
				if (this.player.mpegListener != null && this.player.m_stop_time == 0) this.player.mpegListener.onFFSeek(exception);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class SetDataSourceTaskResult {
		ZoneplayerError error;
		ZoneplayerStreamInfo[] streams;
	}

	private static class SetDataSourceTask extends AsyncTask<Object, Void, SetDataSourceTaskResult> {
		private final Zoneplayer player;

		public SetDataSourceTask(Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected SetDataSourceTaskResult doInBackground(Object... params) {

			String		location;
			Map<String, String>		headers;
			Integer		width;
			Integer		height;
			Integer		fps;
			Context		context;
			
			String strOutputSampleRateInHZ = "-1";
			String strOutputFramesPerBuffer = "-1";

			// Parameters are positional, in the order setDataSource passes them. A null width,
			// height or fps becomes -1.
			location = (String) params[0];
			headers  = (Map<String,String>)params[1];
			width = (Integer) params[2];
			height = (Integer) params[3];
			fps = (Integer) params[4];
			context = (Context) params[5];

			int iWidth			= (width == null ? -1 : width.intValue());
			int iHeight			= (height == null ? -1 : height.intValue());
			int iFps			= (fps == null ? -1 : fps.intValue());
			int status 	 		= this.player.setDataSourceNative(location, headers, iWidth, iHeight, iFps);
			SetDataSourceTaskResult result = new SetDataSourceTaskResult();

			// A negative native status becomes a ZoneplayerError with no streams. Otherwise the
			// streams are whatever setStreamsInfo last stored.
			if ( status < 0 ) {
				result.error = new ZoneplayerError(status);
				result.streams = null;
			} else {
				result.error = null;
				result.streams = this.player.getStreamsInfo();
			}


			// On SDK 17 and up, the device's output sample rate and frames per buffer come from
			// AudioManager; otherwise both stay "-1". They go to command 120 after the open
			// attempt, whether or not it succeeded.
			if(Build.VERSION.SDK_INT >= 17)
			{
				AudioManager myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		        strOutputSampleRateInHZ = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		        strOutputFramesPerBuffer = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			}

			this.player.CommandNative(100+20, 0, 0, 0, strOutputSampleRateInHZ, strOutputFramesPerBuffer, "");

			return result;
		}

		@Override
		protected void onPostExecute(SetDataSourceTaskResult result) {
			try {
				if (this.player.mpegListener != null && this.player.m_stop_time == 0) this.player.mpegListener.onFFDataSourceLoaded(result.error, result.streams);
			} catch (Exception ignored) {
			}
		}
	}

	private static class StopTask extends AsyncTask<Void, Void, Void> {
		private final Zoneplayer player;

		public StopTask(Zoneplayer player) {
			this.player = player;
		}

		@Override
		protected Void doInBackground(Void... params) {
			this.player.stopNative();
			return null;
		}

		@Override
		protected void onPostExecute(Void ignored) {
			if (this.player.mpegListener != null) this.player.mpegListener.onFFStop();
		}
	}

	public void stop() {
		// The stop time is set first, so AsyncTask and time callbacks that finish after this point
		// skip the listener. The native stop runs synchronously on the caller's thread. onFFStop
		// is then called directly, and any listener exception is ignored.
		this.m_stop_time = System.currentTimeMillis();
		UnInstallTCPErrorReconnectTimerTimer();
		stopNative();
		try {
			if (this.mpegListener != null) this.mpegListener.onFFStop();
		} catch (Exception ignored) {			
		}
	}

	public ZoneplayerListener getMpegListener() {
		return mpegListener;
	}

	public void setMpegListener(ZoneplayerListener mpegListener) {
		this.mpegListener = mpegListener;
	}

	public void SetCodec(int nCodecNumber, boolean bIsRecursive){

		// Device details go to native only on the outer call: brand, lowercased CPU hardware name
		// and model via command 300, then the CPU max clock via 119. The auto branch recurses with
		// the flag set, so they are not sent twice.
		if(bIsRecursive == false) {
			String		strBoard = NativeTester.GetCPUVender();

			strBoard = strBoard.toLowerCase();

			String		strBrand = Build.BRAND;
			String		strModel = Build.MODEL;

			CommandNative(300, 0, 0, 0, strBrand, strBoard, strModel);
			

			strBoard = NativeTester.GetCPUMaxClock();
			CommandNative(119, 0,0,0, strBoard, "", "");
		}
		
		// Codec 0 enables the hardware codec, 1 turns hardware and OpenGL off, and 2 enables
		// OpenGL. Fast mode is always off. Any other value takes 0 or 2 from GetAutoModeNumber.
		if(nCodecNumber == 0) {
			SetSWCodecFastMode(false);
			SetOpenGLUse(false);
			SetHWCodecUse(true);

		} else if(nCodecNumber == 1) {
			SetSWCodecFastMode(false);
			SetOpenGLUse(false);
			SetHWCodecUse(false);

		} else if(nCodecNumber == 2) {
			SetSWCodecFastMode(false);
			SetOpenGLUse(true);
			SetHWCodecUse(false);

		} else {// AUTO MODE
			SetCodec(NativeTester.GetAutoModeNumber(), true);

		}
		
	}

	private native void resumeNative() throws NotPlayingException;
	private native void pauseNative()  throws NotPlayingException;
	private native int  initNative();
	private native void seekNative(long nMsec)  throws NotPlayingException;
	private native void deallocNative();
	private native void stopNative();
	private native int  isPlayingNative();
	private native long getCurrentPositionNative();
	private native long getVideoDurationNative();
	private native long getDurationNative();
	private native int  setDataSourceNative(String location, Map<String, String> headers, int width, int height, int fps);
	
	private native int  widthNative();
	private native int  heightNative();
	
	private native void render(Surface surface);

	public native String CommandNative(long lCommand, long lParam1, long lParam2, long lParam3, String strParam4, String strParam5, String strParam6);
	
	native void renderFrameStart();
	public native void renderFrameStop();
}
