package com.tornevex.ketoscanmini.Model.Request;

/**
 * Exact-check form payload, posted by WebFullActivity as Base64 JSON. Field names are the JSON keys.
 */
public class EnCheckExactRequest {
    String user_id;
    String name;
    String tel;
    String email;
    String remain;
    String device_type;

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

    public void setRemain(String remain) {
        this.remain = remain;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    @Override
    public String toString() {
        return "EnCheckExactRequest{" +
                "user_id='" + user_id + '\'' +
                ", name='" + name + '\'' +
                ", tel='" + tel + '\'' +
                ", email='" + email + '\'' +
                ", remain='" + remain + '\'' +
                ", device_type='" + device_type + '\'' +
                '}';
    }
}
