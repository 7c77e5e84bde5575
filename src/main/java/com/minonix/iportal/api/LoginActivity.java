/*
 * Shows a screen where another app asks to sign in with this app's current user, and returns that
 * user's identity to the caller. onCreate reads token, appName, appBundleId and timestamp from the
 * launching intent's extras. It checks that the calling package equals appBundleId, then looks up
 * the MicroApp with that package name in the local ORMLite database to get the display name and
 * icon. The button either opens this app's own login screen or, when a user is logged in, returns
 * uid, uxid and uname extras with RESULT_OK. onStart sets the button label for the current login
 * state, and onResume/onPause resume and pause the shared image loader.
 */
package com.minonix.iportal.api;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.List;

public class LoginActivity extends SherlockActivity{
    private TextView externalAppText;
    private ImageView externalAppIcon;
    private TextView externalLoginBtn;
    private DisplayImageOptions options;
    private String appName = "";
    private String token = "";
    private String appBundleId = "";
    private String timestamp = "";
    private String appIconPath = "";
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_login);

        initActionBar();

        // appBundleId must be set from the extras before checkAuth runs on the next lines, since
        // the check compares against it.
        this.token = getIntent().getExtras().getString("token");
        this.appName = getIntent().getExtras().getString("appName");
        this.appBundleId = getIntent().getExtras().getString("appBundleId");
        this.timestamp = getIntent().getExtras().getString("timestamp");
        if(!this.checkAuth()) this.finish();
        try {
            Dao<MicroApp,Long> appDao = DBHelper.getInstance(this).getMicroAppDao();
            // Matches rows whose packageName column equals appBundleId; only the first match is
            // used, and its name replaces the appName that came from the intent.
            List<MicroApp> apps = appDao.queryForEq("packageName", appBundleId);
            if(apps!=null && apps.size() > 0){
                MicroApp app = apps.get(0);
                appName = app.getName();
                appIconPath = app.getIconUrl();
            }
        } catch (SQLException e) {
            // On a database error the intent-supplied appName is kept and appIconPath stays empty,
            // so the default icon branch below is taken.
            e.printStackTrace();
        }

        externalAppText = (TextView) findViewById(R.id.external_login_app_text);
        externalAppIcon = (ImageView) findViewById(R.id.external_login_app_icon);
        externalLoginBtn = (TextView) findViewById(R.id.btn_external_login);
        externalLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read at click time, so a login completed in the meantime is picked
                // up without recreating this screen.
                User user = SeuMobileUtil.getCurrentUser();
                if (user == null) { // 未登录
                    SeuMobileUtil.startLoginActivity(LoginActivity.this);
                } else { // 已登录
                    Intent data = new Intent();
                    // The numeric id is turned into a string so that all three result extras are
                    // strings.
                    data.putExtra("iportal.uid", String.valueOf(user.getId()));
                    data.putExtra("iportal.uxid", user.getUxid());
                    data.putExtra("iportal.uname", user.getUserName());
                    LoginActivity.this.setResult(RESULT_OK, data);
                    LoginActivity.this.finish();
                }
            }
        });
        // A null or empty name shows "未知应用" instead.
        externalAppText.setText(appName == null || appName.equals("")? "未知应用":appName );
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_icon_bg)
                .showImageOnFail(R.drawable.app_icon_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        if(appIconPath != null && appIconPath.length() != 0){
            if (appIconPath.startsWith("http://")) {
                ImageUtil.showNetWorkRoundImage(appIconPath, externalAppIcon, options);
            }
        }else{
            ImageUtil.showNetWorkRoundImage("drawable://2130837631", externalAppIcon, options);
        }
    }

    // 只为发起请求的应用本身授权：调用方的包名须与 appBundleId 一致
    private boolean checkAuth(){
        // getCallingPackage returns null when the activity was not started for a result, so a
        // plain startActivity launch fails this check.
        return appBundleId != null && appBundleId.equals(getCallingPackage());
    }

    /**
     * Builds a custom bar with a back arrow and the title "<app name>登入", then installs it through
     * CommonActionBar with the same background drawable.
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
                this);

        builder.leftViewOptions(R.drawable.nav_back_white,
                R.drawable.app_bg, backListener);

        builder.centerViewOptions(R.drawable.app_bg, null);

        builder.centerTextViewOptions(this.getResources().getString(
                R.string.app_name) + "登入", 0);

        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

        SeuActionBarView actionBarView = new SeuActionBarView(this, null);
        actionBarView.init(builder);
        CommonActionBar.getInstance().setActionBar(
                this,
                actionBarView,
                this.getResources().getDrawable(
                        R.drawable.actionbar_bg_my));
    }

    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    private void exitActivity(){
        this.finish();
    }
    @Override
    protected void onStart() {
        // onStart also runs again on returning from the login screen opened by the button, which
        // refreshes the label after a login.
        super.onStart();
        User user = SeuMobileUtil.getCurrentUser();
        if (user == null) { // 未登录
            externalLoginBtn.setText("立即登录");
        } else { // 已登录
            externalLoginBtn.setText("授权登录");
        }
    }

    @Override
    protected void onResume() {
        ImageLoader.getInstance().resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        ImageLoader.getInstance().pause();
        super.onPause();
    }
}
