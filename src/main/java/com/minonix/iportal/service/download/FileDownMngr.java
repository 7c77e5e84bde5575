/*
 * Runs resumable file downloads through the shared async HTTP client and passes their progress on
 * to registered listeners. downLoadTask wraps the caller's SudyFileHttpResponseHandler in a
 * RangeFileAsyncHttpResponseHandler. It records that wrapper under its URL in ranges and the
 * request handle under the task id in handles. The interceptor installed by the constructor looks
 * the outgoing URL up in ranges, so the resume header reaches the request. onFinish removes both
 * entries, so a task id is free again only after its request ends, while stopTask drops the handle
 * early when cancel succeeds.
 */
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
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

public class FileDownMngr {

    /**
     * Created eagerly, so the interceptor is registered on the shared client once, when the class
     * is first used.
     */
    private static final FileDownMngr INSTANCE = new FileDownMngr();

    private FileDownMngr() {
        // loopj 1.4.6 adds the Range header of a RangeFileAsyncHttpResponseHandler only to requests
        // sent with a Context, and only after handing them to its threads: it is added here, as the
        // request of a running task goes out.
        ((AbstractHttpClient) SeuHttpClient.getClient().getHttpClient()).addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                // Requests that are not a RequestWrapper pass untouched; the wrapper's original
                // request gives back the exact URL string that downLoadTask used as the key in
                // ranges.
                if (request instanceof RequestWrapper) {
                    RangeFileAsyncHttpResponseHandler range = ranges.get(((HttpUriRequest) ((RequestWrapper) request).getOriginal()).getURI().toString());
                    // A null lookup means no download is running for this URL, so no header is
                    // added.
                    if (range != null) {
                        range.updateRequestHeaders((RequestWrapper) request);
                    }
                }
            }
        });
    }

    /**
     * 正在下载的地址和它们的处理器
     */
    private Map<String, RangeFileAsyncHttpResponseHandler> ranges = new ConcurrentHashMap<>();

    public static FileDownMngr getInstance() {
        return INSTANCE;
    }

    /**
     * Running tasks by id. An entry exists from downLoadTask until onFinish or a successful
     * stopTask, and isDownLoading reads only this map.
     */
    private Map<String, RequestHandle> handles = new HashMap<>();

    public boolean isDownLoading(String id) {
        return handles.containsKey(id);
    }


    /**
     * Every listener is told about every task's progress, with the task id and the fraction done.
     */
    private List<ProgressChange> listeners = new ArrayList<>();

    public void addListener(ProgressChange progressChange) {
        listeners.add(progressChange);
    }

    public void removeListener(ProgressChange progressChange) {
        listeners.remove(progressChange);
    }

    /**
     * 下载文件
     */
    public void downLoadTask(final String id, final String url, final SudyFileHttpResponseHandler handler) {
        // A second call with the same id, while the first still holds a handle, fails instead of
        // starting another request.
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
                // Fraction from 0 to 1, for example 512000 of 1024000 bytes gives 0.5. Because the
                // division is in double, a totalSize of 0 gives NaN or infinity rather than an
                // exception.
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
                // Runs when the request ends and releases both the id and the URL, so the same
                // task can be started again.
                handles.remove(id);
                ranges.remove(url);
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
        // Stored before the request is sent, so the interceptor can find the handler when the
        // request goes out on the client's thread.
        ranges.put(url, rangeFileAsyncHttpResponseHandler);
        RequestHandle requestHandle = SeuHttpClient.getClient().get(url, new RequestParams(), rangeFileAsyncHttpResponseHandler);
        handles.put(id, requestHandle);
    }


    /**
     * 停止任务
     */
    public boolean stopTask(String id) {
        RequestHandle requestHandle = handles.get(id);
        // cancel(true) may interrupt the running request. When cancel reports failure the handle
        // is kept, so isDownLoading stays true.
        boolean result = requestHandle.cancel(true);
        if (result)
            handles.remove(id);
        return result;
    }

    public interface ProgressChange {
        void onProgressChange(String id, double d);
    }


}
