/*
 * Shows the editor's label items in a list, or an empty view when there are none. The items are
 * read from the hosting activity through EditorDataProvider.getImages(4). The bus listener is
 * active only between onResume and onPause, and it re-reads the list on events 4097, 4104 and
 * 4113. Unlike the image tab, events are not filtered by thread. The list adapter is built once
 * and then updated in place.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.adapter.LabelAdapter;
import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class LabelFragment extends Fragment {

    private ListView listView;
    private View emptyView;
    private ArrayList<EditItem> labels;
    private int lastFrame;
    private LabelAdapter adapter;

    public LabelFragment() {}

    EventBus.EventListener eventListener = new EventBus.EventListener()
    {
        @Override
        public void onEvent(int actionCode, HashMap<Integer, Integer> mapValue)
        {
            switch (actionCode)
            {
                case 4097:
                case 4104:
                case 4113:
                    refreshLabels();
                    break;
            }
        }
    };

    /**
     * If the activity is not a provider, labels and lastFrame keep their earlier values, which
     * start as null and 0, and the empty view is shown. The views this method uses exist by the
     * time any event arrives, because the listener is only added in onResume, which comes after
     * onCreateView.
     */
    private void refreshLabels()
    {
        if(getActivity() instanceof BottomTabsController.EditorDataProvider)
        {
            labels = ((BottomTabsController.EditorDataProvider) getActivity()).getImages(4);
            lastFrame = ((BottomTabsController.EditorDataProvider) getActivity()).getLastFrameIndex();
        }
        Logger.logVerbose("mArrayLabel = " + (labels == null ? 0 : labels.size()) + ", " + lastFrame);
        if(labels == null || labels.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else
        {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Built once for each list view. Later refreshes give the adapter the new list and
            // count.
            if(adapter == null || listView.getAdapter() != adapter) {
                adapter = new LabelAdapter(getContext(), labels, lastFrame);
                listView.setAdapter(adapter);
            }
            else {
                adapter.setItems(labels, lastFrame);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_label, container, false);
        emptyView = view.findViewById(R.id.btn_add_label_fragment);
        listView = (ListView) view.findViewById(R.id.scroll_label_content);
        // The list is filled straight away, because any event sent before onResume never reached
        // this fragment.
        refreshLabels();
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
