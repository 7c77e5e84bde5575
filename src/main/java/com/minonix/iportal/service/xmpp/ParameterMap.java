/*
 * Holds named parameters that may repeat, parsed from and written back to a string of name=value
 * pairs joined by a separator, "#" by default. Values are URL-decoded and URL-encoded in UTF-8
 * unless another charset is given. putParameter replaces a name's values while appendParameter
 * adds to them, and both ignore blank names and store null values as empty strings.
 */
package com.minonix.iportal.service.xmpp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterMap {
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final String SPLIT_CHAR="#";

	private String charset;
	private Map<String, List<String>> parameterValues = new HashMap<String, List<String>>();
	private String split;

	public ParameterMap(String charset,String split) {
		this.charset = charset;
		this.split = split;
	}

	public ParameterMap() {
		this(DEFAULT_CHARSET, SPLIT_CHAR);
	}
	
	public ParameterMap(String split) {
		this(DEFAULT_CHARSET, split);
	}

	public void parseParameters(String paramsStr) {
		if (paramsStr != null) {
			// split is a regular expression, so separators such as "|" or "." need escaping; for
			// example, "a=1#b=x%20y#c" gives a=[1], b=[x y] and c=[""].
			String[] params = paramsStr.split(split);
			for (String p : params) {
				int index = p.indexOf("=");
				if (index == -1) {
					// A piece without = becomes a name with an empty value, and unlike the branch
					// below, this name is not trimmed.
					this.appendParameter(p, null);
				} else {
					String name = p.substring(0, index).trim();
					// Everything after the first = is the value, so a=b=c gives a the value b=c;
					// an unsupported charset drops the pair.
					String value = p.substring(index+1, p.length());
					try {
						value = URLDecoder.decode(value, charset);
						this.appendParameter(name, value);
					} catch (UnsupportedEncodingException e) {
						// eat it
					}
				}
			}
		}
	}

	public String getParameterValue(String name) {
		List<String> values = this.parameterValues.get(name);
		// Returns only the first value, or null when the name is absent or has no values.
		return values != null && values.size() > 0 ? values.get(0) : null;
	}

	public void putParameter(String name, String value) {
		if (name == null || name.trim().length() == 0) {
			return;
		}

		if (value == null) {
			value = "";
		}

		List<String> values = this.parameterValues.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			parameterValues.put(name, values);
		}
		// The existing list is cleared and reused, so each name keeps a single list in the map.
		values.clear();
		values.add(value);
	}

	public String[] getParameterValues(String name) {
		List<String> values = this.parameterValues.get(name);
		return values != null ? values.toArray(new String[values.size()])
				: null;
	}

	public void appendParameter(String name, String value) {
		if (name == null || name.trim().length() == 0) {
			return;
		}

		if (value == null) {
			value = "";
		}
		List<String> values = this.parameterValues.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			parameterValues.put(name, values);
		}
		values.add(value);
	}

	public Set<String> getAllNames() {
		// Returns the map's live key set, so removing a name through it changes this object.
		return this.parameterValues.keySet();
	}

	public Map<String, List<String>> getParameterMap() {
		// Returns the live map, not a copy.
		return this.parameterValues;
	}

	@Override
	public String toString() {
		if(this.parameterValues.size() == 0){
			return "";
		}
		StringBuilder builder = new StringBuilder();
		Iterator<Map.Entry<String, List<String>>> iter = this.parameterValues
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			String name = entry.getKey();
			List<String> values = entry.getValue();
			for (String v : values) {
				builder.append(name);
				builder.append("=");
				try {
					// URLEncoder writes a space as +, so "x y" is written as x+y, which URLDecoder
					// reads back as a space.
					v = URLEncoder.encode(v, charset);
					builder.append(v);
				} catch (UnsupportedEncodingException e) {
					// eat it
				}
				builder.append(split);
			}
		}
		// The loop leaves one separator after the last pair, which is cut off; the order of names
		// follows the HashMap and is not fixed.
		String result = builder.toString();
		// 去掉末尾多余的分隔符
		return result.substring(0,result.length()-split.length());
	}
}
