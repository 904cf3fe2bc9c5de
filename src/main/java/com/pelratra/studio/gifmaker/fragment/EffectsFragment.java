/*
 * Shows a horizontal list of effects whose highlight follows the effect chosen in the editor.
 * After the view is created, a posted task reads the current effect id from the activity and
 * selects it. After that, 4119 events carrying key 8194 select again. The bus listener is active
 * only between onResume and onPause, so events sent while the fragment is paused are missed. The
 * initial read covers a newly created view.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.effect.EffectCatalog;
import com.pelratra.studio.gifmaker.adapter.EffectAdapter;
import com.pelratra.studio.gifmaker.util.EventBus;

import java.util.HashMap;

public class EffectsFragment extends Fragment {

    private EffectAdapter effectAdapter;
    LinearLayoutManager layoutManager;
    private android.support.v7.widget.RecyclerView recyclerView;

    public EffectsFragment() {
    }

    EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int actionCode, HashMap<Integer, Integer> mapValue) {
            switch (actionCode) {
                case 4119:
                    if (mapValue != null && mapValue.get(8194) != null) {
                        selectEffect(mapValue.get(8194));
                    }
                    break;
            }
        }
    };

    /**
     * Both fields stay null until onCreateView runs, so an early call does nothing.
     */
    private void scrollToItem(int position) {
        if (recyclerView != null && layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Finds the list position of an effect id by linear search in EffectCatalog.effectIds; an
     * unknown id selects position 0. Does nothing until onCreateView has created the adapter.
     */
    public void selectEffect(int effectId) {
        if (effectAdapter != null) {
            int position = 0;
            // For example, if the effect id equals effectIds[2], position becomes 2. The list is
            // then redrawn with that item highlighted and scrolled into view.
            for (int i = 0; i < EffectCatalog.effectIds.length; i++) {
                if (EffectCatalog.effectIds[i] == effectId) {
                    position = i;
                    break;
                }
            }
            effectAdapter.setSelectedPosition(position);
            // A full redraw clears the highlight from the previously selected item as well.
            effectAdapter.notifyDataSetChanged();
            scrollToItem(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_effects, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.effect_scroll_view);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        effectAdapter = new EffectAdapter(getContext());
        recyclerView.setAdapter(effectAdapter);
        // The selection is posted so it runs only once the view is attached, after the adapter and
        // layout manager are in place. The activity is checked at that moment instead of when the
        // view is created.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // fallback effect code when no data provider is attached
                int selectedEffect = EffectCatalog.NONE;
                if (getActivity() instanceof BottomTabsController.EditorDataProvider) {
                    selectedEffect = ((BottomTabsController.EditorDataProvider) getActivity()).getEffectId();
                }
                selectEffect(selectedEffect);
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
