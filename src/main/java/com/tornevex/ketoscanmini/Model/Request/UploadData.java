/*
 * Bundles a device name and user id with a list of HexDataRequest entries for one upload. setData
 * stores the caller's list reference and getData returns that same list, so changes made to it
 * after setData show up in this object.
 */
package com.tornevex.ketoscanmini.Model.Request;

import java.util.ArrayList;

public class UploadData {

    String device_name;
    String user_id;
    ArrayList<HexDataRequest> data;

    public void setData(ArrayList<HexDataRequest> data) {
        this.data = data;
    }

    public ArrayList<HexDataRequest> getData() {
        return data;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id() {
        return user_id;
    }
}
