/*
 * Wraps one URL string; TestData keeps a list of these as its images.
 */
package com.tornevex.ketoscanmini.Model;

public class UrlData {
    String url;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
