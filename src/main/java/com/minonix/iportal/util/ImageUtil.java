/*
 * Decodes, shrinks, rounds and saves pictures. compress down-samples a file while decoding, and
 * convertBitmapToFile writes the result as a JPEG under the cache and returns the path to use.
 * showNetWorkRoundImage hands Universal Image Loader a copy of the caller's options whose
 * displayer passes each loaded bitmap through toRoundCorner.
 */
package com.minonix.iportal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

	/** Longest side a compressed picture keeps (at least half of it after down-sampling). */
	private static final int COMPRESS_MAX_SIDE = 1280;

	/**
	 * JPEG quality on the 0–100 scale, used by convertBitmapToFile.
	 */
	private static final int JPEG_QUALITY = 80;

	/** Shows each loaded image with rounded corners. */
	private static final BitmapDisplayer ROUND_DISPLAYER = new BitmapDisplayer() {
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			// A new bitmap is made for every display; the loaded one itself is not drawn.
			imageAware.setImageBitmap(toRoundCorner(bitmap));
		}
	};

	/**
	 * Loads uri (http://..., drawable://id, or "" for none) into the view through Universal Image
	 * Loader with the given options, showing the image with rounded corners.
	 */
	public static void showNetWorkRoundImage(String uri, ImageView imageView, DisplayImageOptions options) {
		// The builder copies the caller's options and swaps only the displayer. Placeholders and
		// caching stay as given, and the caller's options object is not changed.
		DisplayImageOptions roundOptions = new DisplayImageOptions.Builder().cloneFrom(options)
				.displayer(ROUND_DISPLAYER).build();
		ImageLoader.getInstance().displayImage(uri, imageView, roundOptions);
	}

	/**
	 * A copy of the bitmap with its corners rounded (radius 15% of the shorter side).
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader paints the source pixels only inside the rounded rectangle, so the cut
		// corners stay transparent in the ARGB_8888 output.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// For a 200 x 100 bitmap the radius is 15 px.
		float radius = Math.min(width, height) * 0.15f;
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return output;
	}

	/**
	 * Decodes the picture at path, down-sampled by a power of two until its longer side is at
	 * most 1280 pixels. Null when it cannot be decoded.
	 */
	public static Bitmap compress(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// For 4000 x 3000: 4000 > 1280, then 2000 > 1280, then 1000 fits, so sampleSize is 4 and
		// the result is 1000 x 750. An unreadable file leaves the sizes at -1, so the loop stops
		// at 1 and the second decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > COMPRESS_MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the bitmap as a JPEG into the app's cache (the picture at path is left as it is) and
	 * returns the new file's path. Without a bitmap, or when it cannot be written, path itself is
	 * returned.
	 */
	public static String convertBitmapToFile(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return path;
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that only starts with a dot whole. For example, "IMG_1.png" becomes
		// "IMG_1_<millis>.jpg".
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		File dir = new File(SeuMobileUtil.getContext().getCacheDir(), "compress");
		dir.mkdirs();
		File file = new File(dir, name + "_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			SeuLogUtil.error("ImageUtil", "保存图片失败：" + file, e);
			return path;
		}
		return file.getAbsolutePath();
	}

}
