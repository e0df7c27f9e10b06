/*
 * Carries the signed-in user's profile as the server's JSON gives it, with every value kept as
 * text and nothing parsed or checked. Callers read fields through getters and change the editable
 * ones through setters. toString prints all fifteen fields on one line.
 */
package com.tornevex.ketoscanmini.Model;

/**
 * Signed-in user as the server sends it (Gson; field names are the JSON keys). Every value is text:
 * birthday "0000-00-00" means unset, gender is "1", "2" or "-1".
 */
public class UserData {

    /**
     * user_id, email, provider_type and noticeversion have getters but no setters, so outside
     * deserialization only code in this package can change them.
     */
    String user_id;
    String email;
    String nickname;
    String telephone;
    String statemsg;
    String birthday;
    /**
     * Height and weight are kept as text, with the unit in a separate field. Any arithmetic must
     * parse the number and read the matching unit first; an empty or unparsable value reaches the
     * caller as is.
     */
    String height;
    String height_unit;
    String weight;
    String weight_unit;
    String bodyfat;
    String gender;
    String image_url;
    String provider_type;
    String noticeversion;

    /**
     * Names every field in declaration order, and a null field prints as the word null, because
     * string concatenation turns null into that text. The output includes email and telephone.
     */
    @Override
    public String toString() {
        return "UserData{" +
                "user_id='" + user_id + '\'' +
                ", email='" + email + '\'' +
                ", nickname='" + nickname + '\'' +
                ", telephone='" + telephone + '\'' +
                ", statemsg='" + statemsg + '\'' +
                ", birthday='" + birthday + '\'' +
                ", height='" + height + '\'' +
                ", height_unit='" + height_unit + '\'' +
                ", weight='" + weight + '\'' +
                ", weight_unit='" + weight_unit + '\'' +
                ", bodyfat='" + bodyfat + '\'' +
                ", gender='" + gender + '\'' +
                ", image_url='" + image_url + '\'' +
                ", provider_type='" + provider_type + '\'' +
                ", noticeversion='" + noticeversion + '\'' +
                '}';
    }

    public String getUser_id() {
        return user_id;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getStatemsg() {
        return statemsg;
    }

    public void setStatemsg(String statemsg) {
        this.statemsg = statemsg;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * No format check: the text is stored as given, so callers must write the unset marker
     * 0000-00-00 exactly themselves.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeight_unit() {
        return height_unit;
    }

    public void setHeight_unit(String height_unit) {
        this.height_unit = height_unit;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeight_unit() {
        return weight_unit;
    }

    public void setWeight_unit(String weight_unit) {
        this.weight_unit = weight_unit;
    }

    public String getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(String bodyfat) {
        this.bodyfat = bodyfat;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Any text is accepted here; only "1", "2" and "-1" carry a meaning, and nothing rejects other
     * values.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getProvider_type() {
        return provider_type;
    }

    public String getNoticeversion() {
        return noticeversion;
    }
}
