/*
 * Builds a chat input bar with a text field, a press-to-talk voice label, a paged smiley panel and
 * a more button, and switches it among keyboard, smiley panel and voice modes. Clicks and focus on
 * the text field, the smiley icon and the voice/send button show or hide the pager and its
 * indicator, flip the isEmotion and isVoice flags, and report the new mode through
 * OnPanelModeChange. The voice/send button swaps its click handler as text appears or empties, so
 * the same button either toggles voice mode or hands the text to SendListerner. Pressing the voice
 * label drives VoiceListener through down, move and up calls, with a forced end after sixty
 * seconds. Picking a smiley inserts its text from the smiles string array and re-renders the field
 * through SmileyParser.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DialogContentView extends LinearLayout {

	private ImageView imEmotion;

	private EditText dialogContent;

	private TextView dialogVoice;

	private ImageView voiceSend, moreView;

	private Context context;

	private LayoutInflater mInflater;

	public ViewPager mPager;

	private CirclePageIndicator cpIndicator;

	private MyPageAdapter mAdapter;

	private List<View> viewPages;

	/**
	 * Filled by initData with 100 maps, each holding a decoded "icon" Bitmap and its index as
	 * "textItem"; the pager slices this list into pages of 20.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	// 面板模式
	public static final int MODE_KEYBOARD_HIDE = 0;
	public static final int MODE_KEYBOARD_OPEN = 1;
	public static final int MODE_EMOTION_OPEN = 2;

	// 监听器，接口
	private OnPanelModeChange onPanelListener;
	/**
	 * The more, send and voice handlers call their listener without a null check, so each of these
	 * must be set before its control is used; only onPanelListener is checked.
	 */
	private SendListerner sendListener;
	private MoreListerner moreListener;
	private VoiceListener voiceListener;

	/**
	 * isEmotion is true while the smiley panel is shown, isVoice while the voice label replaces
	 * the text field, and needSend is false while a voice press has slid up past the cancel
	 * threshold.
	 */
	private boolean isEmotion = false; // 表情面板被打开的标志
	private boolean isVoice = false;
	private boolean needSend = true;

	private SmileyParser parser;

	public DialogContentView(Context context) {
		this(context, null);
		this.context = context;
	}

	public DialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true puts the layout inside this LinearLayout, so the
		// findViewById calls in initView and below can find the pager, indicator and controls.
		View view = mInflater.inflate(R.layout.dialog_content_view, this, true);
		// initData must fill items before initView sets the adapter, because the pager builds its
		// pages later from items.
		initData();
		initView();
		imEmotion = (ImageView) view.findViewById(R.id.dialog_emotion_icon);
		dialogContent = (EditText) view.findViewById(R.id.dialog_content);
		dialogVoice = (TextView) view.findViewById(R.id.dialog_voice_btn);
		voiceSend = (ImageView) view.findViewById(R.id.dialog_voice_send);
		moreView = (ImageView) view.findViewById(R.id.dialog_more_icon);

		dialogContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the text field while the smiley panel is up closes the panel, opens the
				// keyboard and reports MODE_KEYBOARD_OPEN; with the panel closed the tap does
				// nothing extra.
				if (mPager.getVisibility() == View.VISIBLE) {
					SoftInputUtil.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					if (null != onPanelListener) // 响应键盘被打开的监听器
						onPanelListener.onPanelModeChange(MODE_KEYBOARD_OPEN);
					isEmotion = false;
				}
			}
		});

		dialogContent.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same switch as the click handler, taken when focus reaches the field some other
				// way.
				if (hasFocus && mPager.getVisibility() == View.VISIBLE) {
					SoftInputUtil.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					if (null != onPanelListener) // 响应键盘被打开的监听器 
						onPanelListener.onPanelModeChange(MODE_KEYBOARD_OPEN);
					isEmotion = false;
				}
			}
		});

		// emotion
		imEmotion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while DialogNewActivity reports a recording in progress.
				if (DialogNewActivity.isRecording) {
					return;
				}
				if (!isEmotion) {
					// Opening the panel from voice mode first brings the text field back so the
					// smiley has somewhere to go.
					if (isVoice) {
						dialogVoice.setVisibility(GONE);
						dialogContent.setVisibility(VISIBLE);
						voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
						dialogContent.requestFocus();
						isVoice = false;
					}
					SoftInputUtil.hideSoftInput(imEmotion);
					// The panel is shown 200 ms later by emotionPanelRunnable, after hideSoftInput
					// has already been called.
					new Handler().postDelayed(emotionPanelRunnable, 200);
				} else {
					dialogContent.requestFocus();
					SoftInputUtil.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					if (null != onPanelListener) // 响应键盘被打开的监听器 
						onPanelListener.onPanelModeChange(MODE_KEYBOARD_OPEN);
				}

				// Flipped after either branch, so closing the panel leaves isEmotion false.
				isEmotion = !isEmotion;
			}
		});

		//voice
		voiceSend.setOnClickListener(_voiceListener);

		dialogContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text turns the button into the voice toggle; any text turns it into send,
				// so clearing the field after a send switches it back.
				if (dialogContent.getText() == null
						|| dialogContent.getText().toString().equals("")) {
					voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
					voiceSend.setOnClickListener(_voiceListener);
				} else {
					voiceSend.setImageResource(R.drawable.send_comment_detail);
					voiceSend.setOnClickListener(_sendListener);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		moreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SoftInputUtil.hideSoftInput(imEmotion);
				moreListener.moreClick();
			}
		});

		dialogVoice.setOnTouchListener(new OnTouchListener() {

			// cancelled becomes true once the sixty-second timeout has ended the recording, which
			// makes later move and up events do nothing.
			boolean cancelled;
			Timer timer;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				int action = e.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					cancelled = false;
					needSend = true;
					oldX = e.getX();
					oldY = e.getY();
					voiceListener.setDown(v, e);
					dialogVoice.setText("松开发送");
					timer = new Timer();
					// TimerTask runs on the Timer's own thread, so the timeout posts its work to
					// the main thread before touching the views or the listener.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							AsyncUtil.runOnMainThread(new Runnable() {
								public void run() {
									if (!cancelled) {
										voiceListener.setUp(null, null, needSend);
										dialogVoice.setText("按住说话");
										cancelled = true;
									}
								}
							});
						}
					}, 60000);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					// Once the timeout has already finished the recording, lifting the finger does
					// nothing. A touch the system cancels ends the recording unsent.
					if (!cancelled) {
						timer.cancel();
						voiceListener.setUp(v, e, needSend && action == MotionEvent.ACTION_UP);
						dialogVoice.setText("按住说话");
					}

				} else if (action == MotionEvent.ACTION_MOVE) {
					if (cancelled) {
						return true;
					}
					newX = e.getX();
					newY = e.getY();
					// The finger must move up more than 150 pixels from the down point to cancel;
					// for example a press at y 400 moved to y 230 gives 170, so needSend becomes
					// false, while y 260 gives 140 and keeps it true.
					if (oldY - newY > 150) {
						dialogVoice.setText("松开手指，取消发送");
						needSend = false;
					} else {
						dialogVoice.setText("松开发送");
						needSend = true;
					}
					// Called on every move, reporting whether the release would currently send.
					voiceListener.setMove(v, e, needSend);
				}
				return true;
			}
		});

		parser = new SmileyParser(context);

	}

	/**
	 * Closes the smiley panel and resets the icon and flag without changing the keyboard or
	 * notifying onPanelListener.
	 */
	public void hideInputSoft() {
		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);
		isEmotion = false;
	}

	private void initData() {
		// Looks up drawables smiley_0 to smiley_99 by name in the package given by
		// SeuUtil.SUDY_TAG; the index becomes each item's textItem.
		for (int position = 0; position < 100; position++) {
			Map<String, Object> item = new HashMap<String, Object>();

			int sid = getResources().getIdentifier("smiley_" + position,
					"drawable", SeuUtil.SUDY_TAG);
			Bitmap bt = BitmapFactory.decodeResource(getResources(), sid);
			item.put("icon", bt);
			item.put("textItem", String.valueOf(position));
			items.add(item);
		}
	}

	private void initView() {
		viewPages = new ArrayList<View>();
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Five pages of 20 cover the 100 smileys.
		int imagePage = 5;
		for (int i = 0; i < imagePage; i++) {
			viewPages.add(mInflater.inflate(R.layout.item_view_pager_app, null));
		}
		// The adapter uses these views only for its count; instantiateItem inflates a fresh grid
		// for each page.
		mAdapter = new MyPageAdapter(viewPages);
		mPager = (ViewPager) findViewById(R.id.dialog_imageview_pager_apps);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		cpIndicator = (CirclePageIndicator) findViewById(R.id.dialog_imageview_indicator_apps);
		cpIndicator.setViewPager(mPager);
	}

	private class MyPageAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyPageAdapter(List<View> views) {
			this.mListViews = views;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches because instantiateItem returns the very grid it adds to the pager.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			List<Map<String, Object>> pageitems = new ArrayList<Map<String, Object>>();
			// Page position p takes items p*20 up to p*20+19; for example page 3 takes items 60 to
			// 79, and the bound on items.size() stops a short last page.
			for (int i = position * 20; i < (position * 20) + 20
					&& i < items.size(); i++) {
				Map<String, Object> hash = items.get(i);
				pageitems.add(hash);
			}
			// A Delete cell is appended after the smileys, so on a full page it sits at grid
			// position 20.
			Map<String, Object> item = new HashMap<String, Object>();
			int sid = getResources().getIdentifier("del_btn_nor", "drawable",
					SeuUtil.SUDY_TAG);
			Bitmap bt = BitmapFactory.decodeResource(getResources(), sid);
			item.put("icon", bt);
			item.put("textItem", "Delete");
			pageitems.add(item);

			GridView emotionGrid = null;

			emotionGrid = (GridView) mInflater.inflate(
					R.layout.item_view_pager_app, null).findViewById(
					R.id.article_create_emotion);

			SimpleAdapter sadapter = new SimpleAdapter(getContext(),
					pageitems, R.layout.item_app_emotion, new String[] { "icon" },
					new int[] { R.id.item_app_emotion_image });

			// SimpleAdapter's own binding does not take Bitmap values, so this binder sets each
			// Bitmap itself and returns true to mark every view as handled.
			sadapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					if (view instanceof ImageView) {
						ImageView iv = (ImageView) view;
						iv.setImageBitmap((Bitmap) data);
					}
					return true;
				}
			});

			emotionGrid.setAdapter(sadapter);
			final int currentPage = position;
			emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Maps the grid cell back to the smiles array; for example page 2, cell 7
					// gives index 47.
					int arrayIndex = currentPage * 20 + position;
					// Cell 20 is the Delete cell; any other cell inserts a smiley.
					if (position != 20) {
						int start = dialogContent.getSelectionStart();
						String iconStr = getResources().getStringArray(
								R.array.smiles)[arrayIndex].toString();
						dialogContent.getText().insert(start, iconStr);
						// The text is replaced with the parsed version, so the cursor is set again
						// to just after the inserted smiley.
						dialogContent.setText(parser.replace(dialogContent
								.getText().toString()));
						dialogContent.setSelection(start + iconStr.length());
					} else {
						int start = dialogContent.getSelectionStart();
						String content = dialogContent.getText().toString();
						if (content != null && content.length() > 0) {
							String subStrOne = content.substring(0, start);
							// Deleting with the cursor at the start of the text changes nothing.
							if (subStrOne != null && subStrOne.length() > 0) {
								String subStrTwo = content.substring(start,
										content.length());
								String[] arrays = getResources()
										.getStringArray(R.array.smiles);
								// Removes one character unless the text before the cursor ends
								// with a smiley string, in which case that whole string goes.
								int lastLength = 1;
								// Every entry is checked, so when several match the last one in
								// array order sets lastLength.
								for (String array : arrays) {
									if (subStrOne.endsWith(array)) {
										lastLength = array.length();
									}
								}
								subStrOne = subStrOne.substring(0,
										subStrOne.length() - lastLength);
								content = subStrOne + subStrTwo;
								// The cursor moves back by the removed length; for example a
								// cursor at 10 after a 4-character smiley ends at 6.
								start = start - lastLength;
								dialogContent.setText(parser.replace(content));
								dialogContent.setSelection(start);
							}
						}
					}
				}
			});
			((ViewPager) container).addView(emotionGrid, 0);
			// The returned grid is the key isViewFromObject and destroyItem receive.
			return emotionGrid;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// the grid instantiateItem added and returned
			((ViewPager) container).removeView((View) object);
		}
	}

	// 定义面板模式变化的接口
	public interface OnPanelModeChange {
		// 响应键盘或者表情接口
		void onPanelModeChange(int currentPanel);
	}

	public interface SendListerner {
		void sendClick(String content);
	}

	public interface MoreListerner {
		void moreClick();
	}

	public interface VoiceListener {
		void setDown(View v, MotionEvent e);

		void setMove(View v, MotionEvent e, boolean hide);

		void setUp(View v, MotionEvent e, boolean needSend);
	}

	// 显示表情面板的任务
	Runnable emotionPanelRunnable = new Runnable() {
		@Override
		public void run() {
			// Shows the panel and reports MODE_KEYBOARD_HIDE, since the keyboard was hidden before
			// this ran.
			imEmotion.setImageResource(R.drawable.text_icon_dialog_msg);
			mPager.setVisibility(View.VISIBLE);
			cpIndicator.setVisibility(View.VISIBLE);
			if (null != onPanelListener)
				onPanelListener.onPanelModeChange(MODE_KEYBOARD_HIDE);
		}
	};

	OnClickListener _sendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The 500-character limit is checked on the trimmed text, but the untrimmed text is
			// what gets sent.
			if (dialogContent.getText().toString().trim().length() > 500) {
				Toast.makeText(context, "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
			} else {
				sendListener.sendClick(dialogContent.getText().toString());
				// Clearing the field fires the TextWatcher, which switches the button back to the
				// voice toggle.
				dialogContent.setText("");
			}
		}
	};

	OnClickListener _voiceListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Mode changes are ignored while a recording is in progress.
			if (!DialogNewActivity.isRecording) {
				if (isVoice) {
					dialogVoice.setVisibility(GONE);
					dialogContent.setVisibility(VISIBLE);
					voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
					dialogContent.requestFocus();
					SoftInputUtil.openSoftInput(dialogContent);

				} else {
					// Entering voice mode closes an open smiley panel and reports
					// MODE_KEYBOARD_OPEN, though the keyboard is hidden next.
					if (isEmotion) {
						imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
						mPager.setVisibility(View.GONE);
						cpIndicator.setVisibility(View.GONE);
						if (null != onPanelListener)
							onPanelListener.onPanelModeChange(MODE_KEYBOARD_OPEN);
					}
					SoftInputUtil.hideSoftInput(imEmotion);
					dialogVoice.setVisibility(VISIBLE);
					dialogContent.setVisibility(GONE);
					voiceSend.setImageResource(R.drawable.text_icon_dialog_msg);
				}
				// Flipped only when a switch actually happened, so isVoice tracks which control is
				// visible.
				isVoice = !isVoice;
			}
		}
	};

	public void setOnPanelModeChangeListener(
			OnPanelModeChange onPanelListener) {
		this.onPanelListener = onPanelListener;
	}

	public void setSendListerner(SendListerner sendListener) {
		this.sendListener = sendListener;
	}

	public void setMoreListerner(MoreListerner moreListener) {
		this.moreListener = moreListener;
	}

	public void setVoiceListener(VoiceListener voiceListener) {
		this.voiceListener = voiceListener;
	}

	float oldX = 0;
	/**
	 * Set from the touch events of the voice label; only oldY and newY feed the cancel check.
	 */
	float oldY = 0;
	float newX = 0;
	float newY = 0;

	/***
	 * 获取input对象
	 */
	public EditText getEditText() {
		// Exposes the text field itself, so callers can read or edit the message directly.
		return dialogContent;
	}
}
