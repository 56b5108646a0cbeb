/*
 * Runs two subtitle track models on one SAMI file that holds a Korean (KRCC) and an English (ENCC)
 * class. file() writes that text in a given charset, UTF-8 when none is given, and wraps the path
 * as a one-item SubtitlesData list. MultiSmiTrack gets a stub provider that hands the list
 * straight back through initialize and records the parsed languages and each text. The test then
 * drives onTimedEvent with player times. MediaTimeTrack gets an anonymous provider of the second
 * model, to check titles, cues and that onStop ends delivery.
 */
package kr.ixtevio.lib.zoneplayer.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SMI subtitles: languages of one file, the text the player's clock shows, the file's charset. */
public class MultiSmiTrackTest {

	/**
	 * Korean runs 1000–3000 ms and English 1000–3500 ms, each ended by an &nbsp; cue; a yellow
	 * Korean cue starts at 5000. The style block's Name values are the titles the languages
	 * report, in class order.
	 */
	private static final String SMI = "<SAMI><HEAD><STYLE TYPE=\"text/css\"><!--\n"
			+ "P { margin-left: 8pt; }\n"
			+ ".KRCC { Name: 한국어; lang: ko-KR; }\n"
			+ ".ENCC { Name: English; lang: en-US; }\n"
			+ "--></STYLE></HEAD><BODY>\n"
			+ "<SYNC Start=1000><P Class=KRCC>안녕하세요<br>여러분\n"
			+ "<SYNC Start=1000><P Class=ENCC>Hello<br>everyone\n"
			+ "<SYNC Start=3000><P Class=KRCC>&nbsp;\n"
			+ "<SYNC Start=3500><P Class=ENCC>&nbsp;\n"
			+ "<SYNC Start=5000><P Class=KRCC><font color=\"yellow\">둘째</font></P>\n"
			+ "</BODY></SAMI>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What a player's provider is told: the languages once parsed and each text shown. */
	private static class Provider implements MediaTimeProvider {
		ArrayList<SubtitlesData> languages;
		/**
		 * Each text onData delivered, duplicates included, in order.
		 */
		final ArrayList<String> shown = new ArrayList<>();

		public void notifyAt(long timeUs, OnMediaTimeListener l) {}
		public void scheduleUpdate(OnMediaTimeListener l, String extension, String mrl1, String mrl2) {}
		/**
		 * Answers at once on the calling thread instead of scheduling, so what the track reports
		 * here is already recorded when the test checks it.
		 */
		public void scheduleUpdate(OnMediaTimeListener l, ArrayList<SubtitlesData> subtitles) { l.initialize(subtitles); }
		public void cancelNotifications(OnMediaTimeListener l) {}
		public long getCurrentTimeUs(boolean precise, boolean monotonic) { return 0; }
		public void onPrepared(int status) {}
		/**
		 * Status 0 is required; the parsed languages are kept for the asserts.
		 */
		public void onPrepared(int status, ArrayList<SubtitlesData> parsed) { assertEquals(0, status); languages = parsed; }
		public void onData(SmiData data) { shown.add(data.getText()); }
	}

	private ArrayList<SubtitlesData> file(String charset) throws Exception {
		// newFile throws if the name already exists, so each test calls file once.
		File smi = folder.newFile("lecture.smi");
		// With a null charset the bytes are UTF-8, while subtitlesCharSet stays null.
		Files.write(smi.toPath(), SMI.getBytes(Charset.forName(charset == null ? "UTF-8" : charset)));
		SubtitlesData data = new SubtitlesData();
		data.subtitlesPath = smi.getAbsolutePath();
		data.subtitlesCharSet = charset;
		data.subtitlesTitle = "lecture";
		return new ArrayList<>(Arrays.asList(data));
	}

	@Test
	public void twoLanguagesFollowThePlayersClockUntilEachCueEnds() throws Exception {
		Provider provider = new Provider();
		MultiSmiTrack track = new MultiSmiTrack();
		track.setTimeProvider(provider, file(null));

		assertEquals(2, provider.languages.size());
		assertEquals("한국어", provider.languages.get(0).subtitlesTitle);
		assertEquals("English", provider.languages.get(1).subtitlesTitle);

		// At 0 nothing is showing yet. 1000 and 2000 fall in the first Korean cue, 3000 and 4000
		// after its end, and 5200 and 5400 in the yellow cue. The seven events yield four texts,
		// because an unchanged text is not told again.
		for (long t : new long[] {0, 1000, 2000, 3000, 4000, 5200, 5400}) {
			track.onTimedEvent(0, t);
		}
		// Each change is told once: nothing yet, the cue, its end (&nbsp;), the next cue.
		assertEquals(Arrays.asList("", "안녕하세요<br>여러분", "", "<font color=\"yellow\">둘째</font>"), provider.shown);

		provider.shown.clear();
		// Switches to language index 1, English.
		track.refreshSubtitles(1);
		// 3200 is inside the English cue (1000–3500) and 3600 is after it.
		track.onTimedEvent(1, 3200);
		track.onTimedEvent(1, 3600);
		assertEquals(Arrays.asList("Hello<br>everyone", ""), provider.shown);
	}

	@Test
	public void fileIsReadInItsCharsetAndTheSecondModelTellsTitlesAndCues() throws Exception {
		final ArrayList<String> titles = new ArrayList<>();
		final ArrayList<String> cues = new ArrayList<>();
		MediaTimeTrack track = new MediaTimeTrack();
		track.setTimeProvider(new kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider() {
			// This model's initialize takes an extra first argument, passed as null.
			// cancelNotifications calls back into the listener's onStop.
			public void scheduleUpdate(OnMediaTimeListener l, ArrayList<SubtitlesData> subtitles) { l.initialize(null, subtitles); }
			public void cancelNotifications(OnMediaTimeListener l) { l.onStop(); }
			public void onPrepared(int status, ArrayList<String> languages) { titles.addAll(languages); }
			public void onData(SubtitlesCue cue) { cues.add(cue.getText()); }
		}, file("EUC-KR"));

		assertEquals(Arrays.asList("한국어", "English"), titles);
		// 1500 ms falls in the first Korean cue.
		track.onTimedEvent(0, 1500);
		assertEquals(Arrays.asList("안녕하세요<br>여러분"), cues);
		track.onStop();
		// 5200 is inside the yellow cue, yet after onStop no cue is added.
		track.onTimedEvent(0, 5200);
		assertTrue(cues.size() == 1);
	}
}
