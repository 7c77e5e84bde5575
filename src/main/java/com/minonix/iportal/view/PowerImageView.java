/*
 * Starts an endless one-second linear spin around the image centre whenever the view is visible,
 * checking on attach and on every setVisibility call. Otherwise it clears the spin.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 加载中图标：可见时持续旋转其图片，隐藏时停止。
 */
public class PowerImageView extends ImageView {

	public PowerImageView(Context context) {
		super(context);
	}

	public PowerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PowerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAnimation();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		updateAnimation();
	}

	private void updateAnimation() {
		if (getVisibility() == View.VISIBLE) {
			// Skips when an animation is already attached, so repeated VISIBLE calls don't restart
			// the spin from 0 degrees.
			if (getAnimation() == null) {
				RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(1000);
				rotate.setRepeatCount(Animation.INFINITE);
				rotate.setInterpolator(new LinearInterpolator());
				startAnimation(rotate);
			}
		} else {
			// Clearing on INVISIBLE or GONE lets the next visible call create a fresh animation.
			clearAnimation();
		}
	}
}
