/*
 * Drives sign-in to the portal. It collects a user name and password, or a token returned by an
 * external SSO screen, and posts them through LoginService. On HTTP 200 it fetches the signed-in
 * user from the server before deciding where to go next. Failures become messages built from the
 * loginErrCode and actionUrl response headers; code 20003 can open an info-editing page whose
 * result runs the login again. After the user is fetched, its JSON and device are stored in shared
 * preferences, XMPP is restarted, cached tables and timestamps are reset, and two follow-up
 * requests are sent. The extras read in onCreate steer both the route after login and what back
 * does, while static flags on MainActivity (isKick, isLogin, showType) are shared with that
 * screen.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.telratra.sso.sdk.SSO;
import com.telratra.sso.sdk.Token;
import com.telratra.sso.sdk.YiBanUser;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The asynchronous callbacks below read these fields later, so values such as userId and toClazz
 * must be set before the user request returns.
 */
public class LoginActivity extends SherlockActivity {

	private EditText userNameView;
	private EditText passwordView;
	private TextView freshManTip;
	private TextView loginBtn;
	private TextView loginInfo;
	private String userName;
	private String password;
	/**
	 * The same field is handed back to createLoginProgressDialog on each attempt, so one dialog
	 * reference is reused across retries.
	 */
	private ProgressDialog progressDialog = null;
	private boolean isGestureLock;
	private boolean fromOffline;
	private long logBeforeUserId;
	/**
	 * When this is null, login behaves as a direct login and ends in the default-app or
	 * plain-finish branch instead of opening a target screen.
	 */
	private Class<?> toClazz = null;
	/**
	 * Starts at 0 and is never reset, so after one successful fetch a later failed attempt no
	 * longer looks like a missing id at the check near the end of the user callback.
	 */
	private long userId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
        // If the class name fails to load, the error is only printed and toClazz stays null, which
        // makes login behave as a direct login.
        if (bundle != null && bundle.getString("toClass") != null) { 
            String toClass = bundle.getString("toClass");    
            try {
				toClazz = Class.forName(toClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        }
        
        isGestureLock = intent.getBooleanExtra("isGestureLock", false);
        fromOffline = intent.getBooleanExtra("fromOffline", false);
        // The default is 0. It is compared with the fetched userId to detect the same user signing
        // in again after a gesture lock.
        logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);

		initActionBar();

		userNameView = (EditText) this.findViewById(R.id.username_login);
		passwordView = (EditText) this.findViewById(R.id.password_login);
		
		// Both fields share one watcher, so the button style always reflects the two fields
		// together.
		userNameView.addTextChangedListener(textWatcher);
		passwordView.addTextChangedListener(textWatcher);
		loginInfo=(TextView) this.findViewById(R.id.login_info);
		loginInfo.setVisibility(View.VISIBLE);
		String infoText = getResources().getString(R.string.login_info);
		loginInfo.setText(infoText);
		loginBtn = (TextView) this.findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		
		//新生查询
		LinearLayout freshManLayout = (LinearLayout)findViewById(R.id.fresh_man_layout);
		freshManTip = (TextView)findViewById(R.id.fresh_man_tip);
		String freshManTipUrl = getResources().getString(R.string.fresh_man_tip_url);
		// An empty URL resource hides the freshman-query row, although its click listener is still
		// attached.
		if(freshManTipUrl.length() == 0){
			freshManLayout.setVisibility(View.GONE);
		} else {
			freshManLayout.setVisibility(View.VISIBLE);
		}
		freshManTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
				String freshManTipUrl = getResources().getString(R.string.fresh_man_tip_url);
				intent.putExtra("editUrl", freshManTipUrl);
				intent.putExtra("title", "新生查询");
				// This request code differs from the one used for the first-login edit page, and
				// onActivityResult acts only on that other code, so returning from this page
				// triggers nothing.
				startActivityForResult(intent, SettingManager.EditLoginInfoActivity_1_ForResult);
			}
		});
	}

	private void doLogin() {
		userName = this.userNameView.getText().toString().trim();
		password = this.passwordView.getText().toString().trim();
		// Text is trimmed first, so input made only of spaces counts as empty and no request is
		// sent.
		if (userName == null || userName.isEmpty() || password == null
				|| password.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请输入正确的用户名或密码",
					Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		loginRequest(userName, password);
		

	}

	private void loginRequest(String userName, String password) {
		// The dialog is shown before the request starts. Its key listener lets back close it
		// without cancelling the request.
		progressDialog = CommonProgressDialog
				.createLoginProgressDialog(this, progressDialog);
		progressDialog.setOnKeyListener(onKeyListener);
		LoginService.getInstance().doLogin(userName,
				password, new AsyncHttpResponseHandler() {

					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Only exactly 200 continues to the user fetch. Any other success status
						// does nothing here, and onFinish just closes the dialog.
						if (statusCode == 200) {
							// When the flag is set, six ORMLite tables are wiped so the previous
							// account's data is gone before the new user loads. A SQLException
							// skips the tables still left to clear, but the flag is reset anyway.
							if(MainActivity.isKick){
								//杀号登录时，清空原来存在的用户相关数据
								try {
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), Department.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), DepartmentUser.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), User.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), NavigationRss.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), Friend.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), Group.class);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								
								MainActivity.isKick = false;
							}
							
							// The login headers are passed on only so they can be logged if the
							// user lookup fails.
							getLoginedUserFromNet(headers);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						progressDialog.dismiss();
						SeuLogUtil.error(
								"doLogin",
								error
										+ ":"
										+ (headers != null ? Arrays
												.toString(headers) : headers));
						// For 401, header names are matched case-insensitively, and a repeated
						// header overwrites the earlier value. A null header array is treated as
						// empty.
						if (statusCode == 401) {
							String code = "";
							String url = "";
							for (Header header : headers != null ? headers : new Header[]{}) {
								if ("loginErrCode".equalsIgnoreCase(header.getName())) {
									code = header.getValue();
								} else if ("actionUrl".equalsIgnoreCase(header.getName())) {
									url = header.getValue();
								}
							}
							if ("20001".equals(code)) {// 用户名或密码错误
								Toast.makeText(getApplicationContext(),
										"用户名或密码错误，请重新输入", Toast.LENGTH_SHORT).show();
								return;
							} else if ("20003".equals(code)) {// 首次登录需更改信息

								// A non-empty actionUrl opens the edit page. Without one, an alert
								// shows the first_login_error text instead.
								if(url !=null && url.length()>0){
									Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
									intent.putExtra("editUrl", url);
									intent.putExtra("title", "修改信息");
									startActivityForResult(intent, SettingManager.EditLoginInfoActivity_ForResult);
									return;
								}
								
								AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
								alertDialog.setTitle("登录提示");
								alertDialog.setMessage(getResources().getString(R.string.first_login_error));
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
									}
								});
								
								alertDialog.show();
								
								return;
							}else if ("20004".equals(code)) {// 已不是在校师生
								Toast.makeText(getApplicationContext(),
										"该学号/工号已不是在校师生了", Toast.LENGTH_SHORT).show();
								return;
							}else if ("20005".equals(code)) {// 账号已禁用
								Toast.makeText(getApplicationContext(),
										"此账号已禁用", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// This is also reached for a 401 with an unknown code. For example, a 401
						// with no loginErrCode header leaves code as "" and shows the generic
						// server message.
						if (statusCode == 0) {
							Toast.makeText(getApplicationContext(),
									"无法连接到服务器,请重试", Toast.LENGTH_SHORT).show();
						} else if (statusCode == -10) {
							Toast.makeText(getApplicationContext(),
									"注册push服务失败,请稍后重试", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									"服务器响应异常，登录失败", Toast.LENGTH_SHORT).show();
						}
						 
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// The dismissal is skipped once the activity is finishing. Because the
						// user lookup is asynchronous, the dialog closes here while that second
						// request may still be running.
						if(!isFinishing()){
							progressDialog.dismiss();
						}
					}

				});
	}

	@Override
	public void onBackPressed() {
		// Hardware back and the action-bar back icon both go through exitActivity, so they behave
		// the same.
		exitActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are read only with RESULT_OK. Code 5002 comes from the info-editing page and
		// SSO.REQCODE_SSO_LOGIN from the YiBan sign-on.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SettingManager.EditLoginInfoActivity_ForResult) {
				String result = data.getStringExtra("webViewResult");
				if (result != null) {
					// "success" repeats the login with whatever text the fields hold now, while
					// "reLogin" clears only the password.
					if (result.equals("success")) {
						doLogin();
					} else if (result.equals("reLogin")) {
						passwordView.setText("");
						Toast.makeText(getApplicationContext(), "用户信息变更，请重新登录。", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (requestCode == SSO.REQCODE_SSO_LOGIN) {
				try { SSO.init(this); } catch (Exception e) {} // parserUserData saves through SSO's context
				YiBanUser yiBanUser = SSO.parserUserData(data);
				try {
					// The public fields of the parsed user are found by reflection. String fields
					// are logged with %s and int fields with %d, other types are skipped, and any
					// reflection error is swallowed.
					Field[] fields = yiBanUser.getClass().getFields();
					for(Field f : fields){
						if(f.getType().getSimpleName().equals("String")) {
							Log.e("field", String.format("%s=%s", f.getName(), f.get(yiBanUser)));
						} else if(f.getType().getSimpleName().equals("int")) {
							Log.e("field", String.format("%s=%d", f.getName(), f.getInt(yiBanUser)));
						}
					}
				}catch (Exception e) {}
				// The token is loaded from storage and sent as the password, with a fixed user
				// name.
				Token token = Token.loadToken(this);
				loginRequest("yiban",token.token);
			}
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		actionBarBuilder.centerViewOptions(R.drawable.app_bg, null);
		actionBarBuilder.centerTextViewOptions("登录", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(actionBarBuilder);
		CommonActionBar.getInstance()
				.setActionBar(
						this,
						actionBarView,
						getResources().getDrawable(
								R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();

		}
	};

	private void exitActivity() {
		// Only gesture-lock or offline entries relaunch MainActivity. Otherwise finish simply
		// returns to the previous screen.
		if(isGestureLock || fromOffline){
			if(fromOffline){
				MainActivity.showType = 2; //离线状态登录，恢复原有离线状态
			}
			
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			
	        startActivity(intent);
		}
		finish();
	}

	@SuppressWarnings("deprecation")
	public void syncCookies(Context context, String url, String cookies) {
		// createInstance must run before CookieSyncManager.getInstance. sync then writes the
		// cookie set on the next line to persistent storage.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}

	private void getLoginedUserFromNet(final Header[] loginHeaders) {
		RequestParams params = new RequestParams();
		// No parameters are sent; the lookup depends on the session established by the preceding
		// login request.
		SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onFailure(int code, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(code, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int code, Header[] headers,
								JSONObject response) {
							// A null response skips all parsing and falls through to the userId
							// check below.
							if (response != null) {
								// 解析登录用户信息
								try {
									if (response.getString("result").equals(
											"1")) {

										JSONObject data = response
												.getJSONObject("data");
										// 用户信息保存到缓存
										String user = data
												.toString();
										User loginUser = SeuMobileUtil.parseUser(user);
										
										// Without a device value, both header sets and the raw
										// JSON are logged and the method returns before anything
										// is stored. isLogin stays unchanged, super.onSuccess is
										// not called and the screen stays open.
										if(loginUser.getDevice() == null || loginUser.getDevice().isEmpty()){
											SeuLogUtil.error("loginuserError", 
													MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", 
															Arrays.toString(loginHeaders),
															Arrays.toString(headers),
															user));
											Toast.makeText(LoginActivity.this, "获取不到用户的设备号", Toast.LENGTH_SHORT).show();
											return;
										}
										
										SeuMobileUtil.putStringFromSharedPreferences(
												getApplicationContext(),
												SeuMobileUtil.USER_DEVICE_KEY,
												loginUser.getDevice());
										// 保存用户信息
										SeuMobileUtil.putStringFromSharedPreferences(
												getApplicationContext(),
												"login_user", user);
										// 重新连接XMPP
										XMPPManager.getInstance().start();
										// The key is built by string concatenation with isLogin's
										// current value, before isLogin is set to true further
										// down. On a first login the key ends in "false". Writing
										// 0L marks that cached column data as stale.
										SeuMobileUtil.putLongFromSharedPreferences(
												getApplicationContext(),
												SeuMobileUtil.Navigation_Rss_Column_Time
														+ MainActivity.isLogin,
												0L);
										// The id is read back after the user JSON has been stored.
										// getMsgVoiceConfig's callback and the comparisons below
										// use this field.
										userId = SeuMobileUtil.getLoginUserId(LoginActivity.this);
										getMsgVoiceConfig();
										saveUserMobile();
										// Unlike the earlier key, this one always ends in the
										// literal suffix "true".
										SeuMobileUtil.putLongFromSharedPreferences(
												getApplicationContext(),
												SeuMobileUtil.Rss_Main_Column_Time
														+ true, 0L);
										//清空用户RSS栏目数据库表
										try {
											TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), NavigationRss.class);
										} catch (SQLException e) {
											e.printStackTrace();
										}
										
										// Last_Login_User_Id is not written here. When it differs
										// from the new id, the new-app markers are cleared so
										// another user's list does not carry over.
										long lastUserId = SeuMobileUtil.getLongFromSharedPreferences(getApplicationContext(), "Last_Login_User_Id");
										if(lastUserId != userId){
											SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "NEW_APPS_IDS", "");
											SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "NEW_APPS_NAMES", "");
											SeuMobileUtil.putLongFromSharedPreferences(getApplicationContext(), "NEW_APPS_TIME", 0L);
										}
										// The flag is set only after all storage steps. The
										// branches below only navigate.
										MainActivity.isLogin = true;
										if(toClazz != null){
											// Same-user re-login after a gesture lock: the
											// positive button opens LockRegisterActivity and
											// finishes, while the negative button goes to toClazz
											// with RESULT_OK.
											if(isGestureLock && logBeforeUserId == userId){ //同一个用户登录
												AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
												alertDialog.setTitle("设置手势密码");
												alertDialog.setMessage("旧的手势密码已被清除，是否重新设置？");
												alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "重新设置", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														Intent intent = new Intent(LoginActivity.this, LockRegisterActivity.class);
														intent.putExtra("isGestureLock", isGestureLock);
														startActivityForResult(intent, SettingManager.LockRegisterActivity_ForResult);
														finish();
													}
												});
												alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														
														Intent intent = new Intent(LoginActivity.this, toClazz);
														startActivity(intent);
														setResult(Activity.RESULT_OK);
														finish();
													}
												});
												alertDialog.show();
											} else {
												// Any other case with a target goes straight to it
												// and reports RESULT_OK to the caller.
												Intent intent = new Intent(LoginActivity.this, toClazz);
												startActivity(intent);
												setResult(Activity.RESULT_OK);
												finish();
											}
										}else{ //直接登录
											String hasGetDefault = SeuMobileUtil.getStringFromSharedPreferences(LoginActivity.this.getApplicationContext(), "Get_Default_App_URL");
											// A stored value of null, "0" or "" sends the user to
											// the default-app install screen before anything else.
											if(hasGetDefault == null || hasGetDefault.equals("0") || hasGetDefault.equals("")){
												Intent intent = new Intent(LoginActivity.this, DefaultAppInstallActivity.class);
												startActivity(intent);
												setResult(Activity.RESULT_OK);
												finish();
											} else {
												// An offline entry restores showType 2 and
												// relaunches MainActivity. Otherwise the activity
												// just returns RESULT_OK to the screen that opened
												// it.
												if(fromOffline){
													Intent intent = new Intent(getApplicationContext(), MainActivity.class);
													MainActivity.showType = 2; //离线状态登录，恢复原有离线状态
													startActivity(intent);
													finish();
												} else {
													setResult(Activity.RESULT_OK);
													finish();
												}
											}
										}
									} else {
										// A result other than "1" is only logged. If "result" or
										// "reason" is missing, getString throws and the catch
										// below logs it.
										SeuLogUtil.error(
												LoginActivity.class.getName(),
												response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(
											LoginActivity.class.getName(),
											"解析json数据失败", e);
								}
							}
							// This catches a null response, a result other than "1" and parse
							// errors, but only while no earlier attempt in this activity has set
							// userId.
							if(userId == 0){ //获取不到用户id
								SeuLogUtil.error("Login", MessageFormat.format("login header[{0}] \n get user [{1}]", Arrays.toString(loginHeaders), Arrays.toString(headers)));
							}
							super.onSuccess(code, headers, response);
							
						}
					});
	}
	
	/**
	 * Returning false lets the dialog also handle back in its default way. The request is not
	 * cancelled, so its callbacks still run.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				progressDialog.dismiss();
			}
			return false;
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The raw text is checked without trimming, so input made only of spaces shows the
			// active style even though doLogin rejects it.
			String userNameText = userNameView.getText().toString();
			String passwordText = passwordView.getText().toString();
			if(userNameText.length() > 0 && passwordText.length() > 0){
				loginBtn.setBackgroundResource(R.drawable.login_bg);
			}else{
				loginBtn.setBackgroundResource(R.drawable.corner_view_login_gray);
			}
		}
		
	};
	
	/**
	 * 获取用户邮件、消息预警提示标准
	 */
	private void getMsgVoiceConfig(){
		//从服务端获取消息、邮件预警标准
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GetEmailWarn_URL, params, new SudyJsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(code, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int code, Header[] headers, JSONObject response) {
				try {
					// Only a result of "1" is stored. A missing "result" or "voiceWarn" throws
					// JSONException, which shows a toast and logs the error.
					if (response != null && response.getString("result").equals("1")) {
						JSONObject data = response.getJSONObject("data");
						String voiceWarn = data.getString("voiceWarn");
						// The key is per user and reads the userId field when the reply arrives.
						// For example, userId 42 gives "msgVoiceConfig_42".
						SeuMobileUtil.putStringFromSharedPreferences(getApplicationContext(), "msgVoiceConfig_" + userId, voiceWarn);
					}
				} catch (JSONException e) {
					String errorMsg = "解析json数据失败";
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
					SeuLogUtil.error(getApplicationContext().getClass().getName(), errorMsg);
				}
				
				super.onSuccess(code, headers, response);
			}
		});
	}
	
	/**
	 * 向服务器提交当前登录用户的id和设备标识
	 */
	private void saveUserMobile(){
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		// Sends the stored user id and the hashed device serial. Both callbacks only pass the
		// response to the base handler.
		params.put("userId", SeuMobileUtil.getLoginUserId(getApplicationContext()));
		params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int code, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(code, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int code, Header[] headers,
					JSONObject response) {
				super.onSuccess(code, headers, response);
			}
		});
	}

}
