/*
 * Handles the PhotoService bridge call. After the photo permission check, takePicture opens
 * SelectArticlePicWindow and takePhoto opens TakePhotoEmptyActivity. In both cases the callback is
 * stored in ParameterPipe and only its key travels as the jsKey extra, so the opened screen can
 * fetch it with takeParam. call itself always returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cn.edu.selnotro.iportal.R;

import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class PhotoServiceCall implements JsCall {

    Callback callback;
    ImageChooserManager imageChooserManager;
    Context mCtx;


    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {

        if(! JSCheckPermission.getInstance().hasPermission(webView.getContext(),JSCheckPermission.PermTake_Photo,
                ((SeuWebView)webView).getCurWindowId())) {
            String message = webView.getContext().getResources().getString(R.string.permJsCheck);
            message = MessageFormat.format(message, "获取图片",JSCheckPermission.PermTake_Photo);
            Result result = new Result(0,message,null);
            callback.sendResult(result);

        } else {

            if ("takePicture".equals(action)) {
                Intent intent = new Intent(webView.getContext(), SelectArticlePicWindow.class);
                // The key stays valid for at least twenty minutes, the ParameterPipe expiry; after
                // that, a later sweep may drop the callback.
                String key = ParameterPipe.putParam(callback);
                intent.putExtra("jsKey", key);
                webView.getContext().startActivity(intent);

            } else if ("takePhoto".equals(action)) {
                Intent intent = new Intent(webView.getContext(), TakePhotoEmptyActivity.class);
                String key = ParameterPipe.putParam(callback);
                intent.putExtra("jsKey", key);
                webView.getContext().startActivity(intent);
            }
        }

        return null;
    }

}
