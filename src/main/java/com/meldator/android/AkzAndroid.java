package com.meldator.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class AkzAndroid extends GodotPlugin {
    private static final SignalInfo LINK_RECEIVED =
            new SignalInfo("link_received", String.class);

    /* Last Intent already looked at, so the same link is not reported
       twice. */
    private Intent handledIntent;

    public AkzAndroid(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "AkzAndroid";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Collections.singleton(LINK_RECEIVED);
    }

    /* Returns the launch link, or an empty string when there is none. */
    @UsedByGodot
    public String takeLaunchLink() {
        String link = takeLink();
        return link != null ? link : "";
    }

    /* Every return to the foreground checks the current Activity Intent
       for a link not yet reported. */
    @Override
    public void onMainResume() {
        String link = takeLink();
        if (link != null) {
            emitSignal(LINK_RECEIVED.getName(), link);
        }
    }

    /* Returns the current Activity Intent URL once; null when there is
       none or when it was already handled. */
    private String takeLink() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Intent intent = activity.getIntent();
        // Compared by reference, so a link is reported again only when the Activity holds a
        // different Intent object, even one with the same URL.
        if (intent == null || intent == handledIntent) {
            return null;
        }
        /* Mark the intent handled even when it is not a VIEW intent. */
        handledIntent = intent;

        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }

        Uri uri = intent.getData();
        return uri != null ? uri.toString() : null;
    }

    @UsedByGodot
    public void shareText(String text, String chooserTitle) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The chooser is posted to the UI thread, so shareText returns before it opens.
        activity.runOnUiThread(() -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(share, chooserTitle));
        });
    }

    @UsedByGodot
    public int getVersionCode() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long value holds versionCodeMajor in its upper 32 bits; the cast keeps only
                // the lower versionCode, e.g. major 1 and code 42 give 4294967338, returned as 42.
                return (int) packageInfo.getLongVersionCode();
            }
            // Below Android P this deprecated field is the only version code.
            return packageInfo.versionCode;
        } catch (Exception ignored) {
            // Returns 0 both here and without an Activity, so callers cannot tell a failure from a
            // missing Activity.
            return 0;
        }
    }
}
