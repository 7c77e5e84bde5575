/*
 * Checks that a widget view is built from an app's widgets.jar in three ways: through
 * WidgetActivity after a store install, directly through WidgetClassLoader with a jar copied into
 * place, and with the jar removed. Each test uses the directory SettingManager gives for its own
 * app id (123, 456, 789), so the tests do not share widget files.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;
import com.minonix.stub.portal.IndexEndpoints;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WidgetActivity shows the widget WidgetClassLoader builds from the widgets.jar of app 123, installed from the store. */
@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {

	@After
	public void tearDown() throws Exception {
		// Resets the database helper after every test, so rows written by the install in one test
		// are not what the next test starts from.
		AppRun.resetDbHelper();
	}

	@Test
	public void showsTheWidgetOfTheInstalledApp() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AppRun.resetAppOperationUtil();
		AppRun.freshPortal();
		// installed from its details screen, as a user does
		assertTrue(AppRun.installFromDetails(123));
		assertTrue(new File(SettingManager.getSettingsManager(ctx).getAppDirectory(123), "widgets.jar").exists());

		// The widget is the first child of android.R.id.content, so WidgetActivity sets the view
		// from WidgetClassLoader as its content with no layout wrapped around it.
		WidgetActivity screen = Robolectric.buildActivity(WidgetActivity.class).setup().get();
		View widget = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("com.minonix.iportal.sample.TestView", widget.getClass().getName());
		// The widget is created with a WidgetContext rather than the activity itself, which is how
		// the app id (shown as 应用123) reaches its text.
		assertTrue(widget.getContext() instanceof WidgetContext);
		assertEquals("本地组件 (应用123)\n未登录", ((TextView) widget).getText().toString());
	}

	@Test
	public void extrasReachTheWidgetAndTheClassNameLosesItsParameters() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = new File(SettingManager.getSettingsManager(ctx).getAppDirectory(456));
		Files.copy(IndexEndpoints.widgetsJar().toPath(), new File(dir, "widgets.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);

		WidgetContext context = new WidgetContext(ctx, "456");
		// The class name carries a query part, and TestView is still found, so everything from the
		// "?" on is dropped before the class is looked up in the jar.
		View widget = WidgetClassLoader.newWidget(context, "com.minonix.iportal.sample.TestView?from=index");
		// The extra is put after the widget is built but before it is attached, and the text still
		// shows the name, so the widget reads the context's extras no earlier than when it is
		// added to a window.
		context.putExtra("iportal.uname", "张三");
		// A real activity hosts the FrameLayout as its content view, so adding the widget attaches
		// it to a window.
		ViewGroup host = new android.widget.FrameLayout(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		((android.app.Activity) host.getContext()).setContentView(host);
		host.addView(widget);
		assertEquals("本地组件 (应用456)\n你好，张三", ((TextView) widget).getText().toString());
	}

	@Test
	public void withoutTheJarThereIsNoWidget() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The jar is deleted first; delete() just returns false when there is none, so the test
		// holds whatever an earlier test left in directory 789.
		new File(SettingManager.getSettingsManager(ctx).getAppDirectory(789), "widgets.jar").delete();
		try {
			// A missing jar surfaces as ClassNotFoundException from newWidget, not as a null view.
			WidgetClassLoader.newWidget(new WidgetContext(ctx, "789"), "com.minonix.iportal.sample.TestView");
			fail();
		} catch (ClassNotFoundException e) {
			// no widgets.jar in the app's directory
		}
	}
}
