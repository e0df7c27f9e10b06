package com.tornevex.ketoscanmini.Model;

/**
 * One friend message: type "-1" refused, "1" request, "2" deleted, "4" accepted.
 */
public class FriendMsqData {

    String nickname;
    String email;
    String type;

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getType() {
        return type;
    }
}
