/*
 * Robolectric tests of the AkzAndroid plug-in running on the Godot stub. They cover launch links,
 * the share chooser, the version code and calls made with no Activity. Each test builds an
 * Activity, wraps it in Godot and constructs the plug-in. It then calls the plug-in's methods
 * directly and checks return values, the signals recorded in godot.signals, or Robolectric
 * shadows.
 */
package com.meldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AkzAndroidTest {

    /**
     * Builds the Intent an app link launch carries: ACTION_VIEW with the link as its data. Tests
     * pass it when building the Activity or set it later with setIntent.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launchLinkIsGivenOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class, view("akz://davet/1")).setup().get();
        Godot godot = new Godot(activity);
        AkzAndroid plugin = new AkzAndroid(godot);

        // Cold start: the first resume comes before scripts ask or listen.
        plugin.onMainResume();
        // The launch link must not arrive as a link_received signal on that first resume.
        // takeLaunchLink hands it out once, then answers an empty string.
        assertEquals(List.of(), godot.signals);
        assertEquals("akz://davet/1", plugin.takeLaunchLink());
        assertEquals("", plugin.takeLaunchLink());
    }

    @Test
    public void resumeReportsOnlyNewLinks() {
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent()).setup().get();
        Godot godot = new Godot(activity);
        AkzAndroid plugin = new AkzAndroid(godot);

        plugin.onMainResume();
        activity.setIntent(view("akz://davet/2"));
        plugin.onMainResume();
        // A repeated resume with the same Intent is expected not to signal again. A link that
        // arrives on resume is also not kept as a launch link.
        plugin.onMainResume();

        assertEquals(List.of(Arrays.asList("link_received", "akz://davet/2")), godot.signals);
        assertEquals("", plugin.takeLaunchLink());
    }

    @Test
    public void shareTextStartsChooserAroundPlainText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new AkzAndroid(new Godot(activity)).shareText("merhaba", "Paylas");
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the ACTION_SEND Intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Paylas", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("merhaba", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void versionCodeKeepsLowerHalfOfLongCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        // versionCodeMajor 1, versionCode 42
        info.setLongVersionCode((1L << 32) | 42);
        shadowOf(activity.getPackageManager()).installPackage(info);

        assertEquals(42, new AkzAndroid(new Godot(activity)).getVersionCode());
    }

    @Test
    public void withoutActivityCallsAnswerEmpty() {
        // A Godot with no Activity. Each call must answer an empty or zero value instead of
        // throwing. The token request answers through its signal with the error "no activity" and
        // leaves playIntegrity unset.
        Godot godot = new Godot(null);
        AkzAndroid plugin = new AkzAndroid(godot);

        assertEquals("", plugin.takeLaunchLink());
        assertEquals(0, plugin.getVersionCode());
        assertEquals(0, plugin.getNotificationPermission());
        plugin.requestIntegrityToken(1L, "hash");
        assertEquals(List.of(Arrays.asList("integrity_token", "", "no activity")), godot.signals);
        assertNull(plugin.playIntegrity);
    }
}
