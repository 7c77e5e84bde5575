package com.minonix.iportal.ui.common;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class UICommonUtil {

	/**
	 * Treats dimensionPX as sp and returns whole pixels: 10 at scaledDensity 1.5 gives 15.
	 */
	public static int convertPXToTextSP(DisplayMetrics dm, int dimensionPX) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				dimensionPX, dm);
		return px;
	}

	public static int convertPXToDIP(DisplayMetrics dm, int dimensionPX) {
		int dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dimensionPX, dm);
		return dip;
	}

}
