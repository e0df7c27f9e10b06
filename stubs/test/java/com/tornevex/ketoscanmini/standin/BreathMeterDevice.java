package com.tornevex.ketoscanmini.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the breath meter (keto "C/D/U" and alcohol "A/B/T" commands), which tests cannot
 * have. It plays the device under Robolectric through the shadow Bluetooth classes: it advertises
 * its name (ShadowBluetoothLeScanner), accepts a GATT connection, offers service fff0 with notify
 * characteristic fff1 (CCC descriptor) and write characteristic fff2, and answers each 20-byte frame
 * the app writes (STX, command, '#'-padded payload, battery at byte 17 for U/T frames, BCC, ETX).
 * Notifications go out only after the app enabled them.
 * While advertising and not connected, it hands its advertisement to the running scans every
 * 300 ms on the main looper, as a meter does, so a scan started at any time lists it.
 * Answers are posted on the main looper (the first 100 ms after the write, then one a second), so
 * a test advances the clock, e.g. ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS).
 * - C20 / A05 n (or A20): countdown U03 3..1, U06, U07 25..100, U10, U11 "0,unit,amount"
 *   (T frames for A, with unit n of A05).
 * - C01, C03 n, C04 n, C06, C19 n|R and their A forms: D01/B01 ... replies (see answerDefault).
 * - C99/A99: drops the link and advertises as "KeSSmartboot" at MAC + 1, taking no connection.
 * - S16/S21/R16/R21 and anything else: recorded in written() only.
 * send("U05"), send("U20", "OFF"), send("U16") ... push any frame; dropLink() loses the link.
 */
public class BreathMeterDevice {

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String BOOTLOADER_NAME = "KeSSmartboot";

    private static final long FIRST_DELAY = 100;
    private static final long STEP = 1000;
    private static final long ADVERTISING_INTERVAL = 300;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // its own handler, so that clearing the answers (link lost) leaves the advertising alone
    private final Handler advertiser = new Handler(Looper.getMainLooper());
    private final Runnable readvertise = this::deliverAdvertisement;
    private final List<String> written = new ArrayList<>();
    private final Map<String, String[]> answers = new HashMap<>();
    private String name;
    private String mac;
    private ScanResult advertisement;
    private boolean bootloader;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean subscribed;
    private String amount = "1.2";
    private char battery = '4';
    private boolean selfMode;
    private int unit = 0;
    private int volume = 2;

    public BreathMeterDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
    }

    public BreathMeterDevice(String name) {
        this(name, "C0:FF:EE:00:00:01");
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public BluetoothDevice getDevice() {
        return adapter.getRemoteDevice(mac);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean inBootloader() {
        return bootloader;
    }

    /** Every frame the app wrote, as "CMD payload" without the '#' padding, e.g. "C20 TEST,START". */
    public List<String> written() {
        return written;
    }

    /** Amount sent in U11/T11, e.g. "1.2". */
    public BreathMeterDevice setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    /** Battery level char put at byte 17 of U/T frames ('0'..'4'). */
    public BreathMeterDevice setBattery(char battery) {
        this.battery = battery;
        return this;
    }

    public BreathMeterDevice setSelfMode(boolean selfMode) {
        this.selfMode = selfMode;
        return this;
    }

    /**
     * Replaces the default answer to a request ("C03 0", or "C01" for any payload) with the given
     * frames, each "CMD payload", e.g. answer("C01", "D01 2.1,KeS Alco").
     */
    public BreathMeterDevice answer(String request, String... frames) {
        answers.put(request, frames);
        return this;
    }

    /** Starts advertising; scans running now and later see it, until it is connected. */
    public BreathMeterDevice advertise() {
        BluetoothDevice device = getDevice();
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        advertisement = new ScanResult(device, null, -55, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        deliverAdvertisement();
        return this;
    }

    private void deliverAdvertisement() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
        advertiser.removeCallbacks(readvertise);
        advertiser.postDelayed(readvertise, ADVERTISING_INTERVAL);
    }

    private void stopAdvertising() {
        advertiser.removeCallbacks(readvertise);
        if (advertisement == null)
            return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Set<ScanResult> results = ReflectionHelpers.getField(Shadow.extract(scanner), "scanResults");
        results.remove(advertisement);
        advertisement = null;
    }

    /** Sends a notification now, e.g. send("U05"), send("U20", "OFF"), send("T16"). */
    public void send(String command) {
        send(command, "");
    }

    public void send(String command, String data) {
        if (gatt == null || !subscribed)
            return;
        byte[] frame = frame(command, data);
        notifyCharacteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, notifyCharacteristic, frame);
    }

    /** The device side loses the link (out of range, switched off). */
    public void dropLink() {
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.notifyDisconnection(mac);
        }
    }

    /**
     * Frame: STX, command, payload padded with '#', byte 17 the battery (U/T) or '#', BCC of bytes
     * 1..17 so that they and the BCC sum to 0 mod 256, ETX.
     */
    private byte[] frame(String command, String data) {
        byte[] frame = new byte[20];
        Arrays.fill(frame, 4, 18, (byte) '#');
        frame[0] = 0x02;
        System.arraycopy(command.getBytes(StandardCharsets.US_ASCII), 0, frame, 1, 3);
        byte[] payload = data.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(payload, 0, frame, 4, Math.min(payload.length, 13));
        if (command.charAt(0) == 'U' || command.charAt(0) == 'T')
            frame[17] = (byte) battery;
        int sum = 0;
        for (int i = 1; i < 18; i++) {
            sum += frame[i];
        }
        frame[18] = (byte) ((0x10000 - sum) % 256);
        frame[19] = 0x03;
        return frame;
    }

    private void accept(BluetoothGatt newGatt) {
        if (bootloader)
            return;
        advertiser.removeCallbacks(readvertise);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        app = shadowGatt.getGattCallback();
        gatt = newGatt;
        subscribed = false;
        shadowGatt.setGattCallback(new Relay());
        handler.postDelayed(() -> shadowGatt.notifyConnection(mac), FIRST_DELAY);
    }

    /** Sits between the shadow gatt and the app's callback to see what the app writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                handler.removeCallbacksAndMessages(null);
                gatt = null;
                subscribed = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            onWritten(frame);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    private void onWritten(byte[] frame) {
        if (frame.length < 18)
            return;
        String command = new String(frame, 1, 3, StandardCharsets.US_ASCII);
        String data = new String(frame, 4, 14, StandardCharsets.US_ASCII).replace("#", "").replace("\0", "");
        String request = data.isEmpty() ? command : command + " " + data;
        written.add(request);
        String[] frames = answers.containsKey(request) ? answers.get(request) : answers.get(command);
        schedule(frames != null ? frames : answerDefault(command, data));
    }

    private String[] answerDefault(String command, String data) {
        char reply = command.charAt(0) == 'A' ? 'B' : 'D';
        String n = data.isEmpty() ? "" : data.substring(0, 1);
        switch (command) {
            case "C20":
                return measure('U');
            case "A05":
                if (Character.isDigit(n.isEmpty() ? ' ' : n.charAt(0)))
                    unit = n.charAt(0) - '0';
                return measure('T');
            case "A20":
                return measure('T');
            case "C01":
            case "A01":
                return new String[]{reply + "01 1.0," + (reply == 'B' ? "KeS Alco" : "KeS Mini")};
            case "C03":
            case "A03":
                // 0: calibration count, 1: firmware number, 2: calibration count
                return new String[]{reply + "03 " + n + "," + ("1".equals(n) ? "10" : "3")};
            case "C04":
            case "A04":
                // 0: calibration date, 2: base month date
                return new String[]{reply + "04 " + ("0".equals(n) ? "2024,01,15" : "2024,12,01")};
            case "C06":
            case "A06":
                return new String[]{reply + "06 0,20,12"};
            case "C19":
            case "A19":
                if (!"R".equals(n))
                    volume = Integer.parseInt(n);
                return new String[]{reply + "19 " + volume};
            case "C99":
            case "A99":
                handler.postDelayed(this::rebootToBootloader, FIRST_DELAY);
                return new String[0];
            default:
                return new String[0];
        }
    }

    private String[] measure(char p) {
        String self = selfMode ? "1" : "0";
        return new String[]{
                p + "03 " + self + ",3", p + "03 " + self + ",2", p + "03 " + self + ",1",
                p + "06 " + self,
                p + "07 " + self + ",25", p + "07 " + self + ",50", p + "07 " + self + ",75", p + "07 " + self + ",100",
                p + "10",
                p + "11 0," + (p == 'T' ? unit : 0) + "," + amount};
    }

    private void schedule(String[] frames) {
        for (int i = 0; i < frames.length; i++) {
            final String f = frames[i];
            handler.postDelayed(() -> send(f.substring(0, 3), f.length() > 4 ? f.substring(4) : ""), FIRST_DELAY + i * STEP);
        }
    }

    private void rebootToBootloader() {
        dropLink();
        stopAdvertising();
        bootloader = true;
        name = BOOTLOADER_NAME;
        int last = (Integer.parseInt(mac.substring(15), 16) + 1) & 0xff;
        mac = mac.substring(0, 15) + String.format("%02X", last);
        advertise();
    }
}
