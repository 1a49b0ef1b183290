/*
 * Holds the state of one Play Integrity token request so that, when its Task completes, the
 * outcome reaches AkzAndroid.PlayIntegrity together with that state. The constructor only stores
 * the eight values. onComplete passes them, with the finished task last, to a static method of
 * AkzAndroid.PlayIntegrity, and that method does all the handling.
 */
package com.meldator.android;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Play Integrity token isteginin sonucunu, istek bilgileriyle birlikte
 * {@link AkzAndroid.PlayIntegrity} tarafina iletir.
 */
public final class PlayIntegrityListener implements OnCompleteListener {
    public final AkzAndroid.PlayIntegrity integrity;
    public final Runnable timeout;
    /**
     * This is the same AtomicBoolean object that was passed in, so an update made through it is
     * seen by anyone else holding that reference.
     */
    public final AtomicBoolean answered;
    public final AkzAndroid.IntegrityTokenDone done;
    public final boolean retried;
    public final StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;
    public final long requestTime;
    public final String requestHash;

    public PlayIntegrityListener(AkzAndroid.PlayIntegrity integrity,
            Runnable timeout,
            AtomicBoolean answered,
            AkzAndroid.IntegrityTokenDone done,
            boolean retried,
            StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider,
            long requestTime,
            String requestHash) {
        this.integrity = integrity;
        this.timeout = timeout;
        this.answered = answered;
        this.done = done;
        this.retried = retried;
        this.tokenProvider = tokenProvider;
        this.requestTime = requestTime;
        this.requestHash = requestHash;
    }

    @Override
    public final void onComplete(Task task) {
        // The task is passed on unchanged; whether it succeeded is decided in the called method,
        // not here.
        AkzAndroid.PlayIntegrity.onTokenComplete(
                integrity, timeout, answered, done, retried, tokenProvider, requestTime, requestHash, task);
    }
}
