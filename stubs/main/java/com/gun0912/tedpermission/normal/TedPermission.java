/*
 * Stand-in for TedPermission's normal TedPermission builder (library not served here). check()
 * takes the FragmentActivity that CurrentActivityProvider saw come up last (create() is given no
 * context), answers onPermissionGranted() at once when every permission is already granted, and
 * otherwise asks the system for the missing ones through a headless PermissionRequestFragment on
 * that activity, which answers the listener. Needs CurrentActivityProvider declared in the
 * manifest (under Robolectric: Robolectric.setupContentProvider(CurrentActivityProvider.class)).
 */
package com.gun0912.tedpermission.normal;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {
    private static final String FRAGMENT_TAG = "TedPermission.request";

    private PermissionListener mListener;
    private String[] mPermissions = new String[0];
    private String mDeniedMessage;

    public static TedPermission create() {
        return new TedPermission();
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        mListener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    /** Shown as a toast when some permission is refused. */
    public TedPermission setDeniedMessage(String deniedMessage) {
        mDeniedMessage = deniedMessage;
        return this;
    }

    public void check() {
        FragmentActivity activity = CurrentActivityProvider.getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("TedPermission stand-in: no current FragmentActivity;"
                    + " is CurrentActivityProvider declared in the manifest?");
        }
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            mListener.onPermissionGranted();
            return;
        }
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.setRequest(missing.toArray(new String[0]), mDeniedMessage, mListener);
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }
}
