/*
 * Wraps one hex string; UploadData holds a list of these.
 */
package com.tornevex.ketoscanmini.Model.Request;

public class HexDataRequest {

    String hex;

    public void setHex(String hex) {
        this.hex = hex;
    }

    public String getHex() {
        return hex;
    }
}
