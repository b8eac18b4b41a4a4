/*
 * Stand-in for the Brightcove Player SDK's EventEmitter: on(type, listener) registers a listener
 * and returns its token; emit(type, properties) calls the listeners of that type at once, in the
 * order they were registered. request() emits an event that a listener answers with
 * respond(event), which hands the event back to the requester's listener.
 */
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventEmitter {

    private final Map<String, Map<Integer, EventListener>> mListeners = new HashMap<>();
    private int mNextToken;

    public int on(String type, EventListener listener) {
        Map<Integer, EventListener> listeners = mListeners.get(type);
        if (listeners == null) {
            listeners = new LinkedHashMap<>();
            mListeners.put(type, listeners);
        }
        int token = mNextToken++;
        listeners.put(token, listener);
        return token;
    }

    public void emit(String type) {
        emit(type, null);
    }

    public void emit(String type, Map<String, Object> properties) {
        dispatch(new Event(type, properties));
    }

    public void request(String type, Map<String, Object> properties, EventListener responseListener) {
        Event event = new Event(type, properties);
        event.mResponseListener = responseListener;
        dispatch(event);
    }

    public void respond(Event event) {
        if (event.mResponseListener != null) {
            event.mResponseListener.processEvent(event);
        }
    }

    private void dispatch(Event event) {
        Map<Integer, EventListener> listeners = mListeners.get(event.getType());
        if (listeners == null) {
            return;
        }
        // a listener may register others while it runs
        for (EventListener listener : new ArrayList<>(listeners.values())) {
            listener.processEvent(event);
        }
    }
}
