package com.minonix.iportal.service.httpserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.service.xmpp.ParameterMap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IOServer {

    private ServerSocket serverSocket;
    private Executor executor = Executors.newCachedThreadPool();

    /**
     * Never returns normally: it blocks the calling thread until accept throws, for example after
     * stop closes the socket.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        SocketAddress localAddr = new InetSocketAddress("127.0.0.1", 3388);
        serverSocket.bind(localAddr);
        while (true) {
            Socket socket = serverSocket.accept();
            // Each connection gets its own Service and pool thread, so a slow client does not hold
            // up the accept loop.
            Service service = new Service(socket);
            executor.execute(service);
        }
    }

    public void stop() {
        close(serverSocket);
    }

    class Service implements Runnable {

        private Socket socket;
        private InputStream input;
        private OutputStream output;

        public Service(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
                String charset = "UTF-8";

                BufferedReader br = new BufferedReader(new InputStreamReader(input, charset));
                String firstLine = br.readLine();
                // An empty connection gets no reply at all; the finally block still closes the
                // socket.
                if (firstLine == null || firstLine.length() == 0) {
                    return;
                }
                // 跳过请求头，直到空行或流结束
                String str;
                while ((str = br.readLine()) != null) {
                    if ("".equals(str)) {
                        break;
                    }
                }
                // For a request line such as GET /open?package=p&class=c HTTP/1.1, cmds[1] is the
                // path with its query. The default reply jsonp(false); is kept unless an activity
                // is started.
                String[] cmds = firstLine.split(" ", -1);
                String response = "jsonp(false);";
                int index = cmds[1].indexOf('?');
                if (index != -1) {
                    String parameters = cmds[1].substring(index + 1);
                    ParameterMap pm = new ParameterMap("&");
                    pm.parseParameters(parameters);
                    String packName = pm.getParameterValue("package");
                    String className = pm.getParameterValue("class");
                    String jsonpCallBack = pm.getParameterValue("jsonpcallback");
                    Intent intent = new Intent();
                    // Android requires this flag when startActivity is called from a context that
                    // is not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(new ComponentName(packName, className));
                    // 本应用的界面只打开对外公开（exported）的，与其他应用能启动的一致；其他应用的由系统检查
                    if (!context.getPackageName().equals(packName)
                            || context.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported) {
                        context.startActivity(intent);
                        // With callback cb the reply is cb(true);, otherwise jsonp(true);, so a
                        // page loading the URL as a script learns whether the screen opened.
                        if (jsonpCallBack == null || jsonpCallBack.length() == 0) {
                            response = "jsonp(true);";
                        } else {
                            response = jsonpCallBack + "(true);";
                        }
                    }
                }

                PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(output, charset), true);
                printWriter.append("HTTP/1.1 200 OK" + "\r\n");
                printWriter.append("Connection: close" + "\r\n");
                // Announces the body length, and Connection: close tells the client that no
                // further request goes on this socket.
                printWriter.append("Content-Length: " + response.getBytes().length + "\r\n");
                printWriter.append("\r\n");
                printWriter.append(response);
                printWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(output);
                close(input);
                close(socket);
            }
        }
    }

    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Closes quietly, so one failing close in the finally block cannot stop the ones after it.
     */
    private void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }


}
