/*
 * Runs a one-to-one chat screen backed by the local Chat table. The list always mirrors a query by
 * owner and peer ids, and server history, sent messages and delivery updates are written to the
 * table first, then reread or patched into chats. Outgoing text goes through send, which stores a
 * SENDING row and updates the conversation before deliver pushes it over XMPP. Photos and recorded
 * voice are uploaded first, and the returned id becomes the message content. Voice capture runs on
 * its own thread writing raw PCM, and stopRecording hands the file to a background task for
 * encoding before upload. Bus registration and the current-conversation marker are held only
 * between onResume and onPause, and callbacks from network or XMPP threads move to the UI thread
 * before touching chats.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DialogContentView;
import com.minonix.iportal.view.SeuActionBarView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.samsung.sample.lame4android.LameActivity;
import com.squareup.otto.Subscribe;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面。extras: userId（自己，"u:<id>"；没有或不是这种形式时取登录用户），targetId（对方"u:<id>"，
 * 或消息箱"b:<n>"，"b:0"为系统信息），targetName。
 * 显示本地的聊天记录(t_m_chat)并从服务器取历史记录(queryChatMessages.do)；文字经XMPPManager发送，
 * 图片和语音先上传(fileUpload.do)再发送；打开的会话收到的新消息(ReceiveChatMsgEvent)直接显示。
 * 消息箱只能查看，不能回复。
 */
public class DialogNewActivity extends SherlockActivity {

	private static final String TAG = DialogNewActivity.class.getName();

	/** 正在录音时为true，录音期间输入框的表情、文字/语音切换不响应 */
	public static boolean isRecording = false;

	/**
	 * Rows requested per history page. A reply shorter than this means no older messages remain,
	 * which hides the load-more header.
	 */
	private static final int PAGE_SIZE = 20;

	/** LameActivity把录音编码到这个文件 */
	private static final File VOICE_FILE = new File("/sdcard/com.minonix.iportal/voice/", "recording.mp3");

	/**
	 * Owner address, forced into the "u:" form in onCreate. It stays null when onCreate finishes
	 * early, and onResume and onPause check for that.
	 */
	private String userId;
	private String targetId;
	private String targetName;
	/**
	 * True when the peer id starts with "b:". Box chats hide the input bar and show a box icon and
	 * a business title.
	 */
	private boolean isBox;

	private ListView listView;
	private TextView moreView;
	private TextView recordTip;
	private DialogContentView contentView;
	private ChatAdapter adapter = new ChatAdapter();
	private List<Chat> chats = new ArrayList<Chat>();
	private SmileyParser parser;
	private DBHelper dbHelper;
	/**
	 * Head info for the peer, looked up once in onCreate; unused for box chats.
	 */
	private ShowHeadResult targetHead;
	/**
	 * Guards loadHistory against overlapping requests; it is reset in both the success and failure
	 * callbacks.
	 */
	private boolean loading;

	/**
	 * The live AudioRecord. The capture thread keeps reading only while this field still refers to
	 * its own recorder, so setting it to null stops the loop.
	 */
	private AudioRecord recorder;
	private Thread recordThread;
	/**
	 * PCM capture file in the cache directory, overwritten by each recording.
	 */
	private File rawFile;
	/**
	 * Wall-clock start of the recording, used to compute its duration in whole seconds.
	 */
	private long recordStart;

	/**
	 * At most one MediaPlayer exists at a time. playingChat is the row whose playing flag is set,
	 * so the adapter can label it.
	 */
	private MediaPlayer player;
	private Chat playingChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long loginId = SeuMobileUtil.getLoginUserId(this);
		Intent intent = getIntent();
		targetId = intent.getStringExtra("targetId");
		targetName = intent.getStringExtra("targetName");
		// Without a login or a peer the screen closes at once, and userId is then left null.
		if (loginId == 0 || targetId == null) {
			Toast.makeText(this, loginId == 0 ? "请先登录" : "没有聊天对象", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		userId = intent.getStringExtra("userId");
		// 会话属于登录用户"u:<id>"，有的调用处传的是"u<id>"
		if (userId == null || !userId.startsWith("u:")) {
			userId = new Address("u", loginId + "").toString();
		}
		if (targetName == null) {
			targetName = "";
		}
		isBox = targetId.startsWith("b:");
		dbHelper = DBHelper.getInstance(this);
		parser = new SmileyParser(this);

		setContentView(R.layout.activity_dialog_new);
		listView = (ListView) findViewById(R.id.dialog_new_listview);
		recordTip = (TextView) findViewById(R.id.dialog_new_record_tip);
		contentView = (DialogContentView) findViewById(R.id.dialog_new_content_view);

		// The load-more row is a list header, so list positions are offset from chats indices by
		// getHeaderViewsCount. It starts hidden until a full history page arrives.
		moreView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_dialog_more, listView, false);
		moreView.setVisibility(View.GONE);
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests messages older than the oldest one shown; with an empty list, 0 asks
				// for the newest page.
				loadHistory(chats.isEmpty() ? 0 : chats.get(0).getTimeStamp());
			}
		});
		listView.addHeaderView(moreView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		initActionBar();
		// Box chats are read-only: the input bar is hidden and none of the send, photo or voice
		// listeners below are set.
		if (isBox) {
			contentView.setVisibility(View.GONE);
			if (targetName.length() == 0) {
				loadBoxName();
			}
		} else {
			// targetUserId parses the digits after "u:", for example "u:42" gives 42, which serves
			// as both the query key and the map key.
			targetHead = ShowHeadUtil.getInstance(this).queryShowHeadResult(new String[] { targetUserId() + "" })
					.get(targetUserId());
			contentView.setSendListerner(new DialogContentView.SendListerner() {
				@Override
				public void sendClick(String content) {
					// Input that is only whitespace is ignored.
					if (content.trim().length() > 0) {
						send(Chat.CONTENT_TYPE_PLAIN_TEXT, content);
					}
				}
			});
			contentView.setMoreListerner(new DialogContentView.MoreListerner() {
				@Override
				public void moreClick() {
					pickPhoto();
				}
			});
			contentView.setVoiceListener(voiceListener);
			contentView.setOnPanelModeChangeListener(new DialogContentView.OnPanelModeChange() {
				@Override
				public void onPanelModeChange(int currentPanel) {
					scrollToBottom();
				}
			});
		}

		// Local rows are shown immediately, then the newest server page is fetched and merged into
		// the table.
		loadLocal();
		scrollToBottom();
		loadHistory(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// userId is null only when onCreate finished early, in which case nothing is registered.
		if (userId == null) {
			return;
		}
		// 正在查看的会话：收到的消息不再计未读、不再通知
		MessageSaveUtil.setCurrentConversation(userId, targetId);
		MessageSaveUtil.updateCurrentConversation(userId, targetId, this);
		MNotification.clearNotification(this);
		// Registration happens last and is undone in onPause, so events arrive only while the
		// screen is in the foreground.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		if (userId != null) {
			BusProvider.getInstance().unregister(this);
			// Empty ids clear the current-conversation marker set in onResume.
			MessageSaveUtil.setCurrentConversation("", "");
			// An unfinished recording is dropped rather than sent, and any playback stops.
			if (isRecording) {
				stopRecording(false);
			}
			stopPlaying();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// 表情面板打开时先关闭面板
		if (contentView != null && contentView.mPager.getVisibility() == View.VISIBLE) {
			contentView.hideInputSoft();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds and installs the action bar. loadBoxName calls it again to show a title that arrives
	 * late. Box chats get no profile button on the right.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(targetName, 0);
		if (!isBox) {
			builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DialogNewActivity.this, ContactSomeOneDetailActivity.class);
					intent.putExtra("user", targetUserId());
					intent.putExtra("userName", targetName);
					intent.putExtra("fromType", "user");
					intent.putExtra("fromActivity", "DialogNewActivity");
					startActivity(intent);
				}
			});
			builder.rightTextViewOptions(getResources().getString(R.string.msg_dialog_profile), 0);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private long targetUserId() {
		// Strips the two-character prefix and parses the rest, for example "u:42" gives 42 and
		// "b:3" gives 3. A non-numeric remainder throws NumberFormatException.
		return Long.parseLong(targetId.substring(2));
	}

	/** 消息箱没有名称时向服务器查询 */
	private void loadBoxName() {
		// The box number is appended to the URL. The title is replaced only when the reply carries
		// a non-empty name.
		SeuHttpClient.getClient().get(Urls.Msg_Box_App_URL + targetId.substring(2), null, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null && "1".equals(response.optString("result"))) {
					JSONObject data = response.optJSONObject("data");
					if (data != null && data.optString("name").length() > 0) {
						targetName = data.optString("name");
						initActionBar();
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/** 从本地库读出本会话的全部消息，按时间排列 */
	private void loadLocal() {
		// The list is rebuilt from the table each time, so an object held elsewhere, such as a
		// pending chat in deliver, is replaced in the list by a fresh copy.
		chats.clear();
		try {
			QueryBuilder<Chat, String> builder = dbHelper.getChatDao().queryBuilder();
			builder.where().eq("myId", userId).and().eq("chatterId", targetId);
			builder.orderBy("timeStamp", true);
			chats.addAll(builder.query());
		} catch (SQLException e) {
			SeuLogUtil.error(TAG, "读取聊天记录失败", e);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 从服务器取before之前（0为最新）的一页历史消息，存入本地库后重新显示
	 */
	private void loadHistory(final long before) {
		// A second call while one request is in flight is dropped, for example a double tap on the
		// header.
		if (loading) {
			return;
		}
		loading = true;
		RequestParams params = new RequestParams();
		params.put("method", "queryHistoryMessages");
		params.put("ownerId", userId);
		params.put("targetId", targetId);
		params.put("pageSize", PAGE_SIZE);
		// before is sent only for older pages. With 0 it is omitted, so the server returns the
		// newest messages.
		if (before > 0) {
			params.put("before", before);
		}
		SeuHttpClient.getClient().post(Urls.Query_Chat_Message_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				loading = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				loading = false;
				if (response != null) {
					try {
						if ("1".equals(response.getString("result"))) {
							JSONArray data = response.getJSONArray("data");
							// Rows are written to the table first and the whole list is then
							// reread, so a server row that matches a stored message id replaces it
							// instead of duplicating it.
							saveHistory(data);
							loadLocal();
							// A full page of 20 rows keeps the header visible; a reply of 7 rows,
							// for example, hides it.
							moreView.setVisibility(data.length() < PAGE_SIZE ? View.GONE : View.VISIBLE);
							if (before == 0) {
								scrollToBottom();
							} else {
								// For an older page, the selection moves to adapter position
								// data.length(), which counts the header. This puts roughly the
								// last newly loaded row at the top, just above the rows shown
								// before, instead of jumping to the bottom.
								listView.setSelection(data.length());
							}
						} else {
							Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Maps each server row to a Chat keyed by messageId, so createOrUpdate overwrites a row that
	 * is already stored. The peer name comes from fromName for incoming rows and from toUserName
	 * for outgoing ones, and the delivery status is inferred from the direction. A SQLException
	 * stops the loop and leaves earlier rows saved, while a JSONException goes to the caller.
	 */
	private void saveHistory(JSONArray data) throws JSONException {
		try {
			Dao<Chat, String> chatDao = dbHelper.getChatDao();
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				Chat chat = new Chat();
				chat.setId(obj.getString("messageId"));
				int inout = Integer.parseInt(obj.getString("inout"));
				chat.setInOut(inout);
				chat.setMyId(userId);
				chat.setChatterId(targetId);
				chat.setChatterName(inout == Chat.IN ? obj.getString("fromName") : obj.getString("toUserName"));
				chat.setContent(obj.getString("content"));
				chat.setContentType(Integer.parseInt(obj.getString("contentType")));
				chat.setMessageType(Integer.parseInt(obj.getString("messageType")));
				chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));
				chat.setDeliverStatus(inout == Chat.IN ? Chat.RECEIVED : Chat.SENT);
				chat.setBusinessType(obj.optInt("businessType"));
				chat.setBusinessTypeName(obj.optString("businessTypeName"));
				chat.setLinkUrl(obj.optString("linkUrl"));
				chat.setAppHandle(obj.optInt("appHandle"));
				chat.setReadType(obj.optInt("readType"));
				// The body version is read from the stored content itself.
				chat.setVersion(new Message.Body(chat.getContent()).getVersion());
				chatDao.createOrUpdate(chat);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(TAG, "保存聊天记录失败", e);
		}
	}

	/**
	 * 发送一条消息：先存为"发送中"，服务器回复后改为已发送或发送失败
	 */
	private void send(int contentType, String text) {
		Chat chat = new Chat();
		// A random UUID is the row id. deliver sends the same id as the message id, and a resend
		// reuses it.
		chat.setId(UUID.randomUUID().toString());
		chat.setInOut(Chat.OUT);
		chat.setMyId(userId);
		chat.setChatterId(targetId);
		chat.setChatterName(targetName);
		// Text is wrapped in a Message.Body of the current version, so the row holds the
		// serialized body.
		chat.setContent(new Message.Body(Message.Body.VERSION, text, null).toString());
		chat.setContentType(contentType);
		chat.setMessageType(Chat.MESSAGE_TYPE_NORMAL);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setVersion(Message.Body.VERSION);
		chat.setDeliverStatus(Chat.SENDING);
		chat.setAppHandle(Chat.APPHANDLE_NO);
		chat.setReadType(Chat.READTYPE_NORMAL);
		chat.setBusinessTypeName("");
		chat.setLinkUrl("");
		// Saving before delivery keeps the message, marked as sending, even if the screen closes
		// before the reply arrives.
		saveChat(chat);
		saveConversation(chat);
		// The object is appended directly rather than reloaded, and deliver later updates this
		// same object.
		chats.add(chat);
		adapter.notifyDataSetChanged();
		scrollToBottom();
		deliver(chat);
	}

	private void deliver(final Chat chat) {
		User me = SeuMobileUtil.getCurrentUser();
		Message msg = new Message();
		msg.setId(chat.getId());
		msg.setFrom(userId);
		msg.setTo(targetId);
		// With no current user, an empty sender name is sent.
		msg.setFromName(me == null ? "" : me.getUserName());
		msg.setMessageType(chat.getMessageType());
		msg.setContentType(chat.getContentType());
		msg.setBusinessType(chat.getBusinessType());
		msg.setBusinessTypeName(chat.getBusinessTypeName());
		msg.setLinkUrl(chat.getLinkUrl());
		msg.setAppHandle(chat.getAppHandle());
		msg.setReadType(chat.getReadType());
		msg.setTimeStamp(chat.getTimeStamp());
		msg.setContent(chat.getContent());
		// 图片、语音的附件为上传后的地址
		if (chat.getContentType() == Chat.CONTENT_TYPE_PHOTO || chat.getContentType() == Chat.CONTENT_TYPE_SOUND) {
			msg.addAttachment(chat.getUrl());
		}
		// The handler is called from the XMPP side, so every change to the chat and the list is
		// moved to the UI thread.
		XMPPManager.getInstance().sendMessage(msg, new IQResponseHandler() {
			@Override
			public void doSuccess(final String body) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 服务器的回复：{"result":"1","messageId":...,"timeStamp":...}
						try {
							JSONObject obj = new JSONObject(body);
							if ("1".equals(obj.optString("result"))) {
								chat.setDeliverStatus(Chat.SENT);
								if (obj.has("timeStamp")) {
									// The server's time replaces the local send time, which can
									// change the row's position after loadLocal.
									chat.setTimeStamp(obj.getLong("timeStamp"));
								}
							} else {
								chat.setDeliverStatus(Chat.SEND_FAIL);
								Toast.makeText(getApplicationContext(), obj.optString("reason", "发送失败"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A reply that is not JSON counts as a failure.
							chat.setDeliverStatus(Chat.SEND_FAIL);
						}
						saveChat(chat);
						// 历史消息到来时列表已从本地库重读，chat可能不在列表中：按库重读
						loadLocal();
					}
				});
			}

			@Override
			public void doFailure(int code, String msg) {
				SeuLogUtil.error(TAG, "发送失败:" + code + " " + msg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chat.setDeliverStatus(Chat.SEND_FAIL);
						saveChat(chat);
						loadLocal();
					}
				});
			}
		});
	}

	private void saveChat(Chat chat) {
		try {
			dbHelper.getChatDao().createOrUpdate(chat);
		} catch (SQLException e) {
			SeuLogUtil.error(TAG, "保存消息失败", e);
		}
	}

	/** 发出的消息成为本会话的最后一条消息 */
	private void saveConversation(Chat chat) {
		try {
			// Finds the conversation by owner and peer. If none exists, a new one is created with
			// a random long id.
			Dao<Conversation, Long> convDao = dbHelper.getConversationDao();
			QueryBuilder<Conversation, Long> builder = convDao.queryBuilder();
			builder.where().eq("userId", userId).and().eq("targetId", targetId);
			Conversation conv = convDao.queryForFirst(builder.prepare());
			if (conv == null) {
				conv = new Conversation();
				conv.setId(RandomUtils.nextLong());
				conv.setUserId(userId);
				conv.setTargetId(targetId);
			}
			conv.setTargetName(targetName);
			String content;
			// Photos and voice use fixed labels as the preview text; text messages use the body's
			// plain text.
			if (chat.getContentType() == Chat.CONTENT_TYPE_PHOTO) {
				content = getResources().getString(R.string.chat_content_type_photo);
			} else if (chat.getContentType() == Chat.CONTENT_TYPE_SOUND) {
				content = getResources().getString(R.string.chat_content_type_sound);
			} else {
				content = new Message.Body(chat.getContent()).getText();
			}
			conv.setMsgContent(content);
			conv.setMsgTimeStamp(chat.getTimeStamp());
			conv.setTimeStamp(chat.getTimeStamp());
			conv.setUnReadCount(0);
			conv.setLastMessageId(chat.getId());
			convDao.createOrUpdate(conv);
		} catch (SQLException e) {
			SeuLogUtil.error(TAG, "保存会话失败", e);
		}
	}

	/** 收到的消息属于本会话时加入列表（消息已由MessageSaveUtil保存） */
	@Subscribe
	public void onReceiveChatMsg(final ReceiveChatMsgEvent event) {
		// Otto calls subscribers on the posting thread, which can be a background thread, so the
		// work moves to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Chat chat = event.chat;
				// Events for other conversations, or events without a saved chat, are ignored.
				if (chat == null || !userId.equals(chat.getMyId()) || !targetId.equals(chat.getChatterId())) {
					return;
				}
				// A message whose id is already listed replaces that entry instead of being added
				// twice.
				for (int i = 0; i < chats.size(); i++) {
					if (chats.get(i).getId().equals(chat.getId())) {
						chats.set(i, chat);
						adapter.notifyDataSetChanged();
						return;
					}
				}
				chats.add(chat);
				adapter.notifyDataSetChanged();
				scrollToBottom();
			}
		});
	}

	private void scrollToBottom() {
		// Selects the last chat row as header count plus size minus one, for example 1 + 20 - 1 =
		// 20. With no chats this selects the header at 0.
		listView.setSelection(listView.getHeaderViewsCount() + chats.size() - 1);
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, SettingManager.MsgPicActivity_ForResult);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可以选择图片的应用", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick with a content Uri is handled; a cancel or another request code
		// falls through.
		if (requestCode == SettingManager.MsgPicActivity_ForResult && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				String type = getContentResolver().getType(data.getData());
				// The resolver's MIME type is used when known, otherwise image/jpeg. Photos carry
				// an empty data value.
				upload(in, "photo.jpg", type == null ? "image/jpeg" : type, Chat.CONTENT_TYPE_PHOTO, "");
			} catch (IOException e) {
				Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 上传图片或语音文件，成功后发送内容为{"url":...,"data":...}的消息
	 */
	private void upload(InputStream in, String name, String mime, final int contentType, final String data) {
		RequestParams params = new RequestParams();
		// The client closes the input stream after sending it, so callers hand over the stream.
		params.setAutoCloseInputStreams(true);
		params.put("file", in, name, "file", mime);
		params.put("ownerId", userId);
		SeuHttpClient.getClient().post(Urls.Upload_Msg_Photo_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if ("1".equals(response.getString("result"))) {
							String id = response.getJSONObject("data").getString("id");
							// The uploaded file's id becomes a URL on the message-picture
							// endpoint, for voice as well as photos. send then posts it as a new
							// message.
							send(contentType, MessageSaveUtil.toContentJson(Urls.Msg_Pic_Url + "?id=" + id, data));
						} else {
							Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Press starts recording, moving switches the tip between send and cancel text, and release
	 * stops the recording, sending it only when needSend.
	 */
	private DialogContentView.VoiceListener voiceListener = new DialogContentView.VoiceListener() {

		@Override
		public void setDown(View v, MotionEvent e) {
			startRecording();
		}

		@Override
		public void setMove(View v, MotionEvent e, boolean needSend) {
			recordTip.setText(needSend ? R.string.msg_dialog_record_tip : R.string.msg_dialog_record_cancel);
		}

		@Override
		public void setUp(View v, MotionEvent e, boolean needSend) {
			stopRecording(needSend);
		}
	};

	/**
	 * 录音：16k单声道16位PCM写入缓存文件，直到stopRecording
	 */
	private void startRecording() {
		// Repeated presses during a recording are ignored, and any playback is stopped first.
		if (isRecording) {
			return;
		}
		stopPlaying();
		int bufferSize = AudioRecord.getMinBufferSize(LameActivity.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code for unsupported settings, so 4096 bytes
		// is used instead.
		if (bufferSize <= 0) {
			bufferSize = 4096;
		}
		final AudioRecord rec;
		try {
			rec = new AudioRecord(MediaRecorder.AudioSource.MIC, LameActivity.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			rec.startRecording();
		} catch (Exception e) {
			// A failure to construct or start the recorder returns before any state changes, so
			// isRecording stays false.
			SeuLogUtil.error(TAG, "录音失败", e);
			Toast.makeText(this, "无法录音", Toast.LENGTH_SHORT).show();
			return;
		}
		recorder = rec;
		isRecording = true;
		recordStart = System.currentTimeMillis();
		recordTip.setText(R.string.msg_dialog_record_tip);
		recordTip.setVisibility(View.VISIBLE);
		rawFile = new File(getCacheDir(), "voice.pcm");
		// Locals are captured so the thread keeps its own file and recorder after stopRecording
		// clears the fields.
		final File file = rawFile;
		// Each 16-bit sample is one short, so the byte size halved gives the sample count, for
		// example 4096 gives 2048.
		final short[] buffer = new short[bufferSize / 2];
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				OutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(file));
					// The identity comparison with the field ends the loop as soon as
					// stopRecording sets recorder to null.
					while (recorder == rec) {
						int n = rec.read(buffer, 0, buffer.length);
						// A negative read result is an error code, so nothing is written and the
						// loop reads again.
						for (int i = 0; i < n; i++) {
							// PCM 16位小端
							out.write(buffer[i] & 0xff);
							out.write((buffer[i] >> 8) & 0xff);
						}
					}
				} catch (IOException e) {
					SeuLogUtil.error(TAG, "录音写入失败", e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		});
		recordThread.start();
	}

	/**
	 * 结束录音；needSend时把录音编码为mp3，上传后发送，语音消息的data为秒数
	 */
	private void stopRecording(boolean needSend) {
		if (!isRecording) {
			return;
		}
		isRecording = false;
		recordTip.setVisibility(View.GONE);
		// Integer division truncates, for example 1999 ms gives 1 s and 999 ms gives 0 s, which is
		// too short to send.
		final long seconds = (System.currentTimeMillis() - recordStart) / 1000;
		final AudioRecord rec = recorder;
		final Thread thread = recordThread;
		final File raw = rawFile;
		// Clearing recorder ends the capture loop. Clearing the fields also lets a new recording
		// start while this one is still being finished.
		recorder = null;
		recordThread = null;
		final boolean send = needSend && seconds >= 1;
		if (needSend && !send) {
			Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
		}
		// Joining, stopping and encoding run off the main thread.
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits for the capture thread to leave its loop. The recorder is then not
					// released during a read, and the PCM file is closed before encoding.
					thread.join();
				} catch (InterruptedException e) {
				}
				rec.stop();
				rec.release();
				if (!send) {
					return;
				}
				final byte[] mp3;
				try {
					// LameActivity encodes the PCM file and the result is read from VOICE_FILE.
					// Any Throwable here is reported as an encoding failure.
					new LameActivity().init(raw.getAbsolutePath());
					mp3 = Files.readAllBytes(VOICE_FILE.toPath());
				} catch (Throwable e) {
					SeuLogUtil.error(TAG, "语音编码失败", e);
					AsyncUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "语音编码失败", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				AsyncUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// The duration in seconds becomes the data value of the voice message.
						upload(new ByteArrayInputStream(mp3), "voice.mp3", "audio/mpeg", Chat.CONTENT_TYPE_SOUND,
								String.valueOf(seconds));
					}
				});
			}
		});
	}

	private void play(Chat chat) {
		// Tapping the row that is already playing stops it instead of restarting it.
		if (playingChat == chat) {
			stopPlaying();
			return;
		}
		stopPlaying();
		player = new MediaPlayer();
		try {
			player.setDataSource(chat.getUrl());
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			// Preparation is asynchronous so the UI thread is not blocked; playback starts in
			// onPrepared.
			player.prepareAsync();
			// playingChat and the flag are set only when setup did not throw.
			playingChat = chat;
			chat.setPlaying(true);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			SeuLogUtil.error(TAG, "播放失败", e);
			Toast.makeText(this, "无法播放", Toast.LENGTH_SHORT).show();
			stopPlaying();
		}
	}

	private void stopPlaying() {
		// Both steps are skipped when nothing is playing, so callers need no checks of their own.
		if (player != null) {
			player.release();
			player = null;
		}
		if (playingChat != null) {
			playingChat.setPlaying(false);
			playingChat = null;
			adapter.notifyDataSetChanged();
		}
	}

	private Chat chatAt(int position) {
		// Converts a list position to a chats index by removing the header. With one header, the
		// header itself (position 0) gives -1 and therefore null.
		int index = position - listView.getHeaderViewsCount();
		return index >= 0 && index < chats.size() ? chats.get(index) : null;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Chat chat = chatAt(position);
			if (chat == null) {
				return;
			}
			// A failed outgoing message is resent with the same object and id. Otherwise a tap
			// plays voice or opens a photo, and a text row does nothing.
			if (chat.getInOut() == Chat.OUT && chat.getDeliverStatus() == Chat.SEND_FAIL) {
				// 重发
				chat.setDeliverStatus(Chat.SENDING);
				saveChat(chat);
				adapter.notifyDataSetChanged();
				deliver(chat);
			} else if (chat.getContentType() == Chat.CONTENT_TYPE_SOUND) {
				play(chat);
			} else if (chat.getContentType() == Chat.CONTENT_TYPE_PHOTO) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(chat.getUrl()), "image/*"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(DialogNewActivity.this, "没有可以查看图片的应用", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final Chat chat = chatAt(position);
			if (chat == null) {
				return false;
			}
			new AlertDialog.Builder(DialogNewActivity.this).setMessage("删除这条消息？")
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeChat(chat);
						}
					}).setNegativeButton("取消", null).show();
			// Returning true consumes the long press, so no click follows.
			return true;
		}
	};

	/** 删除消息：没有发出去的只删本地，其余先在服务器删除 */
	private void removeChat(final Chat chat) {
		if (chat.getInOut() == Chat.OUT && chat.getDeliverStatus() != Chat.SENT) {
			removeLocal(chat);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("messageId", chat.getId());
		params.put("ownerId", userId);
		SeuHttpClient.getClient().post(Urls.Delete_Chat_Message_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					// The local row is removed only after the server confirms. Otherwise the
					// reason is shown and the row stays.
					if ("1".equals(response.optString("result"))) {
						removeLocal(chat);
					} else {
						Toast.makeText(getApplicationContext(), response.optString("reason"), Toast.LENGTH_SHORT).show();
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void removeLocal(Chat chat) {
		try {
			dbHelper.getChatDao().deleteById(chat.getId());
		} catch (SQLException e) {
			SeuLogUtil.error(TAG, "删除消息失败", e);
		}
		// Removes the same object from the list. A failed database delete is only logged, and the
		// row still leaves the screen.
		chats.remove(chat);
		adapter.notifyDataSetChanged();
	}

	private class ChatAdapter extends BaseAdapter {
		/**
		 * One formatter per adapter; getView and all formatting run on the UI thread.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");

		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled rows matched to their layout. Incoming rows use
			// item_dialog_chat_in and outgoing rows use item_dialog_chat_out, so a recycled
			// convertView always has the right layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return chats.get(position).getInOut() == Chat.OUT ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Chat chat = chats.get(position);
			boolean out = chat.getInOut() == Chat.OUT;
			if (convertView == null) {
				convertView = LayoutInflater.from(DialogNewActivity.this).inflate(
						out ? R.layout.item_dialog_chat_out : R.layout.item_dialog_chat_in, parent, false);
			}
			TextView timeView = (TextView) convertView.findViewById(R.id.chat_time);
			ImageView headView = (ImageView) convertView.findViewById(R.id.chat_head);
			TextView titleView = (TextView) convertView.findViewById(R.id.chat_title);
			TextView textView = (TextView) convertView.findViewById(R.id.chat_text);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.chat_image);
			TextView statusView = (TextView) convertView.findViewById(R.id.chat_status);

			// 与上一条相隔5分钟以上才显示时间
			boolean showTime = position == 0 || chat.getTimeStamp() - chats.get(position - 1).getTimeStamp() > 5 * 60 * 1000;
			// For example, messages at 10:00 and 10:04 share one time label, and one at 10:06 gets
			// its own. The first row always shows a time.
			timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
			timeView.setText(format.format(new Date(chat.getTimeStamp())));

			// Outgoing rows show the logged-in user's head, box rows show the box icon by its
			// number, and other incoming rows show the peer head looked up in onCreate.
			if (out) {
				User me = SeuMobileUtil.getCurrentUser();
				if (me != null) {
					ShowHeadUtil.getInstance(DialogNewActivity.this).showListHead(me.getId(), me.isActivated(),
							me.isHasPhoto(), me.getSex(), headView);
				}
			} else if (isBox) {
				ImageLoader.getInstance().displayImage(Urls.Msg_Box_Icon_URL + targetId.substring(2), headView);
			} else {
				ShowHeadUtil.getInstance(DialogNewActivity.this).showListHead(targetHead, headView, targetUserId());
			}

			String title = chat.getBusinessTypeName();
			// Business titles appear only in box chats, and only when non-empty.
			titleView.setVisibility(isBox && title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
			titleView.setText(title);

			if (chat.getContentType() == Chat.CONTENT_TYPE_PHOTO) {
				textView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(chat.getUrl(), imageView);
			} else {
				imageView.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				if (chat.getContentType() == Chat.CONTENT_TYPE_SOUND) {
					// Voice rows show the length followed by a play or playing label, chosen by
					// the flag that play sets.
					textView.setText(chat.getLength() + " "
							+ getResources().getString(chat.isPlaying() ? R.string.msg_dialog_voice_playing
									: R.string.msg_dialog_voice_play));
				} else {
					textView.setText(parser.replace(new Message.Body(chat.getContent()).getText()));
				}
			}

			// statusView may be absent from a layout, and the null check lets such rows skip the
			// delivery status.
			if (statusView != null) {
				if (chat.getDeliverStatus() == Chat.SENDING) {
					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.msg_dialog_sending);
				} else if (chat.getDeliverStatus() == Chat.SEND_FAIL) {
					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.msg_dialog_send_fail);
				} else {
					statusView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
}
