/*
 * Handles the PhoneService bridge call. When the window holds the phone permission, the call
 * action opens the dialer with phoneNumber filled in. A denial goes to the callback, and call
 * always returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class PhoneCall implements JsCall {
    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {

        if(! JSCheckPermission.getInstance().hasPermission(webView.getContext(),JSCheckPermission.PermCall_Phone,
                ((SeuWebView)webView).getCurWindowId())) {
            String message = webView.getContext().getResources().getString(R.string.permJsCheck);
            message = MessageFormat.format(message,"拨打电话", JSCheckPermission.PermCall_Phone);
            Result result = new Result(0,message,null);
            callback.sendResult(result);

        } else {
            if ("call".equals(action)) {
                String phoneNum = params.get("phoneNumber");
                // ACTION_DIAL only shows the number in the dialer, and the user still has to place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
                webView.getContext().startActivity(intent);
            }
        }

        return null;
    }
}
