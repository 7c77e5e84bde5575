/*
 * Builds a widget View for an app from the widgets.jar in that app's directory. newWidget resolves
 * the jar and strips any query from the class name. getClassLoader returns one cached loader per
 * jar path and modification time, and hasDex picks between a dex loader and a plain URL loader.
 * The class is then created through its public constructor that takes a Context, and is given the
 * WidgetContext.
 */
package com.minonix.iportal.widget;

import android.content.Context;
import android.view.View;

import com.minonix.iportal.util.SettingManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

/**
 * 从应用目录下的widgets.jar加载本地化组件：className（可带"?参数"，参数不属于类名）是一个View，
 * 用WidgetContext构造。
 * jar里有classes.dex时（Android设备上的组件包）用DexClassLoader；否则jar里是普通的class文件，
 * 用URLClassLoader（在JVM上运行时，例如Robolectric）。两种都以宿主的ClassLoader为父，组件可以使用宿主的类。
 */
public class WidgetClassLoader {

	/**
	 * Shared by all calls and guarded by the synchronized getClassLoader; loaders for older
	 * modification times stay in the map.
	 */
	private static Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

	public static View newWidget(WidgetContext context, String className) throws Exception {
		// The app id must parse as a long, or Long.parseLong throws NumberFormatException.
		File jar = new File(SettingManager.getSettingsManager(context).getAppDirectory(Long.parseLong(context.getAppId())),
				"widgets.jar");
		if (!jar.exists()) {
			throw new ClassNotFoundException(className + ": 没有" + jar.getAbsolutePath());
		}
		// For example "a.b.Clock?size=2" loads "a.b.Clock".
		int index = className.indexOf("?");
		if (index != -1) {
			className = className.substring(0, index);
		}
		Class<?> widgetClass = getClassLoader(context, jar).loadClass(className.trim());
		Constructor<?> constructor = widgetClass.getConstructor(Context.class);
		return (View) constructor.newInstance(context);
	}

	/**
	 * 同一个jar（路径和修改时间相同）只建一个ClassLoader
	 */
	private static synchronized ClassLoader getClassLoader(Context context, File jar) throws Exception {
		String key = jar.getAbsolutePath() + ":" + jar.lastModified();
		ClassLoader loader = loaders.get(key);
		if (loader == null) {
			ClassLoader parent = WidgetClassLoader.class.getClassLoader();
			if (hasDex(jar)) {
				File dexDir = context.getDir("widget_dex", Context.MODE_PRIVATE);
				loader = new DexClassLoader(jar.getAbsolutePath(), dexDir.getAbsolutePath(), null, parent);
			} else {
				loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, parent);
			}
			loaders.put(key, loader);
		}
		return loader;
	}

	private static boolean hasDex(File jar) throws Exception {
		ZipFile zip = new ZipFile(jar);
		try {
			return zip.getEntry("classes.dex") != null;
		} finally {
			zip.close();
		}
	}
}
