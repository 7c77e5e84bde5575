/*
 * Shows a web page in a SeuWebView, taking the URL and the action bar title from the launching
 * intent. A progress bar tracks page loading and hides itself at 100. Closing the page through the
 * web view sets an OK result that carries its string under "webViewResult". The back button and
 * the action bar back arrow both close the web view with null and then finish. Finish first loads
 * a blank page.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

public class EditLoginInfoActivity extends SherlockActivity{
	
    private String editUrl; //用于加载webview的地址
    private String title; //标题,用于actionbar
    protected SeuWebView webView;
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getStringExtra returns null when the launcher omitted "editUrl" or "title".
        editUrl = intent.getStringExtra("editUrl");
        title = intent.getStringExtra("title");

        setContentView(R.layout.activity_html_app);
        // The title must be read before this call, because initActionBar puts it in the center
        // text.
        initActionBar();

        progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
        progressbar.setProgress(0);

        webView = (SeuWebView) findViewById(R.id.app_html_webview);
        // This only sets the result and does not finish the activity; finishing is left to
        // whatever triggers the close.
        webView.addCloseListener(new SeuWebView.CloseListener() {

            @Override
            public void onClose(String result) {
                Intent result_intent = new Intent();
                result_intent.putExtra("webViewResult", result);
                setResult(RESULT_OK, result_intent);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any lower value shows it again, so a new load after
                // completion brings it back.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE); // 加载完网页进度条消失
                } else {
                    progressbar.setVisibility(View.VISIBLE); // 开始加载网页时显示进度条
                    progressbar.setProgress(newProgress); // 设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.loadUrl(editUrl);
    }

    private void initActionBar(){
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(R.drawable.app_bg,null);
        builder.centerTextViewOptions(title, 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
        SeuActionBarView actionBarView = new SeuActionBarView(this,null);
        actionBarView.init(builder);
        CommonActionBar.getInstance().setActionBar(this,actionBarView,getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Closing with null may still reach the close listener and set a result, before finish
        	// returns to the caller.
        	webView.closeWebview(null);
        	finish();
        }
    };

    @Override
    public void finish() {
        // Loading a blank page before finishing leaves the web view showing no page content after
        // this point.
        webView.loadUrl("about:blank");
        super.finish();
    }
    @Override
    public void onBackPressed() {
        // The back key takes the same path as the action bar back arrow, so both close the web
        // view the same way.
        backListener.onClick(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
}
