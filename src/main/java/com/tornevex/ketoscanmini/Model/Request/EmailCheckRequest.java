/*
 * Pairs an email address with a provider type string on top of the inherited API path, exposing
 * each field through a plain setter and getter.
 */
package com.tornevex.ketoscanmini.Model.Request;

public class EmailCheckRequest  extends BaseRequest{

    String email;
    String provider_type;

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setProvider_type(String provider_type) {
        this.provider_type = provider_type;
    }

    public String getProvider_type() {
        return provider_type;
    }
}
