/*
 * Shows a person's detail fields as rows of label, value, permission icon and arrow, and sets each
 * row's tap behaviour by field type. getView reuses rows through a ViewHolder. On every bind it
 * resets the arrow visibility and click handler, since a recycled row may have held any type
 * before. Phone rows open CallMsgPopupWindow, email rows open a mail chooser, and editable rows
 * leave the tap to the list. Non-editable items need a non-null type, because it is compared with
 * equals.
 */
package com.minonix.iportal.my;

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

import com.minonix.iportal.app.contact.CallMsgPopupWindow;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

//自定义基础Adapter
public class UsreDetailAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<ContactSomeOneItem> list;

    public UsreDetailAdapter(Context ctx, ArrayList<ContactSomeOneItem> list) {
        this.ctx = ctx;
        this.list = list;
        inflater = LayoutInflater.from(ctx);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they shift if items are inserted or reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_my_userdetail_phone, null);
            holder = new ViewHolder();
            holder.contentView = (TextView) view.findViewById(R.id.phone_content_text);
            holder.nameView = (TextView) view.findViewById(R.id.phone_name_text);
            holder.iconView = (ImageView) view.findViewById(R.id.phone_edit_icon_img);
            holder.arrowView = (ImageView) view.findViewById(R.id.cotact_arrow);
            // Fixes the label width at four characters' worth of text size. The cast applies to
            // textSize + 1 before multiplying, so 42.0 px gives 43 * 4 = 172 px. It is set only on
            // inflation because recycled rows keep their layout params.
            holder.nameView.setLayoutParams(new LinearLayout.LayoutParams((int) (holder.nameView.getTextSize() + 1) * 4,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.contentView.setText(item.getContent());
        holder.nameView.setText(item.getName());
        // Icon by permission list: null, empty, or a single "p" entry shows totally_close. A
        // single "a" entry shows totally_open. Any other list, such as ["p", "a"] or one entry
        // with another id, shows some_open.
        if (item.getPermission() == null || item.getPermission().size() == 0) {
            holder.iconView.setImageResource(R.drawable.totally_close);
        } else {
            if (item.getPermission().size() == 1 && "p".equals(item.getPermission().get(0).getId())) {
                holder.iconView.setImageResource(R.drawable.totally_close);
            } else if (item.getPermission().size() == 1 && "a".equals(item.getPermission().get(0).getId())) {
                holder.iconView.setImageResource(R.drawable.totally_open);
            } else {
                holder.iconView.setImageResource(R.drawable.some_open);
            }
        }
        // Editable rows only show the arrow; a recycled row's call or mail handler is dropped, so
        // the tap reaches the list's edit listener.
        if (item.isCanEdit()) {
            holder.arrowView.setVisibility(View.VISIBLE);
            view.setOnClickListener(null);
            view.setClickable(false);
        } else if (item.getType().equals("联系方式")
                && item.getContent() != null && !"".equals(item.getContent())) {
            holder.arrowView.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNum = item.getContent();
                    Intent intent = new Intent(ctx,CallMsgPopupWindow.class);
                    // On a tablet, or with a blank number, the tap does nothing: the intent is
                    // built but never started.
                    if (!(SeuUtil.isTablet(ctx) || phoneNum == null || "".equals(phoneNum.trim()))){
                        String type = item.getName();
                        boolean isManyNumber = false;
                        //判断是否有多个号码，弹出更多选项
                        Pattern pattern = Pattern.compile("(\\,)|(\\|)|(\\，)");
                        String []tmp = pattern.split(phoneNum);
                        if (tmp.length > 1){ //有多个号码
                            isManyNumber = true;
                        }
                        intent.putExtra("isManyNumber",isManyNumber);
                        boolean isMobile;
                        // Extra fields count as mobile when their name is "手机". Other fields count
                        // as mobile when their id is "mobilePhone" in any letter case. A mobile
                        // gets type "callMsg" and any other number gets "call".
                        if (item.isExtra()){
                            if (type != null && type.equals("手机"))
                                isMobile = true;
                            else
                                isMobile = false;
                        }
                        else {
                            if ("mobilePhone".equalsIgnoreCase(item.getId()))
                                isMobile = true;
                            else
                                isMobile = false;
                        }
                        if (isMobile){
                            intent.putExtra("type", "callMsg");
                            intent.putExtra("phoneNum", phoneNum.trim());
                            ctx.startActivity(intent);
                        } else{
                            intent.putExtra("type", "call");
                            intent.putExtra("phoneNum", phoneNum.trim());
                            ctx.startActivity(intent);
                        }
                    }
                }
            });
        } else if (item.getType().equals("邮箱") && item.getContent() != null && !"".equals(item.getContent()) ) {
            holder.arrowView.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("mailto:" + item.getContent().trim());
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    // If no installed app handles the mailto URI, the user gets a toast instead of
                    // a chooser.
                    if (it.resolveActivity(ctx.getPackageManager()) != null) {
                        ctx.startActivity(Intent.createChooser(it, "Choose Email Client"));
                    } else {
                        Toast.makeText(ctx, "请先安装邮件客户端", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            // INVISIBLE rather than GONE keeps the arrow's space, so values stay aligned with the
            // rows that show it.
            holder.arrowView.setVisibility(View.INVISIBLE);
            // The empty listener makes the row clickable, so the row consumes the tap and the
            // list's item click listener is not called for it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return view;
    }

    /**
     * Caches a row's views so binding a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView contentView;
        TextView nameView;
        ImageView iconView;
        ImageView arrowView;
    }

}
