package com.dramevia.gps.model;

/**
 * One row of the vehicle info grid: a label, its value and an icon resource.
 */
public class VehicleInfoModel {

    private String name;
    private String status;
    private int image;

    public VehicleInfoModel(String name, String status, int image) {
        this.name = name;
        this.status = status;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public int getImage() {
        return image;
    }
}
