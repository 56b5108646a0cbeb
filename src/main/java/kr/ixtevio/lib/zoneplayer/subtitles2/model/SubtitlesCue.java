package kr.ixtevio.lib.zoneplayer.subtitles2.model;

/**
 * One subtitle cue's text (HTML).
 */
public class SubtitlesCue {

	private final String text;

	public SubtitlesCue(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
