/*
 * Holds one calendar day's date string, its selection flag and the TestData results recorded for
 * it; isExistData() derives whether the day has data from that list.
 */
package com.tornevex.ketoscanmini.Model;

import java.util.ArrayList;

public class CalendarInfo {
    String date;
    boolean isExistData;
    boolean isSelected;
    ArrayList<TestData> resultList;

    @Override
    public String toString() {
        return "CalendarInfo{" +
                "date='" + date + '\'' +
                ", isExistData=" + isExistData +
                ", isSelected=" + isSelected +
                ", resultList=" + resultList +
                '}';
    }

    public ArrayList<TestData> getResultList() {
        return resultList;
    }

    public void setResultList(ArrayList<TestData> resultList) {
        this.resultList = resultList;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * True only when resultList is non-null and has at least one entry; a null list and an empty
     * list both count as no data.
     */
    public boolean isExistData() {
        if(resultList != null && resultList.size()>0){
            return true;
        }else{
            return false;
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
