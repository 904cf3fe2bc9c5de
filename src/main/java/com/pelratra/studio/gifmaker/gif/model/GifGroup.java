/*
 * Holds a named group with a path and a list of GifItems that starts empty; getGifs returns that
 * same list, so callers see and change it directly.
 */
package com.pelratra.studio.gifmaker.gif.model;

import java.util.ArrayList;

//Groups allowed to contain any number of GifItems
public class GifGroup {
    public String             name;
    public String             path;
    public ArrayList<GifItem> gifs;

    public GifGroup(String name, String path) {
        this.name = name;
        this.path = path;
        gifs = new ArrayList<>();
    }

    public ArrayList<GifItem> getGifs() {
        return gifs;
    }

    public void addGif(GifItem gif) {
        gifs.add(gif);
    }

    public void removeGif(GifItem gif) {
        if (gifs.contains(gif)) gifs.remove(gif);
    }
}
