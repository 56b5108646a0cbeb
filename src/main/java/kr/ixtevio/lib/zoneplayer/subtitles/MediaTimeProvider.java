package kr.ixtevio.lib.zoneplayer.subtitles;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player's side of a subtitle track (MultiSmiTrack): it has the track load its files
 * (scheduleUpdate), hears when they are parsed (onPrepared, with one entry per language) and
 * shows the text that is due (onData). The track is driven by the player's clock through
 * MultiSmiTrack.onTimedEvent.
 */
public interface MediaTimeProvider {

	void notifyAt(long timeUs, OnMediaTimeListener listener);

	/** Load one file: mrl1 when it is given, else mrl2. */
	void scheduleUpdate(OnMediaTimeListener listener, String extension, String mrl1, String mrl2);

	void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitles);

	void cancelNotifications(OnMediaTimeListener listener);

	long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException;

	/** status 0: loaded. */
	void onPrepared(int status);

	/** status 0: loaded; languages holds one entry per language, titled. */
	void onPrepared(int status, ArrayList<SubtitlesData> languages);

	/** The text due now (HTML); empty when a cue has ended. */
	void onData(SmiData smiData);

	interface OnMediaTimeListener {

		/** Loads mrl (a file path or URL), falling back to fallbackMrl when it can't be read. */
		void initialize(String extension, String mrl, String fallbackMrl);

		void initialize(String extension, String mrl);

		void initialize(ArrayList<SubtitlesData> subtitles);
	}
}
