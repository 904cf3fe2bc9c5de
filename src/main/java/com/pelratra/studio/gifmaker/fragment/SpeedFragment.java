/*
 * Lets the user pick the frame delay with a seek bar whose progress is 1000 minus the delay in
 * milliseconds. It shows the frame rate and the delay as text. Only user moves send the chosen
 * delay on the bus. Values set by code, from the activity at creation or from 4103 events carrying
 * key 8196, only update the bar and the text.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.support.v4.app.Fragment;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.EventBus;

import java.util.HashMap;

public class SpeedFragment extends Fragment implements android.widget.SeekBar.OnSeekBarChangeListener {
    private android.widget.SeekBar speedSeekBar;

    public SpeedFragment() {
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.fragment_speed, container, false);
        speedSeekBar = (android.widget.SeekBar) view.findViewById(R.id.seek_bar_speed);
        speedInfoText = (com.pelratra.studio.gifmaker.view.CustomTextView) view.findViewById(R.id.tv_speed_information);
        // Progress runs from 0 to 950, so the delay runs from 1000 ms (1 frame/s) down to 50 ms
        // (20 frame/s). Because the delay never reaches 0, the division in onProgressChanged is
        // safe from a zero divisor.
        speedSeekBar.setMax(950);
        // The listener is set before the initial setProgress, so that change fills the text
        // through onProgressChanged with fromUser false, without sending anything. If getSpeed
        // returns 1000, the progress stays at 0, no callback fires, and the text keeps its layout
        // value.
        speedSeekBar.setOnSeekBarChangeListener(this);
        if (getActivity() instanceof BottomTabsController.EditorDataProvider) {
            // The provider's speed is taken as a delay in milliseconds. For example, a speed of
            // 200 gives progress 800.
            speedSeekBar.setProgress(1000 - ((BottomTabsController.EditorDataProvider) getActivity()).getSpeed());
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().removeListener(eventListener);
    }

    EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int actionCode, HashMap<Integer, Integer> mapValue) {
            switch (actionCode) {
                case 4103:
                    if (mapValue != null && mapValue.get(8196) != null) {
                        if (speedSeekBar != null) {
                            // SeekBar clamps this to the range 0 to 950, so an out-of-range value
                            // cannot push the delay outside 50 to 1000 ms.
                            speedSeekBar.setProgress(mapValue.get(8196));
                        }
                    }
                    break;
            }
        }
    };

    private com.pelratra.studio.gifmaker.view.CustomTextView speedInfoText;

    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        int delay = (1000 - progress);
        // For example, progress 800 gives delay 200 and the text "5.00 frame/s - 0.20s". The
        // format uses the default locale, so the decimal separator can differ between devices.
        speedInfoText.setText(String.format("%.2f frame/s - %.2fs", (1000f / delay), delay /1000f));
        if (fromUser) {
            EventBus.getInstance().notifyFrameDelayChosen(delay);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

    }
}
