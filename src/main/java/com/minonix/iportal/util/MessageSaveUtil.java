package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.IndexActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理message数据保存、会话维护
 *
 */
public class MessageSaveUtil {
    /**
     * 当前chat的所属人
     */
    private static String MSG_SAVE_USERID = "";
    /**
     * 当前chat的所针对的用户
     */
    private static String MSG_SAVE_TARGETID = "";

    /**
     * 设置当前会话
     *
     * @param userId
     * @param targetId
     */
    public static void setCurrentConversation(String userId, String targetId) {
        MessageSaveUtil.MSG_SAVE_USERID = userId;
        MessageSaveUtil.MSG_SAVE_TARGETID = targetId;
    }

    /**
     * 处理消息
     *
     * @param event
     */
    public static void prepareEvent(ReceiveChatMsgEvent event, Context ctx) {
        event.chat = saveChat(event.message, ctx);
        event.conv = saveConversation(event.message, ctx);
        if (!isChatting(event.message)) {
            MNotification.getInstance().startNotification(ctx);
        } else {//表示正在chat界面
            if (event.message.getMessageType() == Chat.MESSAGE_TYPE_NORMAL && event.message.getReadType() == Chat.READTYPE_NORMAL) {
                Command command = new Command();
                command.setMethod("setMessageRead");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("messageId", event.message.getId());
                command.setParams(params);
                XMPPManager.getInstance().sendCommand(command, null);
            }
        }
    }

    /**
     * 保存消息
     *
     * @param msg
     */
    private static Chat saveChat(Message msg, Context ctx) {
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        Chat chat = new Chat();
        chat.setId(msg.getId());
        chat.setContent(msg.getContent());
        chat.setInOut(Chat.IN);
        chat.setMyId(msg.getTo());
        chat.setChatterId(msg.getFrom());
        chat.setChatterName(msg.getFromName());
        chat.setDeliverStatus(Chat.RECEIVED);
        chat.setTimeStamp(msg.getTimeStamp());
        chat.setContentType(msg.getContentType());
        chat.setMessageType(msg.getMessageType());
        chat.setBusinessType(msg.getBusinessType());
        chat.setBusinessTypeName(msg.getBusinessTypeName());
        chat.setLinkUrl(msg.getLinkUrl());
        chat.setAppHandle(msg.getAppHandle());
        chat.setVersion(new Message.Body(msg.getContent()).getVersion());
        chat.setDeliverStatus(Chat.SENT);
        chat.setReadType(msg.getReadType());
        try {
            Dao<Chat, String> chatDao = dbHelper.getChatDao();
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return chat;
    }

    /***
     * 保存会话数据
     *
     * @param msg
     */
    private static Conversation saveConversation(Message msg, Context ctx) {
        Dao<Conversation, Long> conDao = null;
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        String targetUserId = msg.getFrom();
        String myId = msg.getTo();
        Conversation conversation = null;
        try {
            conDao = dbHelper.getConversationDao();
            QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
            builder.where().eq("userId", myId).and().eq("targetId", targetUserId);
            conversation = conDao.queryForFirst(builder.prepare());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        if (conversation == null) {

            conversation = new Conversation();
            conversation.setId(RandomUtils.nextLong());
            conversation.setTargetId(targetUserId);
            conversation.setUserId(myId);
        }

        conversation.setTargetName(msg.getFromName());
        String content = "";
        if (msg.getContentType() == Chat.CONTENT_TYPE_PLAIN_TEXT) {
            content = new Message.Body(msg.getContent()).getText().toString();
        } else if (msg.getContentType() == Chat.CONTENT_TYPE_PHOTO) {
            content = ctx.getResources().getString(R.string.chat_content_type_photo);
        } else if (msg.getContentType() == Chat.CONTENT_TYPE_SOUND) {
            content = ctx.getResources().getString(R.string.chat_content_type_sound);
        } else if (msg.getContentType() == Chat.CONTENT_TYPE_SYSTEM) {
            content = ctx.getResources().getString(R.string.tip_friend_already_system);
        }
        conversation.setMsgContent(content);
        conversation.setMsgTimeStamp(msg.getTimeStamp());

        if (isChatting(msg)) {//正在聊天界面时未读数清零
            conversation.setUnReadCount(0);
            conversation.setTimeStamp(msg.getTimeStamp());
        } else {
            conversation.setUnReadCount(conversation.getUnReadCount() + 1);
            conversation.setTimeStamp(msg.getTimeStamp());
        }
        try {
            conDao.createOrUpdate(conversation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return conversation;
    }

    /**
     * 判断收到的消息是否属于当前正在进行的会话
     *
     * @return true or false
     */
    public static boolean isChatting(Message msg) {
        return MSG_SAVE_USERID.equals(msg.getTo()) && MSG_SAVE_TARGETID.equals(msg.getFrom());
    }

    /**
     * 更新当前会话的未读数
     *
     * @param userId:用户id
     */
    public static void updateCurrentConversation(String userId, String targetId, Context ctx) {
        Dao<Conversation, Long> conDao = null;
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        try {
            conDao = dbHelper.getConversationDao();

            QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
            builder.where().eq("userId", userId).and().eq("targetId", targetId);
            Conversation conversation = conDao.queryForFirst(builder.prepare());
            if (conversation != null && targetId.startsWith("u:")) {
                conversation.setUnReadCount(0);
            } else if (conversation != null && targetId.startsWith("b:")) {
                //业务消息的未读数按未处理的消息计算
                Dao<Chat, String> chatDao = dbHelper.getChatDao();
                QueryBuilder<Chat, String> chatBuilder = chatDao.queryBuilder();
                List<Chat> unhandledChats = chatBuilder.where().eq("myId", userId).and().eq("chatterId", targetId).and().eq("readType", Chat.READTYPE_HANDER).and().eq("isDeal", false).query();
                conversation.setUnReadCount(unhandledChats != null ? unhandledChats.size() : 0);
            }
            conDao.createOrUpdate(conversation);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    public static MNotification.NewMessageNotice getFromConversation(Context ctx) {

        long userId = 0;
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user");
        if (userJson != null && userJson.length() > 1) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(userJson);
                userId = Long.parseLong(obj.get("userId").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MNotification.NewMessageNotice nmn = new MNotification.NewMessageNotice();
        Dao<Conversation, Long> conDao;
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        try {
            conDao = dbHelper.getConversationDao();

            QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
            builder.where().eq("userId", new Address("u", userId + ""));
            List<Conversation> list = builder.query();
            nmn.setConversationCount(list.size());
            int msgCount = 0;
            int convCount = 0;
            String lastMessage = "";
            String fromName = "";
            long temp = 0;
            for (Conversation conv : list) {
                if (conv.getUnReadCount() > 0) {
                    msgCount += conv.getUnReadCount();
                    convCount++;
                    if (conv.getMsgTimeStamp() > temp) {
                        temp = conv.getMsgTimeStamp();
                        lastMessage = conv.getMsgContent();
                        fromName = conv.getTargetName();
                    }
                }
            }
            nmn.setConversationCount(convCount);
            nmn.setFromName(fromName);
            nmn.setLastMessageContent(lastMessage);
            nmn.setMsgCount(msgCount);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return nmn;
    }

    public static int getSysFromConversation(Context ctx) {

        long userId = 0;
        int msgCount = 0;
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user");
        if (userJson != null && userJson.length() > 1) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(userJson);
                userId = Long.parseLong(obj.get("userId").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MNotification.NewMessageNotice nmn = new MNotification.NewMessageNotice();
        Dao<Conversation, Long> conDao;
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        try {
            conDao = dbHelper.getConversationDao();

            QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
            builder.where().eq("targetId", new Address("b", "0").toString()).and().eq("userId", new Address("u", userId + ""));
            List<Conversation> list = builder.query();
            for (Conversation conv : list) {
                if (conv.getUnReadCount() > 0) {
                    msgCount += conv.getUnReadCount();
                }
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return msgCount;
    }

    public static int getTodoFromConversation(Context ctx) {

        long userId = 0;
        int msgCount = 0;
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user");
        if (userJson != null && userJson.length() > 1) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(userJson);
                userId = Long.parseLong(obj.get("userId").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Dao<Conversation, Long> conDao;
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        try {
            conDao = dbHelper.getConversationDao();

            QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
            builder.where().like("targetId", "b:%").and().ne("targetId", new Address("b", "0").toString()).and().eq("userId", new Address("u", userId + ""));
            List<Conversation> list = builder.query();
            for (Conversation conv : list) {
                if (conv.getUnReadCount() > 0) {
                    msgCount += conv.getUnReadCount();
                }
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return msgCount;
    }

    public static int getDialogFromConversation(Context ctx) {

        long userId = 0;
        int msgCount = 0;
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user");
        if (userJson != null && userJson.length() > 1) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(userJson);
                userId = Long.parseLong(obj.get("userId").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Dao<Conversation, Long> conDao;
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        try {
            conDao = dbHelper.getConversationDao();

            QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
            builder.where().like("targetId", "u:%").and().eq("userId", new Address("u", userId + ""));
            List<Conversation> list = builder.query();
            for (Conversation conv : list) {
                if (conv.getUnReadCount() > 0) {
                    msgCount += conv.getUnReadCount();
                }
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return msgCount;
    }

    public static String toContentJson(String url, String data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", url);
            obj.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    private static DBHelper dbHelper;
    private static Dao<Conversation, Long> convDao;
    private static String userId = "";

    /***
     * 获取最新的未读信息及对方信息
     *
     * @param ctx
     */
    public static void getConversationDataFromNet(final Context ctx) {
        dbHelper = DBHelper.getInstance(ctx);
        try {
            convDao = dbHelper.getConversationDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        String userJson = SeuMobileUtil.getStringFromSharedPreferences(ctx, "login_user");
        userId = "";
        {
            if (userJson != null && userJson.length() > 1) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(userJson);
                    userId = obj.getString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!userId.equals("0") && !userId.equals("")) {
            userId = new Address("u", userId).toString();
            RequestParams params = new RequestParams();
            params.put("ownerId", userId);
            params.put("method", "queryLastMsgAndUnreadCount");
            SeuHttpClient.getClient().post(Urls.Query_Chat_Message_URL, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        try {
                            if (response.getString("result").equals("1")) {
                                JSONArray data = response.getJSONArray("data");
                                List<Conversation> convs = new ArrayList<Conversation>();
                                for (int i = 0; i < data.length(); i++) {
                                    Conversation conv = new Conversation();
                                    JSONObject obj = data.getJSONObject(i);
                                    int unRead = Integer.parseInt(obj.getString("total").toString());
                                    conv.setUnReadCount(unRead);
                                    JSONObject subObj = obj.getJSONObject("lastMessage");
                                    int inout = Integer.parseInt(subObj.getString("inout"));
                                    if (inout == 0) {
                                        conv.setTargetId(subObj.getString("fromUserId"));
                                        conv.setTargetName(subObj.getString("fromName"));
                                    } else {
                                        conv.setTargetId(subObj.getString("toUserId"));
                                        conv.setTargetName(subObj.getString("toUserName"));
                                    }
                                    String content = "";
                                    int contentype = Integer.parseInt(subObj.getString("contentype"));
                                    if (contentype == 0) {
                                        content = new JSONObject(subObj.getString("content")).getString("text");
                                    } else if (contentype == 1) {
                                        content = ctx.getResources().getString(R.string.chat_content_type_photo);
                                    } else if (contentype == 4) {
                                        content = ctx.getResources().getString(R.string.chat_content_type_sound);
                                    }
                                    conv.setMsgContent(content);
                                    conv.setMsgTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
                                    conv.setTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
                                    conv.setUserId(userId);
                                    conv.setId(RandomUtils.nextLong());
                                    convs.add(conv);
                                }
                                new MyInsertConversationDBTask().execute(convs);

                            } else {
                                Toast.makeText(ctx, response.getString("reason"), Toast.LENGTH_SHORT).show();
                                SeuLogUtil.error(IndexActivity.class.getName(), response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            SeuLogUtil.error(IndexActivity.class.getName(), "解析json数据失败", e);

                        }
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }

    }

    static class MyInsertConversationDBTask extends AsyncTask<Object, Integer, List<Conversation>> {
        @Override
        protected List<Conversation> doInBackground(Object... params) {
            List<Conversation> convs = (List<Conversation>) params[0];
            try {
                insertConversationDB(convs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Conversation> result) {
            super.onPostExecute(result);
        }
    }

    /***
     * 保存会话数据
     *
     * @param convs
     */
    private static void insertConversationDB(List<Conversation> convs) throws Exception {
        final List<Conversation> conversations = convs;
        convDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Conversation conv : conversations) {
                    QueryBuilder<Conversation, Long> builder = convDao.queryBuilder();
                    builder.where().eq("userId", userId).and().eq("targetId", conv.getTargetId());
                    List<Conversation> rs = builder.query();
                    if (rs != null &&
                            rs.size() > 0) {
                        convDao.delete(rs.get(0));
                    }
                    convDao.createOrUpdate(conv);
                }
                return null;
            }
        });
    }

}
