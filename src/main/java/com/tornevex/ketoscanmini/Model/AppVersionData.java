/*
 * Holds one version string, read and written through a getter and setter.
 */
package com.tornevex.ketoscanmini.Model;

public class AppVersionData {

    String ver;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
