/*
 * One page of a sticker picker. onCreate reads the category (page_position) and the sticker type
 * from the arguments and sizes the grid from the screen width. onCreateView then fills a GridView
 * from a StickerAdapter. Images are released through AppUtils.releaseImageView when rows are
 * recycled, and again for the rows still present when the view is destroyed.
 */
package com.pelratra.studio.gifmaker.view.sticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;

public class StickerFragment extends Fragment implements View.OnClickListener {

    private int columnWidth;
    private int columnCount;
    private int pageNumber;
    private int type;
    private GridView gridView;

    /**
     * Gives about one column per 60 dp of screen width, each an equal share of the pixels. For
     * example, 1080 px at density 3 is 360 dp, which gives 6 columns of 180 px.
     */
    private void computeGridLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        columnCount = (int) (dm.widthPixels / dm.density / 60);
        columnWidth = dm.widthPixels / columnCount;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, both values stay 0.
        if (args != null) {
            pageNumber = args.getInt("page_position");
            type = args.getInt("type_sticker");
        }

        // Has to run before onCreateView, which reads columnCount and columnWidth.
        computeGridLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_view_layout, container, false);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        StickerAdapter adapter = new StickerAdapter(getContext(),
                pageNumber, type, columnWidth);
        gridView.setNumColumns(columnCount);
        gridView.setAdapter(adapter);

        // Releases a row's image as soon as the grid moves it to its recycle heap.
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {

            public void onMovedToScrapHeap(View view) {

                if (view != null) {
                    ImageView image_view = (ImageView) view.findViewById(R.id.image_view_sticker);
                    AppUtils.releaseImageView(image_view);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (gridView != null) {

            int count = gridView.getCount();
            View view;
            ImageView image_view;

            // getCount counts adapter items, but getChildAt holds only the rows currently laid out
            // and returns null past them, hence the null check.
            for (int i = 0; i < count; i++) {
                view = gridView.getChildAt(i);
                if (view != null) {
                    image_view = (ImageView) view.findViewById(R.id.image_view_sticker);
                    AppUtils.releaseImageView(image_view);
                }
            }
        }

    }
}
