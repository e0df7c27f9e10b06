/*
 * Groups a user's account and body profile fields, all stored as strings, including weight and
 * height beside their unit strings, with no accessors.
 */
package com.tornevex.ketoscanmini.Model.Request;

public class ProfileUpdateRequest {

    String user_id;
    String password;
    String nickname;
    String telephone;
    String weight;
    String weight_unit;
    String height;
    String height_unit;
    String gender;
    String birthday;
    String image_url;
    String bodyfat;
    String statemsg;
}
