/*
 * Shows one dialog row per phone number and hands the chosen action to the dialer or SMS app, then
 * closes itself. onCreate splits the phoneNum extra into numbers and builds the rows through
 * makeRow. Every row's click goes through open, which first checks that some app can handle the
 * intent.
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 拨号/短信选择窗口。extras: type ("call" 只拨号, "callMsg" 拨号或短信), phoneNum (可含以 , | ， 分隔的多个号码),
 * isManyNumber (是否有多个号码)。每个号码一行“拨打”，callMsg 时另有“发短信”。
 */
public class CallMsgPopupWindow extends Activity {

	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_msg_popup);

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		String phoneNum = intent.getStringExtra("phoneNum");
		boolean isManyNumber = intent.getBooleanExtra("isManyNumber", false);

		List<String> numbers = new ArrayList<String>();
		if (phoneNum != null) {
			if (isManyNumber) {
				// Splits on an ASCII comma, a pipe or a full-width comma and drops pieces that are
				// blank after trimming; for example, "123, 456||789" gives 123, 456 and 789.
				// Without isManyNumber the whole trimmed string is one number, even if it contains
				// separators.
				for (String s : Pattern.compile("(\\,)|(\\|)|(\\，)").split(phoneNum)) {
					if (s.trim().length() > 0) {
						numbers.add(s.trim());
					}
				}
			} else if (phoneNum.trim().length() > 0) {
				numbers.add(phoneNum.trim());
			}
		}

		LinearLayout container = (LinearLayout) findViewById(R.id.call_msg_container);
		for (final String number : numbers) {
			container.addView(makeRow("拨打 " + number, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
				}
			}));
			if ("callMsg".equals(type)) {
				container.addView(makeRow("发短信 " + number, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
					}
				}));
			}
		}

		findViewById(R.id.call_msg_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private TextView makeRow(String text, View.OnClickListener listener) {
		// The container is passed so the row gets matching layout params, but the row is not
		// attached here because the caller adds it.
		TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_call_msg_row,
				(ViewGroup) findViewById(R.id.call_msg_container), false);
		row.setText(text);
		row.setOnClickListener(listener);
		return row;
	}

	private void open(Intent intent) {
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, "本机无法完成此操作", Toast.LENGTH_SHORT).show();
		}
		// The window closes whether or not an app was found, so a failed action shows the toast
		// and then returns to the caller.
		finish();
	}
}
