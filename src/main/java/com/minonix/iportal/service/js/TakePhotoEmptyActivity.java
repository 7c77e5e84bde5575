/*
 * An invisible activity that bridges a page's photo request to the camera app. onCreate takes the
 * page's Callback from ParameterPipe and launches the capture intent. onActivityResult saves the
 * returned bitmap to the cache directory through savePicture, sends one Result, and finishes.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面的PhotoService.takePhoto：没有界面，打开相机拍一张照片，存成本地JPEG文件后关闭。
 * 结果经jsKey在ParameterPipe里对应的Callback交给页面：成功为Result(1, "", {thumbUrl, realUrl})（都是该文件的路径），
 * 没拍为Result(0, "取消拍照", null)。
 */
public class TakePhotoEmptyActivity extends Activity {

	/**
	 * The request code is not checked in onActivityResult, because this activity starts nothing
	 * else for a result.
	 */
	private static final int REQUEST_CAMERA = 1;

	private Callback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callback = (Callback) ParameterPipe.takeParam(getIntent().getStringExtra("jsKey"));
		// The camera is launched only on first creation. After a recreation the camera request is
		// already pending, and its result still arrives in onActivityResult.
		if (savedInstanceState == null) {
			try {
				// With no output URI, the camera returns only a small bitmap in the "data" extra,
				// and that bitmap is what gets saved.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			} catch (ActivityNotFoundException e) {
				callback.sendResult(new Result(0, "没有可用的相机", null));
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = null;
		// A cancel, missing extras, a non-Bitmap extra or a failed save all leave path null, and
		// each is reported as a cancelled photo.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null
				&& data.getExtras().get("data") instanceof Bitmap) {
			path = savePicture((Bitmap) data.getExtras().get("data"));
		}
		if (path == null) {
			callback.sendResult(new Result(0, "取消拍照", null));
		} else {
			JSONObject picture = new JSONObject();
			try {
				picture.put("thumbUrl", path);
				picture.put("realUrl", path);
			} catch (JSONException e) {
			}
			callback.sendResult(new Result(1, "", picture));
		}
		// The activity finishes on every branch, so it never stays on screen after the camera
		// returns.
		finish();
	}

	/**
	 * 相机给回的照片存成本地JPEG文件，失败时为null。
	 */
	private String savePicture(Bitmap bitmap) {
		File dir = new File(getCacheDir(), "picture");
		dir.mkdirs();
		// Timestamped names keep earlier photos from being overwritten.
		File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// The image is saved as JPEG at quality 90, and close runs in finally even if
				// compress throws.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			SeuLogUtil.error(TakePhotoEmptyActivity.class.getName(), "保存照片失败", e);
			return null;
		}
		return file.getAbsolutePath();
	}
}
