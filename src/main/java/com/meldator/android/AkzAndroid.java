package com.meldator.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class AkzAndroid extends GodotPlugin {
    private static final SignalInfo LINK_RECEIVED =
            new SignalInfo("link_received", String.class);
    /* Play Integrity sonucu: token ya da hata. / Play Integrity outcome: token or error. */
    private static final SignalInfo INTEGRITY_TOKEN =
            new SignalInfo("integrity_token", String.class, String.class);

    /* Last Intent already looked at, so the same link is not reported
       twice. */
    private Intent handledIntent;

    /* The first resume comes before scripts listen, so the launch link is left to
       takeLaunchLink. / Ilk resume'da baglanti takeLaunchLink'e birakilir. */
    private boolean resumed;

    /* Made on the first token request and kept. / Ilk token isteginde kurulur ve saklanir. */
    PlayIntegrity playIntegrity;

    /* Every token or error reaches Godot as the integrity_token signal. */
    final IntegrityTokenDone integrityDone =
            (token, error) -> emitSignal(INTEGRITY_TOKEN.getName(), token, error);

    public AkzAndroid(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "AkzAndroid";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(LINK_RECEIVED, INTEGRITY_TOKEN));
    }

    /* Returns the launch link, or an empty string when there is none. */
    @UsedByGodot
    public String takeLaunchLink() {
        String link = takeLink();
        return link != null ? link : "";
    }

    /* Every later return to the foreground checks the current Activity Intent
       for a link not yet reported. */
    @Override
    public void onMainResume() {
        if (!resumed) {
            resumed = true;
            return;
        }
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

    // --- Bildirimler: AkzNotify'a Activity ile gecilir / Notifications through AkzNotify -----

    @UsedByGodot
    public void scheduleNotifications(String json) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AkzNotify.schedule(activity, json);
    }

    @UsedByGodot
    public void restoreNotifications() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AkzNotify.restore(activity);
    }

    @UsedByGodot
    public void clearNotifications() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AkzNotify.clear(activity);
    }

    /** 0 = belirsiz (istenmedi), 1 = acik, 2 = kapali. */
    @UsedByGodot
    public int getNotificationPermission() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        return AkzNotify.permissionState(activity);
    }

    @UsedByGodot
    public void markNotificationDenied() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AkzNotify.markDenied(activity);
    }

    // --- Play Integrity ----------------------------------------------------------

    /* The outcome arrives later as the integrity_token signal. */
    @UsedByGodot
    public void requestIntegrityToken(long cloudProjectNumber, String requestHash) {
        Activity activity = getActivity();
        if (activity == null) {
            integrityDone.onDone("", "no activity");
            return;
        }
        if (playIntegrity == null) {
            playIntegrity = new PlayIntegrity(activity, cloudProjectNumber);
        }
        playIntegrity.request(requestHash, integrityDone);
    }

    /** Token isteginin sonucu: basarida hata "", hatada token "". */
    public interface IntegrityTokenDone {
        void onDone(String token, String error);
    }

    /**
     * Standart Play Integrity token istekleri: saglayici bir kez hazirlanip saklanir.
     * Standard Play Integrity token requests; the token provider is prepared once and kept.
     */
    public static final class PlayIntegrity {
        private static final String LOG = "AkzIntegrity";
        /* Bir istegin cevap icin en uzun bekleyisi. / How long one request waits for an answer. */
        static final long TIMEOUT_MS = 15000L;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final long cloudProjectNumber;
        StandardIntegrityManager manager;
        private StandardIntegrityManager.StandardIntegrityTokenProvider provider;

        PlayIntegrity(Activity activity, long cloudProjectNumber) {
            this.manager = IntegrityManagerFactory.createStandard(activity);
            this.cloudProjectNumber = cloudProjectNumber;
        }

        void request(String requestHash, IntegrityTokenDone done) {
            // Zaman asimi ile tamamlanma ayni bayragi paylasir: once gelen cevap verir.
            AtomicBoolean answered = new AtomicBoolean(false);
            Runnable timeout = () -> {
                if (answered.compareAndSet(false, true)) {
                    Log.w(LOG, "token istegi zaman asimina ugradi");
                    done.onDone("", "timeout");
                }
            };
            handler.postDelayed(timeout, TIMEOUT_MS);
            ask(timeout, answered, done, false, SystemClock.elapsedRealtime(), requestHash);
        }

        /* Prepares the provider when none is kept, then asks it for a token. */
        private void ask(Runnable timeout, AtomicBoolean answered, IntegrityTokenDone done,
                boolean retried, long requestTime, String requestHash) {
            StandardIntegrityManager.StandardIntegrityTokenProvider current = provider;
            if (current == null) {
                manager.prepareIntegrityToken(
                        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                .setCloudProjectNumber(cloudProjectNumber)
                                .build())
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                finish(timeout, answered, done, requestTime, "",
                                        message(task.getException()));
                                return;
                            }
                            provider = task.getResult();
                            ask(timeout, answered, done, retried, requestTime, requestHash);
                        });
                return;
            }
            current.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                            .setRequestHash(requestHash)
                            .build())
                    .addOnCompleteListener(new PlayIntegrityListener(this, timeout, answered,
                            done, retried, current, requestTime, requestHash));
        }

        /* Called by PlayIntegrityListener when the token task completes. */
        static void onTokenComplete(PlayIntegrity integrity,
                Runnable timeout, AtomicBoolean answered, IntegrityTokenDone done, boolean retried,
                StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider,
                long requestTime, String requestHash, Task task) {
            if (task.isSuccessful()) {
                StandardIntegrityManager.StandardIntegrityToken token =
                        (StandardIntegrityManager.StandardIntegrityToken) task.getResult();
                integrity.finish(timeout, answered, done, requestTime, token.token(), "");
                return;
            }
            Exception error = task.getException();
            if (!retried && error instanceof StandardIntegrityException
                    && ((StandardIntegrityException) error).getErrorCode()
                    == StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID) {
                // Saglayici gecersiz: yeniden hazirlanir ve istek bir kez daha yapilir.
                if (integrity.provider == tokenProvider) {
                    integrity.provider = null;
                }
                integrity.ask(timeout, answered, done, true, requestTime, requestHash);
                return;
            }
            integrity.finish(timeout, answered, done, requestTime, "", message(error));
        }

        private void finish(Runnable timeout, AtomicBoolean answered, IntegrityTokenDone done,
                long requestTime, String token, String error) {
            handler.removeCallbacks(timeout);
            // Zaman asimi once cevap verdiyse gec gelen sonuc yok sayilir.
            if (!answered.compareAndSet(false, true)) {
                return;
            }
            Log.i(LOG, "token istegi " + (SystemClock.elapsedRealtime() - requestTime) + " ms"
                    + (error.isEmpty() ? "" : ": " + error));
            done.onDone(token, error);
        }

        private static String message(Exception error) {
            if (error == null || error.getMessage() == null) {
                return "unknown";
            }
            return error.getMessage();
        }
    }
}
