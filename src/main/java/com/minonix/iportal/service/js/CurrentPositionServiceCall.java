/*
 * Answers the LocationService bridge call. After the window's location permission check, it sends
 * the device position, built as JSON from PositionUtil, through the callback. Both the denial
 * message and the position go out only through the callback, and call always returns null, so the
 * page gets no synchronous result.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.PositionUtil;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentPositionServiceCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {

        if(! JSCheckPermission.getInstance().hasPermission(webView.getContext(),JSCheckPermission.PermAccess_Location,
                ((SeuWebView)webView).getCurWindowId())) {
            String message = webView.getContext().getResources().getString(R.string.permJsCheck);
            // Fills the permJsCheck pattern with the action label and the permission constant.
            message = MessageFormat.format(message, "获取地理位置",JSCheckPermission.PermAccess_Location);
            Result result = new Result(0,message,null);
            callback.sendResult(result);

        } else {

            if ("currentPosition".equals(action)) {
                PositionUtil positionUtil = new PositionUtil(webView.getContext());
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(positionUtil.getLocationStr());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Result result = new Result(1, null, jsonObject);
                callback.sendResult(result);
            }
        }
        return null;

    }

}
