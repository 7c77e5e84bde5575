/*
 * Shows a widget as this screen's content. WidgetClassLoader builds the named view class with a
 * WidgetContext carrying the appId. If that throws, the trace is printed and no content view is
 * set.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;

public class WidgetActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 注入当前的widget的appId
		String appId = "123";
		WidgetContext context = new WidgetContext(getApplicationContext(), appId);
		
		try {
			View view = WidgetClassLoader.newWidget(context, "com.minonix.iportal.sample.TestView");
			setContentView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
