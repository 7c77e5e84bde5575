/*
 * Shows a menu of save choices and returns the chosen state to whichever screen started it. Each
 * choice button gets its own StateListener holding a fixed state. Cancel and the outside area
 * share one listener that just finishes without setting a result.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.SettingManager;

/**
 * 文章写完后的保存方式菜单（从屏幕下方弹出）：保存、定稿或发布，以RESULT_OK和int型的state
 * （SettingManager.STATE_SAVE / STATE_DRAFT / STATE_PUBLISH）返回；取消或点菜单外则不带结果关闭。
 */
public class SaveArticleMenuWindow extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_article_menu);
		findViewById(R.id.save_article_save).setOnClickListener(new StateListener(SettingManager.STATE_SAVE));
		// The finalize button is mapped to STATE_DRAFT.
		findViewById(R.id.save_article_final).setOnClickListener(new StateListener(SettingManager.STATE_DRAFT));
		findViewById(R.id.save_article_publish).setOnClickListener(new StateListener(SettingManager.STATE_PUBLISH));
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.save_article_cancel).setOnClickListener(cancel);
		findViewById(R.id.save_article_outside).setOnClickListener(cancel);
	}

	private class StateListener implements View.OnClickListener {
		private int state;

		StateListener(int state) {
			this.state = state;
		}

		@Override
		public void onClick(View v) {
			// The state goes under the key "state"; calling setResult just before finish delivers
			// it to the caller's onActivityResult.
			Intent data = new Intent();
			data.putExtra("state", state);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
