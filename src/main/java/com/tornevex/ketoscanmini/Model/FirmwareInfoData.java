package com.tornevex.ketoscanmini.Model;

/**
 * Latest firmware: version "major.minor" and the address of its package.
 */
public class FirmwareInfoData {

    String version;
    String link_url;

    public String getVersion() {
        return version;
    }

    public String getLink_url() {
        return link_url;
    }
}
