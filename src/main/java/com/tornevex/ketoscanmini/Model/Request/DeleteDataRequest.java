package com.tornevex.ketoscanmini.Model.Request;

/**
 * Inherits apiuri. type is "all", "day" (val "yyyy-MM-dd"), "mon" (val "yyyy-MM") or "ea"
 * (val = trigger_id); a null val is left out of the JSON.
 */
public class DeleteDataRequest extends BaseRequest {
    String user_id;
    String type;
    String val;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
