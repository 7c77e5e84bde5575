/*
 * A serializable one-method callback through which a service result reaches the page.
 */
package com.minonix.iportal.service.js;

import java.io.Serializable;

/**
 * 把一次服务调用的结果送回页面的回调函数。可经ParameterPipe交给为页面打开的界面，由它在得到结果时调用。
 */
public interface Callback extends Serializable {

	void sendResult(Result result);

}
