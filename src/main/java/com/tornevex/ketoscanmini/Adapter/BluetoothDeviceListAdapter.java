/*
 * Lists scanned BLE devices, labelling each row with the advertised name. A missing name becomes
 * "Unknown", "KeS Mini" is replaced by "ketoscan mini", and a non-blank custom name saved in
 * DeviceRepo under the device's address overrides both. Rows whose MAC matches a currently
 * connected device from BleHelper.bleManager get a purple background and white text; the others
 * are white with dark text. Row taps go, with the bound position, to the listener given through
 * setClickListener.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.fastble.data.BleDevice;
import com.tornevex.ketoscanmini.DB.DeviceInfo;
import com.tornevex.ketoscanmini.DB.DeviceRepo;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Interface.RecyclerViewClickListener;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.List;

public class BluetoothDeviceListAdapter extends RecyclerView.Adapter<BluetoothDeviceListAdapter.BluetoothDeviceListHolder> {
    private Context context;
    List<BleDevice> bleDeviceList;
    RecyclerViewClickListener recyclerViewClickListener;
    DeviceRepo mDeviceRepo;

    public BluetoothDeviceListAdapter(Context context, List<BleDevice> bleDeviceList) {
        this.context = context;
        this.bleDeviceList = bleDeviceList;

        mDeviceRepo = new DeviceRepo();
    }

    @Override
    public BluetoothDeviceListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_scan_re, parent, false);
        return new BluetoothDeviceListHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final BluetoothDeviceListHolder holder, final int position) {
        final BleDevice bleDevice = bleDeviceList.get(position);

        try {
            // Any exception while building the name, including the repo lookup, leaves the row
            // blank instead of breaking the bind.
            String deviceName = bleDevice.getDevice().getName();

            if (null == deviceName) {
                deviceName = "Unknown";
            }

            MyLog.log("listAdapter", "bleDevice.getDevice().getName() " + bleDevice.getDevice().getName());

            // For example "KeS Mini 01" becomes "ketoscan mini 01".
            if (deviceName != null && true == deviceName.contains("KeS Mini")) {
                MyLog.log("listAdapter", "bleDevice.getDevice().getName() contain " + bleDevice.getDevice().getName());
                deviceName = deviceName.replace("KeS Mini", "ketoscan mini");
            }

            final String address = bleDevice.getDevice().getAddress();

            if (null != address) {
                final DeviceInfo deviceInfo = mDeviceRepo.getDeviceInfo(address);
                if (deviceInfo != null) {
                    // Blank or all-space custom names are ignored, so the scanned name stays.
                    if (deviceInfo.getCustomDeviceName() != null && deviceInfo.getCustomDeviceName().trim().length() > 0) {
                        deviceName = deviceInfo.getCustomDeviceName();
                    }
                }
            }

            holder.tvAddress.setText(deviceName);
        } catch (Exception e) {
            holder.tvAddress.setText("");
            MyLog.log("BluetoothDeviceListAdapter", "exception: " + e.toString());
        }

        // Colours are reset on every bind because holders are recycled; otherwise a row once used
        // for a connected device would keep its purple look.
        holder.tvAddress.setBackgroundColor(Color.parseColor("#ffffff"));
        holder.tvAddress.setTextColor(ContextCompat.getColor(context, R.color.black_2b2b2b));

        //연결된 디바이스는 보라색배경에 흰폰트로 표시
        List<BleDevice> curBleDeviceList = BleHelper.bleManager.getAllConnectedDevice();

        // The connected list is fetched again on each bind and compared by MAC.
        for(BleDevice curBleDevice : curBleDeviceList) {
            if(curBleDevice.getMac().equals(bleDevice.getMac())) {
                holder.tvAddress.setBackgroundResource(R.drawable.re_bg_purple_angle_0);
                holder.tvAddress.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (recyclerViewClickListener != null) {
                    recyclerViewClickListener.onClick(holder.itemView, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bleDeviceList.size();
    }

    public void setClickListener(RecyclerViewClickListener recyclerViewClickListener) {
        this.recyclerViewClickListener = recyclerViewClickListener;
    }

    private void changeCustomSwitch(View btnSwitch, boolean isChecked) {

    }

    static class BluetoothDeviceListHolder extends RecyclerView.ViewHolder {
        TextView tvAddress;

        public BluetoothDeviceListHolder(View itemView, int viewType) {
            super(itemView);

            tvAddress = itemView.findViewById(R.id.tvMacAddress);
        }
    }
}
