/*
 * Creates one StickerFragment per ViewPager page, passing a 1-based page_position as the sticker
 * category and the same type to every page. count fixes the number of pages.
 */
package com.pelratra.studio.gifmaker.view.sticker;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * As a FragmentStatePagerAdapter it may destroy off-screen pages and build them again through
 * getItem, so the argument bundle is all a page starts from.
 */
public class StickerPagerAdapter extends FragmentStatePagerAdapter {

    int count;
    int type;

    public StickerPagerAdapter(FragmentManager fm, int count, int type) {
        super(fm);
        this.count = count;
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        StickerFragment stickerFragment = new StickerFragment();
        Bundle bundle = new Bundle();
        // Pages count from 0, while the categories in StickerAdapter.loadNames start at 1.
        bundle.putInt("page_position", position + 1);
        bundle.putInt("type_sticker", type);
        stickerFragment.setArguments(bundle);
        return stickerFragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
