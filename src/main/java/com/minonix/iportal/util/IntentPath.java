/*
 * Holds a parsed target: a name string and an optional map of query parameters, both set and read
 * through plain accessors with no checks.
 */
package com.minonix.iportal.util;

import java.util.Map;

/**
 * An app's main url split into the part before "?" (a class or action name) and its query
 * parameters; params is null when there are none.
 */
public class IntentPath {

	private String name;

	private Map<String, String> params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

}
