/*
 * Builds the editor's bottom strip of seven icon tabs over a ViewPager and links the two both
 * ways. A page swipe moves the tab indicator, and a tab tap moves the pager. It also bridges the
 * EventBus to the GifActivity.EditListener: the play, pause, seek, range-frame and delay events
 * are forwarded with their value taken from the event map. The constructor does not subscribe to
 * the bus, so callers must pair registerListener with unregisterListener. The send methods go the
 * other way, pushing activity values onto the bus for the tab fragments. EditorDataProvider is the
 * interface those fragments expect the hosting activity to implement.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.util.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomTabsController {
    private android.content.Context context;
    private FragmentManager fragmentManager;
    private android.view.View container;
    private android.support.design.widget.TabLayout tabLayout;
    private android.support.v4.view.ViewPager viewPager;
    private com.pelratra.studio.gifmaker.fragment.EditorPagerAdapter pagerAdapter;
    private com.pelratra.studio.gifmaker.activities.GifActivity.EditListener listener;
    private com.pelratra.studio.gifmaker.frame.FrameSequence gifModel;

    /**
     * The context must be an Activity whose layout contains bottom_button_gif_editor_layout.
     * setupTabs casts the context and looks up views inside that layout, and it fails otherwise.
     */
    public BottomTabsController(android.content.Context context,
                                FragmentManager fragmentManager,
                                com.pelratra.studio.gifmaker.activities.GifActivity.EditListener listener,
                                com.pelratra.studio.gifmaker.frame.FrameSequence gifModel) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
        this.gifModel = gifModel;
        setupTabs();
    }

    private void setupTabs() {
        container = ((android.app.Activity) this.context).findViewById(R.id.bottom_button_gif_editor_layout);
        tabLayout = (android.support.design.widget.TabLayout) container.findViewById(R.id.tab_button_bottom_gif);
        // The tab order must match the positions in EditorPagerAdapter.getItem: play, speed,
        // effect, frame, label, sticker, image at positions 0 to 6. A tab tap selects the page at
        // the same index.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.bg_tab_play));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.bg_tab_speed));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.bg_tab_effect));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.bg_tab_frame));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.bg_tab_label));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.bg_tab_sticker));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.bg_tab_image));
        // With fixed mode and fill gravity, the seven tabs share the strip width equally and never
        // scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = (android.support.v4.view.ViewPager) container.findViewById(R.id.pager_button_bottom_gif_editor);
        pagerAdapter = new com.pelratra.studio.gifmaker.fragment.EditorPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        // This keeps the selected tab in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new android.support.design.widget.TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // setOnTabSelectedListener replaces any earlier tab listener. Only selection moves the
        // pager; reselecting or leaving a tab does nothing.
        tabLayout.setOnTabSelectedListener(new android.support.design.widget.TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(android.support.design.widget.TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(android.support.design.widget.TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(android.support.design.widget.TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    /**
     * Each case needs the listener and its own map key: 4099 reads 8195, 4114 reads 8194 and 4102
     * reads 8196. An event without its key is ignored. For example, 4099 with the map {8195: 12}
     * calls onSeekRequested(12).
     */
    EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int actionCode, HashMap<Integer, Integer> mapValue) {
            switch (actionCode) {
                case 4098:
                    if (listener != null) {
                        listener.onPlayRequested();
                    }
                    break;
                case 4100:
                    if (listener != null) {
                        listener.onPauseRequested();
                    }
                    break;
                case 4099:
                    if (listener != null && mapValue != null && mapValue.get(8195) != null) {
                        listener.onSeekRequested(mapValue.get(8195));
                    }
                    break;
                case 4114:
                    if (listener != null && mapValue != null && mapValue.get(8194) != null) {
                        listener.onRangeFrameSelected(mapValue.get(8194));
                    }
                    break;
                case 4102:
                    if (listener != null && mapValue != null && mapValue.get(8196) != null) {
                        listener.onDelayChanged(mapValue.get(8196));
                    }
                    break;
            }
        }
    };

    public void unregisterListener() {
        if (eventListener != null) {
            EventBus.getInstance().removeListener(eventListener);
        }
    }

    /**
     * These are thin pass-throughs. The EventBus method each one calls decides which event goes
     * out.
     */
    public void sendSpeedProgress(int progress) {
        EventBus.getInstance().notifySpeedProgressChanged(progress);
    }

    public void registerListener() {
        if (eventListener != null) {
            EventBus.getInstance().addListener(eventListener);
        }
    }

    public void sendLastFrameIndex(int lastFrame) {
        EventBus.getInstance().notifyLastFrameChanged(lastFrame);
    }

    public void sendPosition(int position) {
        EventBus.getInstance().notifyPlayPositionChanged(position);
    }

    public interface EditorDataProvider {

        /**
         * The shown callers pass 6 for image items and 4 for label items.
         */
        ArrayList<EditItem> getImages(int imageType);

        int getLastFrameIndex();

        public int getCurrentPosition();

        public int getSpeed();

        public int getFrameIndex();

        int getEffectId();

        int getPlayMode();
    }



}
