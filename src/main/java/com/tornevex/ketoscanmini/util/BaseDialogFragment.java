package com.tornevex.ketoscanmini.util;

import androidx.fragment.app.DialogFragment;

/**
 * Common parent of the app's dialog fragments (ErrorFragment); it adds nothing to DialogFragment.
 */
public class BaseDialogFragment extends DialogFragment {
}
