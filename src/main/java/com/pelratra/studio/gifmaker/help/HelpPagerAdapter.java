/*
 * Supplies one HelpPageFragment per resource id in the given array, passing ids[i] to page i under
 * the "id" argument.
 */
package com.pelratra.studio.gifmaker.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class HelpPagerAdapter extends FragmentStatePagerAdapter {


  private int[] imageResIds;

  public HelpPagerAdapter(FragmentManager fm, int[] ids) {
    super(fm);
    imageResIds = ids;
  }

  /**
   * Builds a fresh fragment on each call, because the state adapter can drop pages and ask for
   * them again.
   */
  @Override
  public Fragment getItem(int position) {
    HelpPageFragment fragment = new HelpPageFragment();
    Bundle args = new Bundle();
    args.putInt("id", imageResIds[position]);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getCount() {
    return imageResIds.length;
  }
}
