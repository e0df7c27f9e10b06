package com.tornevex.ketoscanmini.Model.Request;

/**
 * Sensor refill form payload, posted by WebFullActivity as Base64 JSON. Field names are the JSON keys.
 */
public class EnSensorRefillRequest {
    String user_id;
    String name;
    String tel;
    String email;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "EnSensorRefillRequest{" +
                "user_id='" + user_id + '\'' +
                ", name='" + name + '\'' +
                ", tel='" + tel + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
