/*
 * Keeps a list of observers for each event and sends events to them. Registration changes and the
 * list lookup lock on the instance. notifyObservers copies the list into an array under that lock
 * and calls the observers outside it, so an observer can add or remove observers without changing
 * the current round. An exception from one observer is logged and does not stop delivery to the
 * rest.
 */
package com.baidu.pass.gid.service;

import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.ndid.base.utils.Logger;

import java.util.ArrayList;

public class EventObservable {

    private static final String TAG = "Observable";

    /**
     * MultiValueMap.put drops duplicates, so an observer added twice for one event is called once.
     */
    private final MultiValueMap<Event, EventObserver> observers = new MultiValueMap<Event, EventObserver>(
            12);

    public synchronized int countListeners(Event type) {
        ArrayList<EventObserver> typeObservers = this.observers.get(type);
        if (typeObservers != null) {
            return typeObservers.size();
        }
        return 0;
    }

    public boolean hasListeners(Event type) {
        return this.countListeners(type) > 0;
    }

    public synchronized void addObserver(Event type, EventObserver observer) {
        this.observers.put(type, observer);
    }

    /**
     * Replaces every observer for the event with this one.
     */
    public synchronized void setObserver(Event type, EventObserver observer) {
        this.observers.remove(type);
        this.observers.put(type, observer);
    }

    /**
     * Removes the observer from every event type it was registered for.
     */
    public synchronized void removeObserver(EventObserver observer) {
        this.observers.removeValue(observer);
    }

    public void notifyObservers(Object sender, Event type, Object... args) {
        Logger.verbose(TAG, type);

        EventObserver[] obs = null;
        synchronized (this) {
            ArrayList<EventObserver> observers = this.observers.get(type);
            if (observers == null) {
                return;
            }
            obs = new EventObserver[observers.size()];
            observers.toArray(obs);
        }

        if (obs != null) {
            for (EventObserver ob : obs) {
                if (ob != null) {
                    try {
                        ob.onEvent(sender, type, args);
                    } catch (Throwable e) {
                        Logger.debug(TAG, e.getMessage(), e);
                    }

                }
            }
        }
    }

    public void notifyEvent(Event type, Object... args) {
        this.notifyObservers(null, type, args);
    }


}
