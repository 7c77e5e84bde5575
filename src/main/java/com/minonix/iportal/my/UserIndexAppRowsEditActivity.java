/*
 * Lets the user change the number of index app rows and saves it to shared preferences under
 * "indexAppRows". onCreate fills the field from the "indexAppRows" extra, so the starting Intent
 * must carry extras. The right action-bar button validates and stores the value. The back button
 * may first only hide the keyboard and then exit. Both exits report RESULT_OK, whether or not
 * anything was saved.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.view.SeuActionBarView;

public class UserIndexAppRowsEditActivity extends SherlockActivity {

	private String indexAppRows = "";
	private EditText indexAppRowsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_index_app_rows_edit);
		
		Intent intent = getIntent();
		indexAppRows = intent.getExtras().getString("indexAppRows");

		indexAppRowsView = (EditText) findViewById(R.id.index_app_rows_edit);
		
		indexAppRowsView.setText(indexAppRows);
		// This puts the cursor after the existing text, so typing appends rather than inserting at
		// the start.
		indexAppRowsView.setSelection(indexAppRowsView.length()); 
		initActionBar();
	}

	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		// 左边返回按钮
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		// 中间部分
		builder.centerViewOptions(0, null);
		// 中间标题文字
		builder.centerTextViewOptions("修改首页应用行数", 0);

		// 右边logo、文字
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("修改", 0);

		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);

		CommonActionBar.getInstance().setActionBar(
				this,
				actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * Tracks whether a back tap should still only close the keyboard. Once it is false it stays
	 * false, so every later back tap exits.
	 */
	boolean isOpen = true;

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isOpen) {
				// On the first tap the keyboard counts as open only when the window's
				// softInputMode is 0. With any other mode the same tap exits straight away.
				isOpen = getWindow().getAttributes().softInputMode == 0;
			}
			if (isOpen) {
				isOpen=false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				exitActivity();
			}
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			String num = indexAppRowsView.getText().toString();
			// Input outcomes: empty text, unparsable text such as "abc", zero or negative numbers
			// all save the default "2". Values of 10 or more show a toast and keep the screen
			// open. Values 1 to 9 are saved as typed, so "05" is stored as "05".
			if (num == null || num.equals("")) {
				SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "indexAppRows", "2");
			} else {
				try {
					int numInt = Integer.parseInt(num);
					if (numInt <= 0)
						SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "indexAppRows", "2");
					else if (numInt >= 10) { 
						Toast.makeText(getApplicationContext(), "请输入10以内数字", Toast.LENGTH_LONG).show();
						return;
					} else
						SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "indexAppRows", num);
				} catch (Exception e) {
					SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "indexAppRows", "2");
				}
			} 
			Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	/**
	 * 退出Activity
	 */
	private void exitActivity() {
		setResult(Activity.RESULT_OK);
		finish();
	}
}
