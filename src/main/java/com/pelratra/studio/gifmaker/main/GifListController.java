/*
 * Coordinates the main GIF screen: it builds a three-page tab pager, works out the grid column
 * count and cell width from the display, and hands MediaLoader's lists to the grid adapters. The
 * adapters call back into openPreview, showDeleteBar and updateSelectionCount. Selection state
 * lives in each GifItem's selected flag. Selection counting, clearing and deletion read that flag
 * across the local list and every group. MediaLoader reports progress through onEvent, which
 * updates the loaded flags and rebroadcasts through EventBus. The list getters go through
 * dataStore, which the constructor assigns as its last step, so they only work once the
 * constructor has returned.
 */
package com.pelratra.studio.gifmaker.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.gif.model.GifGroup;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.preview.PreviewController;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.CustomTextView;

import java.io.File;
import java.util.ArrayList;

public class GifListController {

    /**
     * Owns every list this class exposes; the getters below return its lists and the delete and
     * selection methods act on them.
     */
    private MediaLoader dataStore;
    private MediaPagerAdapter tabAdapter;
    private FragmentManager fragmentManager;

    private Context context;
    private int columnCount;
    private int itemWidth;

    private PreviewController previewController;

    private View deleteLayout;
    private CustomTextView deleteInfoView;
    /**
     * Set by onEvent; read through isLocalLoaded.
     */
    private boolean localLoaded;
    private boolean giphyLoaded;

    private ViewPager viewPager;
    private View gifListView;


    public GifListController(Context context, FragmentManager fragmentManager, PreviewController previewController) {
        this.context = context;
        this.fragmentManager = fragmentManager;

        localLoaded = false;
        giphyLoaded = false;

        this.previewController = previewController;

        // initViews must run first because it resolves deleteLayout and deleteInfoView, which
        // later methods use without checks.
        initViews();
        computeSizes();

        dataStore = new MediaLoader(context, this);
    }

    /**
     * Deletes every selected item from its lists and from disk, then hides the delete bar and
     * fires event 4115.
     */
    private void deleteSelected() {
        // Selected items are gathered first and removed afterwards, because removing from an
        // ArrayList inside its own for-each loop throws ConcurrentModificationException.
        ArrayList<GifItem> toRemove = new ArrayList<>();

        for (GifItem item : getLocalList()) {
            if (item.selected) {
                toRemove.add(item);
            }
        }

        for (GifGroup group : getGroups()) {
            for (GifItem item : group.getGifs()) {
                if (item.selected) {
                    toRemove.add(item);
                }
            }
        }

        File file;
        for (GifItem item : toRemove) {
            if (getLocalList().contains(item)) {
                getLocalList().remove(item);
            } else {
                // An item that is not in the local list is removed from every group and also from
                // the other list, since one item can appear in several of them.
                for (GifGroup group : getGroups()) {
                    group.removeGif(item);
                }
                if (getOtherList().contains(item)) {
                    getOtherList().remove(item);
                }
            }

            file = new File(item.filePath);
            file.delete();
        }

        toRemove.clear();
        showDeleteBar(false);
        EventBus.getInstance().notifyEvent(4115);
    }

    /**
     * Each column is 100dp of screen width, with the count capped at 4. For example, 1080px at
     * density 3 is 360dp, giving 3 columns and an itemWidth of 360px. 1440px at density 2 is
     * 720dp, which would give 7 columns, so the count is capped to 4 and itemWidth is 360px.
     */
    private void computeSizes() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // one column per 100dp of screen width, at most four
        columnCount = (int) (metrics.widthPixels / metrics.density / 100f);
        if (columnCount > 4) {
            columnCount = 4;
        }
        itemWidth = metrics.widthPixels / columnCount;
    }

    public void initViews() {
        // The context is cast to Activity, and these views must already be in its content layout.
        gifListView = ((Activity) context).findViewById(R.id.main_list_gif);
        deleteLayout = ((Activity) context).findViewById(R.id.delete_layout);
        deleteInfoView = (CustomTextView) deleteLayout.findViewById(R.id.text_delete_information);

        final TabLayout tabLayout = (TabLayout) gifListView.findViewById(R.id.main_tablayout);
        // The tab order here (0 local, 1 Giphy, 2 other) is the page index that openPreview
        // switches on.
        tabLayout.addTab(tabLayout.newTab().setText("Your GIF"));
        tabLayout.addTab(tabLayout.newTab().setText("Giphy GIF"));
        tabLayout.addTab(tabLayout.newTab().setText("Other GIF"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) gifListView.findViewById(R.id.main_viewpager);
        final AppBarLayout appBarLayout = (AppBarLayout) gifListView.findViewById(R.id.main_tab_parent_layout);

        tabAdapter = new MediaPagerAdapter(fragmentManager, tabLayout.getTabCount());
        viewPager.setAdapter(tabAdapter);

        // This listener moves the tab indicator when the user swipes, and the listener below moves
        // the pager when the user taps a tab, so the two stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A selection made on one page is dropped when the user switches tabs, so the
                // delete bar never spans pages.
                if (isDeleteBarShown()) {
                    clearSelection();
                }

                appBarLayout.setExpanded(true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Ignored until event 305 sets giphyLoaded.
     */
    public void refreshGiphy(int category) {
        if (giphyLoaded) {
            dataStore.refreshGiphy(category);
        }
    }

    public void onSnackbarClick(View view) {
        switch (view.getId()) {
            case R.id.btn_snackbar_delete:
                deleteSelected();
                break;
            case R.id.btn_snackbar_cancel:
                clearSelection();
                break;
        }
    }

    /**
     * Chooses the list by the current page and passes the item's index in it; indexOf returns -1
     * if the item is not in that list. The Giphy page passes false as the last argument, and the
     * other two pages pass true.
     */
    public void openPreview(GifItem item, Rect position) {
        int index;

        switch (viewPager.getCurrentItem()) {
            case 0:
                index = getLocalList().indexOf(item);
                previewController.show(getLocalList(), index, position, true);
                break;
            case 1:
                index = getGiphyList().indexOf(item);
                previewController.show(getGiphyList(), index, position, false);
                break;
            case 2:
                index = getOtherList().indexOf(item);
                previewController.show(getOtherList(), index, position, true);
                break;
            default:
                break;
        }
    }

    public void searchGiphy(String query) {
        if (giphyLoaded) {
            dataStore.searchGiphy(query);
        }
    }

    /**
     * Fades the delete bar in or out over 200ms. The requested state is stored in the view's tag,
     * so the end listener acts on the latest request rather than the one captured when this
     * animation began.
     */
    public void showDeleteBar(boolean show) {
        deleteLayout.setTag(show);

        deleteLayout.clearAnimation();
        // The bar is made visible at full alpha before either animation, so a fade-in has
        // something to show. The bar only becomes GONE after a fade-out finishes.
        deleteLayout.setVisibility(View.VISIBLE);
        deleteLayout.setAlpha(1f);

        AlphaAnimation ani = new AlphaAnimation(show ? 0f : 1f, !show ? 0f : 1f);
        ani.setDuration(200);
        ani.setInterpolator(new LinearInterpolator());
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tag is read again here because showDeleteBar(true) may have been called
                // during the fade-out, and in that case the bar must stay visible.
                if (!(Boolean) deleteLayout.getTag()) {
                    deleteLayout.clearAnimation();
                    deleteLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        deleteLayout.startAnimation(ani);

    }

    /**
     * Unchecks the local list and every group, hides the bar and fires event 4117. The Giphy and
     * other lists are not touched.
     */
    public void clearSelection() {
        for (GifItem item : getLocalList()) {
            item.selected = false;
        }

        for (GifGroup group : getGroups()) {
            for (GifItem item : group.getGifs()) {
                item.selected = false;
            }
        }

        showDeleteBar(false);
        EventBus.getInstance().notifyEvent(4117);
    }

    /**
     * The bar stays VISIBLE for the whole 200ms fade-out, so this still returns true during that
     * time.
     */
    public boolean isDeleteBarShown() {
        return deleteLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Counts selected items in the local list and the groups, and shows the count in the bar, for
     * example "3 " followed by the image string. It returns false at zero, which callers use to
     * hide the bar.
     */
    public boolean updateSelectionCount() {
        int selectCount = 0;
        for (GifItem item : getLocalList()) {
            if (item.selected) {
                selectCount++;
            }
        }

        for (GifGroup group : getGroups()) {
            for (GifItem item : group.getGifs()) {
                if (item.selected) {
                    selectCount++;
                }
            }
        }

        deleteInfoView.setText(selectCount + " " + context.getResources().getString(R.string.image));

        return selectCount != 0;
    }

    public void onEvent(int eventType) {
        switch (eventType) {
            case MediaLoader.HANDLE_LOAD_LOCAL:
                // A new local load is starting, so the open preview is closed, since it points
                // into lists that are about to change.
                localLoaded = false;
                EventBus.getInstance().notifyEvent(4115);
                if (previewController != null) {
                    previewController.hide(true);
                }
                break;
            case MediaLoader.HANDLE_LOAD_FINISHED:
                localLoaded = true;
                Logger.logVerbose("LoadDataHandler" + ".LOAD_LOCAL_FINISH");

                EventBus.getInstance().notifyEvent(4115);
                break;
            case MediaLoader.HANDLE_GIPHY_LOAD:
                // Events 304 and 305 only toggle giphyLoaded, which gates refreshGiphy and
                // searchGiphy.
                giphyLoaded = false;
                EventBus.getInstance().notifyEvent(4116);
                break;
            case MediaLoader.HANDLE_GIPHY_LOAD_FINISHED:
                giphyLoaded = true;
                EventBus.getInstance().notifyEvent(4116);
                break;
            default:
                break;
        }

    }


    public ArrayList<GifItem> getLocalList() {
        return dataStore.getGifs();
    }

    public ArrayList<GifItem> getGiphyList() {
        return dataStore.getGiphyGifs();
    }

    public ArrayList<GifGroup> getGroups() {
        return dataStore.getAlbums();
    }

    public ArrayList<GifItem> getOtherList() {
        return dataStore.getAllGifs();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public boolean isLocalLoaded() {
        return localLoaded;
    }

    public boolean isGiphyLoaded() {
        return giphyLoaded;
    }

    public Context getContext() {
        return context;
    }

    public void requestRefresh() {
        EventBus.getInstance().notifyEvent(4115);
    }

    /**
     * Only the loader is released; the views and the listeners stay attached.
     */
    public void destroy() {
        if (dataStore != null) {
            dataStore.release();
        }
    }

}
