package com.tornevex.ketoscanmini.fragments;

/**
 * Ketone countdown screen: the same countdown, progress bar and battery icon as the alcohol one.
 */
public class TriggerWaitFragment extends TriggerWaitAFragment {
}
