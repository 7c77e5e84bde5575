/*
 * Contract that Upgrader.init drives: it compares getOldVersion with getNewVersion, calls doInit
 * on a fresh install, and calls saveVersion once the schema is built or patched.
 */
package com.minonix.mobile.init.core;

/**
 * 基线版本的初始化: knows the current base-line version and the one stored on the device, builds
 * the whole schema on a fresh install (doInit) and stores the version the client is at.
 */
public abstract class AbstractInitializer {

	public AbstractInitializer() {
	}

	/** The base-line version of this client. */
	public abstract String getNewVersion();

	/** The stored base-line version, "" on a fresh install. */
	public abstract String getOldVersion();

	public abstract void saveVersion(String version);

	/** Creates all tables and their first rows. */
	public abstract void doInit();
}
