/*
 * Lists saved alarms from AlarmRepo in a RecyclerView and opens AlarmAddActivity to add one, with
 * a cap of ten. When a launched screen returns RESULT_OK, the alarms are reloaded into the same
 * ArrayList the adapter was given, and the adapter is notified. setRecyclerViewVisible switches
 * between the list with its divider and an empty-state view. On API 33 and later it asks for the
 * notification permission at startup, and the listener ignores both outcomes.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.ketoscanmini.Adapter.AlarmListAdapter;
import com.tornevex.ketoscanmini.DB.AlarmInfo;
import com.tornevex.ketoscanmini.DB.AlarmRepo;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class AlarmListActivity extends BaseActivity {

    /**
     * Request codes for launched screens; onActivityResult does not check them, so any RESULT_OK
     * reloads the list.
     */
    public static final int REQ_ADD = 1000;
    public static final int REQ_UPDATE = 10001;

    Context mContext;
    RecyclerView mRecyclerView;
    LinearLayoutManager layoutManager;
    RelativeLayout rl_btn_add_alarm;
    LinearLayout ll_none_data_view;

    AlarmListAdapter mAdapter;
    ArrayList<AlarmInfo> mAlarmList;
    AlarmRepo mAlarmRepo;
    View view_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list_re);

        initTopNaviBasic(true, true, true, getString(R.string.label_alarm_list));

        mRecyclerView = findViewById(R.id.recyclerview);
        ll_none_data_view = findViewById(R.id.ll_none_data_view);

        rl_btn_add_alarm = findViewById(R.id.rl_btn_add_alarm);
        view_line = findViewById(R.id.view_line);
        rl_btn_add_alarm.setOnClickListener(view -> {
            // At ten or more alarms, a dialog is shown instead of the add screen, and its button
            // callback does nothing. mContext is only read when the button is tapped, which is
            // after it is assigned below.
            if (mAlarmList != null && mAlarmList.size() >= 10) {
                BaseApplication.showDialog(mContext, null, this.getString(R.string.msg_alarm_max_count_exceed), this.getString(R.string.confirm), null,
                        (dialog, flag) -> {
                        });
            } else {
                Intent intent = new Intent(AlarmListActivity.this, AlarmAddActivity.class);
                startActivityForResult(intent, REQ_ADD);
            }
        });

        mContext = this;
        mAlarmRepo = new AlarmRepo();
        mAlarmList = mAlarmRepo.getAlarmList();
        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new AlarmListAdapter(mAlarmList);
        mRecyclerView.setAdapter(mAdapter);

        // Picks the list or the empty view for the initial data; a null list counts as empty.
        setRecyclerViewVisible(mAlarmList != null && mAlarmList.size() > 0);

        if (Build.VERSION.SDK_INT >= 33) {
            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
                    .check();
        }
    }


    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Clears and refills the existing list instead of assigning a new one, because
            // mAdapter was constructed with this same object.
            mAlarmList.clear();
            mAlarmList.addAll(mAlarmRepo.getAlarmList());
            mAdapter.notifyDataSetChanged();

            setRecyclerViewVisible(mAlarmList != null && mAlarmList.size() > 0);
        }
    }
    /**
     * true shows the list and divider and hides the empty view; false does the reverse.
     */
    public void setRecyclerViewVisible(boolean is_visible) {
        if (is_visible == true) {
            view_line.setVisibility(View.VISIBLE);
            ll_none_data_view.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            view_line.setVisibility(View.GONE);
            ll_none_data_view.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }
}
