package com.pelratra.studio.gifmaker.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picked image: the media store id, its display name, its file path and whether it is
 * selected. It travels between screens in the "images" extra.
 */
public class ImageItem implements Parcelable {
    public long id;
    public String name;
    public String path;
    public boolean selected;

    public ImageItem(long id, String name, String path, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    protected ImageItem(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
