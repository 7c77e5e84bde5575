/*
 * Only holds view references and has no logic; each field stays null until something assigns it.
 */
package com.minonix.iportal.app.contact;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views of ContactAdapter. Person rows use all fields, department rows only titleView.
 */
class Holder {
	ImageView headView;
	TextView titleView;
	TextView addView;
	TextView addedView;
	ImageView msgView;
}
