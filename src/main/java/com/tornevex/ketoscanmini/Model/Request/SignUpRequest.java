package com.tornevex.ketoscanmini.Model.Request;

/**
 * Inherits apiuri. Values are sent as given, the password in clear.
 */
public class SignUpRequest extends BaseRequest {
    String email;
    String password;
    String provider_type;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProvider_type(String provider_type) {
        this.provider_type = provider_type;
    }
}
