/*
 * Stand-in for TedImagePicker (library not served here): with(context).start(listener) lets the
 * user pick one image with the system's picker (ACTION_GET_CONTENT, image/*) and hands its Uri to
 * the listener; nothing is called when the user backs out. The context must be, or wrap, a
 * FragmentActivity, on which a headless PickerFragment carries the result.
 */
package gun0912.tedimagepicker.builder;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

public class TedImagePicker {
    private static final String FRAGMENT_TAG = "TedImagePicker.picker";

    private final FragmentActivity mActivity;

    private TedImagePicker(FragmentActivity activity) {
        mActivity = activity;
    }

    public static TedImagePicker with(Context context) {
        Context c = context;
        while (!(c instanceof FragmentActivity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return new TedImagePicker((FragmentActivity) c);
    }

    public void start(OnSelectedListener listener) {
        PickerFragment fragment = new PickerFragment();
        fragment.mListener = listener;
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /** Opens the picker once, hands over the picked Uri and removes itself. */
    public static class PickerFragment extends Fragment {
        private final ActivityResultLauncher<String> mLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), this::onPicked);

        private OnSelectedListener mListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                mLauncher.launch("image/*");
            }
        }

        private void onPicked(Uri uri) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // After the activity was recreated the caller's listener is gone with it.
            if (uri != null && mListener != null) {
                mListener.onSelected(uri);
            }
        }
    }
}
