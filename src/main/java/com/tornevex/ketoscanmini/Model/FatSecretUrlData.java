/*
 * Holds one redirect string, read and written through a getter and setter.
 */
package com.tornevex.ketoscanmini.Model;

public class FatSecretUrlData {
    String redir;

    public String getRedir() {
        return redir;
    }

    public void setRedir(String redir) {
        this.redir = redir;
    }
}
