package com.pelratra.studio.gifmaker.imagepicker;

// Selection limit and whether only GIF files are listed.
public class PickerConfig {
    /**
     * Set from intent extras in AlbumSelectActivity.onCreate. These are shared static state for
     * all picker instances.
     */
    public static int limit;
    public static boolean gifOnly;

}
