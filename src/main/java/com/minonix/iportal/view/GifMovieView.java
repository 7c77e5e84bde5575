/*
 * Shows a resource as a looping gif, or as a still drawable when it cannot be decoded as a movie.
 * setMovieResource decides whether mMovie or mDrawable is set. onMeasure sizes the view to that
 * content plus padding. onDraw draws it centred and shrunk to fit, and requests the next frame
 * while a movie plays.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 播放gif图片的视图（列表的空视图、状态图标）。
 * 给的资源不是gif（如png）时，按普通图片居中显示。
 */
public class GifMovieView extends View {

	/** gif没有给出时长时，一轮播放的时长 **/
	private static final int DEFAULT_MOVIE_DURATION = 1000;

	private Movie mMovie;
	private Drawable mDrawable;
	/**
	 * Uptime when the current loop began; 0 means not started, and the next onDraw sets it.
	 */
	private long mMovieStart = 0;

	public GifMovieView(Context context) {
		this(context, null);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Movie只能画在软件绘制的画布上
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * 换成播放movieResId（R.drawable下的gif或图片）
	 */
	public void setMovieResource(int movieResId) {
		// Cleared first, so a failed load never leaves the previous resource showing.
		mMovie = null;
		mDrawable = null;
		mMovieStart = 0;
		InputStream is = getResources().openRawResource(movieResId);
		try {
			mMovie = Movie.decodeStream(is);
		} catch (RuntimeException e) {
			mMovie = null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A decode that fails or has no size falls back to the drawable, for example a png
		// resource.
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			mMovie = null;
			mDrawable = getResources().getDrawable(movieResId);
		}
		// Layout is requested because the new content can change the measured size.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		if (mMovie != null) {
			width = mMovie.width();
			height = mMovie.height();
		} else if (mDrawable != null) {
			// Drawables with no intrinsic size report -1, which counts here as 0.
			width = Math.max(mDrawable.getIntrinsicWidth(), 0);
			height = Math.max(mDrawable.getIntrinsicHeight(), 0);
		}
		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or smaller size from the parent override the content size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (mMovie != null) {
			long now = SystemClock.uptimeMillis();
			if (mMovieStart == 0) {
				mMovieStart = now;
			}
			int duration = mMovie.duration();
			if (duration <= 0) {
				duration = DEFAULT_MOVIE_DURATION;
			}
			// For example, a 1200 ms gif, 2500 ms after the start, shows the frame at 100 ms.
			mMovie.setTime((int) ((now - mMovieStart) % duration));
			// 比视图大时缩小，居中显示
			float scale = Math.min(1f, Math.min(
					(float) contentWidth / mMovie.width(),
					(float) contentHeight / mMovie.height()));
			// For example, a 200×100 movie in a 100×100 area gets scale 0.5, is drawn at 100×50
			// and sits 25 px below the top padding.
			float left = getPaddingLeft() + (contentWidth - mMovie.width() * scale) / 2;
			float top = getPaddingTop() + (contentHeight - mMovie.height() * scale) / 2;
			canvas.save();
			canvas.translate(left, top);
			canvas.scale(scale, scale);
			mMovie.draw(canvas, 0, 0);
			canvas.restore();
			// 下一帧
			if (getVisibility() == View.VISIBLE) {
				// A view that is not visible stops requesting frames.
				postInvalidateOnAnimation();
			}
		} else if (mDrawable != null) {
			int w = mDrawable.getIntrinsicWidth();
			int h = mDrawable.getIntrinsicHeight();
			// A drawable without a size of its own, such as a colour, fills the whole content
			// area.
			if (w <= 0 || h <= 0) {
				w = contentWidth;
				h = contentHeight;
			} else {
				float scale = Math.min(1f, Math.min((float) contentWidth / w,
						(float) contentHeight / h));
				w = (int) (w * scale);
				h = (int) (h * scale);
			}
			int left = getPaddingLeft() + (contentWidth - w) / 2;
			int top = getPaddingTop() + (contentHeight - h) / 2;
			mDrawable.setBounds(left, top, left + w, top + h);
			mDrawable.draw(canvas);
		}
	}
}
