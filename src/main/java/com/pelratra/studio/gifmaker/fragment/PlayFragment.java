/*
 * Runs the playback tab: a frame seek bar and forward and repeat mode buttons. When the view is
 * created, it mirrors the editor's state by reading the last frame index as the seek bar maximum,
 * the current position (in a posted task) and the play mode. While the fragment is resumed, bus
 * events update that state: 4097 sets the maximum from key 8193, 4101 sets the progress from key
 * 8194, and 4128 sets the mode from key 8192. As the seek bar's listener, it sends user actions
 * back out. A seek goes through notifySeekRequested, play posts 4098 and pause posts 4100, which
 * BottomTabsController forwards to the edit listener.
 */
package com.pelratra.studio.gifmaker.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.view.seekbar.SeekBarPlay;

import java.util.HashMap;

public class PlayFragment extends Fragment implements SeekBarPlay.Listener {

    public PlayFragment() {
    }

    EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int actionCode, HashMap<Integer, Integer> mapValue) {
            switch (actionCode) {
                case 4097:
                    if (playSeekBar != null && mapValue != null && mapValue.get(8193) != null) {
                        playSeekBar.setMax(mapValue.get(8193));
                    }
                    break;
                case 4101:
                    if (playSeekBar != null && mapValue != null && mapValue.get(8194) != null) {
                        playSeekBar.setProgress(mapValue.get(8194));
                    }
                    break;
                case 4128:
                    if (mapValue != null && mapValue.get(8192) != null) {
                        setPlayMode(mapValue.get(8192));
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play, container, false);
        playSeekBar = (SeekBarPlay) view.findViewById(R.id.seekbar_play_controler);
        playSeekBar.setPopupView(view.findViewById(R.id.popup_seekbar_text));
        forwardButton = view.findViewById(R.id.btn_forward_mode);
        repeatButton = view.findViewById(R.id.btn_repeat_mode);

        if (getActivity() instanceof BottomTabsController.EditorDataProvider) {
            playSeekBar.setMax(((BottomTabsController.EditorDataProvider) getActivity()).getLastFrameIndex());
            // The position is posted so it is applied after the maximum is set and the view is
            // attached. The activity is checked again because the fragment may have lost it by the
            // time the task runs.
            playSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof BottomTabsController.EditorDataProvider && playSeekBar != null) {
                        playSeekBar.setProgress(((BottomTabsController.EditorDataProvider) getActivity()).getCurrentPosition());
                    }
                }
            });
            // This has to come after the two buttons are looked up, because setPlayMode returns
            // early while either one is null.
            setPlayMode(((BottomTabsController.EditorDataProvider) getActivity()).getPlayMode());
        }
        playSeekBar.setListener(this);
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

    private android.view.View forwardButton;
    private android.view.View repeatButton;
    private com.pelratra.studio.gifmaker.view.seekbar.SeekBarPlay playSeekBar;

    @Override
    public String onProgressChanged(SeekBarPlay seekbar, int progress) {
        EventBus.getInstance().notifySeekRequested(progress);
        return null;
    }

    @Override
    public void onPlayRequested() {
        EventBus.getInstance().notifyEvent(4098);
    }

    @Override
    public void onPauseRequested() {
        super.onStop();
        EventBus.getInstance().notifyEvent(4100);
    }

    /**
     * Mode 1 selects only the forward button and mode 2 only the repeat button. Any other value
     * leaves both buttons as they are. Calls made before onCreateView do nothing.
     */
    public void setPlayMode(int playMode) {
        if (forwardButton == null || repeatButton == null) {
            return;
        }
        switch (playMode) {
            case 1:
                forwardButton.setSelected(true);
                repeatButton.setSelected(false);
                break;
            case 2:
                forwardButton.setSelected(false);
                repeatButton.setSelected(true);
                break;
        }
    }
}
