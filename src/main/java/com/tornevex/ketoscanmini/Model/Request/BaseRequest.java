/*
 * Holds one API path string, inherited by the request models that extend it.
 */
package com.tornevex.ketoscanmini.Model.Request;

public class BaseRequest {

    String apiuri;

    public String getApiuri() {
        return apiuri;
    }

    public void setApiuri(String apiuri) {
        this.apiuri = apiuri;
    }
}
