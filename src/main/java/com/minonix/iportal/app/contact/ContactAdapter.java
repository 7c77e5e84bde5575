/*
 * Backs a contact list in which rows are either departments (a title only) or people (avatar, name
 * and a mode-dependent action). The mode comes from ContactActivity.fromType: 0 shows a message
 * button that opens a chat, and any other value shows "add" or "added" marks for general contacts.
 * Whether a person counts as added is decided by scanning idsNames, a JSON array string of objects
 * with an "id" field. Tapping "add" posts to the favorite-contacts URL; on success the returned
 * array replaces idsNames, is cached in SharedPreferences, and the list is redrawn so the mark
 * flips.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context ctx;
    private List<ContactItem> list;
    private DisplayImageOptions options;
    /**
     * Id of the signed-in user as given by the caller; it hides the message button on the user's
     * own row, forms the sender address of a chat, and suffixes the SharedPreferences cache key.
     */
    private long myId = 0l;

    public ContactAdapter(Context context, List<ContactItem> list,
                          DisplayImageOptions options, String idsnames,long myId) {
        this.ctx = context;
        // The list is kept by reference, so edits the caller makes to it show up after
        // notifyDataSetChanged.
        this.list = list;
        mInflater = LayoutInflater.from(ctx);
        // Initial general-contact JSON, read by every bind of a person row in add/added mode.
        this.idsNames = idsnames;
        this.options = options;
        this.myId = myId;
    }

    /**
     * 添加通用联系人到网络
     */
    private void addGeneralContactToNet(final ContactItem contactItem) {
        RequestParams params = new RequestParams();
        // The server is told to add the tapped item's user id; the request needs a login session.
        params.put("act", "add");
        params.put("userId", contactItem.getId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // Rebinds the rows on failure, so the add button stays visible and can be
                        // tapped again.
                        notifyDataSetChanged();
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        String info = null;
                        if (response != null) {
                            try {
                                // Only a "result" of "1" counts as success; any other value shows
                                // the server's "reason" text instead.
                                if (response.getString("result").equals("1")) {
                                    // 成功添加通用联系人，缓存起来
                                    JSONArray idsNamesarray = response
                                            .getJSONArray("data");
                                    // 添加到SharedPreferences
                                    SeuMobileUtil
                                            .putStringFromSharedPreferences(
                                                    ctx,
                                                    "general_contact"
                                                            + myId,
                                                    idsNamesarray.toString());
                                    info = "添加成功";
                                    // setIds must run before notifyDataSetChanged so the rebind
                                    // scans the new array and marks the contact as added.
                                    setIds(idsNamesarray.toString());
                                    notifyDataSetChanged();
                                } else {
                                    info = response.getString("reason");
                                    SeuLogUtil.error(
                                            ContactActivity.class.getName(),
                                            info);
                                }
                            } catch (JSONException e) {
                                info = "解析json数据失败";
                                SeuLogUtil.error(
                                        ContactActivity.class.getName(), info);
                            }
                            // A toast appears for every non-null response, whether it succeeded,
                            // was refused or failed to parse.
                            Toast.makeText(ctx, info, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        super.onSuccess(statusCode, headers, response);
                    }
                });
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Departments are view type 1 and people type 0, matching the two layouts inflated in
        // getView.
        return list.get(position).isDept() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list recycle a row only into a position of the same type, so the
        // Holder taken from a recycled view always fits the layout being bound.
        return 2;
    }

    @Override
    public Object getItem(int position) {

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Row ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        final ContactItem item = (ContactItem) getItem(position);
        if (!item.isDept()) {
            if (convertView != null) {
                // The recycled view already carries its Holder, because every bind path ends with
                // setTag.
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();

                convertView = mInflater.inflate(
                        R.layout.item_app_user_conncat, parent, false);
                holder.headView = (ImageView) convertView
                        .findViewById(R.id.img_user_conncat);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.txt_user_conncat);
                holder.addView = (TextView) convertView
                        .findViewById(R.id.txt_user_conncat_add);
                holder.addedView = (TextView) convertView
                        .findViewById(R.id.txt_user_conncat_added);
                holder.msgView = (ImageView) convertView
                        .findViewById(R.id.item_contact_msg);
            }

            if (item != null) {
                ShowHeadUtil.getInstance(ctx).showContactListHead(
                        item.convert2User(), holder.headView);
            }
            holder.titleView.setText(item.getName());
            // Only one of the two branches runs per bind, and each sets the visibility of every
            // view it uses, so state left over from a recycled row is overwritten.
            if (ContactActivity.fromType == 0) {// 通讯录
                holder.addView.setVisibility(View.GONE);
                holder.addedView.setVisibility(View.GONE);
                holder.msgView.setVisibility(View.VISIBLE);
                // The user's own row gets INVISIBLE rather than GONE, so the button still takes up
                // its space and the row layout stays aligned.
                if (myId == item.getId()){
                    holder.msgView.setVisibility(View.INVISIBLE);
                }else {
                    holder.msgView.setVisibility(View.VISIBLE);
                    // The listener is attached on each bind because recycled views keep the old
                    // one, which captured a different item.
                    holder.msgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ctx,
                                    DialogNewActivity.class);
                            // Sender and target are both wrapped in an Address with the same "u"
                            // prefix before being passed to the chat screen.
                            intent.putExtra("userId",
                                    new Address("u", myId + "").toString());
                            intent.putExtra("targetId", new Address("u", item.getId() + "").toString());
                            intent.putExtra("targetName",item.getName());
                            ctx.startActivity(intent);
                        }
                    });
                }
            } else {// 通用联系人
                holder.msgView.setVisibility(View.GONE);
                // A null or empty string means no general contacts are known, so every person
                // shows "add".
                if (idsNames == null || idsNames.length() == 0) {
                    holder.addView.setVisibility(View.VISIBLE);
                    holder.addView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            addGeneralContactToNet(item);
                        }
                    });
                    holder.addedView.setVisibility(View.GONE);
                } else {
                    boolean isAddedTag = false;
                    JSONArray idsNamesArray;

                    try {
                        // The JSON is parsed again for each row bound, and the scan stops at the
                        // first matching id.
                        idsNamesArray = new JSONArray(idsNames);

                        for (int i = 0; i < idsNamesArray.length(); i++) {
                            JSONObject obj = idsNamesArray.getJSONObject(i);
                            if (obj.get("id") == null) {
                                continue;
                            }
                            // The id is read through its string form and trimmed, so {"id":42} and
                            // {"id":" 42"} both give 42 and match an item whose id is 42.
                            long id = Long.parseLong(obj.get("id").toString()
                                    .trim());

                            if (id == item.getId()) {
                                isAddedTag = true;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        // On a parse error isAddedTag stays false, so the row falls through to
                        // showing "add".
                        e.printStackTrace();
                    }

                    if (isAddedTag) {
                        holder.addView.setVisibility(View.GONE);
                        holder.addedView.setVisibility(View.VISIBLE);
                    } else {
                        holder.addView.setVisibility(View.VISIBLE);
                        holder.addedView.setVisibility(View.GONE);
                        holder.addView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                addGeneralContactToNet(item);
                            }
                        });
                    }
                }

                // This local copy shadows the field and takes the id from the stored login, so
                // here the own-row check uses that value rather than the constructor's.
                long myId = SeuMobileUtil.getLoginUserId(ctx);
                if (myId == item.getId()) {
                    // The user's own row shows neither "add" nor "added", overriding whatever the
                    // scan above set.
                    holder.addView.setVisibility(View.GONE);
                    holder.addedView.setVisibility(View.GONE);
                }
            }
            convertView.setTag(holder);

        } else {
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();
                // Department rows use their own layout, and only titleView is filled in their
                // Holder.
                convertView = mInflater.inflate(
                        R.layout.item_app_department_conncat, parent, false);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.txt_dept_conncat);
            }

            holder.titleView.setText(item.getName());

            convertView.setTag(holder);

        }

        return convertView;

    }

    /**
     * JSON array string of the general contacts, replaced whole by setIds.
     */
    private String idsNames;

    /**
     * 用来保存通用联系人的json
     */
    public String getIds() {
        return idsNames;
    }

    /**
     * 用来保存通用联系人的json
     */
    public void setIds(String ids) {
        // Takes effect on the next bind; callers must call notifyDataSetChanged to redraw visible
        // rows.
        this.idsNames = ids;
    }
}
