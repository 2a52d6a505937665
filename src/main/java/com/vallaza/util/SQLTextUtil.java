package com.vallaza.util;

/**
 * Rewrites of SQL text that respect its structure: matches are taken case-insensitively, never inside
 * string literals ('...'), and a search text that begins or ends with an identifier character only
 * matches where it is not part of a longer identifier (replacing NVL leaves NVL2 alone).
 */
public class SQLTextUtil {

	/** Replaces every occurrence of search outside string literals, as a whole identifier, any case. */
	public static String replaceAllIgnoreCase(String sql, String search, String replacement) {
		return replace(sql, search, replacement, true, true, true);
	}

	/** Replaces the first occurrence of search outside string literals, as a whole identifier, any case. */
	public static String replaceFirstIgnoreCase(String sql, String search, String replacement) {
		return replace(sql, search, replacement, true, true, false);
	}

	/**
	 * Replaces the identifier (a whole word: replaceIdentifier(s, "sysdate", "current date", true, true)
	 * leaves SYSDATE_X alone). ignoreCase: match in any case; skipLiterals: leave string literals alone.
	 */
	public static String replaceIdentifier(String sql, String identifier, String replacement, boolean ignoreCase,
			boolean skipLiterals) {
		return replace(sql, identifier, replacement, ignoreCase, skipLiterals, true);
	}

	/**
	 * Splits an overloaded function into two by its argument count: every call function(x) becomes
	 * oneArgumentName(x) and every call function(x, format) becomes twoArgumentsName(x, format). Used
	 * where the target database has one function per form (TO_CHAR -> TO_CHAR_INT / TO_CHAR_DATE).
	 */
	public static String replaceSpecialFunction(String sql, String function, String oneArgumentName,
			String twoArgumentsName) {
		if (sql == null || function == null || function.length() == 0) {
			return sql;
		}
		StringBuilder out = new StringBuilder(sql.length() + 16);
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			if (c == '\'') {
				int end = endOfLiteral(sql, i);
				out.append(sql, i, end);
				i = end;
				continue;
			}
			if (regionMatches(sql, i, function, true) && isBoundaryBefore(sql, i) && !precededByDot(sql, i)) {
				int afterName = i + function.length();
				int paren = afterName;
				while (paren < n && Character.isWhitespace(sql.charAt(paren))) {
					paren++;
				}
				if (paren < n && sql.charAt(paren) == '(' && (afterName >= n || !isIdentifierChar(sql.charAt(afterName)))) {
					int args = countArguments(sql, paren);
					out.append(args >= 2 ? twoArgumentsName : oneArgumentName);
					i = afterName;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	// ----- helpers -----

	private static String replace(String sql, String search, String replacement, boolean ignoreCase,
			boolean skipLiterals, boolean all) {
		if (sql == null || search == null || search.length() == 0) {
			return sql;
		}
		String rep = replacement == null ? "" : replacement;
		boolean checkStart = isIdentifierChar(search.charAt(0));
		boolean checkEnd = isIdentifierChar(search.charAt(search.length() - 1));
		StringBuilder out = new StringBuilder(sql.length() + 16);
		int i = 0;
		int n = sql.length();
		boolean done = false;
		while (i < n) {
			char c = sql.charAt(i);
			if (skipLiterals && c == '\'') {
				int end = endOfLiteral(sql, i);
				out.append(sql, i, end);
				i = end;
				continue;
			}
			if (!done && regionMatches(sql, i, search, ignoreCase) && (!checkStart || isBoundaryBefore(sql, i))
					&& (!checkEnd || i + search.length() >= n || !isIdentifierChar(sql.charAt(i + search.length())))) {
				out.append(rep);
				i += search.length();
				if (!all) {
					done = true;
				}
				continue;
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	/** Index just after the string literal starting at start ('' inside is an escaped quote). */
	private static int endOfLiteral(String sql, int start) {
		int i = start + 1;
		int n = sql.length();
		while (i < n) {
			if (sql.charAt(i) == '\'') {
				if (i + 1 < n && sql.charAt(i + 1) == '\'') {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return n;
	}

	/** Number of top-level arguments of the parenthesis opening at open (0 for "()"). */
	private static int countArguments(String sql, int open) {
		int depth = 0;
		int commas = 0;
		boolean any = false;
		int i = open;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			if (c == '\'') {
				i = endOfLiteral(sql, i);
				any = true;
				continue;
			}
			if (c == '(') {
				depth++;
				if (depth > 1) {
					any = true;
				}
			} else if (c == ')') {
				depth--;
				if (depth == 0) {
					break;
				}
			} else if (c == ',' && depth == 1) {
				commas++;
			} else if (!Character.isWhitespace(c)) {
				any = true;
			}
			i++;
		}
		return any || commas > 0 ? commas + 1 : 0;
	}

	private static boolean regionMatches(String sql, int pos, String search, boolean ignoreCase) {
		return sql.regionMatches(ignoreCase, pos, search, 0, search.length());
	}

	private static boolean isBoundaryBefore(String sql, int pos) {
		return pos == 0 || !isIdentifierChar(sql.charAt(pos - 1));
	}

	private static boolean precededByDot(String sql, int pos) {
		return pos > 0 && sql.charAt(pos - 1) == '.';
	}

	private static boolean isIdentifierChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}
}
