/*
 * Lists the devices the server records for the account and lets the user remove any device except
 * this one. getDevicesFromNet loads the list into devices once, in onCreate, and showList switches
 * between the list and the empty text. A row's remove action goes through confirmRemove to
 * removeDevice, which posts the device's serialNo. On a "1" reply it drops that same JSONObject
 * from devices, so the list updates without a reload. The current device is found by comparing
 * each row's serialNo with the value from SeuMobileUtil, and isRemoving allows only one removal at
 * a time.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理：当前账号登录过的设备（findAllDeviceInfo19_4）。本机（设备号与本机的 serialNo 相同）只做标记，
 * 其他设备可以移除（vitiateDevice18_9，移除后该设备需要重新登录）。
 */
public class UserDeviceManageActivity extends SherlockActivity {

	private ListView listView;
	private TextView emptyView;
	private List<JSONObject> devices = new ArrayList<JSONObject>();
	/**
	 * Created as a field before onCreate, since it needs only the outer list and activity, which
	 * it reads when drawing rows.
	 */
	private DeviceAdapter adapter = new DeviceAdapter();
	/**
	 * Value from SeuMobileUtil.getUserSerialNoMd5, compared with equals against each row's
	 * serialNo to find this device.
	 */
	private String currentSerialNo;
	/**
	 * Guards removeDevice; both reply handlers clear it.
	 */
	private boolean isRemoving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_device_manage);
		initActionBar();
		currentSerialNo = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
		listView = (ListView) findViewById(R.id.device_list);
		emptyView = (TextView) findViewById(R.id.device_empty);
		listView.setAdapter(adapter);
		getDevicesFromNet();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("设备管理", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void showList() {
		adapter.notifyDataSetChanged();
		// showList runs only after a reply, so until then both views keep the visibility set in
		// the layout; afterwards exactly one of them is visible.
		listView.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void getDevicesFromNet() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.QueryUserDevice_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// A reply other than "1" keeps the previous list and shows the reason as a
						// toast.
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							// Cleared only after the data array has been read, so a reply missing
							// data leaves the old rows.
							devices.clear();
							for (int i = 0; i < data.length(); i++) {
								devices.add(data.getJSONObject(i));
							}
							showList();
						} else {
							Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(UserDeviceManageActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(UserDeviceManageActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void confirmRemove(final JSONObject device) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage("移除后该设备需要重新登录，确定移除“" + device.optString("deviceName") + "”吗？");
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeDevice(device);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void removeDevice(final JSONObject device) {
		// Ignores any further removal, even of another device, until the first reply arrives.
		if (isRemoving) {
			return;
		}
		isRemoving = true;
		RequestParams params = new RequestParams();
		// Only serialNo identifies the device to the server; a row without it sends an empty
		// string.
		params.put("serialNo", device.optString("serialNo"));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.DeleteUserDevice_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isRemoving = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isRemoving = false;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// Removes the very object captured when the row was bound, so no
							// reload is needed to update the list.
							devices.remove(device);
							showList();
							Toast.makeText(getApplicationContext(), "已移除", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(UserDeviceManageActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(UserDeviceManageActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private class DeviceAdapter extends BaseAdapter {
		/**
		 * One formatter serves every row and uses the device's default time zone and locale.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(UserDeviceManageActivity.this).inflate(R.layout.item_my_device, null);
			}
			final JSONObject device = devices.get(position);
			((TextView) convertView.findViewById(R.id.item_device_name)).setText(device.optString("deviceName"));
			// Read as epoch milliseconds; a missing or non-positive value gives an empty text, so
			// 0 shows nothing.
			long time = device.optLong("lastLoginTime");
			((TextView) convertView.findViewById(R.id.item_device_time)).setText(time > 0 ? "最近登录：" + format.format(new Date(time)) : "");
			TextView current = (TextView) convertView.findViewById(R.id.item_device_current);
			TextView remove = (TextView) convertView.findViewById(R.id.item_device_remove);
			boolean isCurrent = device.optString("serialNo").equals(currentSerialNo);
			current.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
			// The two labels are always set in opposite states, because a recycled row may have
			// shown the other state before.
			remove.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
			// Replaced on each bind so the listener always holds this position's device, not one
			// from a recycled row.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemove(device);
				}
			});
			return convertView;
		}
	}
}
