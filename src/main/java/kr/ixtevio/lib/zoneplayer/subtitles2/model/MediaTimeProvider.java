package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player's side of a MediaTimeTrack: it has the track load its files (scheduleUpdate) or
 * stop (cancelNotifications), hears the language titles once parsed (onPrepared) and shows the
 * cue that is due (onData).
 */
public interface MediaTimeProvider {

	void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitles);

	void cancelNotifications(OnMediaTimeListener listener);

	/** status 0: loaded; languages holds one title per language. */
	void onPrepared(int status, ArrayList<String> languages);

	/** The cue due now; its text is empty when a cue has ended. */
	void onData(SubtitlesCue cue);

	interface OnMediaTimeListener {

		void initialize(Context context, ArrayList<SubtitlesData> subtitles);

		void onStop();
	}
}
