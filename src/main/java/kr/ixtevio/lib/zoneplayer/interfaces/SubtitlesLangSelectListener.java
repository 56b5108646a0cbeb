package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * SubtitlesLangAdapter: a subtitle language was chosen (its index in the list and its title).
 */
public interface SubtitlesLangSelectListener {
	void onSelectSubtitlesLang(int position, String lang);
}
