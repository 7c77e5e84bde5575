/*
 * Runs the app as a command rather than as a test. main hands this class to JUnitCore, so the
 * Robolectric runner builds the sandbox with native graphics on a 360×640 dp xhdpi screen. The
 * @BeforeClass hook starts both servers. start then signs the package, launches WelcomeActivity
 * and loops. In each round, nextIntent runs the looper until some activity is started, intents
 * outside the app are printed and skipped, shot saves the current screen, and the target activity
 * is built from the intent. The loop ends only when SETTLE_MILLIS pass with no new activity.
 * Services found along the way are created and started but never stopped.
 */
package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.im.ImServer;
import com.minonix.stub.portal.PortalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: starts the stand-in servers (portal and IM), then the app under Robolectric as a launcher tap
 * would (the Application, then WelcomeActivity), runs its main looper until it settles, follows
 * every activity and service it starts, prints each screen it reaches and saves a screenshot of
 * each under target/screens/.
 *
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.minonix.iportal.StartApp
 * With -Dstart.guideSeen=true the start is a later one: the guide was seen before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/** Looper time without a new screen after which the app counts as settled. */
	private static final long SETTLE_MILLIS = 6000;

	public static void main(String[] args) {
		// Set before JUnitCore starts Robolectric, so the sandbox is built with the property
		// already in place.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exits with 0 only when the test passed, after printing each failure's trace.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Before the Application is created, so its first requests find the stand-ins. */
	@BeforeClass
	public static void startStandIns() throws Exception {
		PortalServer.restart();
		System.out.println("portal stand-in on " + PortalServer.BASE);
		ImServer.restart();
		System.out.println("IM stand-in on 127.0.0.1:" + ImServer.PORT);
	}

	@Test
	public void start() throws Exception {
		AppRun.deviceOnWifi();
		signed();
		// Boolean.getBoolean reads a system property, so only -Dstart.guideSeen=true makes this a
		// later start.
		if (Boolean.getBoolean("start.guideSeen")) {
			SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "noNeedGuide1.2.9", "1");
		}
		File dir = new File("target/screens");
		// Deleted and recreated so that screenshots from an earlier run don't mix with this run's
		// numbering.
		AppRun.delete(dir);
		dir.mkdirs();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		Activity current = controller.get();
		int screen = 1;
		while (true) {
			Intent next = nextIntent(current);
			// Intents outside the app, such as implicit ones without a component, are printed, and
			// the looper runs again for the next intent.
			while (next != null && !inApp(next)) {
				System.out.println("started outside the app: " + next);
				next = nextIntent(current);
			}
			// the screen as it stands when it starts the next one, or when the app settled on it
			shot(current, dir, screen);
			// When no intent comes within SETTLE_MILLIS the run ends, after the last screen has
			// been shot.
			if (next == null) {
				break;
			}
			// Only a finishing activity is torn down; one that is still open stays alive while the
			// next one is built.
			if (current.isFinishing()) {
				controller.pause().stop().destroy();
			}
			Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			// Building from the intent passes its extras on to the new activity.
			controller = Robolectric.buildActivity(target, next).setup();
			current = controller.get();
			screen++;
		}
		System.out.println("settled on " + current.getClass().getSimpleName());
	}

	/** The app as a device has it installed: signed, here with a debug key made as the build tools make one. */
	private static void signed() throws Exception {
		File keystore = new File("target/debug.p12");
		// The key is generated once, with the JDK's own keytool, and reused; the exit code is not
		// checked, so a failed run shows up only when the keystore is read.
		if (!keystore.exists()) {
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", keystore.getPath(), "-storepass", "android", "-alias", "androiddebugkey",
					"-keyalg", "RSA", "-dname", "CN=Android Debug,O=Android,C=US").inheritIO().start().waitFor();
		}
		// KeyStore.getInstance with a file detects the store type from its content, and the DER
		// certificate becomes the package's only signature.
		byte[] cert = KeyStore.getInstance(keystore, "android".toCharArray()).getCertificate("androiddebugkey").getEncoded();
		String name = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).signatures =
				new Signature[] {new Signature(cert)};
	}

	/**
	 * Runs the looper until the screen on show or the application starts an activity; services
	 * started meanwhile are created and started as Android would. Null when nothing comes.
	 */
	private static Intent nextIntent(final Activity current) throws Exception {
		// A one-element array lets the anonymous Callable hand its result back.
		final Intent[] found = new Intent[1];
		AppRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Intent service;
				// Pending services are drained on every poll, so a service started during the wait
				// runs before activities are checked.
				while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
					startService(service);
				}
				// The screen's own starts are taken first, then starts made through the
				// application context.
				found[0] = shadowOf(current).getNextStartedActivity();
				if (found[0] == null) {
					found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				}
				return found[0] != null;
			}
		}, SETTLE_MILLIS);
		return found[0];
	}

	/** An activity of the app, which the command follows. */
	private static boolean inApp(Intent intent) {
		// No component means an implicit intent; a class that can't be loaded, or that isn't an
		// Activity, also counts as outside.
		if (intent.getComponent() == null) {
			return false;
		}
		try {
			return Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static void startService(Intent intent) throws Exception {
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		System.out.println("service " + cls.getSimpleName());
		// Created, then started once with flags 0 and start id 1; the service is never bound or
		// destroyed.
		Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
	}

	/** Lays the window out at the screen's size, draws it and saves it as NN-Name.png. */
	private static void shot(Activity activity, File dir, int screen) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// Measured exactly at the display size; with the configured qualifiers that is 720×1280
		// pixels, since xhdpi doubles the dp size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Screen 3 showing WelcomeActivity, for example, is saved as 03-WelcomeActivity.png.
		File file = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + screen + ": " + activity.getClass().getName() + " -> " + file.getPath());
	}
}
