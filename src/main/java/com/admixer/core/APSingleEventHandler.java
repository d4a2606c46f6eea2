/*
 * Delivers numbered events to a single listener that is held only through a WeakReference, so
 * registering a listener does not stop it from being garbage collected. Each sendSingleEvent
 * overload fills the arguments it omits with 0 or null and forwards the event to
 * handleSingleEvent. Nothing is delivered before setSingleEventListener is called, or once the
 * listener has been collected.
 */
package com.admixer.core;

import java.lang.ref.WeakReference;

/**
 * Forwards single events to a weakly referenced listener.
 */
class APSingleEventHandler {
    protected WeakReference<APSingleEventListener> singleEventListener;

    public void setSingleEventListener(APSingleEventListener listener) {
        // A second call replaces the previous listener. Passing null makes get() return null, so
        // every later send does nothing.
        this.singleEventListener = new WeakReference<>(listener);
    }

    public void sendSingleEvent(int eventId, int arg1, int arg2, Object param) {
        if(this.singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if(listener != null) listener.handleSingleEvent(eventId, arg1, arg2, param);
    }

    public void sendSingleEvent(int eventId, int arg1, int arg2) {
        if(this.singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if(listener != null) listener.handleSingleEvent(eventId, arg1, arg2, null);
    }

    public void sendSingleEvent(int eventId, int arg1) {
        if(this.singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if(listener != null) listener.handleSingleEvent(eventId, arg1, 0, null);
    }

    public void sendSingleEvent(int eventId) {
        if(this.singleEventListener == null) return;
        APSingleEventListener listener = singleEventListener.get();
        if(listener != null) listener.handleSingleEvent(eventId, 0, 0, null);
    }
}
