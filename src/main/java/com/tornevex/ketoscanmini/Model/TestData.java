/*
 * Holds one measurement record: a double reading with its time, the user and device it belongs to,
 * body weight with a unit string, body fat, a comment, a list of image URLs and nutrition figures
 * kept as strings. A record is built empty, from just reading, time and weight, or from most
 * fields through one of the two long constructors, then adjusted through setters. Extending
 * BaseRequest also gives each record an API path field.
 */
package com.tornevex.ketoscanmini.Model;

import com.tornevex.ketoscanmini.Model.Request.BaseRequest;

import java.util.ArrayList;
import java.util.Date;

public class TestData extends BaseRequest {

    String user_id;
    /**
     * Stays 0 when the record comes from the no-argument or four-argument constructor.
     */
    long id;
    String trigger_id;
    String device_name;
    /**
     * Stored as a double, while most other figures in this record are strings.
     */
    double trigger_amount;
    /**
     * Stored by reference: the constructors and setTrigger_time keep the caller's Date and
     * getTrigger_time returns that same object, so mutating it changes this record.
     */
    Date trigger_time;
    /**
     * A plain float with no conversion; weight_unit travels beside it as free text.
     */
    float weight;
    String weight_unit;
    String bodyfat;
    String comment;
    /**
     * Null unless a long constructor or setImage_url supplies a list.
     */
    ArrayList<UrlData> image_url;
    String calorieplus;
    String calorieminus;
    String carbohydrate;
    String protein;
    String fat;
    String fatsecretdate;
    /**
     * Only setFatsecret assigns this; no constructor takes it, so it starts null in every case.
     */
    String fatsecret;

    public String getFatsecretdate() {
        return fatsecretdate;
    }

    public void setFatsecretdate(String fatsecretdate) {
        this.fatsecretdate = fatsecretdate;
    }

    public String getFatsecret() {
        return fatsecret;
    }

    public void setFatsecret(String fatsecret) {
        this.fatsecret = fatsecret;
    }

    public String getFat() {
        return fat;
    }

    public void setFat(String fat) {
        this.fat = fat;
    }

    public String getProtein() {
        return protein;
    }

    public void setProtein(String protein) {
        this.protein = protein;
    }

    public String getCarbohydrate() {
        return carbohydrate;
    }

    public void setCarbohydrate(String carbohydrate) {
        this.carbohydrate = carbohydrate;
    }

    /**
     * Leaves references null and id, trigger_amount and weight at 0.
     */
    public TestData() {
    }

    public String getCalorieminus() {
        return calorieminus;
    }

    public void setCalorieminus(String calorieminus) {
        this.calorieminus = calorieminus;
    }

    public String getCalorieplus() {
        return calorieplus;
    }

    public void setCalorieplus(String calorieplus) {
        this.calorieplus = calorieplus;
    }

    /**
     * Fills everything except carbohydrate, protein, fat, fatsecretdate and fatsecret, which stay
     * null; the triger_time parameter goes into trigger_time.
     */
    public TestData(long id, String trigger_id, String user_id, String device_name, double trigger_amount, Date triger_time, String comment, float weight, String weight_unit, String bodyfat, ArrayList<UrlData> image_url, String calorieplus, String calorieminus) {
        this.id = id;
        this.trigger_id = trigger_id;
        this.user_id = user_id;
        this.device_name = device_name;
        this.trigger_amount = trigger_amount;
        this.trigger_time = triger_time;
        this.comment = comment;
        this.weight = weight;
        this.weight_unit = weight_unit;
        this.bodyfat = bodyfat;
        this.image_url = image_url;
        this.calorieplus = calorieplus;
        this.calorieminus = calorieminus;
    }

    /**
     * Sets only the reading, its time, the weight and its unit; id stays 0 and user, device,
     * comment, image list and all nutrition strings stay null.
     */
    public TestData(double trigger_amount, Date triger_time, float weight, String weight_unit) {

        this.trigger_amount = trigger_amount;
        this.trigger_time = triger_time;
        this.weight = weight;
        this.weight_unit = weight_unit;
    }

    /**
     * Same as the thirteen-argument constructor plus carbohydrate, protein, fat and fatsecretdate;
     * fatsecret still stays null.
     */
    public TestData(long id, String trigger_id, String user_id, String device_name, double trigger_amount, Date triger_time, String comment, float weight, String weight_unit, String bodyfat, ArrayList<UrlData> image_url, String calorieplus, String calorieminus, String carbohydrate, String protein, String fat, String fatsecretdate) {
        this.id = id;
        this.trigger_id = trigger_id;
        this.user_id = user_id;
        this.device_name = device_name;
        this.trigger_amount = trigger_amount;
        this.trigger_time = triger_time;
        this.comment = comment;
        this.weight = weight;
        this.weight_unit = weight_unit;
        this.bodyfat = bodyfat;
        this.image_url = image_url;
        this.calorieplus = calorieplus;
        this.calorieminus = calorieminus;
        this.carbohydrate = carbohydrate;
        this.protein = protein;
        this.fat = fat;
        this.fatsecretdate = fatsecretdate;
    }

    /**
     * Returns the stored list itself, so adding to it changes this record.
     */
    public ArrayList<UrlData> getImage_url() {
        return image_url;
    }

    public void setImage_url(ArrayList<UrlData> image_url) {
        this.image_url = image_url;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(String bodyfat) {
        this.bodyfat = bodyfat;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getWeight_unit() {
        return weight_unit;
    }

    public void setWeight_unit(String weight_unit) {
        this.weight_unit = weight_unit;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setTrigger_time(Date triger_time) {
        this.trigger_time = triger_time;
    }

    public Date getTrigger_time() {
        return trigger_time;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getTrigger_id() {
        return trigger_id;
    }

    public void setTrigger_id(String trigger_id) {
        this.trigger_id = trigger_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public double getTrigger_amount() {
        return trigger_amount;
    }

    public void setTrigger_amount(double trigger_amount) {
        this.trigger_amount = trigger_amount;
    }

}
