/*
 * The start: does the Godot host's part under Robolectric, Android's host here. It starts an
 * Activity (with an ACTION_VIEW Intent for -Dlink), loads the plug-in that the manifest names,
 * calls onMainResume(), then each @UsedByGodot method in -Dcalls ("name|arg|arg;..."), and
 * prints returns, signals and started Activities; at the end it delivers every alarm that is
 * set and prints the notifications shown. Outside the normal test run:
 *   mvn -q test -Dtest=GodotHostExample -Dlink=akz://davet/42 -Dcalls='takeLaunchLink;getVersionCode'
 */
package com.meldator.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A single JUnit test so Robolectric supplies Android and the app's manifest and resources. It
 * asserts nothing and passes unless a step throws.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "");
        // With no -Dlink the launch Intent is empty, with no action or data.
        Intent launch = link.isEmpty() ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        // The player allows notifications.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Godot finds the plug-in by the manifest's meta-data.
        String pluginClass = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("org.godotengine.plugin.v2.AkzAndroid");
        Godot godot = new Godot(activity);
        // Built through its Godot-taking constructor, as the engine does. If the meta-data key is
        // absent, pluginClass is null and Class.forName throws NullPointerException.
        GodotPlugin plugin = (GodotPlugin) Class.forName(pluginClass)
                .getConstructor(Godot.class).newInstance(godot);
        System.out.println("plugin " + plugin.getPluginName() + " (" + pluginClass + ")");
        plugin.onMainResume();
        report(godot, activity);

        // An absent property gives one empty piece, and a trailing ";" gives an empty last piece;
        // both are skipped as blank.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty strings. So "shareText|merhaba|" gives three parts
            // and passes "" as the second argument instead of dropping it.
            String[] parts = call.split("\\|", -1);
            Method method = find(plugin, parts[0], parts.length - 1);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // find matched the argument count, so parts always has a text for each parameter.
                args[i] = convert(parts[i + 1], types[i]);
            }
            Object result = method.invoke(plugin, args);
            System.out.println(parts[0] + Arrays.toString(args)
                    + (method.getReturnType() == void.class ? "" : " -> " + result));
            // Runs work posted to the main thread so that its signals and started Activities show
            // in this call's report.
            shadowOf(Looper.getMainLooper()).idle();
            report(godot, activity);
        }
        // Late answers, such as a token request's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AkzAndroid.PlayIntegrity.TIMEOUT_MS));
        report(godot, activity);

        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = shadowOf(alarms).getNextScheduledAlarm()) != null) {
            // Moves the shadow clock up to the trigger time before delivery. For example, an alarm
            // one hour ahead advances the clock 3600000 ms. An alarm already due is sent without
            // moving the clock.
            long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
            if (wait > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
            }
            // Printed in seconds, the unit the notification entries use.
            System.out.println("alarm at " + alarm.getTriggerAtMs() / 1000L);
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification [" + notifications.getNotificationChannel(
                    shown.getChannelId()).getName() + "] "
                    + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static Method find(Object plugin, String name, int argCount) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount
                    && method.isAnnotationPresent(UsedByGodot.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no @UsedByGodot " + name + " with " + argCount + " arguments");
    }

    /* GDScript hands ints as long, floats as double; narrower types are converted. */
    private static Object convert(String value, Class<?> type) {
        // A malformed number throws NumberFormatException. parseBoolean gives false for any text
        // but "true" in any case. Other parameter types get the raw text.
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        } else if (type == double.class) {
            return Double.parseDouble(value);
        } else if (type == float.class) {
            return Float.parseFloat(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        return value;
    }

    private static void report(Godot godot, Activity activity) {
        for (Object signal : godot.signals) {
            System.out.println("signal " + signal);
        }
        // Clearing after printing makes each report show only signals emitted since the last one.
        godot.signals.clear();
        ShadowActivity shadow = shadowOf(activity);
        Intent started;
        while ((started = shadow.getNextStartedActivity()) != null) {
            // The wrapped Intent of a chooser; it is null for an Activity started directly, and
            // then no "around" part is printed.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("activity " + started.getAction() + " \""
                    + started.getStringExtra(Intent.EXTRA_TITLE) + "\""
                    + (inner == null ? "" : " around " + inner.getAction() + " " + inner.getType()
                    + " \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\""));
        }
    }
}
