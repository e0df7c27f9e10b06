package com.tornevex.ketoscanmini.Model.Request;

/**
 * Exact-check form payload, posted by WebFullActivity as Base64 JSON: the sensor refill fields plus
 * the remaining count and device type. Field names are the JSON keys.
 */
public class EnCheckExactRequest extends EnSensorRefillRequest {
    String remain;
    String device_type;

    public void setRemain(String remain) {
        this.remain = remain;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    @Override
    public String toString() {
        return super.toString() + "{" +
                "remain='" + remain + '\'' +
                ", device_type='" + device_type + '\'' +
                '}';
    }
}
