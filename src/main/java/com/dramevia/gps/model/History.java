package com.dramevia.gps.model;

/**
 * One row of the history time list: img is the icon code ("1" event, "2" stop, "3" drive,
 * "4" start, "5" end) and event the text shown next to it.
 */
public class History {

    private String img;
    private String event;

    public History(String img, String event) {
        this.img = img;
        this.event = event;
    }

    public String getImg() {
        return img;
    }

    public String getEvent() {
        return event;
    }
}
