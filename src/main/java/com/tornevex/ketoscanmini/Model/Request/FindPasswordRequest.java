/*
 * Adds one email field, with setter and getter, to the inherited API path.
 */
package com.tornevex.ketoscanmini.Model.Request;

public class FindPasswordRequest extends BaseRequest {

    String email;

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

}
