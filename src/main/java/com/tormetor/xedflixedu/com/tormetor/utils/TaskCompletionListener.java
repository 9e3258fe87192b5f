/*
 * Counts down named pending events and calls onCompletion each time completeEvent leaves the set
 * empty; duplicate names count once, and completing an unknown name on an empty set fires again.
 */
package com.tormetor.xedflixedu.com.tormetor.utils;

import java.util.HashSet;
import java.util.Set;

public abstract class TaskCompletionListener {

    protected abstract void onCompletion();

    private Set<String> events = new HashSet<>();

    protected TaskCompletionListener() {

    }

    public void addEvent(String event) {
        events.add(event);
    }

    public synchronized void completeEvent(String event) {
        events.remove(event);
        onRemove();
    }

    private void onRemove() {
        if (events.size() == 0) {
            onCompletion();
        }
    }
}
