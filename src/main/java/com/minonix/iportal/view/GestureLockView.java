/*
 * Draws a 3×3 grid of dots and turns a finger trace into a digit string of the dots crossed, which
 * goes to OnCompleteListener when the finger lifts. onSizeChanged places the dots and onTouchEvent
 * grows the selected list. onDraw paints lines and dots from that list and the error flag. Callers
 * check a pattern with verifyPassword or store it with resetPassWord, and can show the outcome
 * with markError and clearPassword.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手势密码：3×3个点，手指依次划过的点连成图案，密码为这些点的序号（0-8，从左上到右下按行数）依次相连，如"0124"。
 * 抬起手指时把密码交给OnCompleteListener，什么点都没划到时为""。
 * logSetTag为1是解锁，为2是设置：设置时少于3个点的图案不算数，标红后清除。
 * 密码存在sudy的gestureLock_<登录用户id>里：{"password":"0124","openClose":1}，openClose为1时启动程序要先解锁。
 */
public class GestureLockView extends View {

	/**
	 * The fewest dots a new pattern may have in set mode.
	 */
	private static final int MIN_POINTS = 3;

	private int logSetTag = 1;
	private OnCompleteListener onCompleteListener;

	private final float[] pointX = new float[9];
	private final float[] pointY = new float[9];
	private float radius;
	/**
	 * Touch distance that selects a dot. At 0.4 of a cell, the hit areas of neighbouring dots
	 * never overlap, so one touch selects at most one dot.
	 */
	private float hitRadius;

	/**
	 * Dot indices in the order they were crossed; the password is built from this list.
	 */
	private final List<Integer> selected = new ArrayList<Integer>();
	private boolean drawing = false;
	/**
	 * While set, lines and inner dots use errorPaint until the next clear.
	 */
	private boolean error = false;
	private float touchX;
	private float touchY;

	private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Posted by clearPassword(long) and kept as one instance, so removeCallbacks can cancel it.
	 */
	private final Runnable clearTask = new Runnable() {
		@Override
		public void run() {
			clearPassword();
		}
	};

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	public GestureLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		normalPaint.setColor(Color.GRAY);
		// Only normalPaint draws outlines, so every dot has a ring; the other two paints keep the
		// default fill and fill the inner dot of selected ones.
		normalPaint.setStyle(Paint.Style.STROKE);
		normalPaint.setStrokeWidth(2 * density);
		selectedPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		selectedPaint.setStrokeWidth(4 * density);
		errorPaint.setColor(Color.RED);
		errorPaint.setStrokeWidth(4 * density);
	}

	public void setLogSetTag(int logSetTag) {
		this.logSetTag = logSetTag;
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, w=300 and h=400 give size 300, cell 100 and top 50, so dot 4 lands at
		// (150,200) with radius 25 and hitRadius 40.
		float size = Math.min(w, h);
		float cell = size / 3;
		float left = (w - size) / 2;
		float top = (h - size) / 2;
		for (int i = 0; i < 9; i++) {
			pointX[i] = left + cell * (i % 3) + cell / 2;
			pointY[i] = top + cell * (i / 3) + cell / 2;
		}
		radius = cell / 4;
		hitRadius = cell * 0.4f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint linePaint = error ? errorPaint : selectedPaint;
		for (int i = 1; i < selected.size(); i++) {
			int from = selected.get(i - 1);
			int to = selected.get(i);
			canvas.drawLine(pointX[from], pointY[from], pointX[to], pointY[to], linePaint);
		}
		// While the finger is down, a trailing line runs from the last dot to the finger.
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX[last], pointY[last], touchX, touchY, linePaint);
		}
		for (int i = 0; i < 9; i++) {
			canvas.drawCircle(pointX[i], pointY[i], radius, normalPaint);
			if (selected.contains(i)) {
				canvas.drawCircle(pointX[i], pointY[i], radius / 2, linePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch drops any old pattern, its red state and any pending delayed clear.
			clearPassword();
			drawing = true;
			selectPoint(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				selectPoint(touchX, touchY);
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture is finished the same way as a lifted finger.
		case MotionEvent.ACTION_CANCEL:
			// The drawing flag ignores an UP or CANCEL that had no DOWN on this view.
			if (!drawing) {
				break;
			}
			drawing = false;
			// For example, a 2-dot trace while setting turns red, is cleared 500 ms later and
			// never reaches the listener. An empty trace, or any trace while unlocking, goes on to
			// the listener.
			if (logSetTag == 2 && !selected.isEmpty() && selected.size() < MIN_POINTS) {
				markError();
				clearPassword(500L);
				break;
			}
			StringBuilder password = new StringBuilder();
			// For example, dots 0, 1, 2 and 4 give "0124".
			for (int point : selected) {
				password.append(point);
			}
			if (onCompleteListener != null) {
				onCompleteListener.onComplete(password.toString());
			}
			break;
		}
		// Redraws after every event, even a move that selects no dot, so the trailing line follows
		// the finger.
		invalidate();
		return true;
	}

	private void selectPoint(float x, float y) {
		for (int i = 0; i < 9; i++) {
			// Skips dots already chosen, so each dot counts once; among the rest, the first in
			// index order within hitRadius is taken.
			if (!selected.contains(i) && Math.hypot(x - pointX[i], y - pointY[i]) <= hitRadius) {
				selected.add(i);
				return;
			}
		}
	}

	/**
	 * 清除图案（也取消还没到时间的延时清除）。
	 */
	public void clearPassword() {
		removeCallbacks(clearTask);
		selected.clear();
		error = false;
		invalidate();
	}

	/**
	 * delayMillis毫秒后清除图案，在这之前又开始划时立即清除。
	 */
	public void clearPassword(long delayMillis) {
		removeCallbacks(clearTask);
		// Replaces any earlier pending clear instead of adding a second one.
		postDelayed(clearTask, delayMillis);
	}

	/**
	 * 把当前图案标成红色（密码错误）。
	 */
	public void markError() {
		error = true;
		invalidate();
	}

	/**
	 * 当前登录用户的手势密码是否为password。
	 */
	public boolean verifyPassword(Context context, String password) {
		String lockJson = SeuMobileUtil.getStringFromSharedPreferences(context,
				"gestureLock_" + SeuMobileUtil.getLoginUserId(context));
		// No value, or a value at most one character long, means no password is set.
		if (lockJson == null || lockJson.length() <= 1) {
			return false;
		}
		try {
			// getString throws when "password" is absent, and that ends as false like any parse
			// error.
			return password.equals(new JSONObject(lockJson).getString("password"));
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 把password存为当前登录用户的手势密码并打开手势锁，没有登录用户时不存，返回false。
	 */
	public boolean resetPassWord(String password, Context context) {
		long userId = SeuMobileUtil.getLoginUserId(context);
		if (userId == 0) {
			return false;
		}
		JSONObject lock = new JSONObject();
		try {
			lock.put("password", password);
			lock.put("openClose", 1);
		} catch (JSONException e) {
			return false;
		}
		// The key includes the user id, so each account keeps its own pattern.
		SeuMobileUtil.putStringFromSharedPreferences(context, "gestureLock_" + userId, lock.toString());
		return true;
	}
}
