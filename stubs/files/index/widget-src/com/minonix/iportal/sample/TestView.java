/*
 * A sample native home widget for the portal stand-in: the stand-in compiles this source into the
 * widgets.jar of the widget app it serves (IndexEndpoints.widgetsJar), which WidgetClassLoader loads.
 */
package com.minonix.iportal.sample;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.minonix.iportal.widget.WidgetContext;

/**
 * Shows which app it belongs to and, once on screen, the signed-in user the host handed over
 * (iportal.uname), or that nobody is signed in.
 */
public class TestView extends TextView {

	public TestView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setPadding(20, 30, 20, 30);
		setTextSize(16);
		setTextColor(Color.rgb(32, 33, 36));
		setBackgroundColor(Color.rgb(232, 240, 254));
		showText();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		showText();
	}

	private void showText() {
		WidgetContext context = (WidgetContext) getContext();
		String user = context.getExtra("iportal.uname");
		setText("本地组件 (应用" + context.getAppId() + ")\n" + (user == null ? "未登录" : "你好，" + user));
	}
}
