/*
 * Builds and shows ProgressDialogs: spinners for general loading and for login, and horizontal
 * bars for downloads. Each method returns the caller's dialog unchanged while it is showing. When
 * that dialog is null or no longer showing, a new one is built, shown and returned. Callers should
 * therefore keep the result and pass it back on the next call so dialogs do not stack. Variants
 * that take a RequestHandle cancel that request on the shared SeuHttpClient when the user cancels
 * the dialog.
 */
package com.minonix.iportal.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import cn.edu.selnotro.iportal.R;

import com.loopj.android.http.RequestHandle;
import com.minonix.iportal.util.SeuHttpClient;

public class CommonProgressDialog {

	/**
	 * Cancelable spinner with the loading message from string resources, so the back key dismisses
	 * it.
	 */
	public static ProgressDialog createCommonProgressDialog(Activity activity, ProgressDialog dialog) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(activity.getResources().getString(R.string.xlistview_header_hint_loading));
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Login variant: neither the back key nor a touch outside can close it, so the caller has to
	 * dismiss it.
	 */
	public static ProgressDialog createLoginProgressDialog(Activity activity, ProgressDialog dialog) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(activity.getResources().getString(R.string.xlistview_header_hint_loading));
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		return dialog;
	}
	public static ProgressDialog createCommonProgressDialog(Activity activity, ProgressDialog dialog,String text) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(text);
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.show();
		}
		return dialog;
	}
	
	/**
	 * Context variant of the text overload that also ignores touches outside the dialog; the
	 * Activity overload above does not set that.
	 */
	public static ProgressDialog createCommonProgressDialog(Context activity, ProgressDialog dialog,String text) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(text);
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		return dialog;
	}
	
	public static ProgressDialog createDownloadProgressDialog(Context activity, ProgressDialog dialog,final RequestHandle handle) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			// The bar runs from 0 to 100, so callers pass progress as a percentage, e.g. 512 of
			// 2048 bytes gives setProgress(25).
			dialog.setMax(100);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(activity.getResources().getString(R.string.download_tips));
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SeuHttpClient.getClient().cancel(handle);
					Log.e("setOnCancelListener", "onCancel");
					
				}
			});

			dialog.show();
		}
		return dialog;
	}
	public static ProgressDialog createDownloadProgressDialog(Context activity, ProgressDialog dialog,String text) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			dialog.setMax(100);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// text is appended directly after the download_tips string, with no separator.
			dialog.setMessage(activity.getResources().getString(R.string.download_tips)+text);
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		return dialog;
	}
	public static ProgressDialog createDownloadProgressDialog(Context activity, ProgressDialog dialog,String text,final RequestHandle handle) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			dialog.setMax(100);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(activity.getResources().getString(R.string.download_tips)+text);
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SeuHttpClient.getClient().cancel(handle);
					Log.e("setOnCancelListener", "onCancel");
					
				}
			});
			dialog.show();
		}
		return dialog;
	}
	
	/**
	 * Spinner variant that also cancels the handle's request when the dialog is cancelled.
	 */
	public static ProgressDialog createCommonProgressDialog(Context activity, ProgressDialog dialog,String text,final RequestHandle handle) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(text);
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SeuHttpClient.getClient().cancel(handle);
					Log.e("setOnCancelListener", "onCancel");
					
				}
			});
			dialog.show();
		}
		return dialog;
	}
}
