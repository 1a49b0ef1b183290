/*
 * Keeps a list of at most twenty local notifications in SharedPreferences and turns each entry
 * into an alarm that later shows the notification. schedule() cancels every alarm for ids 1..20
 * and filters the incoming JSON array through clean(). It then stores the result under "list" and
 * sets one RTC_WAKEUP alarm per entry; restore() reruns this on the stored list. When an alarm
 * broadcast arrives, AkzNotifyReceiver calls fire(), which looks the entry up again by id in the
 * stored list, so the list must be written before any alarm goes off. permissionState() and
 * markDenied() track the notification permission, and clear() removes notifications that are
 * showing.
 */
package com.meldator.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yerel bildirim zamanlama: oyunun yolladigi liste SharedPreferences'te saklanir
 * ve her kayit icin AlarmManager alarmi kurulur; alarm calinca bildirim gosterilir.
 */
final class AkzNotify {

    // SharedPreferences dosyasi ve kullanicinin izni reddettigini tutan anahtar.
    static final String PREFS = "akz_notify";
    /**
     * Only markDenied() sets this and nothing here clears it, so on Android 13+ the state stays 2
     * until the permission is granted, which makes it 1.
     */
    static final String KEY_DENIED = "denied";

    // Gecerli bildirim kimlik araligi.
    static final int MIN_ID = 1;
    /**
     * The bounds are inclusive and are used by clean(), cancelAlarms(), clear() and
     * AkzNotifyReceiver; the id is also the alarm request code and the notification id.
     */
    static final int MAX_ID = 20;

    // Zamanlanmis bildirim listesinin (JSON dizi) tutuldugu anahtar.
    static final String KEY_LIST = "list";

    // Bildirim kanal kimlikleri.
    static final String CH_EVENT = "event";
    /**
     * clean() rewrites any channel value other than "event" to this one.
     */
    static final String CH_REMIND = "remind";

    private AkzNotify() {
    }

    static SharedPreferences prefs(Context context) {
        // The denial flag and the scheduled list share this one private file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 0 = belirsiz (istenmedi), 1 = acik, 2 = kapali. */
    static int permissionState(Context context) {
        // API 33 is Android 13, where POST_NOTIFICATIONS became a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                return 1;
            }
            // Izin yok: daha once reddedildiyse "kapali", degilse "belirsiz".
            return prefs(context).getBoolean(KEY_DENIED, false) ? 2 : 0;
        }
        // Android 12 ve alti: calisma zamani izni yok, sistem ayarina bakilir.
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // A null manager counts as off (2); this branch never returns 0 because there is no
            // prompt to wait for.
            return manager != null && manager.areNotificationsEnabled() ? 1 : 2;
        } catch (Throwable ignored) {
            return 2;
        }
    }

    /** Kullanicinin bildirim iznini reddettigini kaydeder. */
    static void markDenied(Context context) {
        prefs(context).edit().putBoolean(KEY_DENIED, true).apply();
    }

    /** Bildirim gosterilebilir mi: Android 13+'ta izin verilmis olmali ve
     *  bildirimler sistemde acik olmali. */
    private static boolean canPost(Context context, NotificationManager manager) {
        // Below API 33 only the system-wide switch matters; from 33 on, a missing permission
        // returns false before the switch is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return manager.areNotificationsEnabled();
    }

    // --- Zamanlama: JSON listesi yazma + alarm kurma ------------------------------

    /** Tum alarmlari iptal eder, listeyi dogrulayip kaydeder ve gecerli kayitlar icin
     *  alarm kurar. Ayni kimlikte son kayit kazanir.
     *  @param json ham JSON dizi; null = bos liste (hepsi iptal). */
    static void schedule(Context context, String json) {
        // Cancelling first means that entries left out of the new list, or the whole list after
        // bad JSON, leave no stale alarm behind.
        cancelAlarms(context);
        JSONArray valid = new JSONArray();
        try {
            // A null argument acts as an empty array, so every alarm is cancelled and "[]" is
            // stored.
            JSONArray incoming = new JSONArray(json == null ? "[]" : json);
            long nowSec = System.currentTimeMillis() / 1000L;
            // kimlik basina son yazan kazanir, ilk gorulme sirasi korunur.
            Map<Integer, JSONObject> byId = new LinkedHashMap<>();
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject entry = incoming.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                JSONObject clean = clean(entry, nowSec);
                if (clean != null) {
                    // For ids 3, 5, 3 the keys stay in the order 3, 5, and key 3 holds the data of
                    // the second id-3 entry.
                    byId.put(clean.getInt("id"), clean);
                }
            }
            for (JSONObject clean : byId.values()) {
                valid.put(clean);
            }
        } catch (Throwable ignored) {
            Log.w(LOG, "bildirim listesi okunamadi, hepsi iptal");
            // Any parse failure, such as a string that is not an array, discards the partial
            // result so an empty list is stored.
            valid = new JSONArray();
        }
        // Listeyi alarmlardan once kaydet: alarm calinca fire() kaydi listeden okur.
        prefs(context).edit().putString(KEY_LIST, valid.toString()).apply();
        // Alarms come only from the cleaned list, so each alarm has a stored entry that fire() can
        // find.
        setAlarms(context, valid);
    }

    /** Kayitli listeden alarmlari yeniden kurar. */
    static void restore(Context context) {
        // clean() drops times at or before now, so each restore also removes entries whose alarm
        // has already gone off.
        schedule(context, prefs(context).getString(KEY_LIST, "[]"));
    }

    /** Bir kaydi dogrular/normalize eder: kimlik 1..20, gelecekte bir zaman, bos olmayan
     *  baslik ya da metin; kanal "event" degilse "remind" olur.
     *  null = gecersiz kayit. */
    private static JSONObject clean(JSONObject entry, long nowSec) {
        try {
            // The id is read as a double and rounded, so 4.6 becomes 5; a missing id becomes -1
            // and is rejected.
            int id = (int) Math.round(entry.optDouble("id", -1));
            // at is in epoch seconds and floored, so 1700.9 becomes 1700; it must be later than
            // nowSec, so a missing value of 0 always fails.
            long at = (long) Math.floor(entry.optDouble("at", 0));
            if (id < MIN_ID || id > MAX_ID || at <= nowSec) {
                return null;
            }
            String channel = entry.optString("ch", CH_REMIND);
            if (!CH_EVENT.equals(channel)) {
                channel = CH_REMIND;
            }
            String title = entry.optString("title", "");
            String body = entry.optString("body", "");
            // Either title or body may be empty, but not both.
            if (title.isEmpty() && body.isEmpty()) {
                return null;
            }
            // The new object carries only these five keys, so any extra fields in the input are
            // not stored.
            JSONObject out = new JSONObject();
            out.put("id", id);
            out.put("at", at);
            out.put("title", title);
            out.put("body", body);
            out.put("ch", channel);
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Kimlik basina alarm PendingIntent'i; create=false ise FLAG_NO_CREATE ile yalnizca
     *  mevcut olani doner (yoksa null). */
    private static PendingIntent alarmIntent(Context context, int id, boolean create) {
        Intent intent = new Intent(context, AkzNotifyReceiver.class);
        intent.setAction(ACTION_FIRE);
        intent.putExtra(EXTRA_ID, id);
        // The action, component and request code are the same on every call for a given id, so the
        // create path updates that id's single alarm intent instead of adding another.
        int flags = (create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
                | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    private static void cancelAlarms(Context context) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        // Every id in the range is tried, not only those in the stored list, so alarms from any
        // earlier schedule are cleared.
        for (int id = MIN_ID; id <= MAX_ID; id++) {
            try {
                PendingIntent pending = alarmIntent(context, id, false);
                if (pending != null) {
                    if (manager != null) {
                        manager.cancel(pending);
                    }
                    // Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup for
                    // this id return null.
                    pending.cancel();
                }
            } catch (Throwable t) {
                // A failure on one id is logged and the loop goes on to the next.
                Log.w(LOG, "alarm iptal: " + t.getClass().getSimpleName());
            }
        }
    }

    private static void setAlarms(Context context, JSONArray list) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (manager == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject entry = list.getJSONObject(i);
                int id = entry.getInt("id");
                // at is converted from seconds to milliseconds; setAndAllowWhileIdle may fire in
                // Doze but not always at the exact time.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.getLong("at") * 1000L,
                        alarmIntent(context, id, true));
            } catch (Throwable t) {
                Log.w(LOG, "alarm kurulamadi: " + t.getClass().getSimpleName());
            }
        }
    }

    // --- Alarm calinca: bildirimi goster ----------------------------------------

    /** Alarm calinca ilgili kaydi listeden bulup bildirimi gosterir. */
    static void fire(Context context, int id) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            // Permission is checked again at fire time because it can be revoked after scheduling;
            // a failed check drops the notification without a trace.
            if (!canPost(context, manager)) {
                return;
            }
            // Returns null if a later schedule() call removed this id, so a stale broadcast shows
            // nothing.
            JSONObject entry = find(context, id);
            if (entry == null) {
                return;
            }
            // Channels are created just before building so that the channel id used below exists
            // on Android 8+.
            ensureChannels(context, manager);
            String channel = entry.optString("ch", CH_REMIND);
            String title = entry.optString("title", "");
            String body = entry.optString("body", "");

            Notification.Builder builder;
            // Before API 26 there are no channels, so priority and sound are set on the
            // notification itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, channel);
            } else {
                builder = new Notification.Builder(context);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            builder.setSmallIcon(R.drawable.akz_bildirim_simge)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis());

            PendingIntent open = openIntent(context, id);
            if (open != null) {
                builder.setContentIntent(open);
            }
            // Kimlik basina tek bildirim: ayni kimlik oncekinin yerine gecer.
            manager.notify(TAG, id, builder.build());
        } catch (Throwable t) {
            Log.w(LOG, "bildirim gosterilemedi: " + t.getClass().getSimpleName());
        }
    }

    /**
     * The list is read from preferences on each call; a parse error is swallowed and treated as
     * not found.
     */
    private static JSONObject find(Context context, int id) {
        try {
            JSONArray list = new JSONArray(prefs(context).getString(KEY_LIST, "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null && entry.optInt("id", -1) == id) {
                    return entry;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Bildirime dokununca uygulamayi acan PendingIntent (launch intent'i). */
    private static PendingIntent openIntent(Context context, int id) {
        // Null when the package has no launcher activity; the notification is then shown without a
        // tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The request code is the notification id, so each id gets its own tap PendingIntent.
        return PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // --- Kanal kurulumu + toplu iptal ---------------------------

    /** Android 8+ icin hatirlatma ve etkinlik kanallarini olusturur. */
    static void ensureChannels(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Creating a channel that already exists does not add a second one, so running this on
        // every fire only refreshes the names.
        manager.createNotificationChannel(new NotificationChannel(
                CH_REMIND,
                context.getString(R.string.akz_bildirim_kanal_hatirlatma),
                NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(
                CH_EVENT,
                context.getString(R.string.akz_bildirim_kanal_etkinlik),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Gosterilen 1..20 kimlikli bildirimleri kaldirir. */
    static void clear(Context context) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            // Only notifications posted under TAG with these ids are removed; alarms and the
            // stored list are left as they are.
            for (int id = MIN_ID; id <= MAX_ID; id++) {
                manager.cancel(TAG, id);
            }
        } catch (Throwable t) {
            Log.w(LOG, "bildirim temizlenemedi: " + t.getClass().getSimpleName());
        }
    }

    /**
     * fire() posts and clear() cancels with this tag plus the id.
     */
    static final String TAG = "akz_notify";
    static final String EXTRA_ID = "akz_notify_id";
    /**
     * AkzNotifyReceiver ignores any broadcast whose action is not this one.
     */
    static final String ACTION_FIRE = "com.meldator.android.NOTIFY_FIRE";
    private static final String LOG = "AkzNotify";
}
