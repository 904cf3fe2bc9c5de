/*
 * Builds one grid cell per ImageAlbum from grid_view_item_album_select, showing the album's name
 * and a 200×200 center-cropped Glide thumbnail loaded from the album's path. Whether a cell is
 * selected comes from the album's own selected flag, not from the adapter. The cell's
 * album_item_view carries its position as a tag.
 */
package com.pelratra.studio.gifmaker.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageAlbum;
import com.pelratra.studio.gifmaker.util.GlideProvider;

import java.util.ArrayList;

public class AlbumSelectAdapter extends BaseListAdapter<ImageAlbum> {


    public AlbumSelectAdapter(Context context, ArrayList<ImageAlbum> items) {
        super(context, items);
    }

    @Override
    public View getView(int position) {


        // A new view is inflated on every call, with no recycling. Nothing set below carries over
        // from another album, so the unselected case needs no reset.
        View rootView = this.inflater.inflate(R.layout.grid_view_item_album_select, null);

        final AlbumViewHolder albumViewHolder = new AlbumViewHolder();


        albumViewHolder.thumbnail = (ImageView) rootView.findViewById(R.id.album_imageview);
        albumViewHolder.nameView = (TextView) rootView.findViewById(R.id.text_view_album_name);
        albumViewHolder.nameView.setText(items.get(position).name);
        rootView.findViewById(R.id.album_item_view).setTag(position);
        if (isSelected(position)) {
            rootView.findViewById(R.id.album_item_view).setSelected(true);
        }
        GlideProvider.getGlideRequests(context)
                .asBitmap().load(items.get(position).path).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(200, 200).centerCrop().placeholder(R.drawable.image_placeholder).centerCrop()
                .into(albumViewHolder.thumbnail);

        return rootView;
    }


    /**
     * Reads the flag stored on the ImageAlbum, so setting album.selected is what changes the
     * highlight on the next getView.
     */
    @Override
    public boolean isSelected(int position) {
        return getItem(position).selected;
    }

    static private class AlbumViewHolder {

        public TextView nameView;
        public ImageView thumbnail;

    }


}
