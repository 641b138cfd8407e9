package com.velbevik.view.travel.model;

/**
 * What the load screen's background step found: the current user's welcome name, and the group's
 * logo (cached file name and address) or, in errorMessage, the group name shown in its place.
 */
public class VoyageLoadResult {
    public String welcomeName;
    public String imagePath;
    public String imageUrl;
    public String errorMessage;
}
