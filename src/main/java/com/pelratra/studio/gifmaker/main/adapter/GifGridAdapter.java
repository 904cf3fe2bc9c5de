/*
 * Grid adapter for GIFs that are only viewed, never selected. Each cell is an itemSize square
 * showing the first frame fetched from stillUrl, and a tap opens the controller's preview. The
 * recycled cell's tag holds its ViewHolder, and the ripple view's tag holds the GifItem bound most
 * recently. onClick follows those two tags to find the item, so the item it finds stays correct
 * after a view is recycled.
 */
package com.pelratra.studio.gifmaker.main.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.main.GifListController;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.GlideProvider;

import java.util.ArrayList;

public class GifGridAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;

    protected LayoutInflater inflater;

    private ArrayList<GifItem> items;

    private GifListController controller;

    /**
     * Edge length in pixels of each square cell, applied to both the thumbnail and the ripple
     * overlay.
     */
    private int itemSize;

    public GifGridAdapter(Context ctx, ArrayList<GifItem> items, int itemSize, GifListController controller) {
        this.context = ctx;
        this.items = items;
        this.itemSize = itemSize;
        this.inflater = LayoutInflater.from(context);
        this.controller = controller;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_gif_item, null);
            holder = new ViewHolder();

            holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_item_imageview);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.gif_item_check_box);
            holder.rippleView = convertView.findViewById(R.id.gif_item_view_ripple);
            // The check box is hidden once when the cell is inflated, and nothing in this adapter
            // shows it again.
            holder.checkBox.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against a position past the end of the list by returning the cell without binding
        // it.
        if (position >= getCount()) {
            return convertView;
        }

        GifItem item = (GifItem) getItem(position);

        holder.thumbnail.getLayoutParams().width = itemSize;
        holder.thumbnail.getLayoutParams().height = itemSize;

        holder.rippleView.getLayoutParams().width = itemSize;
        holder.rippleView.getLayoutParams().height = itemSize;
        // Rebinding on every call keeps the ripple tag pointing at the current item once the cell
        // is reused for another position.
        holder.rippleView.setTag(item);

        convertView.setOnClickListener(this);

        // Below Marshmallow the thumbnail is drawn in a software layer.
        if (!AppUtils.isMarshmallowOrAbove()) {
            holder.thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Loads a still bitmap. Only the decoded resource is cached on disk, and the memory cache
        // is skipped. Integer.MIN_VALUE is Glide's original-size value, so the image is not
        // downsampled to the cell.
        GlideProvider.getGlideRequests(context)
                .asBitmap()
                .load(item.stillUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(true)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .placeholder(R.drawable.image_placeholder)
                .into(holder.thumbnail);

        return convertView;
    }

    private static class ViewHolder {
        public ImageView thumbnail;
        public CheckBox checkBox;
        public View rippleView;
    }

    @Override
    public void onClick(View v) {

        ViewHolder holder = (ViewHolder) v.getTag();
        GifItem item = (GifItem) holder.rippleView.getTag();

        // The cell's on-screen bounds are passed so the preview can start from where the thumbnail
        // sits.
        Rect rect = new Rect();
        v.getGlobalVisibleRect(rect);

        controller.openPreview(item, rect);
    }
}
