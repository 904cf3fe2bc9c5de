/*
 * Shows GIPHY results held by the presenter in a swipe-to-refresh grid, with a category spinner
 * and a search bar that slides down when the search category is picked. A spinner selection acts
 * only after a touch: onTouch sets spinnerTouched, onItemSelected uses and clears it, and
 * refreshUi and reload also clear it. As a result, a selection made from code starts no load
 * unless the flag was set first, as the search bar's close does. refreshUi uses
 * presenter.isGiphyLoaded, the list size and the selected category to decide which of the grid,
 * empty notice, no-results text and loading view is shown. Between onResume and onPause the
 * fragment listens on the EventBus, where code 4116 calls reload.
 */
package com.pelratra.studio.gifmaker.gif.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.main.GifListController;
import com.pelratra.studio.gifmaker.main.MediaLoader;
import com.pelratra.studio.gifmaker.main.adapter.GifGridAdapter;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.CustomEditText;
import com.pelratra.studio.gifmaker.view.CustomSpinner;
import com.pelratra.studio.gifmaker.view.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GiphySearchFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {
    //UI Components
    private GridView                   gridView;
    private SwipeRefreshLayout         refreshLayout;
    private CustomSpinner              categorySpinner;
    private View                       emptyView;
    private View                       loadingView;
    private CustomTextView             noResultsText;
    private boolean                    spinnerTouched = false; //Toggler for touch event of category spinner
    //Searchbar
    private View                       closeButton;
    private View                       searchLayout;
    private CustomEditText             searchInput;
    //Presenter
    private GifListController          presenter;
    //Gif grid
    private GifGridAdapter             gifAdapter;
    private ArrayList<GifItem>         gifs;
    //Adapters
    private ArrayAdapter<String>       categoryAdapter;
    private String[]                   categories;
    private Context                    context;

    /**
     * ANIMATIONS
     */
    private void animateSearchLayout(boolean open){
        // The target state goes into the view's tag, so the end listener acts on the latest
        // request even if this animation was replaced.
        searchLayout.setTag(open);
        searchLayout.clearAnimation();
        // Made visible first so the opening slide can be seen; a close hides the bar only when its
        // slide ends.
        searchLayout.setVisibility(View.VISIBLE);
        // Offsets are fractions of the layout's own height: opening slides from one height above
        // into place, and closing slides back up.
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
                Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,open? -1.0f :0.0f,
                Animation.RELATIVE_TO_SELF, open? 0.0f: -1.0f);
        slide.setDuration(150);
        slide.setInterpolator(new LinearInterpolator());

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                boolean show = (boolean)searchLayout.getTag();
                // After a close finishes, spinnerTouched is set before selecting position 0, so if
                // the spinner reports that selection, onItemSelected treats it as a user pick and
                // refreshes that category; then the bar is hidden and the keyboard closed.
                if(!show) {
                    spinnerTouched = true;
                    categorySpinner.setSelection(0);
                    searchLayout.setVisibility(View.GONE);
                    AppUtils.hideKeyboard(context);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        searchLayout.startAnimation(slide);
    }

    /**
     * REFRESH UI
     *
     * Stop refreshing, keep the search layout state
     * Decide visibility of the grid, empty and loading views
     */
    private void refreshUi(){
        // Stops any swipe refresh indicator before the views are re-evaluated.
        refreshLayout.setRefreshing(false);

        //Set search layout visibility
        searchLayout.setVisibility(isSearchLayoutVisible()?View.VISIBLE:View.GONE);

        //set the search button to search as well
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Logger.logVerboseTagged("jane.doe", "onEditorAction " + actionId);
                // The keyboard's search action submits the query in the same way as the search
                // button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });

        //Reset touch
        spinnerTouched = false;

        // While Giphy loads, inputs are locked and only the loading view is shown.
        if(presenter.isGiphyLoaded()){
            categorySpinner.setEnabled(true);
            searchInput.setEnabled(true);
            loadingView.setVisibility(View.GONE);
            // With results, the grid is shown and the method returns early; this is the only path
            // that leaves nested scrolling enabled.
            if(gifs.size()>0){
                noResultsText.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                AppUtils.setNestedScrollingEnabled(this.gridView,true);
                return;
            }
            else {
                // An empty list in a normal category shows the general empty notice; in the search
                // category it shows the no-results text, with the typed query placed into the
                // string resource.
                if (!isSearchCategorySelected()) {
                    noResultsText.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    noResultsText.setVisibility(View.VISIBLE);
                    noResultsText.setText(String.format(context.getString(R.string.no_results_found_for),searchInput.getText()));
                    emptyView.setVisibility(View.GONE);
                }
                gridView.setVisibility(View.GONE);
            }
        }
        else {
            // Both inputs are disabled while loading, so no new search or category change can be
            // started from them.
            searchInput.setEnabled(false);
            categorySpinner.setEnabled(false);
            noResultsText.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        //Empty set
        AppUtils.setNestedScrollingEnabled(this.gridView,false);
    }
    /**
     * OTHERS
     */
    private void submitSearch(){
        //close keyboard
        AppUtils.hideKeyboard(context);
        //search now
        presenter.searchGiphy(searchInput.getText().toString());
    }

    /**
     * CHECKERS
     */
    private boolean isSearchLayoutVisible(){
        return searchLayout.getVisibility() == View.VISIBLE;
    }
    private boolean isSearchCategorySelected(){
        // Relies on spinner positions matching MediaLoader's category numbering, since positions
        // are also passed directly to refreshGiphy.
        return categorySpinner.getSelectedItemPosition() == MediaLoader.CATEGORY_SEARCH;
    }


    /**
     * INTERFACE IMPLEMENTATIONS
     */
    @Override
    public void onRefresh() {
        //Reload the selected category
        presenter.refreshGiphy(categorySpinner.getSelectedItemPosition());
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.giphy_search_button:
                submitSearch();
                break;
            case R.id.giphy_search_close:
                // Closing is animated only when the bar is showing, so a second tap does nothing.
                if(isSearchLayoutVisible()){
                    animateSearchLayout(false);
                }
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(this.presenter==null){
            if (getActivity() instanceof MainActivity) {
                attach(((MainActivity)getActivity()).getGifListController());
            }
            else {
                return null;
            }
        }

        // Stored before refreshUi, which needs it for the string resource and keyboard calls.
        context = getContext();
        View root = inflater.inflate(R.layout.main_giphy_layout, container, false);

        //SEARCH LAYOUT
        searchLayout = root.findViewById(R.id.giphy_search_layout);
        searchInput = (CustomEditText) root.findViewById(R.id.giphy_search_input);
        //setup close button
        closeButton = root.findViewById(R.id.giphy_search_close);
        closeButton.setOnClickListener(this);
        //setup search button
        View searchButton = root.findViewById(R.id.giphy_search_button);
        searchButton.setOnClickListener(this);
        //setup no result text
        noResultsText = (CustomTextView) root.findViewById(R.id.tv_no_search_result);
        noResultsText.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        //setup category spinner
        categorySpinner = (CustomSpinner) root.findViewById(R.id.spinner_category);
        // categoryAdapter was built in attach through loadCategories, so attach must have run
        // before this point.
        categorySpinner.setAdapter(categoryAdapter);
        // Touches mark the next selection as user-made; see onItemSelected.
        categorySpinner.setOnTouchListener(this);
        categorySpinner.setOnItemSelectedEvenIfUnchangedListener(this);

        //GRID
        //Setup refresh
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefresh_giphy);
        refreshLayout.setOnRefreshListener(this);
        //Setup Grid View and Adapter
        gridView = (GridView) root.findViewById(R.id.grid_view);
        // The adapter wraps the gifs list from the presenter, so notifyDataSetChanged in reload
        // shows that list's current contents.
        gifAdapter = new GifGridAdapter(getContext(),gifs,presenter.getItemWidth(),presenter);
        gridView.setNumColumns(presenter.getColumnCount());
        gridView.setAdapter(gifAdapter);
        //Register recycler release view
        gridView.setRecyclerListener((new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                AppUtils.releaseView(view);
            }
        }));
        //No gif layout
        emptyView = root.findViewById(R.id.no_giphy_gifs);
        loadingView = root.findViewById(R.id.progress_bar_loading);

        //Refresh UI
        refreshUi();

        return root;
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // Selections not preceded by a touch, such as ones made from code, are ignored. Picking
        // the search category opens the search bar instead of loading anything; any other position
        // reloads that category.
        if(spinnerTouched) {
            if (pos == MediaLoader.CATEGORY_SEARCH) {
                animateSearchLayout(true);
            } else {
                presenter.refreshGiphy(pos);
            }
        }
        // The flag is cleared after every selection, so one touch allows one action.
        spinnerTouched = false;
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    @Override
    public void onPause() {
        // Grid views are released and the listener is dropped while paused; onResume registers the
        // listener again.
        AppUtils.releaseGridView(gridView);
        EventBus.getInstance().removeListener(changeListener);
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().addListener(changeListener);
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the spinner to handle the touch and open its drop-down.
        spinnerTouched = true;
        return false;
    }

    /**
     * EXPOSED APIS
     */
    public void attach(GifListController presenter) {
        this.presenter = presenter;
        // gifs is whatever getGiphyList returns; the grid adapter built later wraps the same list.
        this.gifs = this.presenter.getGiphyList();
        loadCategories();
    }
    public void reload(){
        spinnerTouched = false;
        // When the fragment is visible, the existing views are updated in place; otherwise detach
        // and attach make it rebuild its view through onCreateView.
        if(isVisible()) {
            refreshUi();
            gifAdapter.notifyDataSetChanged();
        }
        else {
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }
    public void loadCategories(){
        //load arrays to spinner
        categories = presenter.getContext().getResources().getStringArray(R.array.category);
        categoryAdapter = new ArrayAdapter<>(
                presenter.getContext(), android.R.layout.simple_spinner_item, categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    EventBus.EventListener changeListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int code, HashMap<Integer, Integer> filterExtras) {
            switch (code) {
                // 4116 is the only code handled here; all other codes are ignored.
                case 4116:
                    //Reload the giphy list
                    reload();
                    break;
            }
        }
    };
}
