package com.tornevex.ketoscanmini.Model;

/**
 * Weight from the FatSecret profile; weight is null when the profile has none.
 */
public class FatSecretWeightData {

    String weight;
    String weight_unit;

    public String getWeight() {
        return weight;
    }

    public String getWeight_unit() {
        return weight_unit;
    }
}
