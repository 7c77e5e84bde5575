package com.minonix.iportal.service.download;

import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class FileDownMngr {

    private static final FileDownMngr INSTANCE = new FileDownMngr();

    private FileDownMngr() {
    }

    public static FileDownMngr getInstance() {
        return INSTANCE;
    }

    private Map<String, RequestHandle> handles = new HashMap<>();

    public boolean isDownLoading(String id) {
        return handles.containsKey(id);
    }


    private List<ProgressChange> listeners = new ArrayList<>();

    public void addListenner(ProgressChange progressChange) {
        listeners.add(progressChange);
    }

    public void removeListenner(ProgressChange progressChange) {
        listeners.remove(progressChange);
    }

    /**
     * 下载文件
     */
    public void downLoadTask(final String id, String url, final SudyFileHttpResponseHandler handler) {
        if (handles.containsKey(id)) {
            throw new RuntimeException("this task is running!");
        }
        RangeFileAsyncHttpResponseHandler rangeFileAsyncHttpResponseHandler = new RangeFileAsyncHttpResponseHandler(handler.getTargetFile()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                handler.onSuccess(statusCode, headers, file);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                handler.onFailure(statusCode, headers, throwable, file);
            }

            @Override
            public void onProgress(int byteWritten, int totalSize) {
                double d = (double) (byteWritten + 0.0) / totalSize;
                for (ProgressChange progressChange : listeners) {
                    progressChange.onProgressChange(id, d);
                }
                // byteWritten already counts the part saved before the resume
                handler.onProgress(byteWritten, totalSize);
            }

            @Override
            public void onCancel() {
                handler.onCancel();
            }

            @Override
            public void onFinish() {
                handles.remove(id);
                handler.onFinish();
            }

            @Override
            public void onRetry(int retryNo) {
                handler.onRetry(retryNo);
            }

            @Override
            public void onStart() {
                handler.onStart();
            }
        };
        RequestHandle requestHandle = SeuHttpClient.getClient().get(url, new RequestParams(), rangeFileAsyncHttpResponseHandler);
        handles.put(id, requestHandle);
    }


    /**
     * 停止任务
     */
    public boolean stopTask(String id) {
        RequestHandle requestHandle = handles.get(id);
        boolean result = requestHandle.cancel(true);
        if (result)
            handles.remove(id);
        return result;
    }

    public interface ProgressChange {
        void onProgressChange(String id, double d);
    }


}
