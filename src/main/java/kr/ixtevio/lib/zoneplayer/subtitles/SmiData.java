package kr.ixtevio.lib.zoneplayer.subtitles;

/**
 * One SMI cue: its start (ms) and its text (HTML), shown until the next cue of its language.
 */
public class SmiData {

	final long start;
	private final String text;

	public SmiData(long start, String text) {
		this.start = start;
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
