package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;

/**
 * The subtitle track of the second model: the same files and clock as MultiSmiTrack, which
 * parses and times them here; languages are told as titles and texts as SubtitlesCue. After
 * onStop it shows nothing until it is initialized again.
 */
public class MediaTimeTrack implements MediaTimeProvider.OnMediaTimeListener {

	private MediaTimeProvider mProvider;
	private final MultiSmiTrack mSmiTrack = new MultiSmiTrack();
	private final SmiProvider mSmiProvider = new SmiProvider();
	private boolean mStopped = true;

	public void setTimeProvider(MediaTimeProvider provider, ArrayList<SubtitlesData> subtitles) {
		if (mProvider != null) {
			mProvider.cancelNotifications(this);
		}
		mProvider = provider;
		provider.scheduleUpdate(this, subtitles);
	}

	@Override
	public void initialize(Context context, ArrayList<SubtitlesData> subtitles) {
		mStopped = false;
		mSmiTrack.setTimeProvider(mSmiProvider, subtitles);
	}

	@Override
	public void onStop() {
		mStopped = true;
	}

	public void onTimedEvent(int index, long timeMs) {
		if (!mStopped) {
			mSmiTrack.onTimedEvent(index, timeMs);
		}
	}

	public void refreshSubtitles(int index) {
		mSmiTrack.refreshSubtitles(index);
	}

	/** Hands the SMI track's answers on in this model's form. */
	private class SmiProvider implements kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider {

		@Override
		public void notifyAt(long timeUs, OnMediaTimeListener listener) {
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, String extension, String mrl1, String mrl2) {
			// A blank mrl1 can't be read, so the track falls back to mrl2.
			listener.initialize(extension, mrl1, mrl2);
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitles) {
			listener.initialize(subtitles);
		}

		@Override
		public void cancelNotifications(OnMediaTimeListener listener) {
		}

		@Override
		public long getCurrentTimeUs(boolean precise, boolean monotonic) {
			return 0;
		}

		@Override
		public void onPrepared(int status) {
		}

		@Override
		public void onPrepared(int status, ArrayList<SubtitlesData> languages) {
			ArrayList<String> titles = new ArrayList<>();
			for (SubtitlesData language : languages) {
				titles.add(language.subtitlesTitle);
			}
			mProvider.onPrepared(status, titles);
		}

		@Override
		public void onData(SmiData smiData) {
			mProvider.onData(new SubtitlesCue(smiData.getText()));
		}
	}
}
