/*
 * Handles the MessageService bridge call. Once the window holds the SMS permission, sendMsg opens
 * the system SMS composer addressed to phoneNumber, with msg filled in as the draft. A denial is
 * reported through the callback, and call always returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class MessageSendCall implements JsCall {
    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {

        if(! JSCheckPermission.getInstance().hasPermission(webView.getContext(),JSCheckPermission.PermSend_SMS,
                ((SeuWebView)webView).getCurWindowId())) {
            String message = webView.getContext().getResources().getString(R.string.permJsCheck);
            message = MessageFormat.format(message, "发送短信",JSCheckPermission.PermSend_SMS);
            Result result = new Result(0,message,null);
            callback.sendResult(result);

        } else {


            if ("sendMsg".equals(action)) {
                String phoneNum = params.get("phoneNumber");
                String content = params.get("msg");
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));
                // sms_body is the extra that SMS apps read as the draft text.
                intent.putExtra("sms_body", content);
                webView.getContext().startActivity(intent);
            }
        }
        return null;
    }
}
