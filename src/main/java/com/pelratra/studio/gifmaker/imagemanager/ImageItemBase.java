/*
 * Base view for a thumbnail item. It inflates the item layout into itself, shows a bitmap and
 * toggles the remove icon. It also wires a ButtonTouchListener that treats the given list as the
 * group to disable during a press.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratra.studio.gifmaker.R;

import java.util.ArrayList;

public abstract class ImageItemBase extends RelativeLayout
{
    protected Context context = null;
    private ButtonTouchListener touchListener = null;
    private int buttonId = -1;
    private Bitmap icon = null;
    private int textId = -1;
    private ImageView imageView;
    private RelativeLayout itemView = null;

    public ImageItemBase(Context context)
    {
        super(context);
        this.context = context;

        inflateItem();
    }



    /**
     * Drops the context, image view, listener and bitmap references. attachTouchListener needs the
     * context, so it cannot follow this call.
     */
    public void clear()
    {
        this.context = null;
        this.imageView = null;
        touchListener = null;
        icon = null;
    }

    /**
     * The item must already sit in a FrameLayout with layout params set, since those params are
     * cast and edited in place.
     */
    public void setSize(int w, int h){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.width = w;
        params.height = h;
        setLayoutParams(params);
    }

    /**
     * The bitmap is stored even when null or recycled, but only a live bitmap replaces what the
     * image view shows.
     */
    public void setThumbnail(Bitmap thumbnail)
    {
        icon = thumbnail;

        imageView = (ImageView) itemView.findViewById(R.id.image_item_view);

        if ((icon != null) && !icon.isRecycled())
        {
            imageView.setImageBitmap(icon);
        }
    }

    /**
     * Elements of others must be Views and the context must be an Activity, since
     * ButtonTouchListener casts both.
     */
    public void attachTouchListener(
            ButtonTouchListener.TouchCallback callback,
            ArrayList<PositionedItem> others)
    {
        touchListener = new ButtonTouchListener(context, others, callback);

        this.setOnTouchListener(touchListener);
    }

    public void inflateItem() {
        itemView = (RelativeLayout) inflate(context, R.layout.image_manager_item, this);
        setThumbnail(icon);
    }

    public Bitmap getButtonIcon()
    {
        return icon;
    }

    public int getButtonId()
    {
        return buttonId;
    }

    public int getTextId()
    {
        return textId;
    }

    /**
     * Takes View visibility constants, and the remove icon is only updated when the value changes.
     */
    protected void setRemoveButtonVisibility(int visibility) {
        if (itemView != null) {
            ImageView removeButton = (ImageView) itemView.findViewById(R.id.image_item_remove);
            if (removeButton != null && removeButton.getVisibility() != visibility)
                removeButton.setVisibility(visibility);

        }
    }


}
