/*
 * Collects the fields for a sign-in call on top of the inherited API path: email, password and
 * provider type, plus model, version, language and datetime strings. Each field has only a plain
 * setter and getter, so callers fill the object field by field before it is sent.
 */
package com.tornevex.ketoscanmini.Model.Request;

public class SignInRequest extends BaseRequest {
    String email;
    String password;
    String provider_type;
    String model;
    String version;
    String lan;
    /**
     * Kept as a string, so its format is whatever the caller writes into it.
     */
    String datetime;

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public String getLan() {
        return lan;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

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
