/*
 * Checks how ParameterMap parses and prints addresses. With the default '#' separator, values are
 * URL-decoded, a repeated name collects its values in order, an unknown name gives null, and
 * toString parses back to the same map. With an "&" separator, a segment without '=' gets an empty
 * value, a blank name is dropped and names are trimmed.
 */
package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The IM addresses ("name=value#...") XMPPManager reads the packet id and the reply flag from. */
public class ParameterMapTest {

	@Test
	public void parsesAnAddressAndRebuildsIt() {
		ParameterMap params = new ParameterMap();
		// "%2B" decodes to "+" and "%3A" to ":", and the two "to" segments give both values in
		// order.
		params.parseParameters("messageid=abc%2B1#isresponse=true#to=u%3A7#to=u%3A8");
		assertEquals("abc+1", params.getParameterValue("messageid"));
		assertEquals("true", params.getParameterValue("isresponse"));
		assertArrayEquals(new String[] { "u:7", "u:8" }, params.getParameterValues("to"));
		assertNull(params.getParameterValue("missing"));

		ParameterMap again = new ParameterMap();
		again.parseParameters(params.toString());
		// Compares the parsed maps rather than the strings, so the round trip passes whatever the
		// printed order or encoding.
		assertEquals(params.getParameterMap(), again.getParameterMap());
	}

	@Test
	public void keepsSegmentsWithoutValueAndDropsBlankNames() {
		ParameterMap params = new ParameterMap("&");
		// " class " is trimmed to class and "=lost" is dropped, which leaves package, flag and
		// class: 3 names.
		params.parseParameters("package=cn.x&flag&=lost& class =A");
		assertEquals("cn.x", params.getParameterValue("package"));
		assertEquals("", params.getParameterValue("flag"));
		assertEquals("A", params.getParameterValue("class"));
		assertEquals(3, params.getAllNames().size());

		// Putting null stores the empty string as the single value.
		params.putParameter("package", null);
		assertArrayEquals(new String[] { "" }, params.getParameterValues("package"));
		assertEquals("", new ParameterMap().toString());
	}
}
