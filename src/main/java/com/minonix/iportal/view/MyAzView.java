/*
 * Draws the LETTERS array as evenly spaced rows filling the view's height and maps touch positions
 * to those rows. Touches set choose and showBkg, which onDraw uses to highlight the touched entry
 * and shade the background; lifting or cancelling clears both. The listener hears only when the
 * touched row changes.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 右侧A-Z字母索引条。按下或滑动时回调当前触到的字母（大写）。
 */
public class MyAzView extends View {

	public static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int choose = -1;
	private Paint paint = new Paint();
	private boolean showBkg = false;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public MyAzView(Context context) {
		super(context);
	}

	public MyAzView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAzView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBkg) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int height = getHeight();
		int width = getWidth();
		if (height == 0) {
			return;
		}
		// Each of the 27 rows gets an equal share of the height, and text is capped at 80% of a
		// row and at 12sp. Example: a height of 540px gives 20px rows and text of at most 16px.
		float singleHeight = (float) height / LETTERS.length;
		float textSize = Math.min(singleHeight * 0.8f,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setColor(i == choose ? Color.parseColor("#2659af") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == choose);
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// The baseline sits a third of the text size below the row's middle, so the glyphs
			// appear roughly centred in the row.
			float y = singleHeight * i + singleHeight / 2f + textSize / 3f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		// Uses the same equal split as onDraw and clamps, so touches dragged above or below the
		// view pick the first or last entry. Example: y=100 in a 540px view gives row 5, "E".
		int c = (int) (y / getHeight() * LETTERS.length);
		if (c < 0) {
			c = 0;
		}
		if (c >= LETTERS.length) {
			c = LETTERS.length - 1;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			showBkg = true;
			if (oldChoose != c) {
				choose = c;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showBkg = false;
			choose = -1;
			invalidate();
			break;
		default:
			break;
		}
		// Always consumes the event so the view keeps receiving the moves and the up of the whole
		// gesture.
		return true;
	}
}
