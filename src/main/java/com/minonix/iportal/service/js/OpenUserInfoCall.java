/*
 * Handles the UserService bridge call showUserDetail by opening ContactSomeOneDetailActivity for
 * the given user id and name, with empty fromType and fromActivity extras. It makes no permission
 * check and always returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;

import java.util.Map;

public class OpenUserInfoCall implements JsCall {
    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {


        if ("showUserDetail".equals(action)) {
            Intent intent = new Intent(webView.getContext(), ContactSomeOneDetailActivity.class);
            String id = params.get("userId");
            String userName = params.get("userName");

            // userId must be a decimal long. A missing or non-numeric value throws
            // NumberFormatException, which JsInterface.exec reports as a code 0 result.
            intent.putExtra("user",Long.parseLong(id));
            intent.putExtra("userName",userName);

            intent.putExtra("fromType","");
            intent.putExtra("fromActivity","");
            webView.getContext().startActivity(intent);

        }


        return null;
    }
}
