/*
 * Builds a scrolling page of the presenter's gif groups, with one text label and one grid for each
 * group that has items. The presenter comes from attach or, if none is set, from a MainActivity
 * host when the view is created. Until local gifs are loaded a progress layout is returned, and
 * when every group is empty a notice is shown instead. Between onCreateView and onDestroyView it
 * listens on the EventBus: code 4115 rebuilds the whole view, and code 4117 only refreshes the
 * grids through the adapters cached during the last build.
 */
package com.pelratra.studio.gifmaker.gif.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.main.GifListController;
import com.pelratra.studio.gifmaker.main.adapter.SelectableGifAdapter;
import com.pelratra.studio.gifmaker.gif.model.GifGroup;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumGifsFragment extends Fragment{
    //Presenter
    private GifListController     presenter;

    //Gif data
    private ArrayList<GifGroup>  groups;

    //Cache Adapters
    private ArrayList<SelectableGifAdapter> adapters = new ArrayList<>();

    /**
     * CHECKERS
     */
    private boolean hasAnyGif(){
        // Stops at the first group with at least one gif; no groups, or only empty groups, give
        // false.
        for(GifGroup group : groups){
            if(group.getGifs().size()>0) return true;
        }
        return false;
    }

    /**
     * VIEW CREATION
     */
    public View createLabelView(LayoutInflater inflater, String name){
        View labelView = inflater.inflate(R.layout.main_list_label_time,null);
        CustomTextView label = (CustomTextView)labelView.findViewById(R.id.main_label_time);
        label.setText(name);

        return labelView;
    }

    public View createGridView(LayoutInflater inflater, ArrayList<GifItem> items){
        View gridGroup = inflater.inflate(R.layout.grid_view_your_gif,null,false);

        //Setup the Group
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) gridGroup.findViewById(R.id.grid_view);
        // Each grid gets its own adapter over the group's list, with item width and column count
        // taken from the presenter.
        SelectableGifAdapter gridAdapter = new SelectableGifAdapter(getContext(),items,presenter.getItemWidth(),presenter);
        gridView.setNumColumns(presenter.getColumnCount());
        gridView.setAdapter(gridAdapter);

        //Pool the Adapter for easy refresh
        adapters.add(gridAdapter);

        //Register recycler release view
        gridView.setRecyclerListener((new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Item views moved to the scrap heap are passed to AppUtils.releaseView as they
                // are recycled.
                AppUtils.releaseView(view);
            }
        }));

        return gridGroup;
    }

    /**
     * REFRESH CONTENT
     */
    public void reloadFragment(){
        // Detaching and reattaching makes the fragment run onCreateView again, so the page is
        // rebuilt from the current groups; commitAllowingStateLoss lets this commit run even after
        // the host has saved its state.
        getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    public void attach(GifListController presenter){
        this.presenter = presenter;
        this.groups = this.presenter.getGroups();
    }

    /**
     * FRAGMENT CALLBACKS
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an earlier attach call, only a MainActivity host can supply the presenter; any
        // other host gets no view.
        if(presenter ==null) {
            if (getActivity() instanceof MainActivity) {
                this.attach(((MainActivity)getActivity()).getGifListController());
            }
            else return null;
        }

        // Registered before the loading check, so events also reach the fragment while the
        // progress layout is shown.
        EventBus.getInstance().addListener(changeListener);

        if(!presenter.isLocalLoaded()) return inflater.inflate(R.layout.progress_loading,container,false);

        View root;
        if(hasAnyGif()) {
            // Adapters from the previous build are dropped so a 4117 event refreshes only the
            // grids of this build.
            if(adapters == null) adapters = new ArrayList<>();
            else adapters.clear();

            ScrollView scrollView = new ScrollView(getContext());
            root = scrollView;

            LinearLayout listLayout = new LinearLayout(getContext());
            listLayout.setOrientation(LinearLayout.VERTICAL);
            //Create UI for each group of GifItem
            for (GifGroup group : groups) {
                if (group.getGifs().size() > 0) {
                    //Create Label
                    View labelView = createLabelView(inflater, group.name);
                    listLayout.addView(labelView);
                    //Create GridView
                    View gridView = createGridView(inflater, group.getGifs());
                    listLayout.addView(gridView);
                }
            }

            scrollView.addView(listLayout);
        }
        else {
            //No gif found
            root = inflater.inflate(R.layout.notice_no_gif, container, false);
        }

        // Nested scrolling is on only for the grouped list and off for the empty notice.
        AppUtils.setNestedScrollingEnabled(root,hasAnyGif());

        return root;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().removeListener(changeListener);
    }

    /**
     * INNER CLASSES
     */
    EventBus.EventListener changeListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int code, HashMap<Integer, Integer> filterExtras) {
            switch (code) {
                case 4115:
                    //Rebuild the fragment
                    reloadFragment();
                    break;
                // Unlike 4115, this keeps the existing views and only redraws the grids.
                case 4117:
                    //Refresh the grids
                    for(SelectableGifAdapter adapter : adapters){
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
}
