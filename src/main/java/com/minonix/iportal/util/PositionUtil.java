/*
 * Looks up the device's newest cached location and returns it as JSON text; it never requests a
 * new fix.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's last known position, for pages that ask for it through the JS bridge.
 */
public class PositionUtil {

	private Context context;

	public PositionUtil(Context context) {
		this.context = context;
	}

	/**
	 * JSON text {"latitude":…,"longitude":…} of the newest last known
	 * fix among the location providers; "{}" when there is none (or no location permission).
	 */
	public String getLocationStr() {
		JSONObject result = new JSONObject();
		Location location = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are asked, and the fix with the latest time wins. For
			// example, a network fix from a minute ago beats an older GPS fix.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (location == null || l.getTime() > location.getTime())) {
					location = l;
				}
			}
		} catch (SecurityException e) {
			SeuLogUtil.error("PositionUtil", "没有定位权限", e);
		}
		if (location != null) {
			try {
				result.put("latitude", location.getLatitude());
				result.put("longitude", location.getLongitude());
			} catch (JSONException e) {
				SeuLogUtil.error("PositionUtil", "解析json数据失败", e);
			}
		}
		return result.toString();
	}

}
