/*
 * Single callback that receives each Location a detector reports.
 */
package com.tornevex.ketoscanmini.Interface;

import android.location.Location;

public interface OnLocationDetectectionListener {
    public void onLocationDetected(Location location);
}
