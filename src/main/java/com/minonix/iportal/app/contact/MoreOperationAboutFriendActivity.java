/*
 * Shows one friend's remark and group, and lets the user edit the remark, move the friend to
 * another group, or delete the friend. Nothing is loaded in onCreate: the friend and group rows
 * are read from the local database only when a FriendInitCompleteEvent carrying "ok" arrives on
 * the bus, which this activity listens to between onResume and onPause. Remark and group changes
 * go through child activities started for a result. A group change is then posted to the server,
 * and the local row and labels are updated only after the server answers with result "1". Deletion
 * asks for confirmation, posts to the server, removes the local row and returns to the screen
 * named by the "fromActivity" extra.
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.DealFriendRequestActivity;
import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.msg.FriendGroupManageActivity;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.msg.MsgFriendManageActivity;
import com.minonix.iportal.msg.MsgFriendsAddActivity;
import com.minonix.iportal.msg.MsgGroupManageActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.PowerImageView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友的更多操作：修改备注、移动分组、删除好友
 */
public class MoreOperationAboutFriendActivity extends SherlockActivity {

    private LinearLayout remarkLayout;
    private TextView remarkTextview;
    private TextView groupTextView;
    private TextView deleteFriendTextView;
    /**
     * Id of the friend's current group, filled in by onFriendInitComplete and replaced after a
     * successful move. The value -10 is treated as the blacklist: it blocks remark edits, hides
     * the arrow and selects the blacklist move endpoint.
     */
    private long groupId;
    /**
     * Friend's user id from the "userId" extra, used together with myId to find the local Friend
     * row; it stays 0 if the extra is absent.
     */
    private long contacterId;
    private long myId;
    private LinearLayout groupLayout;
    private ProgressDialog progressDialog;
    /**
     * Name of the launching screen from the "fromActivity" extra; after a delete it decides which
     * activity is brought back, and null or an unknown name just finishes.
     */
    private String fromActivity;
    private PowerImageView centerImageView;
    /**
     * Static, so it is shared by every instance; when true the center icon is hidden in onCreate
     * and after a state restore.
     */
    public static boolean initDone = false;
    private ImageView markArrow;

    /**
     * Null until onFriendInitComplete finds the row, so the listeners that use it check for null
     * first.
     */
    Friend friend;
    Group group;
    /**
     * Label shown after a successful move; set from the group manager's result, and it keeps its
     * earlier value if the result carries no "groupName".
     */
    String groupName;
    private DBHelper dbHelper = null;

    /**
     * Set as soon as the remark editor is opened, not when a remark is saved; exitActivity then
     * reports RESULT_OK so the caller can refresh.
     */
    private boolean isChangeRemark = false;
    private View.OnClickListener changeRemarkListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A blacklisted friend's remark cannot be edited, so the editor is never opened.
            if (groupId == -10) {
                Toast.makeText(MoreOperationAboutFriendActivity.this, "黑名单人员无法修改别名！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (friend != null) {
                isChangeRemark = true;
                Intent markIntent = new Intent(getApplicationContext(), ContactMarkEditActivity.class);
                // Passes the trimmed remark currently on screen as the editor's starting value.
                markIntent.putExtra("remark", remarkTextview.getText().toString().trim());
                markIntent.putExtra("userId", friend.getId());
                startActivityForResult(markIntent, SettingManager.ContactMarkEditActivity_ForResult);
            }
        }
    };
    //联系人分组
    private View.OnClickListener changeGroupListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent markIntent = new Intent(getApplicationContext(), MsgGroupManageActivity.class);
            // Passes the current group id to the group manager; the chosen group comes back in
            // onActivityResult.
            markIntent.putExtra("groupId", groupId);
            startActivityForResult(markIntent, SettingManager.MsgGroupManageActivity_ForResult);
        }
    };
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Both buttons share deleteFriendListener, which tells them apart by the button id.
            AlertDialog alertDialog = new AlertDialog.Builder(MoreOperationAboutFriendActivity.this).create();
            alertDialog.setTitle("提示");
            alertDialog.setMessage(MoreOperationAboutFriendActivity.this.getResources().getString(R.string.tip_delete_friend_before));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确认", deleteFriendListener);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", deleteFriendListener);
            alertDialog.show();
        }
    };
    private DialogInterface.OnClickListener deleteFriendListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                if (friend != null) {
                    // Builds the comma-separated id list by prefixing each id with a comma and
                    // then dropping the first character, e.g. userId 42 gives ",42" and then "42";
                    // deleteDataFromNet splits it again.
                    StringBuilder deleteIdsStringBuilder = new StringBuilder();
                    deleteIdsStringBuilder.append("," + friend.getUserId());
                    deleteIdsStringBuilder.delete(0, 1);
                    // Uses the group id stored on the Friend row, not the groupId field.
                    deleteDataFromNet(deleteIdsStringBuilder.toString(), friend.getGroupId());
                }
            } else {
                dialog.dismiss();
            }
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            exitActivity();
        }
    };

    @Override
    protected void onCreate(Bundle bundleInstance) {
        super.onCreate(bundleInstance);
        setContentView(R.layout.activity_more_function_friendmange);
        initActionBar();

        // When initialisation has already finished, the center icon is hidden at once instead of
        // waiting for the event.
        centerImageView = (PowerImageView) findViewById(R.id.title_actionbar_icon_base);
        if (initDone) centerImageView.setVisibility(View.GONE);

        // Owner id of the logged-in user; friend lookups filter on it so only this user's rows
        // match.
        myId = SeuMobileUtil.getLoginUserId(getApplicationContext());

        markArrow = (ImageView) findViewById(R.id.mark_arrow_imageview);
        remarkTextview = (TextView) findViewById(R.id.remark_textview);
        remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
        remarkLayout.setOnClickListener(changeRemarkListener);

        groupTextView = (TextView) findViewById(R.id.group_textview);
        groupLayout = (LinearLayout) findViewById(R.id.group_layout);
        groupLayout.setOnClickListener(changeGroupListener);

        // Its click listener is attached only in onFriendInitComplete, after the friend and its
        // group are found, so deleting cannot start before the data is loaded.
        deleteFriendTextView = (TextView) findViewById(R.id.delete_friend);

    }

    /**
     * Creates the helper on first use and reuses it for every later database call.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(MoreOperationAboutFriendActivity.this);
        }
        return dbHelper;
    }

    /**
     * Builds the custom action bar: a back button that runs exitActivity and the centered title.
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder seuBuilder = new SeuActionBarView.ActionBarBuilder(this);
        seuBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        seuBuilder.centerViewOptions(0, null);

        seuBuilder.centerTextViewOptions("更多", 0);
        seuBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
        SeuActionBarView actionBarView = new SeuActionBarView(this, null);
        actionBarView.init(seuBuilder);
        CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent datas) {
        // Results other than RESULT_OK (for example a cancelled editor) are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SettingManager.ContactMarkEditActivity_ForResult) {       //设置备注
                if (datas != null) {
                    String remark = datas.getStringExtra("remark");
                    // Only updates the label here; the new remark is not written to the database
                    // in this method.
                    remarkTextview.setText(remark);
                }
            }

            if (requestCode == SettingManager.MsgGroupManageActivity_ForResult) {
                // A move needs a loaded friend with a nonzero userId; otherwise the result is
                // dropped.
                if (friend != null && friend.getUserId() != 0) {
                        // Stays 0 if the result carries no extras.
                        long groupIdNew = 0;
                        if (datas != null && datas.getExtras() != null) {
                            if (datas.getExtras().get("groupId") != null) {
                                // The extra may be stored as a number or a string, so it is
                                // converted through toString and parseLong, e.g. 5L or "5" both
                                // give 5.
                                groupIdNew = Long.parseLong(datas.getExtras().get("groupId").toString());
                            }

                            if (datas.getExtras().get("groupName") != null) {
                                groupName = datas.getExtras().get("groupName").toString();
                                groupIdNew = Long.parseLong(datas.getExtras().get("groupId").toString());
                            }
                        }
                        StringBuilder moveIds = new StringBuilder();
                        moveIds.append("," + friend.getUserId());
                        moveIds.delete(0, 1);
                        // Avoids showing the progress dialog on an activity that is already
                        // finishing.
                        if (!isFinishing())
                            progressDialog = CommonProgressDialog.createCommonProgressDialog(MoreOperationAboutFriendActivity.this, progressDialog,
                                    getResources().getString(R.string.tip_move_group_ing));

                       // Moving a friend out of the blacklist uses a separate endpoint; the
                       // current groupId field, not the new one, decides which.
                       if(groupId==-10){
                           moveGroupFromBlackListNet(moveIds.toString(), groupIdNew);
                       }else{
                           moveGroupFromNet(moveIds.toString(), groupIdNew);
                       }

                    }
            }
        }
    }


    /**
     * The groupId parameter hides the field of the same name, so the field is updated through
     * MoreOperationAboutFriendActivity.this.groupId on success.
     */
    private void moveGroupFromBlackListNet(final String moveId, final long groupId) {
        RequestParams params = new RequestParams();
        String url = Urls.Move_Friend_From_Blacklist;
        params.put("groupId", groupId);
        params.put("userId", moveId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The progress dialog opened in onActivityResult is closed on both failure and
                // success.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            Toast.makeText(getApplicationContext(), MoreOperationAboutFriendActivity.this.getResources().getString(R.string.tip_move_group_ed), Toast.LENGTH_SHORT).show();
                            // The server returns a new friendId for the moved friend. The local
                            // row's primary key is rewritten to it together with the new group,
                            // matching on the old id.
                            String fId=  response.getJSONObject("data").getString("friendId");
                            try {
                                getHelper().getFriendDao().executeRaw("update t_m_friend set id=?, groupId=? where id=?", fId,
                                        String.valueOf(groupId),
                                        String.valueOf(friend.getId()));
                                groupTextView.setText(groupName);
                                // Stores the new group id so that later clicks and the blacklist
                                // checks see the moved state.
                                MoreOperationAboutFriendActivity.this.groupId=groupId;
                                if (MoreOperationAboutFriendActivity.this.groupId == -10) {
                                    markArrow.setVisibility(View.INVISIBLE);
                                } else {
                                    markArrow.setVisibility(View.VISIBLE);
                                }
                                // Reloads the friend under the new id, because the object in
                                // memory still holds the old one.
                                friend=getHelper().getFriendDao().queryForId(Long.parseLong(fId));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // When the reason starts with "1", the add-friend screen is opened;
                            // any other reason is only logged.
                            if (response.getString("reason").startsWith("1")) {//reason以1开头时打开添加好友页面
                                Intent bacIntent = new Intent(getApplicationContext(), MsgFriendsAddActivity.class);
                                MoreOperationAboutFriendActivity.this.startActivity(bacIntent);
                            } else {
                                SeuLogUtil.error(MsgFriendManageActivity.class.getName(), response.getString("reason"));
                            }
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(MsgFriendManageActivity.class.getName(), "解析json数据失败");
                    }
                }
                // The base handler runs after this class's own handling.
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Posts {"groupId": g, "userId": [ids]} under the key "friendDelete", e.g. "42" and group 3
     * give {"groupId":3,"userId":["42"]}. Local data changes only after the server answers with
     * result "1".
     */
    private void deleteDataFromNet(final String deleteIds, final long groupId) {
        RequestParams params = new RequestParams();
        JSONObject groupidObj = new JSONObject();
        JSONArray userIdsAry = new JSONArray();
        try {
            groupidObj.put("groupId", groupId); //分组ID
            // Each comma-separated id becomes one array element; a single id gives a one-element
            // array.
            String[] deleteIdArray = deleteIds.split(",");
            for (String s : deleteIdArray) {
                userIdsAry.put(s);
            }

            groupidObj.put("userId", userIdsAry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("friendDelete", groupidObj);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Deleting shows no progress dialog, so there is nothing to close on failure.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            Toast.makeText(getApplicationContext(), MoreOperationAboutFriendActivity.this.getResources().getString(R.string.tip_delete_friend_ed), Toast.LENGTH_SHORT).show();
                            try {
                                // 删除本地的好友记录
                                getHelper().getFriendDao().executeRaw("delete from t_m_friend where id=?", String.valueOf(friend.getId()));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            Intent intent = null;
                            // Each known fromActivity name maps to one screen to go back to; null
                            // or an unrecognised name leaves intent null.
                            if (MoreOperationAboutFriendActivity.this.fromActivity != null && MoreOperationAboutFriendActivity.this.fromActivity.equals("friendManage")) {
                                intent = new Intent(MoreOperationAboutFriendActivity.this, FriendGroupManageActivity.class);
                            } else if (MoreOperationAboutFriendActivity.this.fromActivity != null && MoreOperationAboutFriendActivity.this.fromActivity.equals("DialogNewActivity")) {
                                intent = new Intent(MoreOperationAboutFriendActivity.this, DialogNewActivity.class);
                            } else if (MoreOperationAboutFriendActivity.this.fromActivity != null && MoreOperationAboutFriendActivity.this.fromActivity.equals("MainActivity")) {
                                intent = new Intent(MoreOperationAboutFriendActivity.this, MainActivity.class);
                            } else if (MoreOperationAboutFriendActivity.this.fromActivity != null && MoreOperationAboutFriendActivity.this.fromActivity.equals("DealFriendRequestActivity")) {
                                intent = new Intent(MoreOperationAboutFriendActivity.this, DealFriendRequestActivity.class);
                            } else if (MoreOperationAboutFriendActivity.this.fromActivity != null && MoreOperationAboutFriendActivity.this.fromActivity.equals("GeneralContactActivity")) {
                                intent = new Intent(MoreOperationAboutFriendActivity.this, GeneralContactActivity.class);
                            } else if (MoreOperationAboutFriendActivity.this.fromActivity != null && MoreOperationAboutFriendActivity.this.fromActivity.equals("ContactActivity")) {
                                intent = new Intent(MoreOperationAboutFriendActivity.this, ContactActivity.class);
                            } else if (MoreOperationAboutFriendActivity.this.fromActivity != null && MoreOperationAboutFriendActivity.this.fromActivity.equals("SearchContactActivity")) {
                                intent = new Intent(MoreOperationAboutFriendActivity.this, SearchContactActivity.class);
                            }

                            if (intent != null) {
                                // CLEAR_TOP with SINGLE_TOP brings back the existing instance of
                                // that screen, closing the activities above it, instead of
                                // stacking a new copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                MoreOperationAboutFriendActivity.this.startActivity(intent);

                                setResult(RESULT_OK);
                                MoreOperationAboutFriendActivity.this.finish();
                            } else {
                                // With no known caller, the activity just finishes without setting
                                // a result.
                                MoreOperationAboutFriendActivity.this.finish();
                            }


                        } else {
                            // A nonzero result keeps the friend locally, and its reason is only
                            // logged.
                            SeuLogUtil.error(MsgFriendManageActivity.class.getName(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(MsgFriendManageActivity.class.getName(), "解析json数据失败");
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });

    }

    /**
     * Same request shape as deleteDataFromNet, sent under the key "friendMove"; the local row
     * keeps its id and only its group changes.
     */
    private void moveGroupFromNet(final String moveId, final long groupId) {
        RequestParams params = new RequestParams();
        JSONObject groupidObj = new JSONObject();
        JSONArray userIdsAry = new JSONArray();
        try {
            groupidObj.put("groupId", groupId); //分组ID
            String[] moveIdArray = moveId.split(",");
            for (String s : moveIdArray) {
                userIdsAry.put(s);
            }
            groupidObj.put("userId", userIdsAry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("friendMove", groupidObj);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.MoveFriend_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Closes the progress dialog before the response is parsed, so it is gone even if
                // parsing fails.
                if (progressDialog != null)
                    progressDialog.dismiss();
                ////////////这块要注意，这块和后台返回的数据有关系
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            Toast.makeText(getApplicationContext(), MoreOperationAboutFriendActivity.this.getResources().getString(R.string.tip_move_group_ed), Toast.LENGTH_SHORT).show();
                            // Updates the in-memory friend first, so createOrUpdate writes the new
                            // group into the existing row.
                            friend.setGroupId(groupId);
                            try {
                                getHelper().getFriendDao().createOrUpdate(friend);
                                groupTextView.setText(groupName);
                                MoreOperationAboutFriendActivity.this.groupId=groupId;
                                // The arrow is hidden when the friend has just been moved into
                                // group -10, just as during the initial load.
                                if (MoreOperationAboutFriendActivity.this.groupId == -10) {
                                    markArrow.setVisibility(View.INVISIBLE);
                                } else {
                                    markArrow.setVisibility(View.VISIBLE);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else {
                            SeuLogUtil.error(MsgFriendManageActivity.class.getName(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(MoreOperationAboutFriendActivity.class.getName(), "解析json数据失败");
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });

    }


    /**
     * Reports RESULT_OK only if the remark editor was opened, so callers refresh only after a
     * possible remark change.
     */
    public void exitActivity() {
        if (isChangeRemark)
            setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
        // Runs exitActivity first so the result is set before the default back handling.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on every resume, so the init event is received only while this screen is in
        // the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before calling super, which pairs each registration made in onResume.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onFriendInitComplete(FriendInitCompleteEvent fice) {
        // Any message other than "ok" leaves the screen unloaded and the delete option disabled.
        if (fice.msg.equals("ok")) {
            centerImageView.setVisibility(View.GONE);

            Intent contactIntent = getIntent();
            if (contactIntent != null) {
                Bundle bundle = contactIntent.getExtras();
                if (bundle != null) {
                    if (bundle.get("userId") != null) {
                        // The extra is converted through toString and trim, e.g. " 42" gives 42.
                        contacterId = Long.parseLong(bundle.get("userId").toString().trim());
                    }
                    if (bundle.get("fromActivity") != null) {
                        fromActivity = bundle.get("fromActivity").toString();
                    }

                }
            }

            try {
                // Matches on the friend's userId and the logged-in owner, and takes the first
                // match.
                friend = getHelper().getFriendDao().queryBuilder().where()
                        .eq("userId", contacterId).and().eq("ownerId", myId).queryForFirst();
                // With no matching row, the caller receives RESULT_OK with "notFriend" true and
                // this screen closes.
                if (friend == null) {
                    Intent result = new Intent();
                    result.putExtra("notFriend", true);
                    SeuUtil.showShortToast("你们已经不是好友了", getApplicationContext());
                    MoreOperationAboutFriendActivity.this.setResult(Activity.RESULT_OK, result);
                    MoreOperationAboutFriendActivity.this.finish();
                } else {
                    // The friend's group must also exist locally; a missing group is handled the
                    // same way as a missing friend.
                    group = getHelper().getGroupDao().queryForId(friend.getGroupId());
                    if (group != null) {
                        groupId = group.getId();
                        if (groupId == -10) {
                            markArrow.setVisibility(View.INVISIBLE);
                        } else {
                            markArrow.setVisibility(View.VISIBLE);
                        }
                        remarkTextview.setText(friend.getRemark().trim());
                        groupTextView.setText(group.getName());
                        // Deleting is enabled only once both the friend and the group are loaded.
                        deleteFriendTextView.setOnClickListener(deleteListener);
                    } else {
                        Intent result = new Intent();
                        result.putExtra("notFriend", true);
                        SeuUtil.showShortToast("你们已经不是好友了", getApplicationContext());
                        MoreOperationAboutFriendActivity.this.setResult(Activity.RESULT_OK, result);
                        MoreOperationAboutFriendActivity.this.finish();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shared init flag so that a recreated activity can hide the center icon again.
        outState.putBoolean("initDone", initDone);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Overwrites the static flag from the saved state before the icon check.
        initDone = savedInstanceState.getBoolean("initDone");
        if (initDone) {
            centerImageView.setVisibility(View.GONE);
        }
    }
}
