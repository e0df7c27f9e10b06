package com.tornevex.ketoscanmini.Backend;

import com.android.volley.NetworkResponse;
import com.tornevex.ketoscanmini.util.MyLog;

public class ParseType {

    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    private NetworkResponse _response;

    public ParseType(NetworkResponse response, String contentType) {
        // Makes the Content-Type name UTF-8 so the body is decoded as UTF-8. For example,
        // "application/json" becomes "application/json;charset=UTF-8". Only contentType is checked,
        // and any failure leaves the response unchanged.
        try {
            if (contentType == null) {
                MyLog.log("MJ", "content type was null");
                response.headers.put("Content-Type", "charset=UTF-8");
            } else if (!contentType.contains("UTF-8")) {
                MyLog.log("MJ", "content type had UTF-8 missing");
                contentType += ";charset=UTF-8";

                response.headers.put("Content-Type", contentType);
            }
        } catch (Exception e) {
            // ignore
        }

        _response = response;
    }

    public NetworkResponse getResponse(){
        return _response;
    }
}
