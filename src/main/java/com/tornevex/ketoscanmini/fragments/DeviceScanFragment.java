/*
 * Shows a scan button. Tapping it first stops any running BLE scan, then opens DeviceScanActivity.
 * That activity is started through the host activity with the DeviceScan request code, so its
 * result is delivered to the host activity's onActivityResult and not to this fragment's.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornevex.ketoscanmini.Activity.DeviceScanActivity;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.R;

public class DeviceScanFragment extends Fragment {
    TextView tv_scan_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_scan_re, container, false);

        tv_scan_btn = view.findViewById(R.id.tv_scan_btn);
        tv_scan_btn.setOnClickListener(clickedView -> {
            // Failures to cancel are ignored so the scan screen still opens.
            try {
                BleHelper.cancelScan();
            } catch (Exception e) {
            }
            Intent intent = new Intent(getActivity(), DeviceScanActivity.class);
            getActivity().startActivityForResult(intent, ActivityType.DeviceScan.getValue());
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
