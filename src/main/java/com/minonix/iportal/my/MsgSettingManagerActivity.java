/*
 * Runs a settings screen with four toggles: message reception, email alerts, offline notices and
 * sound alerts. It keeps them in step with a server and with SharedPreferences. onCreate reads the
 * cached scope, feature list and login user, wires the toggle listeners, then starts two loads
 * whose callbacks set the toggles from server data. When the user flips a toggle, the new value is
 * posted and, on result "1", cached locally. Two flags, isMsgFirstChange and isInEmailRequest,
 * stop the toggle changes made by those loads from being posted back as user edits.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSettingManagerActivity extends SherlockActivity {

	/**
	 * Wire values sent as "type" or "receiveConfig": 1 means on and 0 means off.
	 */
	private final int TYPE_ON = 1;
	private final int TYPE_OFF = 0;
	/**
	 * Reception scope read from the "receScope" preference. A value of 1 flips the meaning of the
	 * message toggle (see its listener), and any other value keeps the default meaning.
	 */
	private int receScope = 0;
	/**
	 * Parsed from the cached login user in onCreate. It stays 0 if that JSON is absent, and
	 * requests and per-user cache keys then use 0.
	 */
	private long userId = 0L;
	/**
	 * Raised just before getReceiveMessageConfig checks the toggle, so that the listener skips one
	 * post; the listener clears it again.
	 */
	private boolean isMsgFirstChange = false;

	/**
	 * The order matters here: scope and views are set up first, listeners next, then userId is
	 * parsed, and only then do the two server loads start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msgsetting_manage);
		initActionBar();
		// Comma-delimited feature ids. Each row below is shown only when ",n," appears, so an id
		// needs commas on both sides to match; for example ",1,3," shows the message and sound
		// rows.
		String ids = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "snsConfig");
		String receScopeStr = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "receScope");
		// A missing or empty scope falls back to "0" so that parseInt does not throw.
		if (receScopeStr == null || receScopeStr.equals("")) {
			receScopeStr = "0";
		}
		receScope = Integer.parseInt(receScopeStr);
		LinearLayout receMsgLayout = (LinearLayout) findViewById(R.id.rece_msg_layout);
		TextView receMsgTv = (TextView) findViewById(R.id.setting_msg);
		receMsgBtn = (ToggleButton) findViewById(R.id.slipBtn_msg);
		LinearLayout receEmailLayout = (LinearLayout) findViewById(R.id.rece_email_layout);
		receEmailBtn = (ToggleButton) findViewById(R.id.slipBtn_email);
		LinearLayout msgExitLayout = (LinearLayout) findViewById(R.id.msg_exit_layout);
		msgExitBtn = (ToggleButton) findViewById(R.id.msg_exit_slipBtn);
		LinearLayout msgVoiceLayout = (LinearLayout) findViewById(R.id.msg_voice_layout);
		msgVoiceBtn = (ToggleButton) findViewById(R.id.msg_voice_slipBtn);
		if (ids.indexOf(",1,") != -1) {
			receMsgLayout.setVisibility(View.VISIBLE);
		} else {
			receMsgLayout.setVisibility(View.GONE);
		}
		if (ids.indexOf(",2,") != -1) {
			receEmailLayout.setVisibility(View.VISIBLE);
		} else {
			receEmailLayout.setVisibility(View.GONE);
		}
		if (ids.indexOf(",3,") != -1) {
			msgVoiceLayout.setVisibility(View.VISIBLE);
		} else {
			msgVoiceLayout.setVisibility(View.GONE);
		}
		if (ids.indexOf(",4,") != -1) {
			msgExitLayout.setVisibility(View.VISIBLE);
		} else {
			msgExitLayout.setVisibility(View.GONE);
		}
		// Makes the message row visible whatever the ",1," check above decided.
		receMsgLayout.setVisibility(View.VISIBLE);
		// The label states what a checked toggle means: with scope 1 it is friend-only messages
		// ("仅接收好友消息"), otherwise it is receiving stranger messages ("接收陌生人消息").
		if (receScope == 1) {
			// 仅好友消息
			receMsgTv.setText("仅接收好友消息");
		} else {
			// 默认好友+陌生人
			receMsgTv.setText("接收陌生人消息");
		}
		receMsgBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				receMsgBtn.setChecked(isChecked);
				int type = TYPE_OFF;
				if (receScope == 1) {
					if (isChecked) {
						type = TYPE_ON;
					}
				} else {
					if (!isChecked) {
						type = TYPE_ON;
					}
				}
				// Swallows the one change triggered by getReceiveMessageConfig, so the value just
				// loaded is not sent straight back.
				if (isMsgFirstChange) {
					isMsgFirstChange = false;
				} else {
					receiveMessageConfig(type);
				}
			}
		});
		receEmailBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				receEmailBtn.setChecked(isChecked);
				int type = TYPE_OFF;
				if (isChecked) {
					type = TYPE_ON;
				}
				// Posts only after getMsgEmailConfig has finished. Until then, toggles set from
				// server data would be sent back as edits. The two listeners below use the same
				// guard.
				if (!isInEmailRequest) {
					setReceiveEmailConfig(type);
				}
			}
		});
		msgExitBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				msgExitBtn.setChecked(isChecked);
				int type = TYPE_OFF;
				if (isChecked) {
					type = TYPE_ON;
				}
				if (!isInEmailRequest) {
					setMsgExitConfig(type);
				}
			}
		});
		msgVoiceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				msgVoiceBtn.setChecked(isChecked);
				int type = TYPE_OFF;
				if (isChecked) {
					type = TYPE_ON;
				}
				if (!isInEmailRequest) {
					setMsgVoiceConfig(type);
				}
			}
		});
		// userId must be parsed before the two loads below, because getReceiveMessageConfig sends
		// it and getMsgEmailConfig builds cache keys from it.
		String userJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
		if (userJson != null && userJson.length() > 1) {
			try {
				JSONObject obj = new JSONObject(userJson);
				userId = Long.parseLong(obj.getString("userId"));
				Long.parseLong(obj.get("receiveConfig").toString().length() > 0 ? obj.get("receiveConfig").toString() : "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getMsgEmailConfig();
		getReceiveMessageConfig();
	}

	private ToggleButton receMsgBtn;
	private ToggleButton msgExitBtn;
	private ToggleButton msgVoiceBtn;
	private ToggleButton receEmailBtn;

	/**
	 * The back arrow in the action bar closes the screen.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Builds the custom action bar with a back button, the title "消息设置" and the "my" background,
	 * then installs it through CommonActionBar.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder params = new SeuActionBarView.ActionBarBuilder(this);
		params.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		params.centerViewOptions(0, null);
		params.centerTextViewOptions("消息设置", 0);
		params.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(params);
		CommonActionBar.getInstance().setActionBar(this, barView, this.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * Sends the message reception value, already mapped by scope, as receiveConfig with login
	 * required. On result "1" it rewrites receiveConfig in the cached login_user JSON so later
	 * reads see the new value. Any other result logs the server's reason. A failed request reaches
	 * only the base handler, and the toggle keeps the user's new state.
	 */
	public void receiveMessageConfig(final int type) {
		RequestParams params = new RequestParams();
		params.add("receiveConfig", String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Receive_Message_Config, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					String info = "";
					try {
						if (response.getString("result").equals("1")) {
							String userJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
							if (userJson != null && userJson.length() > 1) {
								try {
									JSONObject obj = new JSONObject(userJson);
									obj.put("receiveConfig", type);
									SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "login_user", obj.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else {
							info = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Fetches the stored receiveConfig for userId without login and sets the message toggle by
	 * reversing the listener's mapping. With scope 0, "0" or null checks the toggle and "1"
	 * unchecks it. With scope 1, "1" checks it and "0" or null unchecks it. Any other value leaves
	 * the toggle as it is.
	 */
	private void getReceiveMessageConfig() {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.Get_Receive_Message_Config, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					String info = "";
					try {
						if (response.getString("result").equals("1")) {
							String receiveConfig = response.getJSONObject("data").getString("receiveConfig");
							if (receScope == 1) {
								if (receiveConfig != null && !receiveConfig.equals("0")) {
									if (receiveConfig.equals("1")) {
										// Raised before setChecked(true) because that change fires
										// the listener, which would otherwise post the value just
										// loaded.
										isMsgFirstChange = true;
										receMsgBtn.setChecked(true);
									}
								} else {
									receMsgBtn.setChecked(false);
								}
							} else {
								if (receiveConfig != null && !receiveConfig.equals("0")) {
									if (receiveConfig.equals("1")) {
										receMsgBtn.setChecked(false);
									}
								} else {
									isMsgFirstChange = true;
									receMsgBtn.setChecked(true);
								}
							}
						} else {
							info = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Starts as true so that toggles changed by the first email config load are not posted. It is
	 * cleared on both success and failure of that load.
	 */
	private boolean isInEmailRequest = true;

	/**
	 * Loads emailWarn, noticeWarn and voiceWarn in one login-only call. Each string is cached
	 * under a per-user key, and the matching toggle is checked only when its value is "1". A null
	 * response or a result other than "1" leaves toggles and cache unchanged, while a JSON error
	 * shows a toast.
	 */
	private void getMsgEmailConfig() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GetEmailWarn_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				isInEmailRequest = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							String emailWarn = obj.getString("emailWarn");
							// The email key has no underscore, unlike the two keys below. Readers
							// and the save method must use these exact names.
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "receiveEmailConfig" + userId, emailWarn);
							if (emailWarn != null && emailWarn.equals("1")) {
								receEmailBtn.setChecked(true);
							} else {
								receEmailBtn.setChecked(false);
							}
							String noticeWarn = obj.getString("noticeWarn");
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "exitIsReceiveMsg_" + userId, noticeWarn);

							// 下线提示设置
							if (noticeWarn != null && noticeWarn.equals("1")) {
								msgExitBtn.setChecked(true);
							} else {
								msgExitBtn.setChecked(false);
							}

							String voiceWarn = obj.getString("voiceWarn");
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "msgVoiceConfig_" + userId, voiceWarn);

							// 声音提示设置
							if (voiceWarn != null && voiceWarn.equals("1")) {
								msgVoiceBtn.setChecked(true);
							} else {
								msgVoiceBtn.setChecked(false);
							}
						}
					}
				} catch (JSONException e) {
					String info = "解析json数据失败";
					Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
					SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
				}
				// Cleared only after all three toggles are set, so their listener calls from this
				// method were skipped. From here on, flips are posted.
				isInEmailRequest = false;
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Saves the email alert choice. The three save methods post to the same URL and differ only in
	 * "act": "emailWarn", "noticeWarn" or "voiceWarn". On result "1" it caches type under the key
	 * getMsgEmailConfig writes. Failures here show nothing to the user, unlike the two methods
	 * below.
	 */
	private void setReceiveEmailConfig(final int type) {
		RequestParams params = new RequestParams();
		params.add("type", String.valueOf(type));
		params.add("act", "emailWarn");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SaveEmailWarn_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					String info = "";
					try {
						if (response.getString("result").equals("1")) {
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "receiveEmailConfig" + userId, String.valueOf(type));
						} else {
							info = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 设置消息下线设置
	 * @param type 下线提示1 不提示0
	 */
	private void setMsgExitConfig(final int type) {
		RequestParams params = new RequestParams();
		params.add("type", String.valueOf(type));
		params.add("act", "noticeWarn");
		params.setNeedLogin(true);
		// Same endpoint as the email save, chosen by act "noticeWarn". Failures and refusals are
		// shown as a toast, while the toggle keeps the state the user set.
		SeuHttpClient.getClient().post(Urls.SaveEmailWarn_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					String info = "";
					try {
						if (response.getString("result").equals("1")) {
							// Uses the same key getMsgEmailConfig writes for noticeWarn, so the
							// cache holds one value per user whichever path wrote it last.
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "exitIsReceiveMsg_" + userId, String.valueOf(type));
						} else {
							info = response.getString("reason");
							Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
						SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 设置消息是否声音提示
	 * @param type 提示1 不提示0
	 */
	private void setMsgVoiceConfig(final int type) {
		RequestParams params = new RequestParams();
		params.add("type", String.valueOf(type));
		params.add("act", "voiceWarn");
		params.setNeedLogin(true);
		// Same endpoint with act "voiceWarn". Error handling matches the offline notice save.
		SeuHttpClient.getClient().post(Urls.SaveEmailWarn_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					String info = "";
					try {
						if (response.getString("result").equals("1")) {
							// Uses the same key getMsgEmailConfig writes for voiceWarn, so a
							// successful save replaces the loaded value.
							SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "msgVoiceConfig_" + userId, String.valueOf(type));
						} else {
							info = response.getString("reason");
							Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
						SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
