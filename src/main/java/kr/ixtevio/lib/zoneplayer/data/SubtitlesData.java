package kr.ixtevio.lib.zoneplayer.data;

/**
 * One subtitle track: remote URL, local path of the downloaded file, title and character set.
 */
public class SubtitlesData {

	public int subtitlesID;
	public String subtitlesTitle;
	public String subtitlesURL;
	public String subtitlesPath;
	public String subtitlesCharSet;
}
