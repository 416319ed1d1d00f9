/*
 * Holds a date range as four strings that are set one by one; nothing is parsed or checked, so
 * each getter returns null until its setter has run.
 */
package com.dramevia.gps.model;

/**
 * A date range as Helper.getFilteredDates and getGraphFilteredDates build it: dates as
 * yyyy-MM-dd, times as HH:mm:ss.
 */
public class DatesModel {

    /**
     * The range's start is startDate plus startTime, and its end is endDate plus endTime.
     */
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
