/*
 * Replaces the contact search helper of the zbiti "ec4" library, which no package registry serves.
 * Own code: an in-memory index of the address book that SearchContactActivity fills and queries.
 * A contact matches by name (Chinese substring, or its pinyin: full syllables, initials or a mix,
 * e.g. "zs", "zhangs", "zhangsan" for 张三) or by phone (the key's digits inside a number). The
 * pinyin is derived from the name with the platform's ICU transliterator (android.icu, API 24+);
 * where that is unavailable, names match by plain substring only.
 */
package com.zbiti.ec4.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SearchHelper {

	/**
	 * Receives the hits of one search on the main thread. nameHits and phoneHits hold contact
	 * indexes (as given to addContact), ascending, with no index in both. For every index in either
	 * array, subStringHash holds the text to show ("/" separates parts) and matchPosHash the
	 * offsets of the matched characters in that text.
	 */
	public interface OnSearchResultListener {
		void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> subStringHash,
				Hashtable<Integer, int[]> matchPosHash);
	}

	private static SearchHelper instance;

	private final List<Contact> contacts = new ArrayList<Contact>();
	private OnSearchResultListener listener;
	private Object transliterator;
	private boolean transliteratorTried = false;

	private static class Contact {
		int index;
		String name;
		/** name split in tokens: one pinyin syllable per Chinese character, runs of letters/digits */
		String[] tokens;
		/** the phone numbers joined by "/" ("" when none) */
		String phones;
	}

	public static synchronized SearchHelper getInstance() {
		if (instance == null) {
			instance = new SearchHelper();
		}
		return instance;
	}

	public synchronized void setOnSearchResultListener(OnSearchResultListener listener) {
		this.listener = listener;
	}

	/** Empties the index before a new load. */
	public synchronized void resetTree() {
		contacts.clear();
	}

	/** Frees the index; a later resetTree/addContact builds it again. */
	public synchronized void destroyTree() {
		contacts.clear();
	}

	/**
	 * Adds one contact. index is its position in the caller's list; name may be null; each phone
	 * may itself hold several numbers separated by "/".
	 */
	public void addContact(String name, int index, String[] phones) {
		Contact c = new Contact();
		c.index = index;
		c.name = name == null ? "" : name;
		c.tokens = tokenize(c.name);
		StringBuilder sb = new StringBuilder();
		if (phones != null) {
			for (String p : phones) {
				if (p == null || p.trim().length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('/');
				}
				sb.append(p.trim());
			}
		}
		c.phones = sb.toString();
		synchronized (this) {
			contacts.add(c);
		}
	}

	/** Searches the index for key and reports the hits to the listener on the main thread. */
	public void searchContact(String key) {
		final List<Integer> nameHits = new ArrayList<Integer>();
		final List<Integer> phoneHits = new ArrayList<Integer>();
		final Hashtable<Integer, String> subStrings = new Hashtable<Integer, String>();
		final Hashtable<Integer, int[]> matchPos = new Hashtable<Integer, int[]>();
		String k = key == null ? "" : key.trim().toLowerCase();
		String digits = k.replaceAll("[\\s-]", "");
		boolean numeric = digits.length() > 0 && digits.matches("[0-9]+");

		List<Contact> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<Contact>(contacts);
		}
		if (k.length() > 0) {
			for (Contact c : snapshot) {
				int[] pos = matchName(c, k);
				if (pos != null) {
					nameHits.add(c.index);
					subStrings.put(c.index, join(c.tokens));
					matchPos.put(c.index, pos);
					continue;
				}
				if (numeric) {
					int at = c.phones.indexOf(digits);
					if (at >= 0) {
						phoneHits.add(c.index);
						subStrings.put(c.index, c.phones);
						int[] p = new int[digits.length()];
						for (int i = 0; i < p.length; i++) {
							p[i] = at + i;
						}
						matchPos.put(c.index, p);
					}
				}
			}
		}
		java.util.Collections.sort(nameHits);
		java.util.Collections.sort(phoneHits);
		final OnSearchResultListener l;
		synchronized (this) {
			l = listener;
		}
		if (l == null) {
			return;
		}
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				l.onSearchResult(toArray(nameHits), toArray(phoneHits), subStrings, matchPos);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver.run();
		} else {
			new Handler(Looper.getMainLooper()).post(deliver);
		}
	}

	/**
	 * Offsets (in the tokens joined by "/") of the characters that matched, or null when the name
	 * does not match.
	 */
	private int[] matchName(Contact c, String key) {
		if (c.tokens.length == 0) {
			return null;
		}
		int[] starts = new int[c.tokens.length];
		int off = 0;
		for (int i = 0; i < c.tokens.length; i++) {
			starts[i] = off;
			off += c.tokens[i].length() + 1;
		}
		// Chinese (or any literal) substring of the name: the whole syllables of the matched
		// characters are marked.
		int at = c.name.toLowerCase().indexOf(key);
		if (at >= 0) {
			List<Integer> pos = new ArrayList<Integer>();
			int charIdx = 0;
			for (int t = 0; t < c.tokens.length; t++) {
				int tokenChars = tokenChars(c.name, charIdx, c.tokens[t]);
				int first = nextTokenStart(c.name, charIdx);
				boolean overlaps = first < at + key.length() && first + tokenChars > at;
				if (overlaps) {
					for (int j = 0; j < c.tokens[t].length(); j++) {
						pos.add(starts[t] + j);
					}
				}
				charIdx = first + tokenChars;
			}
			return toArray(pos);
		}
		// Pinyin: consecutive tokens, each matched by a non-empty prefix.
		String compact = key.replace(" ", "");
		if (compact.length() == 0) {
			return null;
		}
		for (int start = 0; start < c.tokens.length; start++) {
			List<Integer> pos = new ArrayList<Integer>();
			if (matchTokens(c.tokens, start, compact, 0, starts, pos)) {
				return toArray(pos);
			}
		}
		return null;
	}

	private boolean matchTokens(String[] tokens, int t, String key, int k, int[] starts, List<Integer> pos) {
		if (k == key.length()) {
			return true;
		}
		if (t >= tokens.length) {
			return false;
		}
		String token = tokens[t];
		int max = Math.min(token.length(), key.length() - k);
		for (int len = max; len >= 1; len--) {
			if (token.regionMatches(0, key, k, len)) {
				int mark = pos.size();
				for (int j = 0; j < len; j++) {
					pos.add(starts[t] + j);
				}
				if (matchTokens(tokens, t + 1, key, k + len, starts, pos)) {
					return true;
				}
				while (pos.size() > mark) {
					pos.remove(pos.size() - 1);
				}
			}
		}
		return false;
	}

	/** index of the first name character at or after from that starts a token */
	private static int nextTokenStart(String name, int from) {
		int i = from;
		while (i < name.length() && !isTokenChar(name.charAt(i))) {
			i++;
		}
		return i;
	}

	/** how many name characters the token starting at or after from covers */
	private static int tokenChars(String name, int from, String token) {
		int i = nextTokenStart(name, from);
		if (i < name.length() && isHan(name.charAt(i))) {
			return 1;
		}
		int n = 0;
		while (i + n < name.length() && isTokenChar(name.charAt(i + n)) && !isHan(name.charAt(i + n))) {
			n++;
		}
		return n;
	}

	private static boolean isHan(char ch) {
		return Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN;
	}

	private static boolean isTokenChar(char ch) {
		return isHan(ch) || Character.isLetterOrDigit(ch);
	}

	private String[] tokenize(String name) {
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < name.length()) {
			char ch = name.charAt(i);
			if (isHan(ch)) {
				tokens.add(pinyin(ch, tokens.isEmpty()));
				i++;
			} else if (Character.isLetterOrDigit(ch)) {
				int j = i;
				while (j < name.length() && Character.isLetterOrDigit(name.charAt(j)) && !isHan(name.charAt(j))) {
					j++;
				}
				tokens.add(name.substring(i, j).toLowerCase());
				i = j;
			} else {
				i++;
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/** The toneless lowercase pinyin of one character (surname reading for the first), else the character. */
	private String pinyin(char ch, boolean surname) {
		String s = String.valueOf(ch);
		try {
			android.icu.text.Transliterator t = transliterator();
			if (t != null) {
				String out = surname ? names().transliterate(s) : t.transliterate(s);
				out = out.trim().replaceAll("[^a-z]", "");
				if (out.length() > 0) {
					return out;
				}
			}
		} catch (Throwable e) {
			transliterator = null;
		}
		return s;
	}

	private Object namesTransliterator;

	private synchronized android.icu.text.Transliterator transliterator() {
		if (!transliteratorTried) {
			transliteratorTried = true;
			try {
				transliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
				namesTransliterator = android.icu.text.Transliterator
						.getInstance("Han-Latin/Names; Latin-ASCII; Lower");
			} catch (Throwable e) {
				transliterator = null;
			}
		}
		return (android.icu.text.Transliterator) transliterator;
	}

	private android.icu.text.Transliterator names() {
		return (android.icu.text.Transliterator) (namesTransliterator != null ? namesTransliterator : transliterator);
	}

	private static String join(String[] tokens) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(tokens[i]);
		}
		return sb.toString();
	}

	private static int[] toArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i);
		}
		return a;
	}
}
