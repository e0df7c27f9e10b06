package com.tornevex.ketoscanmini.Model;

/**
 * The user found by a friend search.
 */
public class FriendSearchData {

    String image_url;
    String nickname;
    String email;

    public String getImage_url() {
        return image_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }
}
