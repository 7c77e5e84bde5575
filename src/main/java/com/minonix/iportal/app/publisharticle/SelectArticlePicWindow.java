/*
 * Lets the user pick a gallery image or take a photo, turns either one into a file path, and
 * reports it. onActivityResult receives the chosen content, and copyPicture or savePicture
 * produces the path. The same path is returned as both thumbUrl and realUrl, while cancel reports
 * no picture. When a jsKey was passed, the waiting Callback is taken from ParameterPipe at most
 * once per run, either on success or on cancel.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.service.js.Callback;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.service.js.Result;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选一张图片（从相册选，或拍照）的菜单，从屏幕下方弹出。选中的图片放在本地文件里，
 * 以RESULT_OK和thumbUrl、realUrl（都是该文件的路径）返回。
 * 由页面的“takePicture”打开时带jsKey：结果经ParameterPipe里存的Callback交给页面，
 * 成功为Result(1, "", {thumbUrl, realUrl})，取消为Result(0, "取消选择图片", null)。
 */
public class SelectArticlePicWindow extends Activity {

	/**
	 * Request codes that tell the two picker results apart in onActivityResult.
	 */
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CAMERA = 2;

	/**
	 * Null when the screen was not opened with a jsKey; then only the Activity result is sent.
	 */
	private String jsKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_article_pic);
		jsKey = getIntent().getStringExtra("jsKey");
		findViewById(R.id.select_pic_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_GALLERY);
			}
		});
		findViewById(R.id.select_pic_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No output file is given, so the camera's answer is a Bitmap in the data extra,
				// which onActivityResult reads.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			}
		});
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		};
		findViewById(R.id.select_pic_cancel).setOnClickListener(cancel);
		findViewById(R.id.select_pic_outside).setOnClickListener(cancel);
	}

	@Override
	public void onBackPressed() {
		// Back counts as an explicit cancel, so a waiting page callback gets an answer.
		cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			// 没选图片，菜单留着可以再选
			return;
		}
		String path = null;
		// Gallery results carry a Uri and camera results a Bitmap under "data"; a mismatched or
		// empty result leaves path null.
		if (requestCode == REQUEST_GALLERY && data.getData() != null) {
			path = copyPicture(data.getData());
		} else if (requestCode == REQUEST_CAMERA && data.getExtras() != null
				&& data.getExtras().get("data") instanceof Bitmap) {
			path = savePicture((Bitmap) data.getExtras().get("data"));
		}
		// On a read failure the menu stays open and the callback is left untouched, so the user
		// can try again.
		if (path == null) {
			Toast.makeText(getApplicationContext(), "读取图片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		if (jsKey != null) {
			JSONObject picture = new JSONObject();
			try {
				picture.put("thumbUrl", path);
				picture.put("realUrl", path);
			} catch (JSONException e) {
				SeuLogUtil.error(SelectArticlePicWindow.class.getName(), "解析json数据失败", e);
			}
			// Code 1 with an empty message and the picture object.
			callback().sendResult(new Result(1, "", picture));
		}
		Intent result = new Intent();
		result.putExtra("thumbUrl", path);
		result.putExtra("realUrl", path);
		setResult(RESULT_OK, result);
		finish();
	}

	private void cancel() {
		if (jsKey != null) {
			callback().sendResult(new Result(0, "取消选择图片", null));
		}
		// RESULT_CANCELED is sent without data.
		setResult(RESULT_CANCELED);
		finish();
	}

	private Callback callback() {
		// The Callback stored under jsKey is fetched only when a result is ready.
		return (Callback) ParameterPipe.takeParam(jsKey);
	}

	private File newPictureFile() {
		File dir = new File(getCacheDir(), "picture");
		dir.mkdirs();
		// The millisecond timestamp gives each picture its own name, in the form
		// picture_<millis>.jpg, under the cache's picture folder.
		return new File(dir, "picture_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * 本地文件直接用它的路径，其他来源（相册等）的图片复制成本地文件。
	 */
	private String copyPicture(Uri uri) {
		// A file Uri already names a local path, so no copy is made and that path is returned.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = newPictureFile();
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read reports no more bytes.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy fails; any failure returns null and
				// the caller shows a toast.
				in.close();
				out.close();
			}
		} catch (Exception e) {
			SeuLogUtil.error(SelectArticlePicWindow.class.getName(), "读取图片失败：" + uri, e);
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * 相机给回的照片存成本地JPEG文件。
	 */
	private String savePicture(Bitmap bitmap) {
		File file = newPictureFile();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Encodes as JPEG at quality 90 of 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			SeuLogUtil.error(SelectArticlePicWindow.class.getName(), "保存照片失败", e);
			return null;
		}
		return file.getAbsolutePath();
	}
}
