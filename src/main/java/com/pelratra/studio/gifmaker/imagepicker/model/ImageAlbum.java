/*
 * An album holds a name, a path, a selected flag that starts false, and an image list that starts
 * empty, which addImage appends to and getImages returns directly.
 */
package com.pelratra.studio.gifmaker.imagepicker.model;

import java.util.ArrayList;

public class ImageAlbum {

    public String name;
    public String path;
    public boolean selected;
    public ArrayList<ImageItem> images;

    public ImageAlbum(String name, String path) {
        this.name = name;
        this.path = path;
        images = new ArrayList<>();
        selected = false;
    }

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    public void addImage(ImageItem image) {
        images.add(image);
    }

}
