/*
 * Part of the stand-in for TedPermission (library not served here): a headless fragment that asks
 * the system for the given permissions once, answers the listener with the refused ones and
 * removes itself.
 */
package com.gun0912.tedpermission.normal;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionRequestFragment extends Fragment {
    private final ActivityResultLauncher<String[]> mLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

    private String[] mPermissions = new String[0];
    private String mDeniedMessage;
    private PermissionListener mListener;

    void setRequest(String[] permissions, String deniedMessage, PermissionListener listener) {
        mPermissions = permissions;
        mDeniedMessage = deniedMessage;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mLauncher.launch(mPermissions);
        }
    }

    private void onResult(Map<String, Boolean> result) {
        Context context = getContext();
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // After the activity was recreated the caller's listener is gone with it.
        if (mListener == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (!Boolean.TRUE.equals(result.get(permission))) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            mListener.onPermissionGranted();
        } else {
            if (mDeniedMessage != null && context != null) {
                Toast.makeText(context, mDeniedMessage, Toast.LENGTH_LONG).show();
            }
            mListener.onPermissionDenied(denied);
        }
    }
}
