/*
 * Sends HTTP GETs to the local SimpleServer and checks both the text it returns and the Intent it
 * starts. The body is the jsonpcallback name, or jsonp when that parameter is absent, applied to
 * true or false. It is true only when the package and class parameters name an activity the server
 * will open. Started intents are read through AppRun.nextStarted or the Robolectric shadow of the
 * application.
 */
package com.minonix.iportal.service.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.GuideActivity;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.WidgetActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local server the application starts (127.0.0.1:3388) opens the component a page names
 * and answers in JSONP.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleServerTest {

	private static final String OPEN = "http://127.0.0.1:3388/?package=cn.edu.selnotro.iportal&class=";
	/**
	 * The request every positive case reuses: the package parameter plus the class name of an
	 * activity the server may open.
	 */
	private static final String WELCOME = OPEN + WelcomeActivity.class.getName();

	@Test
	public void getStartsTheNamedActivity() throws Exception {
		assertEquals("openApp(true);", get(WELCOME + "&jsonpcallback=openApp"));

		Intent started = AppRun.nextStarted(null, 2000);
		assertNotNull(started);
		assertEquals("cn.edu.selnotro.iportal", started.getComponent().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
		// The server starts the activity from outside any activity, so the Intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void withoutCallbackTheAnswerUsesJsonp() throws Exception {
		assertEquals("jsonp(true);", get(WELCOME));
	}

	@Test
	public void withoutComponentNothingStarts() throws Exception {
		assertEquals("jsonp(false);", get("http://127.0.0.1:3388/"));
		// No component parameters gives false, and no Intent is recorded at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aScreenNotExportedIsNotOpened() throws Exception {
		// GuideActivity is refused even with a valid package and callback, and nothing is started.
		assertEquals("jsonp(false);", get(OPEN + GuideActivity.class.getName() + "&jsonpcallback=openApp"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theWidgetScreenIsOpened() throws Exception {
		assertEquals("openApp(true);", get(OPEN + WidgetActivity.class.getName() + "&jsonpcallback=openApp"));
		assertEquals(WidgetActivity.class.getName(), AppRun.nextStarted(null, 2000).getComponent().getClassName());
	}

	@Test
	public void startingAgainKeepsTheOneServer() throws Exception {
		// Repeated startServer calls must leave one working server answering on the same port
		// instead of failing to bind.
		SimpleServer.startServer();
		SimpleServer.startServer();
		assertEquals("jsonp(true);", get(WELCOME));
	}

	/** The body of a GET; the server may still be binding just after the application started. */
	private static String get(String url) throws Exception {
		Exception last = null;
		// Up to 50 tries 100 ms apart, about five seconds plus the connect timeouts. Only
		// ConnectException is retried; any other I/O error propagates at once.
		for (int i = 0; i < 50; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(1000);
				c.setReadTimeout(5000);
				InputStream in = c.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (java.net.ConnectException e) {
				last = e;
				Thread.sleep(100);
			}
		}
		// Reached only after 50 caught ConnectExceptions, so last is never null here.
		throw last;
	}
}
