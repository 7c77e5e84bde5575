/*
 * Lists cached apps in a list view, showing each app's name and an animated icon for its install
 * state, and lets the user retry a failed install from the row. Each getView call inflates a fresh
 * row, reads the app's state to choose the icon and whether the retry link shows, and attaches a
 * retry listener. Retry passes the app to AppOperationUtil. Its listener updates the in-memory
 * CacheApp, marks the stored MicroApp as downloaded through the DBHelper DAO on success, and
 * redraws that row's views. The adapter shares the caller's list rather than copying it.
 */
package com.minonix.iportal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.edu.selnotro.iportal.R;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DefaultAppInstallAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CacheApp> apps = new ArrayList<CacheApp>();
    private Context mCtx;

    /**
     * The list is kept by reference, so the caller must not pass null; getCount would throw on it.
     */
    public DefaultAppInstallAdapter(Context ctx, List<CacheApp> apps) {
        this.mCtx = ctx;
        this.inflater = LayoutInflater.from(mCtx);
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return this.apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the app's database id, which is also the key used to look up the
        // MicroApp after a successful install.
        return apps.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CacheApp app = apps.get(position);
        // convertView is ignored and a new holder and row are built every time, so no state from a
        // recycled row can leak into this one.
        final ViewHolder holder = new ViewHolder();

        View view = inflater.inflate(R.layout.item_default_app, null);
        holder.imageView = (GifMovieView) view.findViewById(R.id.default_app_state);
        holder.textView = (TextView) view.findViewById(R.id.default_app_name);
        holder.retryView = (TextView) view.findViewById(R.id.default_app_retry);
        holder.textView.setText(app.getName());

        // install states: 0 not installed, 1 installing, 2 installed, 3 failed
        if (app.getInstallState() == 2) {
            holder.imageView.setMovieResource(R.drawable.native_app_state_installed);
            holder.retryView.setVisibility(View.GONE);
        } else if (app.getInstallState() == 0) {
            holder.imageView.setMovieResource(R.drawable.sex_blank);
            holder.retryView.setVisibility(View.GONE);
        } else if (app.getInstallState() == 1) {
            holder.imageView.setMovieResource(R.drawable.native_app_state_loading);
            holder.retryView.setVisibility(View.GONE);
        } else if (app.getInstallState() == 3) {
            holder.imageView.setMovieResource(R.drawable.native_app_state_failed);
            holder.retryView.setVisibility(View.VISIBLE);
        } else {
            // Any state value outside 0 to 3 is drawn as loading, with the retry link hidden.
            holder.imageView.setMovieResource(R.drawable.native_app_state_loading);
            holder.retryView.setVisibility(View.GONE);
        }

        // The listener is attached in every state, but it can only be clicked while the link is
        // visible, which is state 3.
        holder.retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.retryView.setVisibility(View.GONE);
                holder.imageView.setMovieResource(R.drawable.native_app_state_loading);

                // The state is set before the install starts, so a redraw during the install shows
                // the loading icon.
                app.setInstallState(1);
                // A new listener is set on the util for each retry, so the callbacks act on this
                // row's app and holder.
                AppOperationUtil util = AppOperationUtil.getInstance(mCtx, false, true);
                util.setInstallSuccessListener(new InstallListener() {

                    @Override
                    public void onInstallSuccess() {
                        // On success the CacheApp gets state 1 and install state 2, and the stored
                        // record is flagged as downloaded.
                        app.setState(1);
                        app.setInstallState(2);

                        Dao<MicroApp, Long> appDao;
                        try {
                            appDao = DBHelper.getInstance(mCtx).getMicroAppDao();
                            // If no MicroApp has this id, storedApp is null and the next line
                            // throws; only SQLException is caught here.
                            MicroApp storedApp = appDao.queryForId(app.getId());
                            storedApp.setDownload(true);
                            appDao.update(storedApp);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        holder.imageView.setMovieResource(R.drawable.native_app_state_installed);
                    }

                    @Override
                    public void onInstallFailure() {
                        super.onInstallFailure();
                        app.setInstallState(3);
                        holder.retryView.setVisibility(View.VISIBLE);
                        holder.imageView.setMovieResource(R.drawable.native_app_state_failed);
                    }
                }).installApp(app);
            }
        });

        holder.imageView.setTag(app);
        // The retry tag joins name and id, for example "Mail" and 7 give "Mail7".
        holder.retryView.setTag(app.getName() + app.getId());
        view.setTag(holder);
        return view;
    }

    class ViewHolder {
        GifMovieView imageView;
        TextView textView;
        TextView retryView;
    }
}
