/*
 * Installs one shared instance as the default uncaught-exception handler and remembers whatever
 * handler was there before. On a crash, uncaughtException first builds a plain-text report with
 * the time, package version, device build, thread name and stack trace, and writes it to a new
 * file. It then always passes the same thread and throwable on to the remembered handler, or only
 * logs them when there was none. The Context given to init is read only while building the report,
 * so init must run before a crash for the version lines to appear.
 */
package com.minonix.iportal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The process-wide handler of uncaught exceptions. It writes each crash as a file into
 * /sdcard/crash/, from where WelcomeActivity.saveErrorLogs sends them to the server at the next
 * start, and then hands the crash on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String CRASH_DIR = "/sdcard/crash/";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every init call
	 * configures this same object.
	 */
	private static final CrashHandler instance = new CrashHandler();

	private Context context;

	/**
	 * The default handler found by init. When it is null, uncaughtException only logs the crash.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init (a new Application in the same process) keeps the handler found first.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while writing the report, even an Error, is caught and logged here. Without
		// this, an exception thrown from saveCrashInfo would leave uncaughtException before the
		// previous handler below is ever called.
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable t) {
			Log.e("CrashHandler", "crash report could not be written", t);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			Log.e("CrashHandler", "Uncaught exception in thread " + thread.getName(), ex);
		}
	}

	/**
	 * One file per crash, named by its time: the app version, the device, the thread and the
	 * stack trace.
	 */
	private void saveCrashInfo(Thread thread, Throwable ex) throws IOException {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		StringBuilder report = new StringBuilder();
		report.append("time=").append(time).append('\n');
		// Version lines appear only when init supplied a Context. If the package is not found, the
		// report gets versionName=unknown and no versionCode line.
		if (context != null) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				report.append("versionName=").append(info.versionName).append('\n');
				report.append("versionCode=").append(info.versionCode).append('\n');
			} catch (PackageManager.NameNotFoundException e) {
				report.append("versionName=unknown\n");
			}
		}
		report.append("model=").append(Build.MODEL).append('\n');
		report.append("release=").append(Build.VERSION.RELEASE).append('\n');
		report.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		report.append("thread=").append(thread.getName()).append('\n');
		// printStackTrace writes the whole trace, including any causes, into the StringWriter, so
		// the report holds it as text.
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		report.append(trace).append('\n');

		File dir = new File(CRASH_DIR);
		dir.mkdirs();
		// The name has its own timestamp down to milliseconds, so two crashes in the same second
		// get different files. It is taken separately from the time= line, so the two can differ
		// slightly. If mkdirs could not create the directory, the FileOutputStream throws and the
		// catch in uncaughtException logs it.
		File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".log");
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write(report.toString());
		} finally {
			// Closing in finally releases the file even when the write throws.
			out.close();
		}
	}

}
