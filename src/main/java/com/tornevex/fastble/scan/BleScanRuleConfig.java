package com.tornevex.fastble.scan;

/**
 * Scan rules. A scan stops on its own after the scan timeout (10000 ms unless set); 0 or less
 * scans until cancelScan.
 */
public class BleScanRuleConfig {

    public static final long DEFAULT_SCAN_TIME = 10000;

    private long mScanTimeOut = DEFAULT_SCAN_TIME;

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private long mTimeOut = DEFAULT_SCAN_TIME;

        public Builder setScanTimeOut(long timeOut) {
            this.mTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mScanTimeOut = this.mTimeOut;
            return config;
        }
    }
}
