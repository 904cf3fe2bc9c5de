package com.pelratra.studio.gifmaker.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelratra.studio.gifmaker.gif.ui.DatedGifsFragment;
import com.pelratra.studio.gifmaker.gif.ui.GiphySearchFragment;
import com.pelratra.studio.gifmaker.gif.ui.AlbumGifsFragment;

/**
 * Position 0 gives DatedGifsFragment and 1 GiphySearchFragment; every position from 2 on gives
 * AlbumGifsFragment.
 */
public class MediaPagerAdapter extends FragmentStatePagerAdapter {

  int count;

  public MediaPagerAdapter(FragmentManager fm, int count) {
    super(fm);
    this.count = count;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return new DatedGifsFragment();
      case 1:
        return new GiphySearchFragment();
      default:
        return new AlbumGifsFragment();
    }
  }

  @Override
  public int getCount() {
    // count alone sets how many pages exist. With 2, the AlbumGifsFragment page is never created.
    return count;
  }
}
