/*
 * Keeps one XMPP connection to the chat server alive for the signed-in user and carries commands
 * and messages over it. start asks Android to run PersistentService; start0 tears down any old
 * session, registers a connectivity receiver and hands connecting to a background SpyThread, which
 * retries with growing pauses until it is connected or stopped. Each attempt builds a fresh
 * Connection that configures TLS, logs in, announces presence and installs the packet listener
 * before swapping itself into the shared connection field. Outgoing traffic runs on AsyncUtil,
 * tagged with a random packet ID registered in IQResolver so the server's reply can be matched
 * back to its handler. The stopped, isConnecting and spyThread flags are volatile because the
 * receiver, the spy thread, async tasks and smack listener threads all read and write them.
 */
package com.minonix.iportal.service.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class XMPPManager {
    /**
     * Eager singleton, so every caller shares one connection, one receiver and one spy thread.
     */
    private static final XMPPManager INSTANCE = new XMPPManager();
    private Context context;
    private ConnecitonState netReceiver;
    /**
     * Set while a Connection is between config and login, so a second caller returns instead of
     * opening another socket.
     */
    private volatile boolean isConnecting;
    /**
     * When true the spy loop ends at its next check; it is set by disconnect, by a missing user
     * and by loss of network.
     */
    private volatile boolean stopped;
    private XMPPConnection connection;
    /**
     * Null whenever no reconnect loop runs; the thread clears it on exit, so beginSpy can start a
     * new one.
     */
    private volatile SpyThread spyThread;

    private static final String SUDY_SERVICE = "@chat.im.example";

    /**
     * 获取实例
     */
    public static XMPPManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must be called before start, since start, start0 and the receiver registration all use this
     * context.
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * 启动service
     */
    public void start() {
        Intent intent = new Intent(context, PersistentService.class);
        context.startService(intent);
    }

    void start0() {
        // disconnect sets stopped and unregisters the receiver, so the following lines must clear
        // stopped and register again; in the other order the spy loop would exit at once.
        disconnect();

        stopped = false;
        if (!this.isConnected()) {
            if (netReceiver == null) {
                IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                netReceiver = new ConnecitonState();
                context.registerReceiver(netReceiver, filter);
            }
            beginSpy();
        }
    }

    /**
     * 开始重连
     */
    private synchronized void beginSpy() {
        // Synchronized so the receiver and the error listener cannot both start a thread; an
        // existing thread is only woken, which resets its backoff and cuts its current sleep
        // short.
        if (spyThread == null) {
            spyThread = new SpyThread();
            spyThread.start();
        } else {
            spyThread.wakeUp();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 创建连接
     */
    private class Connection {
        /**
         * Built by config for this attempt only; it becomes the shared connection only after login
         * succeeds.
         */
        private XMPPConnection xmppConnection;

        /** The spy thread and a command may connect at once: the later one waits for the other's connection. */
        public void init() {
            // Locks on the class rather than the instance because every caller creates its own
            // Connection.
            synchronized (Connection.class) {
                connect();
            }
        }

        private void connect() {
            try {
                User user = SeuMobileUtil.getCurrentUser();
                // Without a signed-in user there is nothing to log in as, so the reconnect loop is
                // told to stop rather than keep retrying.
                if (user == null) {
                    stopped = true;
                    return;
                }
                // Checked inside the class lock, so a caller that waited here sees the connection
                // the previous holder just made and returns.
                if (isConnected() || isConnecting)
                    return;
                isConnecting = true;
                config();

                connectAndLogin();

                // 关闭老的连接
                XMPPConnection conn = INSTANCE.connection;
                // The new connection is published before the previous one is closed, so
                // isConnected stays true across the swap.
                INSTANCE.connection = xmppConnection;
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                // A failure in connect or login closes the half-opened connection and only logs;
                // the spy loop or the sender then finds isConnected still false.
                xmppConnection.disconnect();
                SeuLogUtil.debug("xmpp connected error!", "xmpp connected error:" + e.getMessage());
            } finally {
                // Cleared in finally so a failed attempt never blocks later ones.
                isConnecting = false;
            }
        }

        private void connectAndLogin() throws XMPPException {
            xmppConnection.connect();
            // smack只在连接建立后才接受连接监听
            addConnectionListener();
            // Logs in with the user's device as user name and a new millisecond timestamp as the
            // resource, giving each session a distinct resource.
            xmppConnection.login(SeuMobileUtil.getCurrentUser().getDevice(), String.valueOf(System.currentTimeMillis()));

            // 发送现场
            Presence presence = new Presence(Presence.Type.available);
            // An available presence tells the server this session can receive messages.
            presence.setStatus("online");

            xmppConnection.sendPacket(presence);
        }

        private void config() {
            // The flag is static, so this turns on smack's packet debugging for every connection
            // in the process.
            XMPPConnection.DEBUG_ENABLED = true;

            ConnectionConfiguration connConfig = new ConnectionConfiguration(Urls.XMPP_IP, Urls.XMPP_PORT, "im.example");
            // API level 14 and later expose the system CA store as AndroidCAStore, which needs no
            // path or password; older releases load a BKS file from javax.net.ssl.trustStore or,
            // when that is unset, the default under java.home.
            if (Build.VERSION.SDK_INT >= 14) {
                connConfig.setTruststoreType("AndroidCAStore");
                connConfig.setTruststorePassword(null);
                connConfig.setTruststorePath(null);
            } else {
                connConfig.setTruststoreType("BKS");
                String path = System.getProperty("javax.net.ssl.trustStore");
                if (path == null) {
                    path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" + File.separator
                            + "cacerts.bks";
                }
                connConfig.setTruststorePath(path);
            }
            connConfig.setKeystoreType(null);
            // TLS is used when the server offers it; smack's own reconnection is off because
            // SpyThread does the retrying.
            connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
            connConfig.setReconnectionAllowed(false);
            connConfig.setSASLAuthenticationEnabled(false);
            connConfig.setCompressionEnabled(false);

            xmppConnection = new XMPPConnection(connConfig);

            // The packet listener goes on before connect so nothing arriving right after login is
            // missed; the connection listener is added later in connectAndLogin.
            sudyPacketListener();
        }

        private void addConnectionListener() {
            xmppConnection.addConnectionListener(new ConnectionListener() {

                @Override
                public void reconnectionSuccessful() {
                }

                @Override
                public void reconnectionFailed(Exception e) {
                }

                @Override
                public void reconnectingIn(int seconds) {
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    // An unexpected drop starts or wakes the spy thread; a normal close after
                    // disconnect triggers nothing.
                    beginSpy();
                }

                @Override
                public void connectionClosed() {
                }
            });
        }

        private void sudyPacketListener() {
            PacketFilter packetFilter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    String from = packet.getFrom();
                    // Only packets from addresses ending in SUDY_SERVICE reach the listener;
                    // anything else, including packets without a sender, is dropped.
                    if (from != null && from.endsWith(SUDY_SERVICE))
                        return true;

                    return false;
                }
            };
            PacketListener packetListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    // Packets arriving after sign-out are ignored.
                    User user = SeuMobileUtil.getCurrentUser();
                    if (user == null)
                        return;
                    XMPPError error = packet.getError();
                    if (error != null) {
                        // 处理XMPP报错
                        String packId = packet.getPacketID();
                        // An error packet carries the ID of the failed request, so its pending
                        // handler is removed and told with code 102; errors with no waiting
                        // handler are only dropped.
                        IQResponseHandler respHandler = IQResolver.getInstance().getIQResponseHandler(packId);

                        if (respHandler != null) {
                            IQResolver.getInstance().unregister(packId);
                            respHandler.doFailure(102, "XMPP Server Error code:" + error.getCode());
                            SeuLogUtil.error("xmmpmessage", packet.toXML());
                        }
                    } else {
                        SeuLogUtil.debug("xmppMsg", packet.toXML());
                        try {
                            // 解析包

                            Message message = (Message) packet;

                            // 解析
                            ParameterMap params = new ParameterMap();

                            String from = message.getFrom();
                            // The sender's local part, before '@', holds the parameters encoded by
                            // ParameterMap, the same form the send methods build into the
                            // recipient; a sender without '@' makes substring throw, which the
                            // catch below logs.
                            params.parseParameters(from.substring(0, from.indexOf("@")));

                            // isresponse=true marks the reply to a command sent earlier; its
                            // packet ID is the UUID chosen when sending.
                            boolean isResponse = "true".equals(params.getParameterValue("isresponse"));

                            if (isResponse) {
                                // 当次发送命令的返回
                                callBack(message.getPacketID(), message.getBody());
                            } else {
                                // 新消息
                                com.minonix.iportal.db.msg.Message msg = new com.minonix.iportal.db.msg.Message();
                                // 消息ID
                                msg.setId(params.getParameterValue("messageid"));

                                // 发送者
                                msg.setFrom(params.getParameterValue("from"));

                                // 接收者
                                msg.setTo(params.getParameterValue("to"));
                                // 消息类型
                                msg.setMessageType(getInt(params.getParameterValue("messagetype"), 0));
                                // 内容类型
                                msg.setContentType(getInt(params.getParameterValue("contenttype"), 0));
                                // 时间戳
                                msg.setTimeStamp(getLong(params.getParameterValue("timestamp"), 0L));
                                // 发送者名称
                                msg.setFromName(params.getParameterValue("fromname"));
                                // 业务类型
                                msg.setBusinessType(getInt(params.getParameterValue("businesstype"), 0));
                                // 业务类型名称
                                msg.setBusinessTypeName(params.getParameterValue("businesstypename"));
                                // 连接地址
                                msg.setLinkUrl(params.getParameterValue("linkurl"));
                                // 是否能被app处理
                                msg.setAppHandle(getInt(params.getParameterValue("apphandle"), 0));
                                // 是否已读
                                msg.setReadType(getInt(params.getParameterValue("readtype"), 0));
                                // 附件
                                String[] attaches = params.getParameterValues("attachments");
                                // A missing attachments parameter yields null and the message
                                // simply gets no attachments.
                                if (attaches != null) {
                                    for (String attach : attaches) {
                                        msg.addAttachment(attach);
                                    }
                                }
                                // 解析并生成消息
                                msg.setContent(message.getBody());
                                // Numeric fields that were missing or unparsable arrive here as 0
                                // through getInt and getLong.
                                MessageExplainer.getInstance().explainMessage(msg, context);
                            }

                        } catch (Exception e) {
                            // Any failure, such as a packet that is not a Message failing the
                            // cast, is logged and the packet dropped.
                            SeuLogUtil.error("xmmpmessage", e.toString(), e);
                        }
                    }
                }

                private void callBack(String iqId, String content) {
                    // The handler is removed before it is called, so a duplicate reply with the
                    // same ID finds nothing and is ignored.
                    IQResponseHandler respHandler = IQResolver.getInstance().getIQResponseHandler(iqId);
                    if (respHandler != null) {
                        IQResolver.getInstance().unregister(iqId);
                        respHandler.doSuccess(content);
                    }
                }
            };
            xmppConnection.addPacketListener(packetListener, packetFilter);
        }
    }

    class SpyThread extends Thread {

        /**
         * True only while run is inside Thread.sleep, so wakeUp interrupts a pause and never a
         * connect in progress.
         */
        private volatile boolean isSleep;

        private int sleepTime;

        /**
         * Counts attempts since the thread started or was last woken, and picks the pause length.
         */
        int retries = 0;

        @Override
        public void run() {
            try {
                Thread.currentThread().setName("XMPPSpyThread");
                int defaultSleepTime = 300000;
                // Each pass makes one attempt and then sleeps, until connected or stopped.
                while (!stopped && !isConnected()) {

                    retries++;
                    // Attempts 1 to 4 wait 5 s, 5 to 19 wait 15 s, and 20 onward wait 300 s; e.g.
                    // after the fifth attempt retries is 5 and the pause is 15000 ms.
                    if (retries < 5) {
                        sleepTime = 5000;
                    } else if (retries < 20)
                        sleepTime = 15000;
                    else
                        sleepTime = defaultSleepTime;

                    // A fresh Connection per attempt, so a failed XMPPConnection is never reused.
                    new Connection().init();
                    // An interrupt from wakeUp ends the pause early and the loop retries at once.
                    try {
                        isSleep = true;
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // do nothing
                    } finally {
                        isSleep = false;
                    }
                }
            } finally {
                // Cleared in finally so beginSpy starts a new thread next time, even when run ends
                // by an exception.
                spyThread = null;
            }
        }

        void wakeUp() {
            Log.d("spyThread", "wake up spy thread");
            // Resetting retries brings the next pauses back to 5 s after a network change or a
            // dropped connection.
            retries = 0;
            if (isSleep) {
                Log.d("spyThread", "wake up spy thread");
                this.interrupt();
            }
        }
    }

    /**
     * 判断是否已连接
     */
    private boolean isConnected() {
        // Reflects only the shared field, not a Connection still logging in.
        return connection != null && connection.isConnected();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Set first so a sleeping or looping spy thread exits instead of reconnecting.
        stopped = true;
        if (connection != null) {
            // The field is cleared before closing, so other threads see no connection while it
            // shuts down.
            XMPPConnection conn = connection;
            connection = null;
            conn.disconnect();
        }
        if (netReceiver != null) {
            try {
                // Unregistering a receiver Android no longer holds throws, and that must not stop
                // the teardown.
                context.unregisterReceiver(netReceiver);
            } catch (Exception e) {
            }
            netReceiver = null;
        }
    }

    /**
     * 监听网络状态
     */
    private class ConnecitonState extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Any available network clears stopped and restarts the loop; losing it sets
                // stopped so the spy thread ends after its current pause instead of retrying
                // offline.
                if (info != null && info.isAvailable()) {
                    stopped = false;
                    String name = info.getTypeName();
                    SeuLogUtil.debug("ConnecitonState", "网络状态已经改变，当前网络名称：" + name);
                    beginSpy();
                } else {
                    stopped = true;
                    SeuLogUtil.debug("ConnecitonState", "网络状态已经改变，没有可用网络");
                }
            }
        }
    }

    /**
     * 发送命令
     *
     * @param cmd     命令ID，服务器定义
     * @param handler 回调接口
     */
    public void sendCommand(final Command cmd, final IQResponseHandler handler) {
        // Runs off the caller's thread because connecting and sending block.
        AsyncUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The UUID becomes the packet ID and is registered before sending, so a fast reply
                // cannot arrive before its handler exists.
                String uuid = UUID.randomUUID().toString();
                try {
                    if (handler != null)
                        IQResolver.getInstance().register(uuid, handler);
                    sendMessage(uuid);
                } catch (Exception e) {
                    Log.e("sendCommand", e.toString(), e);

                    if (handler != null) {
                        IQResolver.getInstance().unregister(uuid);
                        // Send failures report code 100, distinct from 102 for server error
                        // packets.
                        handler.doFailure(100, e.toString());
                    }
                }
            }

            private void sendMessage(String uuid) {
                if (!isConnected()) {
                    // Connects on demand; if another thread is connecting, init waits on the lock
                    // and returns, and the next check decides.
                    new Connection().init();
                }
                if (!isConnected()) {
                    throw new RuntimeException("连接网络服务器失败");
                }
                User user = SeuMobileUtil.getCurrentUser();
                Address address = new Address("u", user.getId() + "");
                ParameterMap params = new ParameterMap();
                // 请求服务类型为做控制处理
                params.appendParameter("from", address.toString());
                params.appendParameter("fromname", user.getUserName());

                // Commands always go out with messagetype 2.
                params.appendParameter("messagetype", String.valueOf(2));

                Message msg = new Message();
                // The recipient is the encoded parameter list as local part plus the service
                // domain; the command itself travels in the body.
                msg.setTo(params.toString() + SUDY_SERVICE);
                msg.setPacketID(uuid);
                msg.setBody(cmd.toString());
                connection.sendPacket(msg);
            }
        });

    }

    /**
     * Sends a stored message record like sendCommand does, but copies every field of the record
     * into the recipient parameters, mirroring what the packet listener parses on receipt.
     */
    public void sendMessage(final com.minonix.iportal.db.msg.Message message, final IQResponseHandler handler) {
        AsyncUtil.execute(new Runnable() {
            @Override
            public void run() {
                String uuid = UUID.randomUUID().toString();
                try {
                    if (handler != null) {
                        IQResolver.getInstance().register(uuid, handler);
                    }

                    sendMessage(uuid);
                } catch (Exception e) {
                    SeuLogUtil.error("sendCommand", e.toString(), e);

                    if (handler != null) {
                        IQResolver.getInstance().unregister(uuid);
                        handler.doFailure(100, e.toString());
                    }
                }
            }

            private void sendMessage(String uuid) {
                if (!isConnected()) {
                    new Connection().init();
                }
                if (!isConnected()) {
                    throw new RuntimeException("连接网络服务器失败");
                }

                Message msg = new Message();
                msg.setPacketID(uuid);

                ParameterMap params = new ParameterMap();
                params.appendParameter("from", message.getFrom());
                params.appendParameter("to", message.getTo());

                params.appendParameter("messageid", String.valueOf(message.getId()));
                params.appendParameter("messagetype", String.valueOf(message.getMessageType()));
                params.appendParameter("contenttype", String.valueOf(message.getContentType()));
                params.appendParameter("fromname", message.getFromName());
                params.appendParameter("businesstype", String.valueOf(message.getBusinessType()));
                params.appendParameter("businesstypename", message.getBusinessTypeName());
                params.appendParameter("linkurl", message.getLinkUrl());
                params.appendParameter("apphandle", String.valueOf(message.getAppHandle()));
                params.appendParameter("readtype", String.valueOf(message.getReadType()));

                List<String> attaches = message.getAttachments();
                if (attaches != null) {
                    for (String attach : attaches) {
                        // Each attachment is appended under the same key, which the receiver reads
                        // back with getParameterValues.
                        params.appendParameter("attachments", attach);
                    }
                }


                msg.setTo(params.toString() + SUDY_SERVICE);
                msg.setBody(message.getContent());
                connection.sendPacket(msg);
            }
        });
    }

    /**
     * Returns defaultValue for null or unparsable text; e.g. "12" gives 12, while "x" or a number
     * beyond int range gives the default.
     */
    private int getInt(String value, int defaultValue) {
        if (value != null) {
            try {
                defaultValue = Integer.valueOf(value);
            } catch (Exception e) {

            }
        }
        return defaultValue;
    }

    /**
     * Same as getInt for long values, so a missing timestamp becomes the given default.
     */
    private long getLong(String value, long defaultValue) {
        if (value != null) {
            try {
                defaultValue = Long.valueOf(value);
            } catch (Exception e) {

            }
        }
        return defaultValue;
    }
}
