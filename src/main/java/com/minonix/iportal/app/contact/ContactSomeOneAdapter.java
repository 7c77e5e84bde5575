/*
 * Turns a list of labelled detail items into rows and attaches the click action that suits each
 * item's type. getView reuses recycled rows through ViewHolder. It resets the arrow and the click
 * listener every time, because a recycled row may still carry another item's action. Phone rows
 * start CallMsgPopupWindow with the number string and flags, and email rows go through an
 * email-client chooser.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 名片页的电话、邮箱、即时通讯行：标签加内容。电话行点开拨号/短信窗口，邮箱行打开邮件客户端。
 */
public class ContactSomeOneAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<ContactSomeOneItem> list;

	public ContactSomeOneAdapter(Context ctx, ArrayList<ContactSomeOneItem> list) {
		this.ctx = ctx;
		this.list = list;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_my_userdetail_phone, null);
			holder = new ViewHolder();
			holder.contentView = (TextView) view.findViewById(R.id.phone_content_text);
			holder.nameView = (TextView) view.findViewById(R.id.phone_name_text);
			holder.iconView = (ImageView) view.findViewById(R.id.phone_edit_icon_img);
			holder.arrowView = (ImageView) view.findViewById(R.id.cotact_arrow);
			// The label is about four characters wide; the cast applies to textSize + 1 before the
			// multiplication, so a text size of 42.0 gives 43 × 4 = 172 pixels.
			holder.nameView.setLayoutParams(new LinearLayout.LayoutParams((int) (holder.nameView.getTextSize() + 1) * 4,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The edit icon is hidden on every row.
			holder.iconView.setVisibility(View.GONE);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.contentView.setText(item.getContent());
		holder.nameView.setText(item.getName());

		final String content = item.getContent();
		// Only non-blank contents get an action. The arrow is set back to visible because a
		// recycled view may have hidden it for an earlier item.
		if ("联系方式".equals(item.getType()) && content != null && !"".equals(content.trim())) {
			holder.arrowView.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On tablets a tap on a phone row does nothing.
					if (SeuUtil.isTablet(ctx)) {
						return;
					}
					Intent intent = new Intent(ctx, CallMsgPopupWindow.class);
					// 多个号码以 , | ， 分隔
					String[] tmp = Pattern.compile("(\\,)|(\\|)|(\\，)").split(content);
					// Trailing separators add no pieces: "123," splits to one piece and counts as
					// a single number, while "123|456" counts as two.
					intent.putExtra("isManyNumber", tmp.length > 1);
					boolean isMobile;
					// Extra items are recognised as mobile by their label and others by the id
					// mobilePhone in any case; only mobile numbers offer SMS.
					if (item.isExtra()) {
						isMobile = "手机".equals(item.getName());
					} else {
						isMobile = "mobilePhone".equalsIgnoreCase(item.getId());
					}
					intent.putExtra("type", isMobile ? "callMsg" : "call");
					intent.putExtra("phoneNum", content.trim());
					ctx.startActivity(intent);
				}
			});
		} else if ("邮箱".equals(item.getType()) && content != null && !"".equals(content.trim())) {
			holder.arrowView.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + content.trim()));
					if (it.resolveActivity(ctx.getPackageManager()) != null) {
						ctx.startActivity(Intent.createChooser(it, "Choose Email Client"));
					} else {
						Toast.makeText(ctx, "请先安装邮件客户端", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			// Clearing the listener and clickability undoes what a recycled row may still carry.
			// INVISIBLE keeps the arrow's space, so contents stay aligned across rows.
			holder.arrowView.setVisibility(View.INVISIBLE);
			view.setOnClickListener(null);
			view.setClickable(false);
		}
		return view;
	}

	private class ViewHolder {
		TextView contentView;
		TextView nameView;
		ImageView iconView;
		ImageView arrowView;
	}
}
