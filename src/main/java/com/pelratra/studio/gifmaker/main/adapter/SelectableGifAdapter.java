/*
 * Grid adapter for local GIF files that supports multi-select for deletion. A long press checks
 * the item and shows the controller's delete bar. While the bar is visible, taps toggle items and
 * update the count; otherwise a tap opens the preview. Selection is stored on GifItem.selected
 * rather than in the views, so getView restores the check box from the model whenever a cell is
 * recycled.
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

public class SelectableGifAdapter extends BaseAdapter implements View.OnClickListener,
        View.OnLongClickListener {

    private Context context;

    protected LayoutInflater inflater;
    private ArrayList<GifItem> items;
    private GifListController controller;

    private int itemSize;

    public SelectableGifAdapter(Context ctx, ArrayList<GifItem> items, int itemSize,
                                GifListController controller) {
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

    /**
     * Writes the state to both the check box and the model, so the view and GifItem.selected
     * cannot drift apart. The check box is only visible while it is checked.
     */
    private void setItemChecked(ViewHolder holder, GifItem item, boolean checked) {
        if (checked) {
            holder.checkBox.setChecked(true);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        }

        item.selected = checked;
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

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (items.size() <= 0) {
            return null;
        }

        GifItem item = (GifItem) getItem(position);

        holder.thumbnail.getLayoutParams().width = itemSize;
        holder.thumbnail.getLayoutParams().height = itemSize;

        holder.rippleView.getLayoutParams().width = itemSize;
        holder.rippleView.getLayoutParams().height = itemSize;
        holder.rippleView.setTag(item);

        // Both listeners are set on every bind, so a recycled cell reaches this adapter with the
        // tags that were just set.
        convertView.setOnLongClickListener(this);
        convertView.setOnClickListener(this);

        // Restores the check mark from the model, because the recycled cell may still show the
        // state of a different item.
        setItemChecked(holder, item, item.selected);

        if (!AppUtils.isMarshmallowOrAbove()) {
            holder.thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        // Loads from the local file path with no disk cache and no memory cache, decoding a
        // 100x100 center-cropped bitmap. A file that cannot be decoded shows the warning drawable.
        GlideProvider.getGlideRequests(context)
                .asBitmap()
                .load(item.filePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(100, 100)
                .centerCrop()
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.ic_warning)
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

        // In selection mode a tap toggles the item. For example, with one item checked, tapping it
        // again makes the count 0, so updateSelectionCount returns false and the bar is hidden.
        if (controller.isDeleteBarShown()) {
            if (!item.selected) {
                setItemChecked(holder, item, true);
            } else {
                setItemChecked(holder, item, false);
            }

            if (!controller.updateSelectionCount()) {
                controller.showDeleteBar(false);
            }
        } else {
            Rect rect = new Rect();
            v.getGlobalVisibleRect(rect);

            controller.openPreview(item, rect);
        }
    }

    /**
     * Enters selection mode with the pressed item checked. If the bar is already showing, the long
     * press is ignored. It always returns true so that no normal click follows the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        if (controller.isDeleteBarShown()) {
            return true;
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        GifItem item = (GifItem) holder.rippleView.getTag();
        setItemChecked(holder, item, true);

        controller.showDeleteBar(true);
        // Called after the bar is shown so that the text reads the count including this item, for
        // example "1 " followed by the image string.
        controller.updateSelectionCount();

        return true;
    }
}
