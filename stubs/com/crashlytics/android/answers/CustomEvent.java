// Stand-in for the Answers analytics kit's CustomEvent (com.crashlytics.android.answers.CustomEvent).
package com.crashlytics.android.answers;

/**
 * An event with a name only.
 */
public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName;
    }
}
