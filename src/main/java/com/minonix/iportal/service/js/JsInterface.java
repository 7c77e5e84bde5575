/*
 * Bridges page script to native services. exec takes a JSON command naming a service, action,
 * callback and params, finds the JsCall registered under that service name, and runs it on the
 * activity's UI thread while the JavaScript bridge thread waits in Sync. The synchronous Result is
 * returned as a string. Later results from Callback are delivered by loading
 * javascript:callback(result) into the WebView. sendReuslt lets script answer a one-time
 * JsReceiver that was registered by id with addReceiver.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsInterface {

    private WebView webView;

    /**
     * The WebView's context must be an Activity, since exec casts it in order to run work on the
     * UI thread.
     */
    public JsInterface(WebView webView) {
        callService.put("Ajax", new AjaxCall());
        callService.put("WindowService",new WindowServiceCall());
        callService.put("PhotoService", new PhotoServiceCall());
        callService.put("LocationService",new CurrentPositionServiceCall());
        callService.put("NewsService", new WidgetGetNewsCall());
        callService.put("LogService", new ErrorLogCall());
        callService.put("PhoneService",new PhoneCall());
        callService.put("MessageService",new MessageSendCall());
        callService.put("UserService", new OpenUserInfoCall());

        receivers = new HashMap<>();
        this.webView = webView;
    }

    /**
     * A polling latch: block sleeps in 50 ms steps until wakeUp sets end, and the interrupt from
     * wakeUp only cuts the current sleep short.
     */
    class Sync {
        private boolean waiting;
        private Thread waitingThread;
        private volatile boolean end;

        public void block() {
            waiting = true;
            waitingThread = Thread.currentThread();
            while (waiting && !end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.d("Sync", "threadWakeup");
                }
            }
        }

        public void wakeUp() {
            this.end = true;
            this.waiting = false;
            if (this.waitingThread != null) {
                this.waitingThread.interrupt();
            }
        }
    }

    public static interface JsReceiver {
        void onResult(String response);
    }

    private Map<String, JsReceiver> receivers;

    public void addReceiver(String id, JsReceiver receiver) {
        receivers.put(id, receiver);
    }

    @JavascriptInterface
    public String sendReuslt(final String receiverId, final String result) {
        AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JsReceiver receiver = receivers.get(receiverId);
                if (receiver != null) {
                    receivers.remove(receiverId);
                    receiver.onResult(result);
                }
            }
        });
        return "";
    }

    /**
     * Called on the bridge thread, which blocks until the service's call has run on the UI thread.
     * An unknown service name leaves call null, and the resulting exception becomes a code 0
     * result.
     */
    @JavascriptInterface
    public String exec(String command) {
        final Cmd cmd = new Cmd(command);
        final JsCall call = getJsCall(cmd.service);
        // A one-slot array lets the UI-thread runnable hand its result back to this thread.
        final Result[] results = new Result[1];
        final Sync sync = new Sync();
        try {
            Activity activity = (Activity) this.webView.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        results[0] = call.call(webView, cmd.action, cmd.params, new Callback() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void sendResult(final Result result) {
                                Activity activity = (Activity) webView.getContext();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The callback name and the Result's string form are
                                        // inserted as they are, so the page function receives that
                                        // text as its argument.
                                        webView.loadUrl(MessageFormat.format("javascript:{0}({1});", cmd.callback, String.valueOf(result)));
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.w("js call error ! ", e);
                        results[0] = new Result(0, e.getMessage(),null);
                    } finally {
                        // Placed in finally so the waiting bridge thread is released even when
                        // call throws.
                        sync.wakeUp();
                    }
                }
            });
            sync.block();
        } catch (Exception e) {
            Log.w("js call error ! ", e);
            results[0] = new Result(0, e.getMessage(),null);
        }


        // Services that answer only through the callback return null, which becomes an empty
        // string.
        return results[0] == null ? "" : results[0].toString();
    }

    private JsCall getJsCall(String service) {
        return callService.get(service);
    }

    class Cmd {
        private String service;
        private String action;
        private String callback;
        private Map<String, String> params;

        Cmd(String json) {
            parse(json);
        }

        /**
         * A missing key stops parsing silently and leaves the later fields null; with no service
         * name, getJsCall finds nothing.
         */
        private void parse(String command) {
            try {
                JSONObject json = new JSONObject(command);
                service = json.getString("service");
                action = json.getString("action");
                callback = json.getString("callback");
                params = new HashMap<String, String>();
                JSONObject paramsJson = json.getJSONObject("params");
                Iterator<String> iter = paramsJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = paramsJson.getString(key);
                    params.put(key, value);
                }
            } catch (Exception e) {
                //ignore
            }
        }

    }


    private Map<String, JsCall> callService = new HashMap<>();
}
