package com.tornevex.ketoscanmini.Model;

/**
 * One country of the legal-limit picker (Gson; field names are the JSON keys). The unit is kept
 * exactly as given.
 */
public class CountryData {

    String countryunit;
    String countryid;
    String countryname;

    public String getCountryUnit() {
        return countryunit;
    }

    public void setCountryUnit(String countryunit) {
        this.countryunit = countryunit;
    }

    public String getCountryid() {
        return countryid;
    }

    public void setCountryid(String countryid) {
        this.countryid = countryid;
    }

    public String getCountryname() {
        return countryname;
    }

    public void setCountryname(String countryname) {
        this.countryname = countryname;
    }
}
