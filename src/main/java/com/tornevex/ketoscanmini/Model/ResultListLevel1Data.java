/*
 * Plain holder for the date parts of one history day group and a device name, all kept as text
 * with no parsing or checks; fields are set and read through the accessors.
 */
package com.tornevex.ketoscanmini.Model;

/**
 * One day group of the history list: year "yyyy", month "MM", day "dd".
 */
public class ResultListLevel1Data {

    /**
     * Package-private, so classes in the Model package can also read and write these fields
     * directly.
     */
    String year;
    String month;
    String day;
    String device_name;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }
}
