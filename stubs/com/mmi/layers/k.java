// Stand-in for MapMyIndia's com.mmi.layers.k (the SDK cannot be had here), written from
// MapMyIndiaAnimator's calls: the map overlay that carries a title, a description and an info
// window (the app casts its Marker to k to set the info window). MapView keeps a list of these.
package com.mmi.layers;

public abstract class k {

    private String title;
    private String description;
    private BasicInfoWindow infoWindow;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces the info window; a window that is open stays on the map until closeInfoWindow.
     */
    public void setInfoWindow(BasicInfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    /**
     * Opens the info window with this overlay's title and description.
     */
    public void showInfoWindow() {
        if (infoWindow != null)
            infoWindow.open(this);
    }

    public void closeInfoWindow() {
        if (infoWindow != null)
            infoWindow.close();
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null && infoWindow.isOpen();
    }
}
