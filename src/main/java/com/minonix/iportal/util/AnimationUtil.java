/*
 * Plays a brief horizontal shake on a view and leaves it where it started.
 */
package com.minonix.iportal.util;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

	/**
	 * Shakes the view left and right a few times (used on a wrong gesture password).
	 */
	public static void shakeForLeftRight(View view) {
		// Eight density-independent pixels. At density 2.0 the view swings up to 16 px each way,
		// in four full cycles over 500 ms.
		float offset = 8 * view.getResources().getDisplayMetrics().density;
		TranslateAnimation shake = new TranslateAnimation(0, offset, 0, 0);
		shake.setInterpolator(new CycleInterpolator(4));
		shake.setDuration(500);
		view.startAnimation(shake);
	}

}
