/*
 * Stand-in for the Godot engine, which can't run here: only the members that the plug-in calls.
 * The host makes it with its Activity; it keeps the signals that plug-ins emit so the host can
 * read them.
 */
package org.godotengine.godot;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Godot {
    private final Activity activity;

    /** Each emitted signal: its name, then its arguments. */
    public final List<List<Object>> signals = new ArrayList<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
