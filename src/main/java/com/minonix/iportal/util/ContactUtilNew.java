/*
 * Downloads the department and user directory from the server page by page and mirrors it into the
 * local ORMLite tables. initContactFromNet starts a run, throttled to once per two hours unless
 * forced. It picks initData to request page one, or updateData to resume a paged load recorded in
 * settings. Each HTTP response file is parsed on an AsyncTask, which writes batches through the
 * transactional updateData and then, in onPostExecute, either requests the next page or finishes
 * by saving the version and reporting through sendResultMessage. All of this shares static state:
 * ctx, the isAlive guard, the error flags and a transactionId that cancelLoad bumps so stale
 * responses are dropped.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.simple.parser.JSONParser;

/**
 * All members are static, so every call shares one context, one set of flags and one run counter.
 */
public class ContactUtilNew {
    /*
     * 通讯录部分  start
     */
    private static boolean isAlive = false;
    /**
     * Last context passed to initContactFromNet. The tasks use it for settings and the database,
     * and sendResultMessage casts it to SherlockFragmentActivity or else SherlockActivity, so it
     * must be one of these.
     */
    private static Context ctx;
    /**
     * Rows asked for per page; onPostExecute also uses it to decide whether pages remain, so both
     * uses depend on this one value.
     */
    private static int pageSize = 2000;
    /**
     * Set by a task when the parser reports an error, and read by its onPostExecute to choose the
     * failure path.
     */
    private static boolean isError = false;
    /**
     * True once a failure has already been reported by an HTTP failure or an exception, so
     * onPostExecute returns without reporting it again; cleared at each new start in
     * initContactFromNet.
     */
    private static boolean isInExc = false;
    /**
     * The parser's error text, shown as the toast on the parser-error path.
     */
    private static String errorMsg = "";
    /**
     * Permissions from the first page, held in memory until the last page finishes so that they
     * are stored only with a complete load.
     */
    private static String permissions = "";

    /**
     * Generation of the current run; each start and each cancelLoad increments it, and callbacks
     * carrying an older value stop instead of continuing.
     */
    private static int transactionId = 1;

    /**
     * 初始化通讯录数据来自网络
     *
     * @param mctx
     * @param force 忽略更新时间限制 强制启动更新
     */
    public static void initContactFromNet(Context mctx, boolean force) {
        // Assigned before the throttle check, so even a skipped call replaces the context that
        // later callbacks use.
        ctx = mctx;

        if (!force) {
            long timeStamp = SettingManager.getSettingsManager(ctx).getLongSetting(SettingManager.Contact_UpdateTime);
            long nowTimeStap = System.currentTimeMillis();
            // 2 * 60 * 60 * 1000 = 7,200,000 ms: a non-forced call within two hours of the stored
            // update time starts no load.
            if ((nowTimeStap - timeStamp) < 2 * 60 * 60 * 1000) {

                // A skipped call only mirrors into ContactActivity.isIniting whether a load is
                // still in flight.
                if (isAlive) {
                    ContactActivity.isIniting = true;
                } else {
                    ContactActivity.isIniting = false;
                }

                return;
            }

            Toast.makeText(ctx, mctx.getResources().getString(R.string.tip_contact_updating), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(ctx, mctx.getResources().getString(R.string.tip_contact_updating), Toast.LENGTH_LONG).show();
        }

        // A run already in flight is left alone, though the toast above has still been shown.
        if (!isAlive) {
            isInExc = false;
            // Bumping the counter here invalidates any pending callbacks of an earlier run before
            // this one starts.
            transactionId = transactionId + 1;
            String newVersion = SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_NewVersion);
            ContactActivity.isIniting = true;
            // An empty new version means no paged load is pending, so the load starts at page one;
            // otherwise an earlier load stopped midway and resumes from the stored page.
            if (newVersion == null || newVersion.length() == 0) {
                initData(transactionId);
            } else {
                updateData(transactionId);
            }
        }
    }

    /**
     * Only advances the run counter: pending HTTP callbacks and the next page request see a
     * mismatch and stop, but a task that is already parsing still writes its batches and runs its
     * onPostExecute.
     */
    public static void cancelLoad() {
        transactionId = transactionId + 1;
    }

    //初始化数据
    private synchronized static void initData(final int tstId) {
        // Synchronized with updateData, so the stale-run check and the isAlive test-and-set happen
        // as one step.
        if (tstId != transactionId) {
            return;
        }
        if (isAlive) {
            return;
        }
        // Cleared again in the tasks' finally blocks, in the HTTP failure handler and on a stale
        // response.
        isAlive = true;

        RequestParams params = new RequestParams();
        params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(ctx));
        String version = SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_Version);
        // With a stored version, the server is sent that version and the stored permissions;
        // without one both are empty, and InitTask then treats the load as a full one.
        if (version != null && version.length() > 0) {
            params.put("version", version);
            params.put("permissions", SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_Permissions));
        } else {
            params.put("version", "");
            params.put("permissions", "");
        }
        params.put("page", 1);
        // Page one is recorded before the request, so the page arithmetic in onPostExecute starts
        // counting from 1.
        SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_HadReadPage, 1);//表示已读取第一页
        params.put("pageSize", pageSize);
        params.setNeedLogin(true);
        // The response body arrives as a file, which is handed to InitTask for parsing.
        SeuHttpClient.getClient().post(Urls.Get_Dept_User_URL, params, new SudyFileHttpResponseHandler(ctx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final File file) {
                // The response belongs to a cancelled or superseded run, which ends here.
                if (tstId != ContactUtilNew.transactionId) {
                    ContactUtilNew.isAlive = false;
                    return;
                }
                //线程池来处理数据
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // On API 16 and later the task runs on a new cached thread pool instead of the
                    // default executor.
                    new InitTask(tstId).executeOnExecutor(
                            Executors.newCachedThreadPool(), file);
                } else {
                    new InitTask(tstId).execute(file);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                super.onFailure(statusCode, headers, throwable, file);
                // Clearing isAlive lets a later call start again, and isInExc marks this failure
                // as already reported.
                ContactUtilNew.isAlive = false;
                ContactUtilNew.isInExc = true;
                // The empty message posts the error event without showing a toast.
                ContactUtilNew.sendResultMessage(false, "");
            }
        });

    }

    //更新数据
    private synchronized static void updateData(final int tstId) {
        // Same guards as initData; this path is reached from initContactFromNet to resume a load
        // and from a task's onPostExecute to fetch the next page.
        if (tstId != transactionId) {
            return;
        }
        if (isAlive) {
            return;
        }
        isAlive = true;

        RequestParams params = new RequestParams();
        params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(ctx));
        String version = SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_Version);
        params.put("version", version);
        params.put("permissions", SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_Permissions));
        // Asks for the page counter that the previous onPostExecute advanced, e.g. 2 after the
        // first page.
        params.put("page", SettingManager.getSettingsManager(ctx).getIntSetting(SettingManager.Contact_HadReadPage));
        params.put("pageSize", pageSize);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Get_Dept_User_URL, params, new SudyFileHttpResponseHandler(ctx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final File file) {
                // A stale response clears isAlive and ends the run without parsing.
                if (tstId != ContactUtilNew.transactionId) {
                    ContactUtilNew.isAlive = false;
                    return;
                }
                //线程池来处理数据
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    new UpdateTask(tstId).executeOnExecutor(
                            Executors.newCachedThreadPool(), file);
                } else {
                    new UpdateTask(tstId).execute(file);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                super.onFailure(statusCode, headers, throwable, file);
                ContactUtilNew.isAlive = false;
                ContactUtilNew.isInExc = true;
                ContactUtilNew.sendResultMessage(false, "");
            }
        });

    }

    //初始化更新通讯录数据结果
    private static void sendResultMessage(boolean success, String msg) {

        // The activity type only decides which runOnUiThread is called; both branches do the same
        // work on the UI thread, so this may be called from a background task.
        if (ctx instanceof SherlockFragmentActivity) {
            final SherlockFragmentActivity ac = (SherlockFragmentActivity) ctx;
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!msg.equals("")) {
                        Toast.makeText(ac, msg, Toast.LENGTH_SHORT).show();
                    }
                    // Subscribers on BusProvider receive "ok" on success, or "error" after
                    // ContactActivity.isError has been set.
                    if (success) {

                        ContactInitCompleteEvent contactInitCompleteEvent = new ContactInitCompleteEvent("ok");
                        BusProvider.getInstance().post(contactInitCompleteEvent);
                    } else {
                        ContactActivity.isError = true;
                        ContactInitCompleteEvent contactInitCompleteEvent = new ContactInitCompleteEvent("error");
                        BusProvider.getInstance().post(contactInitCompleteEvent);
                    }

                    // The initing flag is cleared on both the success and the failure branch.
                    ContactActivity.isIniting = false;
                }
            });
        } else {
            // Any context that is not a SherlockFragmentActivity is cast here.
            final SherlockActivity ac = (SherlockActivity) ctx;
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!msg.equals("")) {
                        Toast.makeText(ac, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (success) {
                        ContactInitCompleteEvent contactInitCompleteEvent = new ContactInitCompleteEvent("ok");
                        BusProvider.getInstance().post(contactInitCompleteEvent);
                    } else {
                        ContactActivity.isError = true;
                        ContactInitCompleteEvent contactInitCompleteEvent = new ContactInitCompleteEvent("error");
                        BusProvider.getInstance().post(contactInitCompleteEvent);
                    }
                    ContactActivity.isIniting = false;
                }
            });
        }
    }
    /**
     * 初始化更新通讯录数据
     */
    static class InitTask extends AsyncTask<Object, Integer, String> {
        /**
         * Run counter captured at start; onPostExecute passes it on, so the next page request is
         * dropped if the run was cancelled meanwhile.
         */
        private int tstId = 0;

        public InitTask(int tstId) {
            super();
            this.tstId = tstId;
        }

        @Override
        protected String doInBackground(Object... params) {

            // The only parameter is the downloaded response file.
            File file = (File) params[0];

            JSONParser parser = new JSONParser();
            Reader in = null;

            try {
                BufferedInputStream bufferedIn = new BufferedInputStream(new FileInputStream(file));
                in = new InputStreamReader(bufferedIn, "UTF-8");

                UpdateDeptUserParser deptUserParser = new UpdateDeptUserParser();
                String version = SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_Version);
                // No stored version means a full load, so all three tables are emptied before the
                // first row is parsed.
                if (version == null || version.length() == 0) {
                    TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), Department.class);
                    TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), DepartmentUser.class);
                    TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), User.class);
                }
                int count = 0;
                // Each pass parses another part of the stream, until the parser signals the end or
                // an error.
                while (!deptUserParser.isEnd()) {
                    if (deptUserParser.isError()) {
                        isError = true;
                        errorMsg = deptUserParser.errorMsg;
                        break;
                    }
                    // The parser can ask for a full reset mid-stream; the tables are cleared once
                    // and the flag lowered, so later passes do not clear them again.
                    if (deptUserParser.needclear) {
                        TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), Department.class);
                        TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), DepartmentUser.class);
                        TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), User.class);
                        deptUserParser.needclear = false;
                    }
                    //数据库事务删除和插入
                    if (count == 10000) {

                        // Every 10000 parse passes (passes, not rows), the lists gathered so far
                        // are written in one transaction and replaced with empty ones, so no row
                        // is written twice.
                        count = 0;
                        updateData(deptUserParser.newDepartmentList,
                                deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
                                deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
                        deptUserParser.newDepartmentList = new ArrayList<Department>();
                        deptUserParser.newUserList = new ArrayList<User>();
                        deptUserParser.newDeptUserList = new ArrayList<DepartmentUser>();
                        deptUserParser.updateDepartmentList = new ArrayList<Department>();
                        deptUserParser.updateUserList = new ArrayList<User>();
                        deptUserParser.delDeptList = new ArrayList<Long>();
                        deptUserParser.delUserList = new ArrayList<Long>();
                        sleep();
                    }
                    // With isResume true, json-simple continues from where the previous call on
                    // this reader stopped instead of starting a new document.
                    parser.parse(in, deptUserParser, true);
                    count++;
                }

                // Only a file parsed without error flushes its last lists and keeps its metadata:
                // the top organisations, the server version as the pending new version, the
                // permissions in memory and the total operation count that drives paging.
                if (!deptUserParser.isError()) {
                    isError = false;
                    //最终文件解析后一次更新
                    updateData(deptUserParser.newDepartmentList,
                            deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
                            deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
                    //缓存上级部门
                    SettingManager.getSettingsManager(ctx).saveStringSetting(
                            "contact_toporgs",
                            deptUserParser.topOrgs);
                    //线上部门的版本
                    SettingManager.getSettingsManager(ctx).saveStringSetting(
                            SettingManager.Contact_NewVersion,
                            deptUserParser.ouVersion);
                    //权限暂时保存 全部读取完毕后再保存
                    permissions = deptUserParser.permissions;
                    //保存操作总条数
                    SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_OpCount, deptUserParser.count);
                } else {
                    // Also covers an error raised by the last parse pass, which ends the loop
                    // through isEnd rather than through the break.
                    isError = true;
                    errorMsg = deptUserParser.errorMsg;
                }

                // The response file is deleted only on the normal path; an exception skips this
                // step.
                file.delete();

            } catch (Exception e) {
                // Any failure, including the RuntimeException from a batch transaction, resets the
                // paging settings and is reported here, and isInExc keeps onPostExecute from
                // reporting it a second time.
                ContactUtilNew.isInExc = true;
                resetInfo();
                e.printStackTrace();
                sendResultMessage(false, ctx.getResources().getString(R.string.tip_contact_update_failed));
            } finally {
                // isAlive is cleared before onPostExecute runs, which lets onPostExecute pass the
                // isAlive guard in updateData when it asks for the next page.
                isAlive = false;
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            if (ContactUtilNew.isInExc) {
                return;
            }
            // A parser error resets the paging state, so the next start begins again from page
            // one.
            if (isError) {
                resetInfo();
                sendResultMessage(false, errorMsg);
            } else {
                //判断是否全部加载完成
                int hadReadCount = SettingManager.getSettingsManager(ctx).getIntSetting(SettingManager.Contact_HadReadPage);
                // Worked example with OpCount 4500: after page 1 the counter becomes 2 and 2000 <
                // 4500 fetches page 2; after page 2, 4000 < 4500 fetches page 3; after page 3,
                // 6000 is not below 4500, so the load completes.
                SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_HadReadPage, (hadReadCount + 1));
                if (pageSize * hadReadCount < SettingManager.getSettingsManager(ctx).getIntSetting(SettingManager.Contact_OpCount)) {
                    //还有数据
                    updateData(tstId);
                } else {
                    //全部加载完成
                    sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_success));
                    // Completion stores the held permissions, stamps the time for the two-hour
                    // throttle, resets the page counter and count, and promotes the pending
                    // version before clearing it.
                    long nowTimeStap = System.currentTimeMillis();
                    SettingManager.getSettingsManager(ctx).saveStringSetting(SettingManager.Contact_Permissions, permissions);
                    permissions = "";
                    SettingManager.getSettingsManager(ctx).saveLongSetting(SettingManager.Contact_UpdateTime, nowTimeStap);
                    SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_HadReadPage, 0);
                    SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_OpCount, 0);
                    // After this, the next run sends the promoted version, and the empty new
                    // version sends initContactFromNet down the initData path.
                    SettingManager.getSettingsManager(ctx).saveStringSetting(SettingManager.Contact_Version, SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_NewVersion));
                    SettingManager.getSettingsManager(ctx).saveStringSetting(SettingManager.Contact_NewVersion, "");
                }
            }
            super.onPostExecute(result);
        }

        /**
         * Sleeps for zero milliseconds between batches; an interrupt is only printed.
         */
        private void sleep() {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新通讯录数据
     */
    static class UpdateTask extends AsyncTask<Object, Integer, String> {
        /**
         * Run counter passed on to updateData for the next page request.
         */
        private int txtId = 0;

        public UpdateTask(int txtId) {
            super();
            this.txtId = txtId;
        }

        @Override
        protected String doInBackground(Object... params) {

            File file = (File) params[0];

            JSONParser parser = new JSONParser();
            Reader in = null;

            try {
                BufferedInputStream bufferedIn = new BufferedInputStream(new FileInputStream(file));
                in = new InputStreamReader(bufferedIn, "UTF-8");

                // Unlike InitTask, this task clears no tables, ignores the parser's needclear flag
                // and saves no metadata: it only applies the page's changes.
                UpdateDeptUserParser deptUserParser = new UpdateDeptUserParser();
                int count = 0;
                // Same batching as InitTask: every 10000 parse passes, the collected lists are
                // written and replaced.
                while (!deptUserParser.isEnd()) {
                    if (deptUserParser.isError()) {
                        isError = true;
                        errorMsg = deptUserParser.errorMsg;
                        break;
                    }
                    //数据库事务更新
                    if (count == 10000) {

                        count = 0;
                        updateData(deptUserParser.newDepartmentList,
                                deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
                                deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
                        deptUserParser.newDepartmentList = new ArrayList<Department>();
                        deptUserParser.newUserList = new ArrayList<User>();
                        deptUserParser.newDeptUserList = new ArrayList<DepartmentUser>();
                        deptUserParser.updateDepartmentList = new ArrayList<Department>();
                        deptUserParser.updateUserList = new ArrayList<User>();
                        deptUserParser.delDeptList = new ArrayList<Long>();
                        deptUserParser.delUserList = new ArrayList<Long>();
                        sleep();
                    }
                    parser.parse(in, deptUserParser, true);
                    count++;
                }

                // Only the remaining lists are written here; the operation count and the pending
                // version were stored by InitTask for the first page.
                if (!deptUserParser.isError()) {
                    //最终文件解析后一次更新
                    updateData(deptUserParser.newDepartmentList,
                            deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
                            deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
                } else {
                    isError = true;
                    errorMsg = deptUserParser.errorMsg;
                }

                file.delete();

            } catch (Exception e) {
                // Exceptions reset the paging state and are reported from this background thread;
                // sendResultMessage moves the UI work onto the main thread.
                ContactUtilNew.isInExc = true;
                resetInfo();
                e.printStackTrace();
                sendResultMessage(false, ctx.getResources().getString(R.string.tip_contact_update_failed));
            } finally {
                // Cleared here so that the next-page request from onPostExecute passes the isAlive
                // guard.
                isAlive = false;
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            if (ContactUtilNew.isInExc) {
                return;
            }
            // A parser error abandons the paged load and shows the parser's message.
            if (isError) {
                resetInfo();
                sendResultMessage(false, errorMsg);
            } else {
                //判断是否全部加载完成
                int hadReadCount = SettingManager.getSettingsManager(ctx).getIntSetting(SettingManager.Contact_HadReadPage);
                SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_HadReadPage, (hadReadCount + 1));
                // The counter read here is the page just loaded, while the request that follows
                // asks for the incremented value.
                if (pageSize * hadReadCount < SettingManager.getSettingsManager(ctx).getIntSetting(SettingManager.Contact_OpCount)) {
                    //还有数据
                    updateData(txtId);
                } else {
                    //全部加载完成
                    sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_success));
                    long nowTimeStap = System.currentTimeMillis();
                    // A load resumed after a restart no longer holds the first page's
                    // permissions in memory: the stored ones are then kept.
                    if (permissions.length() > 0) {
                        SettingManager.getSettingsManager(ctx).saveStringSetting(SettingManager.Contact_Permissions, permissions);
                    }
                    permissions = "";
                    SettingManager.getSettingsManager(ctx).saveLongSetting(SettingManager.Contact_UpdateTime, nowTimeStap);
                    SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_HadReadPage, 0);
                    SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_OpCount, 0);
                    // The pending version stored by InitTask becomes the stored version only once
                    // every page is in.
                    SettingManager.getSettingsManager(ctx).saveStringSetting(SettingManager.Contact_Version, SettingManager.getSettingsManager(ctx).getStringSetting(SettingManager.Contact_NewVersion));
                    SettingManager.getSettingsManager(ctx).saveStringSetting(SettingManager.Contact_NewVersion, "");
                }
            }
            super.onPostExecute(result);
        }

        private void sleep() {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one batch inside a single transaction, so a failing statement rolls back the whole
     * batch. The exception is thrown on, so the task reports the update as failed.
     */
    private static void updateData(
            final List<Department> newDepts,
            final List<User> newUsers,
            final List<DepartmentUser> newDeptUsers,
            final List<Department> updateDeptList,
            final List<User> updateUserList,
            final List<Long> delDeptList,
            final List<Long> delUserList) {
        // All three DAOs and the connection source come from the same DBHelper instance.
        try {
            final Dao<User, Long> userDao = DBHelper.getInstance(ctx).getUserDao();
            final Dao<DepartmentUser, Long> deptUserDao = DBHelper.getInstance(ctx).getDepartmentUserDao();
            final Dao<Department, Long> deptDao = DBHelper.getInstance(ctx).getDeptDao();

            // The steps run in a fixed order: link rows first, then user deletes and writes, then
            // department deletes and writes, and new links last.
            TransactionManager.callInTransaction(DBHelper.getInstance(ctx).getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            // 先删除中间表
                            for (int i = 0; i < updateUserList.size(); i++) {
                                // Links of changed users are dropped first, so the link list
                                // written at the end replaces them instead of adding to them.
                                deptUserDao.executeRaw(
                                        "delete from t_m_dept_user where userId=?", updateUserList.get(i).getId() + "");
                            }

                            // Links of deleted users are removed as well, before the user rows
                            // themselves.
                            for (int i = 0; i < delUserList.size(); i++) {
                                deptUserDao.executeRaw(
                                        "delete from t_m_dept_user where userId=?", delUserList.get(i) + "");
                            }

                            //人员的变化，分批删除
                            List<Long> tempUserList = new ArrayList<Long>();
                            int index = 0;
                            // Each deleteIds call gets at most 900 ids. With 2000 ids the slices
                            // are 0–900, 900–1800 and 1800–2000; with exactly 900 ids, one slice
                            // holds all of them.
                            int chunkLength = 900;
                            while (index < delUserList.size()) {
                                if ((index + chunkLength) < delUserList.size()) {
                                    tempUserList = delUserList.subList(index, index + chunkLength);
                                } else {
                                    tempUserList = delUserList.subList(index, delUserList.size());
                                }
                                index = index + chunkLength;
                                userDao.deleteIds(tempUserList);
                            }

                            for (int i = 0; i < newUsers.size(); i++) {
                                userDao.createOrUpdate(newUsers.get(i));
                            }

                            for (int i = 0; i < updateUserList.size(); i++) {
                                String path = updateUserList.get(i).getIconUrl();
                                // A changed user's cached icon file is deleted from the image
                                // loader's disk cache before the row is rewritten.
                                File file = ImageLoader.getInstance().getDiskCache().get(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                                userDao.createOrUpdate(updateUserList.get(i));
                            }

                            //部门变化，分批删除
                            int index_de = 0;
                            // Department deletes use the same 900-id slicing and reuse the user
                            // slice variable.
                            int deptChunkLength = 900;
                            while (index_de < delDeptList.size()) {
                                if ((index_de + deptChunkLength) < delDeptList.size()) {
                                    tempUserList = delDeptList.subList(index_de, index_de + deptChunkLength);
                                } else {
                                    tempUserList = delDeptList.subList(index_de, delDeptList.size());
                                }
                                index_de = index_de + deptChunkLength;
                                deptDao.deleteIds(tempUserList);
                            }

                            for (int i = 0; i < newDepts.size(); i++) {
                                deptDao.createOrUpdate(newDepts.get(i));
                            }

                            for (int i = 0; i < updateDeptList.size(); i++) {
                                // Changed departments go through update rather than
                                // createOrUpdate, so an id that is missing from the table is not
                                // inserted.
                                deptDao.update(updateDeptList.get(i));
                            }

                            for (int i = 0; i < newDeptUsers.size(); i++) {
                                DepartmentUser du = newDeptUsers.get(i);
                                // The id is built from the department and user ids, e.g.
                                // department 5 and user 12 give "5_12", so createOrUpdate rewrites
                                // an existing link instead of adding a duplicate.
                                du.setId(du.getDeptId() + "_" + du.getUserId());
                                deptUserDao.createOrUpdate(du);
                            }

                            return null;
                        }
                    });
        } catch (Exception e) {
            // Checked exceptions from the DAO lookups or the transaction are wrapped as unchecked
            // ones.
            throw new RuntimeException(e);
        }
    }

    /**
     * Used on failure. Stamping the time makes the two-hour throttle apply after a failed load
     * too, and clearing the page counters and the pending version makes the next run start at page
     * one through initData; the stored version is kept.
     */
    private static void resetInfo() {
        long nowTimeStap = System.currentTimeMillis();
        SettingManager.getSettingsManager(ctx).saveLongSetting(SettingManager.Contact_UpdateTime, nowTimeStap);
        SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_HadReadPage, 0);
        SettingManager.getSettingsManager(ctx).saveIntSetting(SettingManager.Contact_OpCount, 0);
        SettingManager.getSettingsManager(ctx).saveStringSetting(SettingManager.Contact_NewVersion, "");
    }

    /*
     * 通讯录部分  end
     */
}
