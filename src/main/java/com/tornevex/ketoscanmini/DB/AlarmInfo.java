/*
 * One row of the alarm_info table: an on/off state, an hour and a minute, plus the database id
 * that AlarmRepo assigns on insert. The table and column names are kept here as constants, which
 * AlarmRepo uses to build its SQL.
 */
package com.tornevex.ketoscanmini.DB;

import java.io.Serializable;

public class AlarmInfo implements Serializable{

    private int state;
    private long id;
    private int hour;
    private int min;

    public static final String TABLE = "alarm_info";

    public static final String KEY_ID="id";

    public static final String KEY_STATE="state";
    public static final String KEY_HOUR="hour";
    public static final String KEY_MIN="min";

    public static final int STATE_OFF = 0;
    /**
     * The broadcast receiver restores or re-registers an alarm only when its state equals
     * STATE_ON; any other value behaves like off.
     */
    public static final int STATE_ON = 1;

    public int getState() {
        return state;
    }

    public AlarmInfo() {
    }

    /**
     * For rows whose id is already known; AlarmRepo instead fills rows from a cursor through the
     * no-argument constructor and the setters.
     */
    public AlarmInfo(long id, int state, int hour, int min) {
        this.state = state;
        this.id = id;
        this.hour = hour;
        this.min = min;
    }

    // name and extra are not stored
    public AlarmInfo(int state, String name, int extra, int hour, int min) {
        this.state = state;
        this.hour = hour;
        this.min = min;
    }

    @Override
    public String toString() {
        return "AlarmInfo{" +
                "state=" + state +
                ", id=" + id +
                ", hour=" + hour +
                ", min=" + min +
                '}';
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }
}
