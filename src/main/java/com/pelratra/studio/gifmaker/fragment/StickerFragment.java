/*
 * Shows the editor's sticker items in a list, or an empty view when there are none.
 * refreshStickers pulls the items and the last frame index from the hosting activity when it is a
 * BottomTabsController.EditorDataProvider. It then either builds a StickerAdapter or hands the
 * existing one the new data. It runs when the view is created and on certain EventBus events, and
 * the listener is registered only between onResume and onPause.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.adapter.StickerAdapter;
import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class StickerFragment extends Fragment {
    private View emptyView;
    private ListView listView;

    private ArrayList<EditItem> stickerItems;
    private StickerAdapter adapter;

    private int lastFrame;

    /**
     * Kept in a field so the instance given to addListener in onResume is the same one removed in
     * onPause.
     */
    EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int eventCode, HashMap<Integer, Integer> data) {
            // only these event codes trigger a refresh of the sticker list
            switch (eventCode) {
                case 4097:
                case 4105:
                case 4113:
                    refreshStickers();
                    break;
            }
        }
    };

    private void refreshStickers() {
        // If the activity is not a provider, the previous list and frame index stay in use; before
        // any load the list is null and the empty view shows.
        if (getActivity() instanceof BottomTabsController.EditorDataProvider) {
            stickerItems = ((BottomTabsController.EditorDataProvider) getActivity()).getImages(5);
            lastFrame = ((BottomTabsController.EditorDataProvider) getActivity()).getLastFrameIndex();
        }
        // Logs a size of 0 for a null list.
        Logger.logVerbose("mArraySticker = " + (stickerItems == null ? 0 : stickerItems.size()) + ", " + lastFrame);

        if (stickerItems == null || stickerItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // Built once for each list view. Later refreshes give the adapter the new list and
            // frame count.
            if (adapter == null || listView.getAdapter() != adapter) {
                // A new adapter is made when none exists or when the list view holds a different
                // one, as after onCreateView rebuilds the ListView while this field survives.
                adapter = new StickerAdapter(getContext(), stickerItems, lastFrame);
                listView.setAdapter(adapter);
            } else {
                adapter.setItems(stickerItems, lastFrame);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, container, false);

        emptyView = view.findViewById(R.id.btn_add_sticker_fragment);
        listView = (ListView) view.findViewById(R.id.scroll_sticker_content);

        refreshStickers();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().removeListener(eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().addListener(eventListener);
    }
}
