/*
 * Builds a slide-out menu, then shows either the scan fragment or a home fragment depending on
 * whether BleHelper already has a connected device. The MAC picked on the scan screen comes back
 * through onActivityResult and is connected with a callback that records the ALCO or KETO mode
 * from the device name and switches to the matching home fragment. Device messages arrive as local
 * "PROTOCOL_BROADCAST" intents whose command code opens a test screen, shows or updates a
 * calibration fragment, or returns home. currentFragment, changed only by showFragment, is what
 * the receiver inspects to decide which fragment to update.
 */
package com.tornevex.ketoscanmini.Activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.fastble.callback.BleGattCallback;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.fastble.exception.BleException;
import com.tornevex.ketoscanmini.Backend.SyncUpDownLoadTask;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.fragments.CalibrationFragment2;
import com.tornevex.ketoscanmini.fragments.CalibrationFragment_a;
import com.tornevex.ketoscanmini.fragments.DeviceScanFragment;
import com.tornevex.ketoscanmini.fragments.HomeAFragment;
import com.tornevex.ketoscanmini.fragments.HomeFragment;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.SCBrowserCallUtil;

import java.util.List;

/**
 * Hub after sign-in: connects the device, shows the scan, home or calibration fragment for the
 * connection state and mode, opens the test screens and, from its menu, every other screen.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code for the test screens; their result with IS_OFF sends the activity back to the
     * scan fragment.
     */
    public static final int REQUEST_TEST = 12;

    Context mContext;
    /**
     * Set by showFragment so the receiver can address the fragment on screen by its type.
     */
    Fragment currentFragment;
    LinearLayout ll_menu;
    // The Main alive now: the connect callback outlives the Main that connected (back, then the app opened again).
    private static MainActivity live;
    /**
     * Time of the last press that showed the toast; 0 lets the first press always show it.
     */
    private long backKeyPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        // Cleared in onDestroy only if it still points here.
        live = this;

        // Double-press to exit, as on the intro: a second press within 2000 ms closes the whole task.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A press at t shows the toast; another at t+1500 ms closes the task, while one at
                // t+2500 ms shows the toast again and starts a new window.
                if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                    backKeyPressedTime = System.currentTimeMillis();
                    Toast.makeText(mContext, getString(R.string.main_back_pressed), Toast.LENGTH_SHORT).show();
                } else {
                    finishAffinity();
                }
            }
        });

        // BleHelper is set up before getConnectDevice is consulted further down.
        BleHelper.init(getApplication(), getApplicationContext());
        // From API 31 scanning and connecting need the runtime BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT permissions; older versions need only fine location.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // The check is asynchronous and onCreate carries on either way; a denial only shows a
        // toast.
        TedPermission.create()
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        Toast.makeText(mContext, R.string.msg_need_location_for_ble, Toast.LENGTH_SHORT).show();
                    }
                })
                .setPermissions(permissions)
                .check();

        ll_menu = findViewById(R.id.ll_menu);
        findViewById(R.id.ivMenu).setOnClickListener(v -> ll_menu.setVisibility(ll_menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        // Entries appear in call order, since addView appends each one.
        addMenu(R.string.nav_item_device_info, DeviceInfoActivity.class);
        addMenu(R.string.nav_item_result_list, ResultListActivity.class);
        addMenu(R.string.nav_item_my_info, PrivateInfoActivity.class);
        addMenu(R.string.nav_item_setting, SettingActivity.class);
        addMenu(R.string.nav_item_friend, FriendActivity.class);
        addMenu(R.string.nav_item_ketoscan_level_guide, KetoscanLevelGuideActivity.class);
        addMenu(R.string.nav_item_sync_ketoscan_fatsecret, KetoscanFatSecretGuideActivity.class);
        addMenu(R.string.nav_sub_menu_connect_guide, BluetoothConnectGuideActivity.class);
        addMenu(R.string.intro_00_title_edu, Edu0Activity.class);
        addMenu(R.string.intro_01_title_edu, Edu1Activity.class);
        addMenu(R.string.intro_02_title_edu, Edu2Activity.class);
        addMenu(R.string.edu_title_3, Edu3Activity.class);
        addMenu(R.string.nav_item_edu_4, Edu4Activity.class);
        addMenu(R.string.nav_item_service_center, v -> new SCBrowserCallUtil(mContext).reqService());
        addMenu(R.string.label_terms, WebActivity.class);
        addMenu(R.string.nav_item_finish, v -> finishAffinity());

        IntentFilter filter = new IntentFilter();
        filter.addAction("PROTOCOL_BROADCAST");
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app's own package reach the
        // receiver.
        ContextCompat.registerReceiver(this, protocolReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // With a device already connected, for example after the activity is recreated, the home
        // fragment is shown directly.
        showFragment(BleHelper.getConnectDevice() == null ? new DeviceScanFragment() : homeFragment());

        // Downloads the server's new readings and uploads the unsent ones.
        if (getIntent().getBooleanExtra("IS_NETWORK_ON", false)) {
            // Read from the intent that created the activity; a later intent through onNewIntent
            // does not start another sync.
            new SyncUpDownLoadTask(mContext).reqSyncCheck();
        }
    }

    private void addMenu(int textRes, Class<? extends Activity> target) {
        addMenu(textRes, v -> startActivity(new Intent(mContext, target)));
    }

    /** A menu entry that closes the menu, then does its action. */
    private void addMenu(int textRes, View.OnClickListener action) {
        // Inflated without attaching so the item keeps ll_menu's layout params, then appended by
        // addView.
        TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_main_menu, ll_menu, false);
        item.setText(textRes);
        item.setOnClickListener(v -> {
            ll_menu.setVisibility(View.GONE);
            action.onClick(v);
        });
        ll_menu.addView(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent returns the newest intent from now on.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // An older instance destroyed after a newer one was created leaves the newer one in live.
        if (live == this) live = null;
        // Pairs with the registration in onCreate.
        unregisterReceiver(protocolReceiver);
        super.onDestroy();
    }

    private Fragment homeFragment() {
        // Only the stored value "ALCO" picks HomeAFragment; any other value gives the keto
        // HomeFragment.
        return SharedPreferenceHelper.getAlcoKeto(mContext).equals("ALCO") ? new HomeAFragment() : new HomeFragment();
    }

    private void showFragment(Fragment fragment) {
        currentFragment = fragment;
        // commitAllowingStateLoss lets a broadcast or BLE callback swap fragments even after the
        // state was saved, at the risk of that change not being restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_main, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan screen returns the chosen MAC under EXTRA_SELECT_DEVICE.
        if (requestCode == ActivityType.DeviceScan.getValue() && resultCode == RESULT_OK && data != null) {
            String mac = data.getStringExtra("EXTRA_SELECT_DEVICE");
            // The progress is dismissed in both onConnectFail and onConnectSuccess.
            ProgressShow();
            BleHelper.connectDevice(mac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    ProgressDissMiss();
                    Toast.makeText(mContext, R.string.msg_connect_fail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    ProgressDissMiss();
                    // A null name becomes "", which stores KETO; a name containing alco in any
                    // letter case stores ALCO.
                    String name = bleDevice.getName() == null ? "" : bleDevice.getName().toLowerCase();
                    // Stored before homeFragment() reads it, so the home fragment matches the
                    // device just connected.
                    SharedPreferenceHelper.setAlcoKeto(mContext, name.contains("alco") ? "ALCO" : "KETO");
                    showFragment(homeFragment());
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    // Goes through live because this callback can outlive the activity that
                    // connected; with no Main alive nothing is shown.
                    if (live != null) live.showFragment(new DeviceScanFragment());
                }
            });
        } else if (requestCode == REQUEST_TEST && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("IS_OFF", false)) {
            // The test screen reported that the device is off, so the scan fragment returns.
            showFragment(new DeviceScanFragment());
        }
    }

    private final BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");
            String data = intent.getStringExtra("PROTOCOL_BROADCAST_DATA");
            MyLog.log(TAG, "onReceive: " + command + " " + data);
            try {
                String battery = intent.getStringExtra("PROTOCOL_BATTERY");
                if (battery != null) {
                    // A non-numeric battery value is caught below and leaves the previous
                    // batteryStatus.
                    BaseApplication.batteryStatus = Integer.parseInt(battery);
                    if (currentFragment instanceof CalibrationFragment2) ((CalibrationFragment2) currentFragment).setBattery();
                    if (currentFragment instanceof CalibrationFragment_a) ((CalibrationFragment_a) currentFragment).setBattery();
                }
            } catch (NumberFormatException ignore) {
            }
            // Any broadcast re-enables the start button on whichever home fragment is showing.
            if (currentFragment instanceof HomeFragment) ((HomeFragment) currentFragment).setEnableStartBtn(true);
            if (currentFragment instanceof HomeAFragment) ((HomeAFragment) currentFragment).setEnableStartBtn(true);

            switch (command) {
                // The device starts its countdown after the home screen's start command.
                case "U03":
                case "T03":
                    // The test screen opens only if the last command BleHelper recorded was C20 or
                    // A05 and a home fragment is showing; clearing beforecommand stops a repeated
                    // U03 or T03 from opening a second test.
                    if (("C20".equals(BleHelper.beforecommand) || "A05".equals(BleHelper.beforecommand))
                            && (currentFragment instanceof HomeFragment || currentFragment instanceof HomeAFragment)) {
                        BleHelper.beforecommand = null;
                        // U03 opens TestActivity, T03 opens TestaActivity.
                        Class<?> test = command.equals("U03") ? TestActivity.class : TestaActivity.class;
                        startActivityForResult(new Intent(mContext, test), REQUEST_TEST);
                    }
                    break;
                // Calibration needed: keto "lock,afterUseCount,count", alco "count".
                case "U13":
                    String[] token = data.split(",");
                    // For data "1,3,5" the keto calibration fragment gets lock 1, afterUseCount 3
                    // and count 5.
                    showFragment(CalibrationFragment2.getInstance(Integer.parseInt(token[0]), Integer.parseInt(token[1]), Integer.parseInt(token[2])));
                    break;
                case "T02":
                    // The alco calibration fragment gets the single count.
                    showFragment(CalibrationFragment_a.getInstance(Integer.parseInt(data)));
                    break;
                // Calibration countdown in seconds.
                case "U14":
                    // The countdown goes only to a calibration fragment that is already showing.
                    if (currentFragment instanceof CalibrationFragment2) ((CalibrationFragment2) currentFragment).changeSecond(Integer.parseInt(data));
                    if (currentFragment instanceof CalibrationFragment_a) ((CalibrationFragment_a) currentFragment).changeSecond(Integer.parseInt(data));
                    break;
                // Calibration done.
                case "U15":
                    // Returns to the home fragment chosen by the stored mode.
                    showFragment(homeFragment());
                    break;
            }

            // Checked separately from the command code; accepting closes every activity of the
            // task, cancelling only dismisses the dialog.
            if (intent.getBooleanExtra("DEVICE_OFF", false)) {
                BaseApplication.showDialog(mContext, null, getString(R.string.msg_device_off), getString(R.string.label_accept), getString(R.string.cancel), new BaseApplication.DialogButtonClickListener() {
                    @Override
                    public void callback(DialogInterface dialog, boolean isYesButton) {
                        if (isYesButton) {
                            finishAffinity();
                        }
                    }
                });
            }
        }
    };
}
