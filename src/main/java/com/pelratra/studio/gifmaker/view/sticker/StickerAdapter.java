/*
 * Supplies a grid with sticker images picked by type and category. loadNames, run from the
 * constructor, selects one name array from StickerNames. getView turns each name into a raw
 * resource id and shows it in a square cell of itemSize pixels, recycling rows through a
 * ViewHolder kept in each row's tag.
 */
package com.pelratra.studio.gifmaker.view.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;

public class StickerAdapter extends BaseAdapter {

    protected LayoutInflater inflater;

    private int category;

    /**
     * 1: misc
     * 2: gif
     */
    private int type;
    private Context context;
    private String[] stickerNames;
    private int itemSize;

    /**
     * itemSize is the cell edge in pixels, applied to every image; the type and category pair must
     * match a case in loadNames.
     */
    public StickerAdapter(Context context, int category, int type, int itemSize) {
        this.context = context;
        this.category = category;
        this.type = type;
        this.itemSize = itemSize;
        inflater = LayoutInflater.from(this.context);
        loadNames();
    }

    /**
     * Looks up a raw resource by name in this app's package; getIdentifier returns 0 when no such
     * resource exists.
     */
    public int getResourceId(String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Only type 1 or 2 with category 1, 2 or 3 sets stickerNames. Any other pair leaves the field
     * as it was, which is null right after construction.
     */
    public void loadNames() {
        switch (type) {
            case 1:
                switch (category) {
                    case 1:
                        this.stickerNames = StickerNames.MiscStickerNames.wowNames;
                        break;
                    case 2:
                        this.stickerNames = StickerNames.MiscStickerNames.speechBubbleNames;
                        break;
                    case 3:
                        this.stickerNames = StickerNames.MiscStickerNames.faceNames;
                        break;
                }
                break;
            case 2:
                switch (category) {
                    case 1:
                        this.stickerNames = StickerNames.GifStickerNames.catGirlNames;
                        break;
                    case 2:
                        this.stickerNames = StickerNames.GifStickerNames.cuteGirlNames;
                        break;
                    case 3:
                        this.stickerNames = StickerNames.GifStickerNames.funnyCatNames;
                        break;
                }
                break;
        }
    }

    @Override
    public int getCount() {
        return stickerNames.length;
    }

    @Override
    public Object getItem(int position) {
        return stickerNames[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // New rows are inflated and searched once; recycled rows bring their holder back in the
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sticker_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_view_sticker);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The size is set on every bind, for new and recycled rows alike, so each cell is itemSize
        // square.
        holder.imageView.getLayoutParams().width = itemSize;
        holder.imageView.getLayoutParams().height = itemSize;

        holder.imageView.setImageResource(getResourceId(stickerNames[position]));
        // The row's own tag holds the ViewHolder, so the sticker name goes on the inner image
        // view's tag.
        holder.imageView.setTag(stickerNames[position]);
        return convertView;
    }

    private static class ViewHolder {
        public ImageView imageView;
    }
}
