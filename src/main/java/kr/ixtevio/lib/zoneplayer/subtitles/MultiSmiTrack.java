package kr.ixtevio.lib.zoneplayer.subtitles;

import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * SMI (SAMI) subtitles in any number of languages: each file's classes (KRCC, ENCC, ...) become
 * languages, in the order of the files and of their STYLE block. The player's clock drives it
 * (onTimedEvent); the text of a cue is shown from its SYNC until the next SYNC of its language,
 * and a blank SYNC (&amp;nbsp;) ends it.
 */
public class MultiSmiTrack implements MediaTimeProvider.OnMediaTimeListener {

	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern SYNC = Pattern.compile("<sync\\s[^>]*?start\\s*=\\s*[\"']?(\\d+)[^>]*>(.*?)(?=<sync[\\s>]|</body|$)", FLAGS);
	private static final Pattern PARAGRAPH = Pattern.compile("<p([\\s>][^>]*>|>)(.*?)(?=<p[\\s>]|$)", FLAGS);
	private static final Pattern CLASS = Pattern.compile("class\\s*=\\s*[\"']?([\\w-]+)", FLAGS);
	private static final Pattern STYLE_CLASS = Pattern.compile("\\.([\\w-]+)\\s*\\{([^}]*)\\}", FLAGS);
	private static final Pattern NAME = Pattern.compile("name\\s*:\\s*([^;}]+)", FLAGS);

	private MediaTimeProvider mProvider;
	private final ArrayList<ArrayList<SmiData>> mLanguages = new ArrayList<>();
	private SmiData mShown;
	private int mShownIndex = -1;

	public void setTimeProvider(MediaTimeProvider provider, ArrayList<SubtitlesData> subtitles) {
		if (mProvider != null) {
			mProvider.cancelNotifications(this);
		}
		mProvider = provider;
		provider.scheduleUpdate(this, subtitles);
	}

	/** Parses each file (subtitlesPath in subtitlesCharSet) and tells the languages found. */
	@Override
	public void initialize(ArrayList<SubtitlesData> subtitles) {
		mLanguages.clear();
		refreshSubtitles(0);
		ArrayList<SubtitlesData> languages = new ArrayList<>();
		for (SubtitlesData file : subtitles) {
			LinkedHashMap<String, String> names = new LinkedHashMap<>();
			LinkedHashMap<String, ArrayList<SmiData>> cues = parse(read(file.subtitlesPath, file.subtitlesCharSet), names);
			for (Map.Entry<String, ArrayList<SmiData>> language : cues.entrySet()) {
				SubtitlesData entry = new SubtitlesData();
				entry.subtitlesID = languages.size();
				entry.subtitlesTitle = cues.size() == 1 && StringUtil.isNotBlank(file.subtitlesTitle) ? file.subtitlesTitle : names.get(language.getKey());
				entry.subtitlesPath = file.subtitlesPath;
				entry.subtitlesURL = file.subtitlesURL;
				entry.subtitlesCharSet = file.subtitlesCharSet;
				languages.add(entry);
				mLanguages.add(language.getValue());
			}
		}
		mProvider.onPrepared(languages.isEmpty() ? -1 : 0, languages);
	}

	/** The extension is not needed: the text itself is SMI. */
	@Override
	public void initialize(String extension, String mrl, String fallbackMrl) {
		if (!load(mrl)) {
			load(fallbackMrl);
		}
		mProvider.onPrepared(mLanguages.isEmpty() ? -1 : 0);
	}

	@Override
	public void initialize(String extension, String mrl) {
		load(mrl);
		mProvider.onPrepared(mLanguages.isEmpty() ? -1 : 0);
	}

	private boolean load(String mrl) {
		mLanguages.clear();
		refreshSubtitles(0);
		mLanguages.addAll(parse(read(mrl, null), new LinkedHashMap<String, String>()).values());
		return !mLanguages.isEmpty();
	}

	/** The language index changed: the next onTimedEvent shows its text at once. */
	public void refreshSubtitles(int index) {
		mShown = null;
		mShownIndex = -1;
	}

	/** Shows the text of language index that is due at timeMs, when it differs from the one shown. */
	public void onTimedEvent(int index, long timeMs) {
		if (mProvider == null || mLanguages.isEmpty()) {
			return;
		}
		if (index < 0 || index >= mLanguages.size()) {
			index = 0;
		}
		SmiData due = null;
		for (SmiData cue : mLanguages.get(index)) {
			if (cue.start > timeMs) {
				break;
			}
			due = cue;
		}
		if (due != mShown || index != mShownIndex) {
			mShown = due;
			mShownIndex = index;
			mProvider.onData(due != null ? due : new SmiData(0, ""));
		}
	}

	/** Cues per language class (upper case), in order; names gets each class's display name. */
	static LinkedHashMap<String, ArrayList<SmiData>> parse(String text, LinkedHashMap<String, String> names) {
		LinkedHashMap<String, ArrayList<SmiData>> cues = new LinkedHashMap<>();
		if (text == null) {
			return cues;
		}
		int body = text.toLowerCase().indexOf("<body");
		Matcher style = STYLE_CLASS.matcher(body < 0 ? "" : text.substring(0, body));
		while (style.find()) {
			Matcher name = NAME.matcher(style.group(2));
			names.put(style.group(1).toUpperCase(), name.find() ? name.group(1).trim() : style.group(1));
		}
		for (String cls : names.keySet()) {
			cues.put(cls, new ArrayList<SmiData>());
		}
		Matcher sync = SYNC.matcher(text);
		while (sync.find()) {
			long start = Long.parseLong(sync.group(1));
			Matcher paragraph = PARAGRAPH.matcher(sync.group(2));
			boolean found = false;
			while (paragraph.find()) {
				found = true;
				Matcher cls = CLASS.matcher(paragraph.group(1));
				addCue(cues, names, cls.find() ? cls.group(1).toUpperCase() : null, start, paragraph.group(2));
			}
			if (!found) {
				addCue(cues, names, null, start, sync.group(2));
			}
		}
		// Classes the STYLE block names but no SYNC uses are no languages.
		for (String cls : new ArrayList<>(cues.keySet())) {
			if (cues.get(cls).isEmpty()) {
				cues.remove(cls);
			}
		}
		for (ArrayList<SmiData> list : cues.values()) {
			Collections.sort(list, new Comparator<SmiData>() {
				@Override
				public int compare(SmiData a, SmiData b) {
					return Long.compare(a.start, b.start);
				}
			});
		}
		return cues;
	}

	private static void addCue(LinkedHashMap<String, ArrayList<SmiData>> cues, LinkedHashMap<String, String> names, String cls, long start, String html) {
		if (cls == null) {
			cls = names.isEmpty() ? "SMI" : names.keySet().iterator().next();
		}
		if (!names.containsKey(cls)) {
			names.put(cls, cls);
			cues.put(cls, new ArrayList<SmiData>());
		}
		html = html.replaceAll("(?is)</p>|</sync>|</body>.*", "").trim();
		String plain = html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
		cues.get(cls).add(new SmiData(start, plain.isEmpty() ? "" : html));
	}

	/** The text of a file path or URL in charset (UTF-8 when none is given); null when unreadable. */
	static String read(String mrl, String charset) {
		if (StringUtil.isBlank(mrl)) {
			return null;
		}
		try (InputStream in = mrl.contains("://") ? new URL(mrl).openStream() : new FileInputStream(mrl)) {
			Charset cs = Charset.forName("UTF-8");
			try {
				if (StringUtil.isNotBlank(charset) && Charset.isSupported(charset.trim())) {
					cs = Charset.forName(charset.trim());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			String text = new String(ByteStreams.toByteArray(in), cs);
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
