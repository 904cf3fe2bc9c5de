/*
 * Android BaseAdapter that binds ImageItem entries into a grid of square cells. Cells are recycled
 * through an ImageViewHolder kept in each view's tag. On every bind the thumbnail and a dimming
 * overlay are resized to itemSize, and the selected state is drawn as a half-opaque overlay with a
 * check foreground. Glide then loads the item's path at thumbSize.
 */
package com.pelratra.studio.gifmaker.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.GlideProvider;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {

    protected ArrayList<ImageItem> items;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Side length in pixels of each cell. It stays 0, giving zero-sized cells, until setItemSize
     * is called.
     */
    protected int itemSize;
    private int thumbSize;

    public ImageGridAdapter(Context context, ArrayList<ImageItem> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        // Glide decode size is AppUtils.maxSize minus 300, capped at 100. For example, a maxSize
        // of 1080 gives 780, which is capped to 100, and a maxSize of 350 gives 50.
        this.thumbSize = AppUtils.maxSize - 300;
        if (this.thumbSize > 100)
            this.thumbSize = 100;
    }

    public ImageItem getImageItem(int index) {
        return items.get(index);
    }

    /**
     * After clear, getCount and getView fail on the null fields, so the grid must stop using this
     * adapter first.
     */
    public void clear() {
        items = null;
        context = null;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getImageItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_image_select, null);
            holder = new ImageViewHolder();

            holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_item_imageview);
            holder.alphaOverlay = convertView.findViewById(R.id.view_alpha);
            convertView.setTag(holder);

        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        // Sizes are applied on every bind, not only on inflate, so a later setItemSize also
        // reaches recycled cells.
        holder.thumbnail.getLayoutParams().width = itemSize;
        holder.thumbnail.getLayoutParams().height = itemSize;

        holder.alphaOverlay.getLayoutParams().width = itemSize;
        holder.alphaOverlay.getLayoutParams().height = itemSize;


        convertView.setTag(holder);


        // Both branches set the overlay and the foreground because a recycled cell still shows the
        // previous item's state. The cast requires the item layout's root to be a FrameLayout.
        if (items.get(position).selected) {
            holder.alphaOverlay.setAlpha(0.5f);
            ((FrameLayout) convertView).setForeground(context.getResources().getDrawable(R.drawable.ic_done_white));
        } else {
            holder.alphaOverlay.setAlpha(0.f);
            ((FrameLayout) convertView).setForeground(null);
        }


        GlideProvider.getGlideRequests(context)
                .asBitmap().load(items.get(position).path).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(this.thumbSize, thumbSize).centerCrop().placeholder(R.drawable.image_placeholder).error(R.drawable.ic_warning).into(holder.thumbnail);


        return convertView;
    }


    static private class ImageViewHolder {

        public ImageView thumbnail;
        public View alphaOverlay;

    }

}
