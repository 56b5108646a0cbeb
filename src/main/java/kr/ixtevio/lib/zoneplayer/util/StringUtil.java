package kr.ixtevio.lib.zoneplayer.util;

import java.util.Locale;

/**
 * Null-safe string helpers: a null argument never throws.
 */
public class StringUtil {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** True for null, "" and text made of white space only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean contains(String s, String search) {
		return s != null && search != null && s.contains(search);
	}

	public static boolean startsWith(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix);
	}

	public static boolean endsWith(String s, String suffix) {
		return s != null && suffix != null && s.endsWith(suffix);
	}

	/** Replaces every occurrence of the text search by replacement. */
	public static String replaceChars(String s, String search, String replacement) {
		if (s == null || search == null || search.isEmpty() || replacement == null)
			return s;
		return s.replace(search, replacement);
	}

	/** Removes suffix once from the end of s, when s ends with it. */
	public static String removeEnd(String s, String suffix) {
		if (endsWith(s, suffix) && !suffix.isEmpty())
			return s.substring(0, s.length() - suffix.length());
		return s;
	}

	public static String lowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}
}
