package com.vallaza.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers. The replace methods take the search text literally (no regular expression), except
 * replaceRegexIgnoreCase and insertMatchingStringBeforeRegex. A null text is returned as null.
 */
public class StringUtil {

	/** "Y", "YES", "T", "TRUE" and "1" (any case) are true; everything else, null included, false. */
	public static boolean convert2Boolean(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return "Y".equalsIgnoreCase(v) || "YES".equalsIgnoreCase(v) || "T".equalsIgnoreCase(v)
				|| "TRUE".equalsIgnoreCase(v) || "1".equals(v);
	}

	/** Null gives "", anything else is returned as it is. */
	public static String handleNullStringForDB(String value) {
		return value == null ? "" : value;
	}

	/** True for null, "" and blank text. */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** Removes every leading repetition of token: ltrim("  (A", " ") gives "(A". */
	public static String ltrim(String text, String token) {
		if (text == null || token == null || token.length() == 0) {
			return text;
		}
		String result = text;
		while (result.startsWith(token)) {
			result = result.substring(token.length());
		}
		return result;
	}

	/**
	 * Splits the text at the delimiter and joins the parts in camel case: the first part lower case,
	 * every further part with its first letter upper case and the rest lower case.
	 * removeTokensAndAdjustString("INSERT INTO TABLE", " ") gives "insertIntoTable".
	 */
	public static String removeTokensAndAdjustString(String text, String delimiter) {
		if (text == null) {
			return null;
		}
		String[] parts = delimiter == null || delimiter.length() == 0 ? new String[] { text } : text.trim().split(
				Pattern.quote(delimiter));
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			String p = part.trim();
			if (p.length() == 0) {
				continue;
			}
			if (sb.length() == 0) {
				sb.append(p.toLowerCase());
			} else {
				sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase());
			}
		}
		return sb.toString();
	}

	/** Replaces every occurrence of search (literal, case sensitive). */
	public static String replaceAll(String text, String search, String replacement) {
		if (text == null || search == null || search.length() == 0) {
			return text;
		}
		return text.replace(search, replacement == null ? "" : replacement);
	}

	/** Replaces every occurrence of search (literal, any case). */
	public static String replaceAllIgnoreCase(String text, String search, String replacement) {
		if (text == null || search == null || search.length() == 0) {
			return text;
		}
		return literalIgnoreCase(search).matcher(text).replaceAll(Matcher.quoteReplacement(nullToEmpty(replacement)));
	}

	/** Replaces the first occurrence of search (literal, case sensitive). */
	public static String replaceFirst(String text, String search, String replacement) {
		if (text == null || search == null || search.length() == 0) {
			return text;
		}
		int pos = text.indexOf(search);
		if (pos < 0) {
			return text;
		}
		return text.substring(0, pos) + nullToEmpty(replacement) + text.substring(pos + search.length());
	}

	/** Replaces the first occurrence of search (literal, any case). */
	public static String replaceFirstIgnoreCase(String text, String search, String replacement) {
		if (text == null || search == null || search.length() == 0) {
			return text;
		}
		return literalIgnoreCase(search).matcher(text).replaceFirst(Matcher.quoteReplacement(nullToEmpty(replacement)));
	}

	/**
	 * In every match of the regular expression (any case), replaces original (literal, any case) by
	 * replacement; the rest of the match is kept. replaceRegexIgnoreCase(s, "\\bSYSDATE\\b", "SYSDATE",
	 * "GETDATE()") replaces the word SYSDATE only.
	 */
	public static String replaceRegexIgnoreCase(String text, String regex, String original, String replacement) {
		if (text == null || regex == null || original == null || original.length() == 0) {
			return text;
		}
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replaced = replaceAllIgnoreCase(m.group(), original, replacement);
			m.appendReplacement(sb, Matcher.quoteReplacement(replaced));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * In every match of the regular expression (any case), inserts insertText before the first
	 * occurrence (any case) of matchingText within the match: with the regex of a function call and
	 * matchingText "TRUNC", "x = TRUNC(d)" becomes "x = dbo.TRUNC(d)" for insertText "dbo.".
	 */
	public static String insertMatchingStringBeforeRegex(String text, String regex, String insertText,
			String matchingText) {
		if (text == null || regex == null || matchingText == null || matchingText.length() == 0) {
			return text;
		}
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String match = m.group();
			int pos = match.toUpperCase().indexOf(matchingText.toUpperCase());
			String replaced = pos < 0 ? match : match.substring(0, pos) + nullToEmpty(insertText) + match.substring(pos);
			m.appendReplacement(sb, Matcher.quoteReplacement(replaced));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces the numbered place holders prefix1, prefix2, ... (e.g. ":PARAMS.PARAM1") by the values of
	 * the list in order (1-based). With quote, a value is written as an SQL string literal ('...', quotes
	 * doubled) and a null value as NULL; without, as its text. Higher numbers are replaced first, so
	 * PARAM1 does not touch PARAM10.
	 */
	public static String replaceSequence(String text, String prefix, List<Object> values, boolean quote) {
		if (text == null || prefix == null || values == null) {
			return text;
		}
		String result = text;
		for (int i = values.size(); i >= 1; i--) {
			Object value = values.get(i - 1);
			String replacement;
			if (value == null) {
				replacement = quote ? "NULL" : "";
			} else if (quote) {
				replacement = "'" + value.toString().replace("'", "''") + "'";
			} else {
				replacement = value.toString();
			}
			result = replaceAllIgnoreCase(result, prefix + i, replacement);
		}
		return result;
	}

	/** Replaces white space and every one of the given characters/strings by "_" (for file names). */
	public static String replaceSpaceAndSpecialCharsWithUnderscore(String text, String[] specialChars) {
		if (text == null) {
			return null;
		}
		String result = text.replaceAll("\\s", "_");
		if (specialChars != null) {
			for (String special : specialChars) {
				if (special != null && special.length() > 0) {
					result = result.replace(special, "_");
				}
			}
		}
		return result;
	}

	/**
	 * wrapper + text + wrapper: surroundWith("EMP", "\"") gives "\"EMP\""; text already inside the wrapper
	 * ("\"EMP\"") stays as it is.
	 */
	public static String surroundWith(String text, String wrapper) {
		if (text == null) {
			return null;
		}
		String w = nullToEmpty(wrapper);
		if (text.length() >= 2 * w.length() && text.startsWith(w) && text.endsWith(w)) {
			return text;
		}
		return w + text + w;
	}

	/** The text in double quotes (a quoted SQL identifier). */
	public static String surroundWithQuotes(String text) {
		return surroundWith(text, "\"");
	}

	private static Pattern literalIgnoreCase(String search) {
		return Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
