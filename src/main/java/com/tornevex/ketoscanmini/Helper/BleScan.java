package com.tornevex.ketoscanmini.Helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton. The context passed to the first getInstance call is kept, and contexts passed later
 * are ignored.
 */
public class BleScan {

    static final String TAG = "BleScan";

    private int mStartFlag = 0;

    private Handler mScanTimeoutHandler;
    // The timeout of the scan now running, so a stop removes that one and no later scan's.
    private Runnable mScanTimeout;

    private BluetoothLeScanner mLEScanner;
    private static final long SCAN_PERIOD = 10000;

    private ScanSettings settings;
    private List<ScanFilter> filters;


    private BluetoothAdapter bluetoothAdapter;
    BluetoothManager mBluetoothManager;

    Context context;
    // 현재 bleScan 을 하고 있는 상태를 저장하는 변수
    public static boolean isScanning;

    private static BleScan bleScan;

    // 싱글톤
    public static BleScan getInstance(Context c){
        if(bleScan == null ) {
            bleScan = new BleScan(c);
        }
        return bleScan;
    }

    public BluetoothAdapter getBluetoothAdapter(){
        return bluetoothAdapter;
    }
    private ScanCallback mScanCallback;

    // 발견된 블루투스 디바이스를 반환하는 콜백 인터페이스
    public interface BleScanListener {
        void scanCallBack(BluetoothDevice scannedDevice, int rssi);
        void scanTimeout();
    }
    BleScanListener mBleScanListener;

    // 등록된 리스너에 반응하는 setter
    public void setBleScanCallback(BleScanListener listener) {
        mBleScanListener = listener;
    }

    public BleScan(){}
    public BleScan(Context context){
        this.context = context;
    }


    /**
     * initialize must have found an adapter, or getBluetoothLeScanner throws here. The scanner,
     * settings and callback are built once, but the timeout handler is replaced on each call.
     */
    public void initBleScanSetting(){

        initialize();

        if (mLEScanner == null) {
            mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
            filters = new ArrayList<ScanFilter>();

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results go straight to mBleScanListener, so setBleScanCallback must run
                    // before scanning starts.
                    mBleScanListener.scanCallBack(result.getDevice(), result.getRssi());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult sr : results) {
                        Log.i(TAG, sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {

                    // On a registration failure, the default adapter is re-enabled 500 ms later on
                    // the main thread. Other error codes are ignored.
                    if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        MyLog.log(TAG, "Error Code: " + errorCode);
                        Log.d(TAG, "bluetooth adapter turned off");
                        try {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "bluetooth adapter try to enable");
                                    BluetoothAdapter.getDefaultAdapter().enable();
                                }
                            }, 500);
                        } catch (Exception e) {
                        }
                    }
                }
            };
        }


        mScanTimeoutHandler = new Handler(Looper.getMainLooper());
    }

    // ble scan 에서 타임아웃 됐을 경우 실행되는 함수
    private void setTimeoutHandlers() {
        // After SCAN_PERIOD, which is 10000 ms, the scan is stopped, the flags are reset and the
        // listener's scanTimeout is called. A timeout still pending from an earlier start is
        // dropped, so only the latest start's timeout ends the scan.
        mScanTimeoutHandler.removeCallbacks(mScanTimeout);
        mScanTimeout = new Runnable() {

            @Override
            public void run() {
                MyLog.log(TAG,"scanTimeout");
                scanStop();
                isScanning = false;
                mStartFlag = 0;
                mBleScanListener.scanTimeout();
            }
        };
        mScanTimeoutHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
    }

    public void removeTimeoutHandlers() {
        //Remove all scan timeout checks
        Handler handler = new Handler(Looper.getMainLooper());
        // The removal waits 500 ms, so a timeout falling due inside that window still fires. It
        // removes only the stopped scan's timeout, so a scan started inside the window keeps its
        // own.
        final Handler timeoutHandler = mScanTimeoutHandler;
        final Runnable timeout = mScanTimeout;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeoutHandler.removeCallbacks(timeout);
            }
        },500);
    }

    /**
     * isScanning is set to true even if scanStart logged a missing scanner or threw.
     */
    public void scanLeDevice(boolean enable) {
        if (enable) {
            scanStart();
            isScanning = true;
            setTimeoutHandlers();
        } else {
            scanStop();
            removeTimeoutHandlers();
        }
    }

    public void scanStart(){
        MyLog.log(TAG,"scanStart ");
        try {
            if (mLEScanner != null) {
                MyLog.log(TAG, "scan start");
                mLEScanner.startScan(filters, settings, mScanCallback);
            } else
                MyLog.log(TAG, "mLeScanner == null");
        }
        catch (Exception e){

        }
    }
    public void scanStop() {
        MyLog.log(TAG,"scanStop()");
        try {
            if (mLEScanner != null) {
                mLEScanner.stopScan(mScanCallback);
                // isScanning is cleared here only when a scanner exists.
                isScanning = false;
            }
        }
        catch (Exception e){

        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public  boolean initialize() {
        MyLog.log(TAG,"initialize() ");

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothManager == null) {
            MyLog.log(TAG,"Unable to initialize BluetoothManager." );
            return false;
        }
        if(bluetoothAdapter == null){
            bluetoothAdapter = mBluetoothManager.getAdapter();
        }

        return true;
    }

}
