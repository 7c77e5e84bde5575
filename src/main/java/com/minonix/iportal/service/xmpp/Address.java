/*
 * A plain value object. toString joins type and id with a colon, so new Address("u", "12") prints
 * "u:12".
 */
package com.minonix.iportal.service.xmpp;

/**
 * 消息地址：类型加id，字符串形式为"类型:id"。
 * 类型"u"为用户（如"u:12"），"b"为业务消息箱（"b:0"为系统信息）。
 */
public class Address {
	private String type;
	private String id;

	public Address(String type, String id) {
		this.type = type;
		this.id = id;
	}

	@Override
	public String toString() {
		return type + ":" + id;
	}
}
