/*
 * Marks the selected frame in a horizontal strip of frame views by moving a check marker onto the
 * child at that index. It then scrolls the strip just far enough to show that child. The first
 * index comes from the activity's getFrameIndex in a posted task. Later, 4118 events carrying key
 * 8194 move the marker again while the bus listener is active, between onResume and onPause.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.EventBus;

import java.util.HashMap;

public class FrameFragment extends Fragment {

    private android.view.View checkMarker;
    private android.widget.LinearLayout frameContainer;

    private android.widget.HorizontalScrollView scrollView;

    public FrameFragment() {
    }

    EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int actionCode, HashMap<Integer, Integer> mapValue) {
            switch (actionCode) {
                case 4118:
                    if (checkMarker != null && frameContainer != null && mapValue != null && mapValue.get(8194) != null) {
                        scrollToFrame(mapValue.get(8194));
                    }
            }
        }
    };

    /**
     * Returns the new horizontal scroll x, or -1 when the frame is already fully inside the
     * visible rectangle. A frame cut off on the left has its left edge aligned to the view's left
     * edge. A frame cut off on the right scrolls by the overflow. For example, with the visible
     * range 0 to 300 and a frame from 250 to 350, x = 0 + (350 - 300) = 50. With the range 100 to
     * 400 and a frame whose left edge is 40, x = 40.
     */
    private int computeScrollOffset(View frameView) {
        android.graphics.Rect bounds = new android.graphics.Rect();
        scrollView.getDrawingRect(bounds);
        float locationLeft = frameView.getLeft();
        float locationRight = frameView.getWidth() + locationLeft;
        int scrollOffsetX = -1;
        if (bounds.left > locationLeft) {
            scrollOffsetX = (int) locationLeft;
        } else if (bounds.right < locationRight) {
            scrollOffsetX = (int) (bounds.left + (locationRight - bounds.right));
        }
        return scrollOffsetX;
    }

    private void scrollToFrame(int frameIndex) {
        if (frameContainer != null) {
            // getChildAt returns null for an index outside the strip, so an unknown frame index
            // leaves the marker and the scroll position unchanged.
            View imageSlotView = frameContainer.getChildAt(frameIndex);
            if (imageSlotView != null && checkMarker != null) {
                // The marker's parent must be a RelativeLayout, or this cast fails. The child's
                // left and top, which are relative to frameContainer, become the marker's margins.
                RelativeLayout.LayoutParams markerParams = (RelativeLayout.LayoutParams) checkMarker.getLayoutParams();
                markerParams.leftMargin = imageSlotView.getLeft();
                markerParams.topMargin = imageSlotView.getTop();
                checkMarker.setLayoutParams(markerParams);
                if (scrollView != null) {
                    int x = computeScrollOffset(imageSlotView);
                    // -1 means no scroll is needed.
                    if (x != -1) {
                        scrollView.scrollTo(x, imageSlotView.getTop());
                    }
                }
            }
        }
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.fragment_frame, container, false);
        checkMarker = view.findViewById(R.id.frame_check);
        frameContainer = (LinearLayout) view.findViewById(R.id.frame_content);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_frame);
        // The lookup is posted so it runs once the view is attached, when the frame children
        // normally have their layout positions. Otherwise getLeft and getTop could still read 0.
        checkMarker.post(new Runnable() {
            @Override
            public void run() {
                int selectedFrame = 0;
                if (getActivity() instanceof BottomTabsController.EditorDataProvider) {
                    selectedFrame = ((BottomTabsController.EditorDataProvider) getActivity()).getFrameIndex();
                }
                scrollToFrame(selectedFrame);
            }
        });
        return view;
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
