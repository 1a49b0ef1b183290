/*
 * Robolectric tests of notification scheduling as reached through AkzAndroid.
 * scheduleNotifications takes a JSON array of entries with id, at (epoch seconds), title, body and
 * ch. The tests check three things: the list saved in AkzNotify's SharedPreferences under
 * KEY_LIST, the alarms the shadow AlarmManager holds, and what AkzNotifyReceiver shows when an
 * alarm fires. entry() writes one entry as text, stored() parses the saved list, scheduled() lists
 * the set alarms and deliver() fires one.
 */
package com.meldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.godotengine.godot.Godot;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/* AkzNotify as Godot reaches it, through AkzAndroid. */
@RunWith(RobolectricTestRunner.class)
public class AkzNotifyTest {
    /**
     * One hour from now, in the epoch seconds that an entry's at field uses. JUnit builds a new
     * instance for each test, so each test gets a fresh value.
     */
    private final long later = System.currentTimeMillis() / 1000L + 3600L;
    private Activity activity;
    private AkzAndroid plugin;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new AkzAndroid(new Godot(activity));
        alarms = activity.getSystemService(AlarmManager.class);
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Plain concatenation with no escaping, so title and ch must not contain quotes or
     * backslashes.
     */
    private String entry(int id, long at, String title, String ch) {
        return "{\"id\":" + id + ",\"at\":" + at + ",\"title\":\"" + title
                + "\",\"body\":\"govde\",\"ch\":\"" + ch + "\"}";
    }

    private JSONArray stored() throws Exception {
        return new JSONArray(AkzNotify.prefs(activity).getString(AkzNotify.KEY_LIST, null));
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    private void deliver(ScheduledAlarm alarm) throws Exception {
        // Sends the alarm's PendingIntent. Idling the main looper then lets the broadcast reach
        // the receiver before the test asserts.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleStoresCleanListAndSetsOneAlarmEach() throws Exception {
        plugin.scheduleNotifications("[" + entry(1, later, "A", "event") + ","
                + entry(2, later + 60, "B", "other") + "," + entry(21, later, "C", "event") + "]");

        // Three entries go in and two are stored. Id 21 is dropped, and entry 2's unknown channel
        // "other" is stored as "remind".
        JSONArray list = stored();
        assertEquals(2, list.length());
        assertEquals("remind", list.getJSONObject(1).getString("ch"));
        assertEquals(2, scheduled().size());
        for (ScheduledAlarm alarm : scheduled()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        }
        // The next alarm belongs to ids 1 and 21's time, later. An at of later seconds becomes a
        // trigger of later * 1000 ms.
        assertEquals(later * 1000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void deliveredAlarmShowsNotificationFromResources() throws Exception {
        // Without this permission the receiver is not expected to post anything.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        plugin.scheduleNotifications("[" + entry(4, later, "Sandik", "event") + "]");

        deliver(scheduled().get(0));

        Notification shown = shadowOf(notifications).getNotification(AkzNotify.TAG, 4);
        assertEquals("Sandik", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("govde", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("event", shown.getChannelId());
        assertEquals(R.drawable.akz_bildirim_simge, shown.getSmallIcon().getResId());
        // Both channels exist after one "event" delivery, so they are expected to be created
        // together, with names from resources.
        assertEquals("Etkinlikler", notifications.getNotificationChannel("event").getName());
        assertEquals("Hatırlatmalar", notifications.getNotificationChannel("remind").getName());

        plugin.clearNotifications();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void restoreSetsAlarmsAgainWithoutPastEntries() throws Exception {
        plugin.scheduleNotifications("[" + entry(5, later, "A", "remind") + "]");
        // Overwrites the stored list to add id 6 at 1000 s, long past. Cancelling the only alarm
        // then leaves a list with nothing set, as after the system drops alarms.
        AkzNotify.prefs(activity).edit().putString(AkzNotify.KEY_LIST, "[" + entry(5, later, "A", "remind")
                + "," + entry(6, 1000L, "Eski", "remind") + "]").commit();
        alarms.cancel(scheduled().get(0).operation);

        plugin.restoreNotifications();

        // Restore sets an alarm for id 5 only and rewrites the list without the past entry.
        assertEquals(1, scheduled().size());
        assertEquals(1, stored().length());
        assertEquals(5, stored().getJSONObject(0).getInt("id"));
    }

    @Test
    public void permissionStateFollowsDenialAndGrant() {
        // Codes: 0 before any answer, 2 once marked denied, 1 when granted. A grant outranks an
        // earlier denial mark.
        assertEquals(0, plugin.getNotificationPermission());
        plugin.markNotificationDenied();
        assertEquals(2, plugin.getNotificationPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(1, plugin.getNotificationPermission());
    }

    @Test
    public void badJsonStoresEmptyListAndCancelsAlarms() throws Exception {
        plugin.scheduleNotifications("[" + entry(1, later, "A", "event") + "]");
        // Unparsable input is expected to leave "[]" stored and to cancel id 1's alarm, rather
        // than keep the old schedule.
        plugin.scheduleNotifications("{bozuk");

        assertEquals("[]", AkzNotify.prefs(activity).getString(AkzNotify.KEY_LIST, null));
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void lastEntryWithOneIdWinsInFirstPlace() throws Exception {
        plugin.scheduleNotifications("[" + entry(3, later, "Ilk", "event") + ","
                + entry(5, later, "Orta", "event") + "," + entry(3, later + 60, "Son", "event") + "]");

        // Ids 3, 5, 3 in: the later 3 ("Son") replaces the first one yet keeps position 0, and id
        // 5 stays at position 1.
        JSONArray list = stored();
        assertEquals(2, list.length());
        assertEquals("Son", list.getJSONObject(0).getString("title"));
        assertEquals(5, list.getJSONObject(1).getInt("id"));
        assertEquals(2, scheduled().size());
    }

    @Test
    public void receiverIgnoresOtherActionsAndIds() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // id 21 is written past clean(), so only the receiver's own range check keeps it out.
        AkzNotify.prefs(activity).edit().putString(AkzNotify.KEY_LIST, "[" + entry(1, later, "A", "event")
                + "," + entry(21, later, "B", "event") + "]").commit();
        // Called directly, so onReceive runs at once with no looper idle.
        AkzNotifyReceiver receiver = new AkzNotifyReceiver();

        // The wrong action, an id out of range, and a missing EXTRA_ID must each show nothing;
        // only the valid id 1 below shows one notification.
        receiver.onReceive(activity, new Intent("baska").putExtra(AkzNotify.EXTRA_ID, 1));
        receiver.onReceive(activity, new Intent(AkzNotify.ACTION_FIRE).putExtra(AkzNotify.EXTRA_ID, 21));
        receiver.onReceive(activity, new Intent(AkzNotify.ACTION_FIRE));
        assertEquals(0, shadowOf(notifications).size());

        receiver.onReceive(activity, new Intent(AkzNotify.ACTION_FIRE).putExtra(AkzNotify.EXTRA_ID, 1));
        assertEquals(1, shadowOf(notifications).size());
    }
}
