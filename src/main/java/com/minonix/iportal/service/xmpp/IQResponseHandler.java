package com.minonix.iportal.service.xmpp;

/**
 * 发往消息服务器的命令或消息的回调，按包id与服务器的回复对应（见IQResolver）。
 * 两个方法都在非UI线程中调用。
 */
public interface IQResponseHandler {

	/**
	 * 服务器回复成功，body为回复消息的内容
	 */
	void doSuccess(String body);

	/**
	 * 失败：100为发送失败（连接不上服务器），102为服务器返回错误
	 */
	void doFailure(int code, String msg);
}
