// Stand-in for an Answers event, which no registry here serves: a named event for Answers' log.
package com.crashlytics.android.answers;

public class CustomEvent {

    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
