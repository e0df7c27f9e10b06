/*
 * Part of the stand-in for TedPermission (library not served here): TedPermission.create() gets no
 * context, so this provider, created by the system at process start, watches the activities and
 * keeps the FragmentActivity created or resumed last, for TedPermission.check() to ask through.
 * It serves no data. Declared in the manifest; Robolectric creates manifest providers only on
 * demand, so tests call Robolectric.setupContentProvider(CurrentActivityProvider.class) first.
 */
package com.gun0912.tedpermission.normal;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

public class CurrentActivityProvider extends ContentProvider {
    private static WeakReference<FragmentActivity> sCurrent = new WeakReference<>(null);

    static FragmentActivity getCurrentActivity() {
        return sCurrent.get();
    }

    @Override
    public boolean onCreate() {
        Application application = (Application) getContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                remember(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                remember(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (sCurrent.get() == activity) {
                    sCurrent = new WeakReference<>(null);
                }
            }
        });
        return true;
    }

    private static void remember(Activity activity) {
        if (activity instanceof FragmentActivity) {
            sCurrent = new WeakReference<>((FragmentActivity) activity);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
