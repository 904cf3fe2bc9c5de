/*
 * Gives a pager one GifDetailFragment per GifItem and binds each new page to the shared context
 * and the item at its position. After setItems swaps the list, getItemPosition answers
 * POSITION_NONE for every page, so all existing pages are dropped and rebuilt from the new list.
 */
package com.pelratra.studio.gifmaker.preview;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelratra.studio.gifmaker.gif.model.GifItem;

import java.util.ArrayList;

public class GifPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private ArrayList<GifItem> items = new ArrayList<GifItem>();

    public GifPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        GifDetailFragment pageFragment = new GifDetailFragment();
        pageFragment.bind(context,items.get(position));
        return pageFragment;
    }

    public void setItems(ArrayList<GifItem> items) {
        // The caller's list is kept by reference, so the caller's later edits show through once
        // the pager next asks for pages.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    // -2 (POSITION_NONE) so fragments are recreated on update
    @Override
        public int getItemPosition ( Object object){
            return POSITION_NONE;
        }
}
