package com.pelratra.studio.gifmaker.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * App-wide event channel. Events are delivered at once on the caller's thread, to a copy of the
 * listener list, so a listener may add or remove listeners while it handles an event.
 * Each notify method posts one code with a one-key map, as its listeners read it.
 */
public class EventBus {
    private static EventBus instance;
    private final ArrayList<EventListener> listeners = new ArrayList<>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void addListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void notifyEvent(int code) {
        post(code, null);
    }

    /** Frame count - 1 of the editor's GIF: the Play tab's seek bar maximum. */
    public void notifyLastFrameChanged(int value) {
        post(4097, 8193, value);
    }

    /** Seek from the Play tab: the editor shows that frame. */
    public void notifySeekRequested(int value) {
        post(4099, 8195, value);
    }

    /** Effect chosen in the editor: the Effects tab's check mark follows it. */
    public void notifyEffectChanged(int value) {
        post(4119, 8194, value);
    }

    /** Position of the editor's player: the Play tab's seek bar follows it. */
    public void notifyPlayPositionChanged(int value) {
        post(4101, 8194, value);
    }

    /** Delay chosen in the Speed tab, in ms: the editor gives it to every frame. */
    public void notifyFrameDelayChosen(int value) {
        post(4102, 8196, value);
    }

    /** 1000 - delay of the editor's GIF: the Speed tab's seek bar progress. */
    public void notifySpeedProgressChanged(int value) {
        post(4103, 8196, value);
    }

    /** A range thumb of a label or sticker moved to this frame: the editor shows it. */
    public void notifyRangeFrameChanged(int value) {
        post(4114, 8194, value);
    }

    /** Index of the decorative frame chosen: the Frame tab's marker follows it. */
    public void notifyDecorFrameChanged(int value) {
        post(4118, 8194, value);
    }

    /** Visibility of the preview's play controls: the capture button follows it. */
    public void notifyPlayControlsVisibility(int value) {
        post(4120, 8192, value);
    }

    /** Play mode of the editor's player (1 loop, 2 ping-pong): the Play tab's buttons follow it. */
    public void notifyPlayModeChanged(int value) {
        post(4128, 8192, value);
    }

    private void post(int code, int key, int value) {
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(key, value);
        post(code, map);
    }

    private void post(int code, HashMap<Integer, Integer> map) {
        ArrayList<EventListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (EventListener listener : copy) {
            listener.onEvent(code, map);
        }
    }

    public interface EventListener {
        void onEvent(int actionCode, HashMap<Integer, Integer> mapValue);
    }
}
