/*
 * Shows the presenter's local gif list as a scrolling page of date sections: consecutive items
 * whose lastModified falls on the same calendar day share one "day/month/year" label and one grid.
 * The page sits inside a FrameLayout that the fragment keeps, so refreshContent can swap in newly
 * built content without a fragment transaction. Until local gifs are loaded a progress layout is
 * shown, and an empty list shows a notice. Between onCreateView and onDestroyView it listens on
 * the EventBus: code 4115 rebuilds the content, and code 4117 only refreshes the adapters cached
 * during the last build.
 */
package com.pelratra.studio.gifmaker.gif.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.main.GifListController;
import com.pelratra.studio.gifmaker.main.adapter.SelectableGifAdapter;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DatedGifsFragment extends Fragment{
    //Presenter
    private GifListController    presenter;

    //View parent
    private FrameLayout          container;

    //Gif data
    private ArrayList<GifItem>   gifItems;

    //Cache Adapters
    private ArrayList<SelectableGifAdapter> adapters = new ArrayList<>();

    /**
     * VIEW CREATION
     */
    public View buildContent(LayoutInflater inflater){
        // Views here are inflated without a parent because the caller adds the result to the
        // container.
        if(!presenter.isLocalLoaded()) return inflater.inflate(R.layout.progress_loading,null);

        if(gifItems.size()>0) {
            if(adapters == null) adapters = new ArrayList<>();
            else adapters.clear();

            ScrollView scrollView = new ScrollView(getContext());
            LinearLayout listLayout = new LinearLayout(getContext());
            listLayout.setOrientation(LinearLayout.VERTICAL);
            // Calendar.getInstance uses the device's default time zone, so day boundaries follow
            // local time.
            Calendar cal = Calendar.getInstance();

            //Create groups by modified date
            int index = 0;
            // Only neighbouring items are merged, so the list order decides the sections, and a
            // day that appears in two separate runs gets two labels. Example with days [5 Mar, 5
            // Mar, 4 Mar]: the while loop takes items 0 and 1 and stops at index 2, the step back
            // sets index to 1, and the for loop's increment starts the next section at 2, which
            // takes item 2 and leaves at index 3.
            for(;index<gifItems.size();index++) {
                //Start building a group of gifs
                //Start with a date
                cal.setTimeInMillis(gifItems.get(index).lastModified);
                int startYear = cal.get(Calendar.YEAR);
                int startMonth = cal.get(Calendar.MONTH);
                // Calendar.MONTH counts from zero, so the label adds one; March (2) prints as 3.
                int startDay = cal.get(Calendar.DAY_OF_MONTH);
                //Add label
                listLayout.addView(createLabelView(inflater,startDay+"/"+(startMonth+1)+"/"+startYear));
                //Group gifs having the same date
                int year = startYear;
                int month = startMonth;
                int day = startDay;
                ArrayList<GifItem> groupItems = new ArrayList<>();
                // The first item of a section always joins it, since its date is the start date;
                // the break ends the run at the end of the list.
                while(year == startYear && month == startMonth && day == startDay) {
                    groupItems.add(gifItems.get(index));
                    index++;
                    if(index>=gifItems.size()) break;
                    //Update cal
                    cal.setTimeInMillis(gifItems.get(index).lastModified);
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                }
                //Step back to the last gif of the group
                index--;
                //Add grid view
                listLayout.addView(createGridView(inflater,groupItems));
            }

            scrollView.addView(listLayout);
            //Non-empty: nested scrolling on
            AppUtils.setNestedScrollingEnabled(scrollView,true);
            return scrollView;
        }
        else {
            //No gif found
            View root = inflater.inflate(R.layout.notice_no_gif_create_new, null);
            //Empty: nested scrolling off
            AppUtils.setNestedScrollingEnabled(root,false);
            return root;
        }
    }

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
        // Each section gets its own adapter over just that section's items, sized by the
        // presenter's item width and column count.
        SelectableGifAdapter gridAdapter = new SelectableGifAdapter(getContext(),items,presenter.getItemWidth(),presenter);
        gridView.setNumColumns(presenter.getColumnCount());
        gridView.setAdapter(gridAdapter);

        //Pool the Adapter for easy refresh
        adapters.add(gridAdapter);

        //Register recycler release view
        gridView.setRecyclerListener((new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Recycled grid item views are passed to AppUtils.releaseView when they go to the
                // scrap heap.
                AppUtils.releaseView(view);
            }
        }));

        return gridGroup;
    }

    /**
     * REFRESH CONTENT
     */
    public void refreshContent(){
        // container is null until onCreateView runs, so earlier calls do nothing.
        if(container != null) {
            container.removeAllViews();
            container.addView(buildContent(LayoutInflater.from(getContext())));
        }
    }

    public void attach(GifListController presenter){
        this.presenter = presenter;
        // gifItems is whatever getLocalList returns; buildContent reads it again on each rebuild.
        this.gifItems = this.presenter.getLocalList();
    }

    /**
     * FRAGMENT CALLBACKS
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(presenter ==null) {
            // Without an earlier attach, only a MainActivity host supplies the presenter; other
            // hosts get no view.
            if (getActivity() instanceof MainActivity) {
                this.attach(((MainActivity)getActivity()).getGifListController());
            }
            else return null;
        }

        EventBus.getInstance().addListener(changeListener);

        // A new wrapper is made on each view creation, and refreshContent replaces its only child.
        this.container = new FrameLayout(getContext());
        //Add content
        this.container.addView(buildContent(inflater));

        return this.container;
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
                    //Rebuild the content
                    refreshContent();
                    break;
                // Keeps the sections as built, so an item whose date changed stays in its old
                // section until a 4115 rebuild.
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
