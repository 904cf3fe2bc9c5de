/*
 * Shows the editor's image items in a list, or an empty view when there are none. The items are
 * read from the hosting activity through EditorDataProvider.getImages(6). A bus listener is added
 * in onCreateView and removed in onDestroyView, so it covers the whole life of the view. It
 * re-reads the list on events 4097, 4112 and 4113. The list adapter is built once and then updated
 * in place on later refreshes.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.os.Bundle;
import android.os.Looper;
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

public class AddImageFragment extends Fragment {

    private ListView listView;
    private View emptyView;
    private ArrayList<EditItem> images;
    private int lastFrame;
    private StickerAdapter adapter;

    public AddImageFragment() {}

    EventBus.EventListener eventListener = new EventBus.EventListener()
    {
        @Override
        public void onEvent(int actionCode, HashMap<Integer, Integer> mapValue)
        {
            // Events delivered on any thread other than the main one are dropped without a retry,
            // because refreshImages changes views. A state change posted from a worker thread
            // therefore only shows up at the next main-thread event or a new view.
            switch (actionCode)
            {
                case 4097:
                case 4112:
                case 4113:
                    if(Looper.myLooper() == Looper.getMainLooper())
                        refreshImages();
                    break;
            }
        }
    };

    /**
     * This needs emptyView and listView, so it may only run after onCreateView has assigned them.
     * If the activity is not a provider, images and lastFrame keep their earlier values, which
     * start as null and 0, and the empty view is shown.
     */
    private void refreshImages()
    {
        if(getActivity() instanceof BottomTabsController.EditorDataProvider)
        {
            images = ((BottomTabsController.EditorDataProvider) getActivity()).getImages(6);
            lastFrame = ((BottomTabsController.EditorDataProvider) getActivity()).getLastFrameIndex();
        }
        Logger.logVerbose("mArrayImage = " + (images == null ? 0 : images.size()) + ", " + lastFrame);
        if(images == null || images.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else
        {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is built once for each list view. Later refreshes give it the new list
            // and count.
            if(adapter == null || listView.getAdapter() != adapter) {
                adapter = new StickerAdapter(getContext(), images, lastFrame);
                listView.setAdapter(adapter);
            }
            else {
                adapter.setItems(images, lastFrame);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_image, container, false);
        EventBus.getInstance().addListener(eventListener);
        emptyView = view.findViewById(R.id.btn_add_image_fragment);
        listView = (ListView) view.findViewById(R.id.scroll_add_image_content);
        refreshImages();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().removeListener(eventListener);
    }

}
