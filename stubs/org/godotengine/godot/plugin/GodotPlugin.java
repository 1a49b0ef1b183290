/*
 * Stand-in for the Godot engine's plug-in base class: only the members that the plug-in calls.
 * emitSignal() checks the signal and its arguments as the engine would and hands it to Godot.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public void onMainResume() {
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(signalName)) {
                continue;
            }
            Class<?>[] types = signal.getParamTypes();
            if (types.length != signalArgs.length) {
                throw new IllegalArgumentException("wrong argument count for " + signalName);
            }
            for (int i = 0; i < types.length; i++) {
                if (!types[i].isInstance(signalArgs[i])) {
                    throw new IllegalArgumentException("wrong argument " + i + " for " + signalName);
                }
            }
            // Unlike the engine, which passes signals on to scripts, this stub only appends the
            // name and arguments to godot.signals for tests to read.
            List<Object> emitted = new ArrayList<>();
            emitted.add(signalName);
            Collections.addAll(emitted, signalArgs);
            godot.signals.add(emitted);
            return;
        }
        throw new IllegalArgumentException("signal not registered: " + signalName);
    }
}
