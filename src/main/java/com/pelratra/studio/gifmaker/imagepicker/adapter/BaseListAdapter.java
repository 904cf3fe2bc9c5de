/*
 * Plain list-adapter base, not an Android Adapter, that holds the item list, context and a
 * LayoutInflater for subclasses. getView returns null and isSelected returns false unless a
 * subclass overrides them.
 */
package com.pelratra.studio.gifmaker.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public class BaseListAdapter<T> {

    protected ArrayList<T> items;
    protected Context context;
    protected LayoutInflater inflater;

    public BaseListAdapter(Context context, ArrayList<T> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }


    public int getCount() {
        return items.size();
    }

    public View getView(int position) {
        return null;
    }

    /**
     * After release, getCount and getItem fail on the null list, so the adapter must not be used
     * again.
     */
    public void release() {
        items = null;
        context = null;
    }

    public boolean isSelected(int position) {
        return false;
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
