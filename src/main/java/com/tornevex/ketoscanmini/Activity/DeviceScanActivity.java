/*
 * Lists nearby Bluetooth LE devices whose name contains "KeS" and returns the one the user taps to
 * the caller as a MAC address extra. The scan callback records each match with a last-seen time in
 * scannedBleDeviceList. Every second, a main-thread handler rebuilds bleDeviceList, the adapter's
 * list, from the connected device and the entries seen in the last three seconds. onResume starts
 * scanning once location is on, a check made only on Android 9 and above, and a broadcast receiver
 * reacts to the location switch. onStop stops the scan and drops pending refreshes.
 */
package com.tornevex.ketoscanmini.Activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.fastble.data.BleDevice;
import com.tornevex.ketoscanmini.Adapter.BluetoothDeviceListAdapter;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.BleScan;
import com.tornevex.ketoscanmini.Interface.RecyclerViewClickListener;
import com.tornevex.ketoscanmini.Model.ScannedBleDevice;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceScanActivity extends BaseActivity  implements View.OnClickListener, RecyclerViewClickListener {

    private static final String TAG = "DeviceScanActivity";

    /**
     * Adapter over bleDeviceList; taps on its rows arrive in onClick(View, int) as positions in
     * that list.
     */
    BluetoothDeviceListAdapter bluetoothDeviceListAdapter;

    /**
     * Every matching device seen since the screen was created, with one entry per MAC address.
     * Entries are only added or re-stamped here, and refreshList filters them by age rather than
     * removing them.
     */
    List<ScannedBleDevice> scannedBleDeviceList = new ArrayList<>();

    /**
     * The list shown on screen and handed to the adapter. refreshList clears and refills this same
     * instance before notifying, so it must not be replaced after onCreate.
     */
    List<BleDevice> bleDeviceList = new ArrayList<>();

    TextView tv_no_device_detected, tv_msg_turn_on, tv_msg_touch;

    LocationManager locationManager;

    Context mContext;

    BleScan mBleScan;

    /**
     * Bound to the main looper, so the refresh runnable may touch views; stopScan clears every
     * callback posted to it.
     */
    Handler mRefreshListHandler;

    /**
     * True between onResume and onPause; it gates both the receiver's scan restart and the
     * rescheduling in refreshList.
     */
    private boolean isOnResume = false;

    /**
     * Handles the location switch changing while this screen exists. On Android 9 and above with
     * GPS off, it asks the user to enable location or leave. Otherwise it closes the dialog and
     * starts scanning if the screen is resumed.
     */
    public BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so this check passes for every
            // broadcast it gets.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                MyLog.log(TAG, LocationManager.PROVIDERS_CHANGED_ACTION);
                MyLog.log(TAG, "PROVIDERS_CHANGED : onoff:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                // Both conditions are needed: below Android 9 the dialog never shows, whatever the
                // GPS state.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    showLocationDialog(mContext, null, getString(R.string.msg_need_location_for_ble), getString(R.string.confirm), getString(R.string.nav_item_finish), new BaseApplication.DialogButtonClickListener() {
                        @Override
                        public void callback(DialogInterface dlgInterface, boolean isOk) {
                            if (isOk) {
                                // Confirm opens the system location settings; on return, onResume
                                // runs the same check again.
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                            } else {
                                finish(); //종료
                                // Passing 0, 0 closes the screen with no transition animation.
                                overridePendingTransition(0, 0);
                            }
                        }
                    });
                } else {
                    dismissLocationDialog();
                    // Stopped, the scan waits for onResume, which starts it again.
                    if (isOnResume) startScan();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_scan_re);

        mContext = this;
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        mRefreshListHandler = new Handler(Looper.getMainLooper());

        tv_msg_touch = findViewById(R.id.tv_msg_touch);
        tv_no_device_detected = findViewById(R.id.tv_no_device_detected);
        tv_msg_turn_on = findViewById(R.id.tv_msg_turn_on);

        // Created before the adapter, so the adapter is given the instance that refreshList later
        // mutates.
        bleDeviceList = new ArrayList<>();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        bluetoothDeviceListAdapter = new BluetoothDeviceListAdapter(this, bleDeviceList);
        bluetoothDeviceListAdapter.setClickListener(this);
        recyclerView.setAdapter(bluetoothDeviceListAdapter);
        bluetoothDeviceListAdapter.notifyDataSetChanged();

        mBleScan = BleScan.getInstance(this);
        mBleScan.initBleScanSetting();
        mBleScan.setBleScanCallback(new BleScan.BleScanListener() {
            @Override
            public void scanCallBack(final BluetoothDevice bluetoothDevice, int rssi) {
                String deviceName = bluetoothDevice.getName();

                // Unnamed devices, and names without the exact, case-sensitive substring "KeS",
                // are ignored; for example "KeS-01" passes and "kes-01" does not.
                if (deviceName != null && deviceName.contains("KeS")) {

                    boolean isDuplicate = false;

                    for (int i = 0; i < scannedBleDeviceList.size(); i++) {
                        // Any exception on one entry is swallowed and the search moves on to the
                        // next entry.
                        try {
                            /** 높은 속도로 ScanCallback 을 갱신하기위해서 기기 주소를 key 값으로 사용합니다. duplicate 체크를 하도록 합니다. */
                            if (scannedBleDeviceList.get(i).getBleDevice().getMac().equals(bluetoothDevice.getAddress())) {
                                isDuplicate = true;
                                MyLog.e("isDuplicate " + scannedBleDeviceList.get(i).getBleDevice().getName() + " now 시간 갱신");
                                scannedBleDeviceList.get(i).setDate(new Date());
                                break;
                            }
                        }catch (Exception e){

                        }
                    }

                    // A new address gets an entry stamped with the current time, so it appears on
                    // the next refresh.
                    if( !isDuplicate ) {
                        ScannedBleDevice scannedBleDevice = new ScannedBleDevice();
                        scannedBleDevice.setBleDevice(new BleDevice(bluetoothDevice));
                        scannedBleDevice.setDate(new Date());

                        scannedBleDeviceList.add(scannedBleDevice);
                    }

                }
            }

            @Override
            public void scanTimeout() {
                MyLog.log(TAG, "scanTimeout");
                // On timeout the scan is started again at once, so scanning keeps running while
                // this screen is up.
                mBleScan.scanLeDevice(true);

                // Judged on the list last built by refreshList: when it is empty, the touch hint
                // hides and the no-device and turn-on messages show.
                if (bleDeviceList == null || bleDeviceList.size() == 0) {
                    tv_msg_touch.setVisibility(View.INVISIBLE);
                    tv_no_device_detected.setVisibility(View.VISIBLE);
                    tv_msg_turn_on.setVisibility(View.VISIBLE);
                } else {
                    tv_msg_touch.setVisibility(View.VISIBLE);
                }

            }
        });

        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

        // Registered here and unregistered in onDestroy, so location changes are heard even while
        // the screen is stopped.
        registerReceiver(mGpsSwitchStateReceiver, intentFilter);

    }

    /**
     * Starts the scan and schedules the first list refresh one second later.
     */
    private void startScan() {
        mBleScan.scanLeDevice(true);
        refreshList();
    }

    private void refreshList() {

        // Each run rebuilds the list and, while still scanning and resumed, posts itself again.
        // This gives a refresh every 1000 ms until stopScan removes the pending run.
        mRefreshListHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleDeviceList.clear();
                /** 연결된 device 와 최근 3초 내에 스캔된 device 를 list 에 출력합니다. */
                Date now = new Date();

                // Only the first connected device goes at the top of the list; any exception from
                // the lookup is swallowed, leaving only scanned devices.
                if (BleHelper.isConnected()){
                    try {

                        BleDevice connectedDevice = BleHelper.bleManager.getAllConnectedDevice().get(0);

                        if (connectedDevice != null){
                            MyLog.log(TAG, "scannedBleDeviceList connectedDevice: " + connectedDevice.getDevice().getName());
                            bleDeviceList.add(connectedDevice);
                        }
                    }catch (Exception e){

                    }
                }

                for (int i = 0; i < scannedBleDeviceList.size(); i++) {

                        MyLog.e(scannedBleDeviceList.get(i).getBleDevice().getName() + " now.getTime() - scannedBleDeviceList.get(i).getDate().getTime() " + (now.getTime() - scannedBleDeviceList.get(i).getDate().getTime()));

                    // For example, an entry last stamped 2500 ms before now is shown, while one
                    // stamped 3500 ms before is left out.
                    if (now.getTime() - scannedBleDeviceList.get(i).getDate().getTime() < 3000) {
                        bleDeviceList.add(scannedBleDeviceList.get(i).getBleDevice());
                        MyLog.log(TAG, "bleDeviceList item:: " + scannedBleDeviceList.get(i).getBleDevice().toString()
                        + " name: " + scannedBleDeviceList.get(i).getBleDevice().getName()
                        + " scannedBleDeviceList.get(i).getBleDevice().getDevice().getName(): " + scannedBleDeviceList.get(i).getBleDevice().getDevice().getName());
                    }

                }

                // Once any device is listed, both no-device messages hide. An empty list only
                // hides the touch hint and leaves the messages as scanTimeout last set them.
                if (bleDeviceList.size() != 0) {
                    tv_msg_touch.setVisibility(View.VISIBLE);
                    tv_no_device_detected.setVisibility(View.GONE);
                    tv_msg_turn_on.setVisibility(View.GONE);
                } else {
                    tv_msg_touch.setVisibility(View.INVISIBLE);
                }

                bluetoothDeviceListAdapter.notifyDataSetChanged();
                /** 장치 갱신 기능을 주기적으로 수행합니다. */
                if (BleScan.isScanning && isOnResume) {
                    refreshList();
                }
            }
        }, 1000);
    }

    /**
     * The null token matches every callback and message, so all pending refreshes are dropped, not
     * just the next one.
     */
    private void stopScan() {
        mBleScan.scanLeDevice(false);
        mRefreshListHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before startScan, so the first refresh run sees it true and keeps rescheduling.
        isOnResume = true;

        // Same rule as the receiver: the location dialog appears only on Android 9 and above with
        // GPS off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            showLocationDialog(mContext, null, getString(R.string.msg_need_location_for_ble), getString(R.string.confirm), getString(R.string.nav_item_finish), new BaseApplication.DialogButtonClickListener() {
                @Override
                public void callback(DialogInterface dlgInterface, boolean isOk) {
                    if (isOk) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    } else {
                        finish(); //종료
                        overridePendingTransition(0, 0);
                    }
                }
            });
        } else {
            dismissLocationDialog();
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag lets a pending refresh run once more but stops it rescheduling; the
        // scan itself keeps going until onStop.
        isOnResume = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here rather than in onPause means the scan runs only while the screen is
        // visible; onResume starts it again.
        stopScan();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy to suppress the closing animation.
        overridePendingTransition(0, 0);
        super.onDestroy();
        // Unregistering a receiver that is not registered throws; that exception is swallowed
        // here.
        try {
            unregisterReceiver(mGpsSwitchStateReceiver);

        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is handled; any other id does nothing.
        if (view.getId() == R.id.ivBack) { //백 버튼 클릭시
            finish();
        }
    }

    @Override
    public void onClick(View view, final int position) {
        MyLog.log(TAG, "onClick position: " + position);
        try {
            // position indexes bleDeviceList as last built. Because that list is rebuilt every
            // second, an out-of-range index falls into the catch below.
            BleDevice scannedDevice = bleDeviceList.get(position);
            Intent resultIntent = new Intent();
            MyLog.log(TAG, "Scanned device mac addr: " + scannedDevice.getDevice().getAddress());
            // The caller receives the device's MAC address under EXTRA_SELECT_DEVICE with
            // RESULT_OK.
            resultIntent.putExtra("EXTRA_SELECT_DEVICE", scannedDevice.getDevice().getAddress());
            setResult(RESULT_OK, resultIntent);

            finish();
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            // On any failure the error is logged and toasted, and the caller gets RESULT_CANCELED
            // with no address.
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]" + e);
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();//토스트 띄우기
            Intent resultIntent = new Intent();
            setResult(RESULT_CANCELED, resultIntent);

            finish();
        }
    }
}
