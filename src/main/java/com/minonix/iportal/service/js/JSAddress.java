/*
 * A value that holds a window address split into type and path; only getPath and toString read it
 * back.
 */
package com.minonix.iportal.service.js;

/**
 * 网页窗口的地址，写作"类型:路径"，如首页组件的窗口为"w:12"（w加组件id）。
 * 解析时也接受不带冒号的写法，如"w654"：开头的字母为类型，其后为路径。
 */
public class JSAddress {

	private String type;
	private String path;

	public JSAddress(String type, String path) {
		this.type = type;
		this.path = path;
	}

	/**
	 * Example: "w:12" splits at the first colon into w and 12, and "a:b:c" into a and b:c. "w654"
	 * has no colon, so the leading letters w become the type and 654 the path.
	 */
	public JSAddress(String address) {
		int index = address.indexOf(':');
		if (index < 0) {
			index = 0;
			while (index < address.length() && Character.isLetter(address.charAt(index))) {
				index++;
			}
			this.type = address.substring(0, index);
			this.path = address.substring(index);
		} else {
			this.type = address.substring(0, index);
			this.path = address.substring(index + 1);
		}
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// Always uses the colon form, so an address parsed from "w654" prints as "w:654".
		return type + ":" + path;
	}
}
