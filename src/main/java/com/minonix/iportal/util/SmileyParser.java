/*
 * Turns smiley codes inside text into inline pictures. The constructor pairs each code from the
 * string array with a drawable found by its index, then builds one regex that matches any known
 * code. replace copies the text and lays an ImageSpan over each match, so the characters stay the
 * same and only their display changes.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import cn.edu.selnotro.iportal.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows smiley codes as pictures: the code R.array.smiles[i] stands for the drawable
 * "smiley_<i>".
 */
public class SmileyParser {

	private final Context context;

	private final Map<String, Integer> smileyToRes = new HashMap<String, Integer>();

	private Pattern pattern;

	public SmileyParser(Context context) {
		this.context = context;
		String[] codes = context.getResources().getStringArray(R.array.smiles);
		for (int i = 0; i < codes.length; i++) {
			// The third argument is the package searched for the drawable; a code whose drawable
			// is missing gets resId 0 and is skipped.
			int resId = context.getResources().getIdentifier("smiley_" + i, "drawable", SeuUtil.SUDY_TAG);
			// Empty codes are dropped, and when a code appears twice the first index keeps it.
			if (resId != 0 && codes[i].length() > 0 && !smileyToRes.containsKey(codes[i])) {
				smileyToRes.put(codes[i], resId);
			}
		}
		if (!smileyToRes.isEmpty()) {
			// Longer codes first, so a code that begins with a shorter one is matched whole.
			String[] sorted = smileyToRes.keySet().toArray(new String[0]);
			Arrays.sort(sorted, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return b.length() - a.length();
				}
			});
			StringBuilder regex = new StringBuilder();
			for (String code : sorted) {
				if (regex.length() > 0) {
					regex.append('|');
				}
				// Quoting makes regex characters in a code literal. For example, with ":)" and
				// ":))" sorted as ":))" first, the text ":))" becomes one picture, not ":)" plus a
				// stray ")".
				regex.append(Pattern.quote(code));
			}
			pattern = Pattern.compile(regex.toString());
		}
	}

	/**
	 * The text with each smiley code covered by its picture.
	 */
	public CharSequence replace(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// With no usable codes the pattern stays null, and the text comes back unchanged and
		// without spans.
		if (pattern == null) {
			return builder;
		}
		Matcher matcher = pattern.matcher(text);
		// find resumes after each match, so matches never overlap.
		while (matcher.find()) {
			int resId = smileyToRes.get(matcher.group());
			builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

}
