/*
 * Wraps one shared fastble BleManager in static methods for scanning, connecting, writing commands
 * and receiving device packets. init must run first, because it stores the Context and the manager
 * that the scan, connect, write and notify paths use. Both connectDevice overloads record the
 * connected device's name and MAC and subscribe to notifications through registerNotify. They then
 * pass each event to the caller's callback and, on disconnect, to the one global disconnect
 * listener. requestCommand encodes commands with BLEProtocol, writes them to the first connected
 * device and stores the command in beforecommand, which the notification path reads to decide how
 * to label incoming packets.
 */
package com.tornevex.ketoscanmini.Helper;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.tornevex.fastble.BleManager;
import com.tornevex.fastble.callback.BleGattCallback;
import com.tornevex.fastble.callback.BleNotifyCallback;
import com.tornevex.fastble.callback.BleScanCallback;
import com.tornevex.fastble.callback.BleWriteCallback;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.fastble.exception.BleException;
import com.tornevex.fastble.scan.BleScanRuleConfig;
import com.tornevex.ketoscanmini.Model.BLEProtocol;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.List;

public class BleHelper {

    public static final String DFU_DEVICE_NAME = "KeSSmartboot";
    public static final String TAG = "BleHelper";

    /**
     * Both connectDevice overloads share this one listener slot. Each set call replaces the
     * previous listener, and passing null turns the extra disconnect callback off.
     */
    public static OnDisconnectListener mOnDisconnectListener;
    /**
     * Set in onConnectSuccess only when the device reports a name, and reset to null in every
     * onDisConnected.
     */
    public static String connectedDeviceMacAddress; // 가장 마지막 device


    public static void setOnDisconnectListener(OnDisconnectListener onDisconnectListener) {
        mOnDisconnectListener = onDisconnectListener;
    }

    public static BleManager bleManager;
    /**
     * Its package name scopes each notification intent and its sendBroadcast delivers it. It is
     * null until init runs.
     */
    public static Context context;
    /**
     * Updated together with the MAC on connects to named devices but never cleared on disconnect,
     * so it keeps the last named device after the link drops.
     */
    public static String connectedDeviceName;

    /**
     * Must run before scan, cancel, destroy, connect or disconnect calls, because those use
     * bleManager without a null check. The manager is initialised with the Application before it
     * is configured.
     */
    public static void init(Application app, Context context) {
        BleHelper.context = context;
        bleManager = BleManager.getInstance();

        bleManager
                .init(app);

        bleManager
                .enableLog(false)
                .setReConnectCount(1, 1000)
                .setSplitWriteNum(20)
                .setConnectOverTime(5000)
                .setOperateTimeout(5000);

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Started and finished events are passed on unchanged; only per-device onScanning results are
     * filtered. Any exception thrown while starting the scan, including one caused by a missing
     * init, is logged and swallowed rather than reported through the caller's callback.
     */
    public static void startScan(BleScanCallback bleScanCallback) {

        try {
            bleManager.scan(new BleScanCallback() {
                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    bleScanCallback.onScanFinished(scanResultList);
                }

                @Override
                public void onScanStarted(boolean success) {
                    bleScanCallback.onScanStarted(success);
                }

                @Override
                public void onScanning(BleDevice result) {
                    if (result.getName() == null) {       //Remove invalid name from the result
                        return;
                    }

                    bleScanCallback.onScanning(result);
                    MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                            .getStackTrace()[0].getLineNumber() + "] " + result.getName() + " " + result.getMac());
                }

            });
        } catch (Exception e) {
            MyLog.e("[" + BleHelper.class.getName() + ":" + new Exception()
                    .getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    public static void cancelScan() {
        bleManager.cancelScan();
    }

    public static void destroy() {
        bleManager.destroy();
    }

    /**
     * Returns false before init. Otherwise it reports whether the manager lists at least one
     * connected device, whichever device that is.
     */
    public static boolean isConnected() {
        if (null == bleManager)
            return false;

        if (bleManager.getAllConnectedDevice().size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Picks the first entry of the manager's connected-device list, so with several connections
     * the others are never returned. Null means no manager, no connection, or a swallowed failure
     * while reading the list.
     */
    public static BleDevice getConnectDevice() {
        if ((bleManager != null) && (bleManager.getAllConnectedDevice().size() > 0)) {
            try {
                return bleManager.getAllConnectedDevice().get(0);
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Connects to a scanned BleDevice; the other overload does the same from a MAC string, with
     * identical callback handling.
     */
    public static void connectDevice(final BleDevice device, BleGattCallback bleGattCallback) {
        bleManager.connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {

                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onStartConnect");
                bleGattCallback.onStartConnect();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {

                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onConnectFail");
                bleGattCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

                // A device without a name leaves the previously stored name and MAC in place.
                if (bleDevice.getName() != null) {
                    connectedDeviceName = bleDevice.getName();
                    connectedDeviceMacAddress = bleDevice.getMac();
                    MyLog.log(TAG, "connectedDeviceMacAddress: " + connectedDeviceMacAddress);
                }

                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onConnectSuccess");
                // The notification subscription is requested before the caller's onConnectSuccess
                // runs.
                registerNotify(bleDevice);
                bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onDisConnected "
                         + " device: " + bleDevice.getName() + " ");
                // The caller's callback runs first, then the global listener, and only then is the
                // stored MAC cleared, so both can still read connectedDeviceMacAddress.
                bleGattCallback.onDisConnected(isActiveDisConnected, bleDevice, gatt, status);

                // 연결이 끊길 때 마다 콜백을 불러준다.
                if (null != mOnDisconnectListener) {
                    mOnDisconnectListener.onDisconnected();
                }

                connectedDeviceMacAddress = null;
            }
        });
    }

    /**
     * Same flow as the BleDevice overload, except that the manager is given the MAC string instead
     * of a device object.
     */
    public static void connectDevice(final String mac, BleGattCallback bleGattCallback) {
        bleManager.connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {

                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onStartConnect");
                bleGattCallback.onStartConnect();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {

                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onConnectFail");
                bleGattCallback.onConnectFail(bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

                if (bleDevice.getName() != null) {
                    connectedDeviceName = bleDevice.getName();
                    connectedDeviceMacAddress = bleDevice.getMac();
                    MyLog.log(TAG, "connectedDeviceMacAddress: " + connectedDeviceMacAddress);
                }

                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onConnectSuccess");
                registerNotify(bleDevice);
                bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                        .getStackTrace()[0].getLineNumber() + "] " + "onDisConnected "
                        + " device: " + bleDevice.getName() + " ");
                bleGattCallback.onDisConnected(isActiveDisConnected, bleDevice, gatt, status);

                // 연결이 끊길 때 마다 콜백을 불러준다.
                if (null != mOnDisconnectListener) {
                    mOnDisconnectListener.onDisconnected();
                }

                connectedDeviceMacAddress = null;
            }
        });
    }

    /**
     * Disconnect goes through the manager; this method itself clears no stored name or MAC.
     */
    public static void disconnectedDevice(BleDevice device) {
        bleManager.disconnect(device);
    }

    /**
     * Subscribes to characteristic fff1 of service fff0. Every checked packet is rebroadcast as a
     * PROTOCOL_BROADCAST intent to this app's own package.
     */
    private static void registerNotify(BleDevice device) {
        bleManager.notify(
                device,
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                                .getStackTrace()[0].getLineNumber() + "] " + "onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                                .getStackTrace()[0].getLineNumber() + "] " + "onNotifyFailure");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Both are parsed up front, and the branch below may replace them for
                        // measured-data packets.
                        String command = BLEProtocol.parseCommand(data);
                        String bleData = BLEProtocol.parseData(data);
                        // data[1] == 0 and the previous command was not S16: treat the packet as measured data

                        if(data[1] ==  (byte) 0x00
                                && !"S16".equals(beforecommand)
                                ){
                            // Only mode values 0 through 7 relabel the packet; any other value
                            // keeps the parsed command and data. Example: after
                            // requestCommand("R21"), a packet with byte 1 equal to 0 and byte 17
                            // equal to 3 goes out as command "0".
                            byte mode = data[17];
                            if(mode == 0
                                    || mode == 1
                                    || mode == 2
                                    || mode == 3
                                    || mode == 4
                                    || mode == 5
                                    || mode == 6
                                    || mode == 7
                                    ){
                                MyLog.log(TAG, "COMMAND_B_READ_DATA command: 0");
                                command = "0";
                                // bleData becomes the hex of the whole packet only when parseData
                                // returned a value; a null result stays null.
                                if(!(bleData == null)){
                                    bleData = BLEProtocol.bytesToHex(data);
                                }
                            }
                        }

                        // One intent is built per packet, carrying the command and data strings as
                        // extras plus the optional battery and power-off extras added below.
                        Intent intent = new Intent("PROTOCOL_BROADCAST");
                        // Addressed to this app's own package, so no other installed app receives it.
                        intent.setPackage(BleHelper.context.getPackageName());
                        intent.putExtra("PROTOCOL_BROADCAST_COMMAND", command);
                        intent.putExtra("PROTOCOL_BROADCAST_DATA", bleData);

                        //디바이스 접속상태, 배터리 전달
                        if (command.getBytes()[0] == "U".getBytes()[0] || command.getBytes()[0] == "T".getBytes()[0]){
                            //0x54 or 0x55
                            try{
                                // Only commands starting with U or T get a battery extra. If
                                // parseBattery throws, the intent is still sent without it.
                                intent.putExtra("PROTOCOL_BATTERY", BLEProtocol.parseBattery(data));
                            } catch(Exception e){

                            }
                        }
                        //디바이스 전원이 꺼졌을시, 전달
                        if ((command.equals("U20")||command.equals("T20")) && (bleData != null && bleData.equals("OFF"))){
                            // Set only for U20 or T20 with data exactly "OFF". Otherwise receivers
                            // find no DEVICE_OFF extra at all, not a false value.
                            intent.putExtra("DEVICE_OFF", true);
                        }

                        try {
                            // The intent is broadcast only when BLEProtocol.getBcc of the packet
                            // equals byte 18. A mismatch or any exception drops the packet with no
                            // log.
                            if(BLEProtocol.getBcc(data) == data[18]){
                                BleHelper.context.sendBroadcast(intent);
                            }
                        }catch (Exception e){

                        }
                    }
                });
    }

    /**
     * Shorthand for index -1. The write result is only logged on failure and never reported to the
     * caller.
     */
    public static void requestCommand(String command) {
        requestCommand(command, -1);
    }
    public static void requestCommand(String command, int index) {
        // With no connected device, or before init, the command is dropped silently and
        // beforecommand keeps its old value.
        BleDevice bleDevice = BleHelper.getConnectDevice();
        if (bleDevice == null)
            return;

        final byte[] commandBytes = BLEProtocol.requestData(command, index);
        // Recorded before the write is attempted, so it names the last command requested even if
        // the write later fails.
        beforecommand = command;
        MyLog.d("[" + "blehelper:" + new Exception().getStackTrace()[0].getLineNumber() + "] "
                    + "command: " + command
                    + " :: " + BLEProtocol.bytesToHex(commandBytes)
                    + ",option : " + index);

        // Commands go to characteristic fff2 of the same service whose fff1 characteristic
        // delivers replies to registerNotify.
        bleManager.write(
                BleHelper.getConnectDevice(),
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff2-0000-1000-8000-00805f9b34fb",
                commandBytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                                .getStackTrace()[0].getLineNumber() + "] "
                                + "requestCommand onWriteFailure : " + exception.getDescription());
                    }
                });
    }
    /**
     * Shorthand for index -1 that also reports a successful write.
     */
    public static void requestCommand(String command, OnDataSendSuccess onDataSendSuccess) {
        requestCommand(command, -1, onDataSendSuccess);
    }
    /**
     * Holds the last command passed to any requestCommand variant that found a connected device.
     * The notification callback compares it with S16 to decide whether a packet whose byte 1 is 0
     * is treated as measured data.
     */
    public static String beforecommand;
    /**
     * Same as the variant without a callback, except that R21 is not logged and the caller is told
     * about a successful write.
     */
    public static void requestCommand(final String command, int index, final OnDataSendSuccess onDataSendSuccess) {
        BleDevice bleDevice = BleHelper.getConnectDevice();
        if (bleDevice == null)
            return;

        final byte[] commandBytes = BLEProtocol.requestData(command, index);
        if(!command.equals("R21")){
            MyLog.d("[" + "blehelper:" + new Exception().getStackTrace()[0].getLineNumber() + "] "
                    + "requestCommand command: " + command
                    + " :: " + BLEProtocol.bytesToHex(commandBytes));
        }

        beforecommand = command;

        bleManager.write(
                BleHelper.getConnectDevice(),
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff2-0000-1000-8000-00805f9b34fb",
                commandBytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // The callback receives the command and data parsed back out of the sent
                        // bytes, joined by a space, not anything the device replied.
                        onDataSendSuccess.onSendSuccess(BLEProtocol.parseCommand(commandBytes) + " " + BLEProtocol.parseData(commandBytes));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // A failed write is only logged; onDataSendSuccess is not called, so a
                        // caller waiting on it gets no signal.
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception()
                                .getStackTrace()[0].getLineNumber() + "] "
                                + "fail requestCommand onWriteFailure : " + exception.getDescription());
                    }
                });
    }

    /**
     * Receives the text form of a command after its bytes were written.
     */
    public interface OnDataSendSuccess{
        void onSendSuccess(String commandWithData);
    }

    // 연결이 끊길 때 마다 콜백을 불러주는 인터페이스
    public interface OnDisconnectListener {
        void onDisconnected();
    }
}
