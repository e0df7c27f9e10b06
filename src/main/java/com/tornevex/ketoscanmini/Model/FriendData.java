/*
 * Holds one friend's profile as strings, filled by Gson from a response or by the constructor, and
 * read through getters; the class offers no setters.
 */
package com.tornevex.ketoscanmini.Model;

/**
 * One friend of the list or ranking (Gson). All values are text, the rank included.
 */
public class FriendData {

    String nickname;
    String image_url;
    String grade;
    String statemsg;
    String rank;
    String email;
    String trigger_time;

    /**
     * Every parameter is a String, so arguments passed in the wrong order still compile; they are
     * assigned in the listed order, nickname first and trigger_time last.
     */
    public FriendData(String nickname, String image_url, String grade, String statemsg, String rank, String email, String trigger_time) {
        this.nickname = nickname;
        this.image_url = image_url;
        this.grade = grade;
        this.statemsg = statemsg;
        this.rank = rank;
        this.email = email;
        this.trigger_time = trigger_time;
    }

    public String getNickname() {
        return nickname;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getGrade() {
        return grade;
    }

    public String getStatemsg() {
        return statemsg;
    }

    public String getRank() {
        return rank;
    }

    public String getEmail() {
        return email;
    }

    public String getTrigger_time() {
        return trigger_time;
    }
}
