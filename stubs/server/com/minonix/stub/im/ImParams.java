/* IM stand-in (see ImServer): the "name=value#name=value" strings the app writes in JID local parts. */
package com.minonix.stub.im;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class ImParams {
	private final List<String[]> pairs = new ArrayList<String[]>();

	/** Splits at "#", then at the first "="; values are URL-decoded (UTF-8). */
	static ImParams decode(String s) throws UnsupportedEncodingException {
		ImParams params = new ImParams();
		for (String p : s.split("#")) {
			int eq = p.indexOf('=');
			if (eq > 0) {
				params.pairs.add(new String[] { p.substring(0, eq).trim(), URLDecoder.decode(p.substring(eq + 1), "UTF-8") });
			} else if (p.trim().length() > 0) {
				params.pairs.add(new String[] { p.trim(), "" });
			}
		}
		return params;
	}

	static String encode(List<String[]> pairs) {
		StringBuilder b = new StringBuilder();
		try {
			for (String[] p : pairs) {
				if (b.length() > 0) {
					b.append('#');
				}
				b.append(p[0]).append('=').append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}

	/** The first value of the name, or null. */
	String get(String name) {
		for (String[] p : pairs) {
			if (p[0].equals(name)) {
				return p[1];
			}
		}
		return null;
	}

	List<String> all(String name) {
		List<String> values = new ArrayList<String>();
		for (String[] p : pairs) {
			if (p[0].equals(name)) {
				values.add(p[1]);
			}
		}
		return values;
	}
}
