/*
 * Runs one device's GATT connection on the main thread. connect arms connectTimeout and opens the
 * GATT; the CONNECTED state starts service discovery, and only a successful discovery marks the
 * object connected, puts it into BleManager's map and calls onConnectSuccess, while every failure
 * goes through connectFail, which closes the GATT and either retries after the reconnect interval
 * or reports onConnectFail. Binder callbacks are posted to the main handler and ignored unless
 * their gatt is the current bluetoothGatt, so events from a closed attempt change nothing. Notify
 * and write become Operations in a queue: nextOperation starts one, the matching write callback
 * feeds onOperationResult, and operateTimeout ends a request that gets no answer.
 */
package com.tornevex.fastble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tornevex.fastble.BleManager;
import com.tornevex.fastble.callback.BleGattCallback;
import com.tornevex.fastble.callback.BleNotifyCallback;
import com.tornevex.fastble.callback.BleWriteCallback;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.fastble.exception.BleException;
import com.tornevex.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * One GATT connection: connect (with BleManager's connect timeout and reconnect count), discover
 * services, enable notifications, write (split into packets) and disconnect.
 * GATT events are handed to the main thread, where the app's callbacks run. Notify and write
 * requests run one at a time in the order asked, each bounded by BleManager's operate timeout.
 */
public class BleBluetooth {

    /**
     * The Client Characteristic Configuration descriptor (0x2902) that the Bluetooth standard uses
     * to switch notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleDevice bleDevice;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by characteristic UUID: set when a notify operation starts, removed when it fails, and
     * cleared on disconnect or destroy.
     */
    private final HashMap<UUID, BleNotifyCallback> notifyCallbackMap = new HashMap<>();
    /**
     * Operations waiting; currentOperation is the one whose GATT answer is awaited, null when
     * idle.
     */
    private final LinkedList<Operation> operations = new LinkedList<>();
    private Operation currentOperation;
    private BleGattCallback bleGattCallback;
    private BluetoothGatt bluetoothGatt;
    /**
     * True only from successful service discovery until disconnection; it decides whether
     * DISCONNECTED ends a connection or fails an attempt.
     */
    private boolean isConnected;
    /**
     * Set by disconnect and destroy; it stops further retries and is reported to onDisConnected.
     */
    private boolean isActiveDisconnect;
    /**
     * Retries already made in this connect call.
     */
    private int connectRetryCount;

    /**
     * Armed by each connectGatt and removed on successful discovery or in connectFail, so it
     * covers connecting and service discovery together.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            connectFail(new BleException(BleException.ERROR_CODE_TIMER, "Timeout Exception Occurred!"));
        }
    };

    /**
     * currentOperation is cleared before fail so nothing treats the timed-out request as in
     * flight; nextOperation then starts the next queued one.
     */
    private final Runnable operateTimeout = new Runnable() {
        @Override
        public void run() {
            Operation operation = currentOperation;
            currentOperation = null;
            if (operation != null)
                operation.fail(new BleException(BleException.ERROR_CODE_TIMER, "Timeout Exception Occurred!"));
            nextOperation();
        }
    };

    public BleBluetooth(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt connect(BleGattCallback callback) {
        bleGattCallback = callback;
        isActiveDisconnect = false;
        // Resetting the count gives each connect call the full number of retries.
        connectRetryCount = 0;
        callback.onStartConnect();
        return connectGatt();
    }

    private BluetoothGatt connectGatt() {
        BleLog.i("connect " + bleDevice.getMac() + " try " + connectRetryCount);
        // Armed before connectGatt so even an attempt that never reports a state change ends in
        // connectFail.
        mainHandler.postDelayed(connectTimeout, BleManager.getInstance().getConnectOverTime());
        BluetoothDevice device = bleDevice.getDevice();
        // On API 23 and later TRANSPORT_LE makes a dual-mode device connect over LE; autoConnect
        // false asks for a direct connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(BleManager.getInstance().getContext(), false, coreGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(BleManager.getInstance().getContext(), false, coreGattCallback);
        }
        // A null GATT fails the attempt at once, through the same retry logic as other failures.
        if (bluetoothGatt == null)
            connectFail(new BleException(BleException.ERROR_CODE_OTHER, "GATT connect exception occurred!"));
        return bluetoothGatt;
    }

    /**
     * A failed attempt is retried while the reconnect count allows and the app has not asked to
     * disconnect; then the app's onConnectFail runs.
     */
    private void connectFail(BleException exception) {
        BleLog.e("connect fail: " + exception);
        // Removes the timeout so one attempt cannot fail twice.
        mainHandler.removeCallbacks(connectTimeout);
        closeGatt();
        // With a reconnect count of 2, the first two failures schedule retries and the third
        // reaches onConnectFail with its own exception.
        if (!isActiveDisconnect && connectRetryCount < BleManager.getInstance().getReConnectCount()) {
            connectRetryCount++;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectGatt();
                }
            }, BleManager.getInstance().getReConnectInterval());
        } else if (bleGattCallback != null) {
            bleGattCallback.onConnectFail(bleDevice, exception);
        }
    }

    /**
     * bluetoothGatt is nulled first so callbacks already posted for this GATT fail the identity
     * check; calling it again does nothing.
     */
    private void closeGatt() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Events from a GATT that connectFail or closeGatt already closed are ignored.
        if (gatt != bluetoothGatt)
            return;
        BleLog.i("connection state " + newState + " status " + status);
        // The isConnected check stops a repeated CONNECTED report from starting discovery again.
        if (newState == BluetoothProfile.STATE_CONNECTED && !isConnected) {
            if (!gatt.discoverServices())
                connectFail(new BleException(BleException.ERROR_CODE_OTHER, "GATT discover services exception occurred!"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnection before discovery succeeded counts as a failed attempt and may be
            // retried.
            if (!isConnected) {
                connectFail(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                return;
            }
            isConnected = false;
            // Removes the map entry only if it is this object, so a newer connection to the same
            // MAC stays registered.
            if (BleManager.getInstance().getBleLruHashMap().get(bleDevice.getKey()) == this)
                BleManager.getInstance().getBleLruHashMap().remove(bleDevice.getKey());
            // Queued and in-flight operations are dropped without their fail callbacks.
            clearOperations();
            bluetoothGatt = null;
            gatt.close();
            if (bleGattCallback != null)
                bleGattCallback.onDisConnected(isActiveDisconnect, bleDevice, gatt, status);
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Skips stale GATTs and a second discovery result once connected.
        if (gatt != bluetoothGatt || isConnected)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFail(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
            return;
        }
        mainHandler.removeCallbacks(connectTimeout);
        isConnected = true;
        // From here BleManager's notify, write, disconnect and getAllConnectedDevice can reach
        // this connection.
        BleManager.getInstance().getBleLruHashMap().put(bleDevice.getKey(), this);
        if (bleGattCallback != null)
            bleGattCallback.onConnectSuccess(bleDevice, gatt, status);
    }

    /**
     * The app asked to disconnect: onDisConnected follows with isActiveDisConnected true.
     */
    public void disconnect() {
        // The flag is set first so onDisConnected reports an active disconnect and connectFail
        // schedules no retry.
        isActiveDisconnect = true;
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    /**
     * Closes the connection without telling the app.
     */
    public void destroy() {
        isActiveDisconnect = true;
        isConnected = false;
        bleGattCallback = null;
        clearOperations();
        // This handler belongs to this object alone, so this drops just its own timeouts, pending
        // retries and already-posted GATT events.
        mainHandler.removeCallbacksAndMessages(null);
        closeGatt();
    }

    public void notify(String uuid_service, String uuid_notify, final BleNotifyCallback callback) {
        // Null when not connected or when the service or characteristic is absent; a malformed
        // UUID string makes UUID.fromString throw.
        final BluetoothGattCharacteristic characteristic = getCharacteristic(uuid_service, uuid_notify);
        // Accepts characteristics that have either the notify or the indicate property.
        if (characteristic == null
                || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify!"));
            return;
        }
        enqueue(new Operation() {
            @Override
            String start() {
                // Registered before the requests so a change arriving right after the descriptor
                // write already finds the callback.
                notifyCallbackMap.put(characteristic.getUuid(), callback);
                if (!bluetoothGatt.setCharacteristicNotification(characteristic, true))
                    return "gatt setCharacteristicNotification fail";
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null)
                    return "descriptor equals null";
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Null means the request went out; its answer arrives through onDescriptorWrite
                // and onOperationResult.
                return bluetoothGatt.writeDescriptor(descriptor) ? null : "gatt writeDescriptor fail";
            }

            @Override
            boolean onResult(int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onNotifySuccess();
                } else {
                    fail(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                }
                // Enabling notifications is a single request, so the operation ends on any status.
                return true;
            }

            @Override
            void fail(BleException exception) {
                // Unregistered so no changes reach a callback whose setup failed.
                notifyCallbackMap.remove(characteristic.getUuid());
                callback.onNotifyFailure(exception);
            }
        });
    }

    /**
     * Data longer than splitNum bytes goes out in packets of splitNum bytes, each after the
     * previous one was acknowledged; onWriteSuccess reports every packet.
     */
    public void write(String uuid_service, String uuid_write, byte[] data, int splitNum, final BleWriteCallback callback) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(uuid_service, uuid_write);
        if (characteristic == null
                || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write!"));
            return;
        }
        // For example 45 bytes with splitNum 20 give packets 0–19, 20–39 and 40–44, three in all.
        final List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += splitNum) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(i + splitNum, data.length)));
        }
        enqueue(new Operation() {
            // Index of the packet in flight; start reads it, so calling start again sends the next
            // packet.
            int index = 0;

            @Override
            String start() {
                characteristic.setValue(packets.get(index));
                return bluetoothGatt.writeCharacteristic(characteristic) ? null : "gatt writeCharacteristic fail";
            }

            @Override
            boolean onResult(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                    return true;
                }
                // After the second of three packets is acknowledged this reports (2, 3, that
                // packet).
                callback.onWriteSuccess(index + 1, packets.size(), packets.get(index));
                index++;
                if (index == packets.size())
                    return true;
                // The next packet is sent from here; returning false keeps the operation current
                // and onOperationResult re-arms the timeout for it.
                String error = start();
                if (error != null) {
                    fail(new BleException(BleException.ERROR_CODE_OTHER, error));
                    return true;
                }
                return false;
            }

            @Override
            void fail(BleException exception) {
                callback.onWriteFailure(exception);
            }
        });
    }

    private BluetoothGattCharacteristic getCharacteristic(String uuid_service, String uuid_characteristic) {
        // Null service or characteristic strings or no GATT yield null, which callers report as
        // unsupported.
        if (bluetoothGatt == null || uuid_service == null || uuid_characteristic == null)
            return null;
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(uuid_service));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
    }

    /**
     * A GATT request and what to do with its answer. start returns null when the request went
     * out, or why it could not; onResult returns true when the operation is over.
     */
    private abstract static class Operation {
        abstract String start();

        abstract boolean onResult(int status);

        abstract void fail(BleException exception);
    }

    private void enqueue(Operation operation) {
        // Starts at once only when no operation is in flight; otherwise it waits its turn.
        operations.add(operation);
        if (currentOperation == null)
            nextOperation();
    }

    private void nextOperation() {
        // Removes the finished operation's timeout before a new one is armed.
        mainHandler.removeCallbacks(operateTimeout);
        // An operation that cannot start is failed and the next one tried in the same call; three
        // requests queued after the GATT closed all fail in order with "This device not connect!".
        while (currentOperation == null && !operations.isEmpty()) {
            Operation operation = operations.poll();
            String error = bluetoothGatt == null ? "This device not connect!" : operation.start();
            if (error == null) {
                currentOperation = operation;
                mainHandler.postDelayed(operateTimeout, BleManager.getInstance().getOperateTimeout());
            } else {
                operation.fail(new BleException(BleException.ERROR_CODE_OTHER, error));
            }
        }
    }

    private void onOperationResult(int status) {
        // A result with nothing in flight, for example after a timeout, is ignored.
        Operation operation = currentOperation;
        if (operation == null)
            return;
        mainHandler.removeCallbacks(operateTimeout);
        // True ends the operation and moves on; false means a further packet went out and gets its
        // own timeout.
        if (operation.onResult(status)) {
            currentOperation = null;
            nextOperation();
        } else {
            mainHandler.postDelayed(operateTimeout, BleManager.getInstance().getOperateTimeout());
        }
    }

    private void clearOperations() {
        // Drops every operation without callbacks, and all notify registrations.
        mainHandler.removeCallbacks(operateTimeout);
        currentOperation = null;
        operations.clear();
        notifyCallbackMap.clear();
    }

    /**
     * The platform calls these on a binder thread; each posts to the main thread, where all state
     * of this class is touched.
     */
    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleBluetooth.this.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleBluetooth.this.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == bluetoothGatt)
                        onOperationResult(status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == bluetoothGatt)
                        onOperationResult(status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            // The bytes are copied on the binder thread because getValue returns the
            // characteristic's current array, which a later notification can replace before the
            // Runnable runs.
            final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback callback = notifyCallbackMap.get(uuid);
                    // The GATT identity and the registration are checked on the main thread, at
                    // delivery time.
                    if (gatt == bluetoothGatt && callback != null && value != null)
                        callback.onCharacteristicChanged(value);
                }
            });
        }
    };
}
