/*
 * Converts sp or dip values to whole pixels using the given display metrics.
 */
package com.minonix.iportal.ui.common;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class UICommonUtil {

	public static int convertPXToTextSP(DisplayMetrics dm, int dimensionPX) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				dimensionPX, dm);
	}

	/**
	 * At density 2.0, 15 dip gives 30 px; the int cast drops any fraction.
	 */
	public static int convertPXToDIP(DisplayMetrics dm, int dimensionPX) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dimensionPX, dm);
	}

}
