package com.tornevex.ketoscanmini.Model;

/**
 * Default weight and height unit names sent on first run.
 */
public class DefaultUnitData {

    String weight;
    String height;

    public String getWeight() {
        return weight;
    }

    public String getHeight() {
        return height;
    }
}
