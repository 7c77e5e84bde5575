/* IM stand-in (see ImServer): one stanza read into a small element tree, and XML escaping. */
package com.minonix.stub.im;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

class Xml {
	final String name;
	final String ns;
	final Map<String, String> attrs = new HashMap<String, String>();
	final List<Xml> children = new ArrayList<Xml>();
	final StringBuilder text = new StringBuilder();

	private Xml(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Reads the element the parser stands on (START_TAG) up to its end tag. */
	static Xml read(XmlPullParser p) throws Exception {
		Xml e = new Xml(p.getName(), p.getNamespace());
		for (int i = 0; i < p.getAttributeCount(); i++) {
			e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
		}
		while (true) {
			int event = p.next();
			if (event == XmlPullParser.START_TAG) {
				e.children.add(read(p));
			} else if (event == XmlPullParser.TEXT) {
				e.text.append(p.getText());
			} else if (event == XmlPullParser.END_TAG) {
				return e;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new EOFException();
			}
		}
	}

	String attr(String name) {
		return attrs.get(name);
	}

	Xml child(String name) {
		for (Xml c : children) {
			if (c.name.equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** The text of a child element, or null without one. */
	String childText(String name) {
		Xml c = child(name);
		return c == null ? null : c.text.toString();
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
