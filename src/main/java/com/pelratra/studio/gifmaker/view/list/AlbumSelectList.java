package com.pelratra.studio.gifmaker.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.imagepicker.adapter.BaseListAdapter;

/**
 * A LinearLayout that creates one child per adapter item, all at once. Nothing is recycled, so
 * every item view exists at the same time.
 */
public class AlbumSelectList extends LinearLayout {

    BaseListAdapter adapter;

    /**
     * Constructor of AlbumSelectList
     *
     * @param context Context
     */
    public AlbumSelectList(Context context) {
        super(context);
    }

    /**
     * Constructor of AlbumSelectList
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public AlbumSelectList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor of AlbumSelectList
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr Style Id
     */
    public AlbumSelectList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * refresh and fill views with data(BaseListAdapter)
     */
    public void refreshViews() {
        // With no adapter set, the existing children are left as they are.
        if (adapter == null) return;
        // Children are rebuilt from scratch on every refresh, so selection state held by the old
        // views is lost.
        this.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) this.addView(adapter.getView(i));
        super.invalidate();
    }

    /**
     * clear selected item
     */
    public void clearSelection() {
        for (int i = 0; i < this.getChildCount(); i++) {
            // Children without an album_item_view are skipped instead of failing.
            if (this.getChildAt(i).findViewById(R.id.album_item_view) != null) {
                this.getChildAt(i).findViewById(R.id.album_item_view).setSelected(false);
            }
        }
    }

    /**
     * set adapter for AlbumSelectList
     *
     * @param adapter adapter providing the item views
     */
    public void setAdapter(BaseListAdapter adapter) {
        this.adapter = adapter;
        refreshViews();
    }
}
