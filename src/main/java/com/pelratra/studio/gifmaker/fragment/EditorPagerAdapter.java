/*
 * Supplies the seven editor pages and makes a new fragment for each position it is asked for.
 * FragmentStatePagerAdapter may destroy off-screen pages and keep only their saved state, so
 * getItem runs again when such a page comes back. The count and order must match the tabs built in
 * BottomTabsController.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class EditorPagerAdapter
        extends FragmentStatePagerAdapter {
    public EditorPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return 7;
    }

    // Returns the page fragment for the given tab position
    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return new PlayFragment();
            case 1:
                return new SpeedFragment();
            case 2:
                return new EffectsFragment();
            case 3:
                return new FrameFragment();
            case 4:
                return new LabelFragment();
            case 5:
                return new StickerFragment();
            case 6:
                return new AddImageFragment();
        }
        // With getCount at 7, the pager only asks for positions 0 to 6. Any other position gets an
        // empty Fragment rather than null.
        return new Fragment();
    }
}
