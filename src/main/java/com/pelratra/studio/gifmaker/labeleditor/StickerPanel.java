package com.pelratra.studio.gifmaker.labeleditor;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.view.sticker.StickerPagerAdapter;

/**
 * The two sticker pickers of the editor (layout_sticker_panel): static stickers (sticker type 1)
 * and GIF stickers (type 2), each a pager of sticker grids with one page per category. A tapped
 * grid item reaches onStickerClick or onSubStickerClick through the activity's XML click handler;
 * its tag is the sticker name, which goes to the listener, and the panel closes.
 */
public class StickerPanel {

    /**
     * Categories per sticker type, as view.sticker.StickerAdapter lists them.
     */
    private static final int CATEGORY_COUNT = 3;

    private View stickerLayout;
    private View subStickerLayout;
    private StickerListener listener;

    public StickerPanel(Activity activity, FragmentManager fragmentManager) {
        stickerLayout = activity.findViewById(R.id.sticker_panel_layout);
        subStickerLayout = activity.findViewById(R.id.sub_sticker_panel_layout);

        ViewPager stickerPager = (ViewPager) activity.findViewById(R.id.sticker_pager);
        stickerPager.setAdapter(new StickerPagerAdapter(fragmentManager, CATEGORY_COUNT, 1));
        ViewPager subStickerPager = (ViewPager) activity.findViewById(R.id.sub_sticker_pager);
        subStickerPager.setAdapter(new StickerPagerAdapter(fragmentManager, CATEGORY_COUNT, 2));
    }

    public void setStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    public boolean isStickerShown() {
        return stickerLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Showing one panel closes the other, so that a tap always reaches the panel it was made in.
     */
    public void setStickerShown(boolean shown) {
        if (shown) {
            subStickerLayout.setVisibility(View.GONE);
        }
        stickerLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public boolean isSubStickerShown() {
        return subStickerLayout.getVisibility() == View.VISIBLE;
    }

    public void setSubStickerShown(boolean shown) {
        if (shown) {
            stickerLayout.setVisibility(View.GONE);
        }
        subStickerLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * A static sticker was tapped: its name goes to onStickerChosen. Views without a name tag are
     * other clicks and are ignored.
     */
    public void onStickerClick(View view) {
        if (view.getTag() instanceof String) {
            setStickerShown(false);
            if (listener != null) {
                listener.onStickerChosen((String) view.getTag());
            }
        }
    }

    /**
     * A GIF sticker was tapped: its name goes to onGifChosen.
     */
    public void onSubStickerClick(View view) {
        if (view.getTag() instanceof String) {
            setSubStickerShown(false);
            if (listener != null) {
                listener.onGifChosen((String) view.getTag());
            }
        }
    }

    public interface StickerListener {
        /**
         * @param name a GIF sticker name; its asset is gif-stickers/name.gif
         */
        void onGifChosen(String name);

        /**
         * @param name a static sticker name, a raw resource
         */
        void onStickerChosen(String name);
    }
}
