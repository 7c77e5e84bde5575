/*
 * Callback for the outcome of an app install; subclasses must implement the success case.
 */
package com.minonix.iportal.util;

/**
 * Told by AppOperationUtil how an app install ended. A failure needs no handling by default.
 */
public abstract class InstallListener {

	public abstract void onInstallSuccess();

	public void onInstallFailure() {
	}

}
