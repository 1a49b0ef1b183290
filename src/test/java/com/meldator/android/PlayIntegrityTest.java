/*
 * Robolectric tests of requestIntegrityToken against Google's Play Integrity types. The plug-in's
 * PlayIntegrity manager is replaced by a lambda that counts prepare calls and returns a ready
 * provider. That provider records each request hash and answers with the next queued task. ask()
 * clears the signals, requests a token, idles the main looper and returns the first signal, shaped
 * as name, token, error.
 */
package com.meldator.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* Google's real library, with the manager and its provider answering from a queue of tasks. */
@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityTest {

    /**
     * Consumed in order. remove() throws NoSuchElementException if a request comes with nothing
     * queued.
     */
    private final ArrayDeque<Task<StandardIntegrityToken>> answers = new ArrayDeque<>();
    private final List<String> hashes = new ArrayList<>();
    private Task<StandardIntegrityTokenProvider> prepared;
    private int prepares;
    private Godot godot;
    private AkzAndroid plugin;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        godot = new Godot(activity);
        plugin = new AkzAndroid(godot);
        plugin.playIntegrity = new AkzAndroid.PlayIntegrity(activity, 7L);
        StandardIntegrityTokenProvider provider = request -> {
            hashes.add(request.requestHash());
            return answers.remove();
        };
        // Already completed, so each prepare answers at once.
        prepared = Tasks.forResult(provider);
        plugin.playIntegrity.manager = request -> {
            prepares++;
            return prepared;
        };
    }

    private static Task<StandardIntegrityToken> token(String value) {
        return Tasks.forResult(new StandardIntegrityToken() {
            @Override public String token() { return value; }
            @Override public Task<Integer> showDialog(Activity activity, int code) { return null; }
        });
    }

    /**
     * Builds a StandardIntegrityException with the INTEGRITY_TOKEN_PROVIDER_INVALID code through
     * its (int, Throwable) constructor, reached by reflection.
     */
    private static StandardIntegrityException invalid() throws Exception {
        Constructor<StandardIntegrityException> make =
                StandardIntegrityException.class.getDeclaredConstructor(int.class, Throwable.class);
        make.setAccessible(true);
        return make.newInstance(StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID, null);
    }

    private List<Object> ask(String hash) {
        godot.signals.clear();
        plugin.requestIntegrityToken(7L, hash);
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) throws if the request emitted nothing.
        return godot.signals.get(0);
    }

    @Test
    public void tokenReachesGodotAndProviderIsKept() {
        answers.add(token("tok1"));
        answers.add(token("tok2"));

        assertEquals(Arrays.asList("integrity_token", "tok1", ""), ask("h1"));
        assertEquals(Arrays.asList("integrity_token", "tok2", ""), ask("h2"));
        // One prepare served both requests, so the provider is kept between calls.
        assertEquals(1, prepares);
        assertEquals(List.of("h1", "h2"), hashes);
    }

    @Test
    public void invalidProviderIsPreparedAgainAndRetriedOnce() throws Exception {
        answers.add(Tasks.forException(invalid()));
        answers.add(token("tok"));
        assertEquals(Arrays.asList("integrity_token", "tok", ""), ask("h"));
        // The invalid answer made the plug-in prepare again and retry, and the retry's "tok" was
        // delivered.
        assertEquals(2, prepares);

        StandardIntegrityException again = invalid();
        answers.add(Tasks.forException(invalid()));
        answers.add(Tasks.forException(again));
        // Two invalid answers in a row: the retry happens only once. The error reported is the
        // second exception's message, and prepares rises to 3.
        assertEquals(Arrays.asList("integrity_token", "", again.getMessage()), ask("h"));
        assertEquals(3, prepares);
    }

    @Test
    public void otherErrorsEndTheRequest() {
        answers.add(Tasks.forException(new RuntimeException("boom")));
        assertEquals(Arrays.asList("integrity_token", "", "boom"), ask("h"));
        // Errors other than a provider-invalid one give no new prepare; the message "boom" becomes
        // the error.
        assertEquals(1, prepares);

        plugin.playIntegrity = new AkzAndroid.PlayIntegrity(godot.getActivity(), 7L);
        plugin.playIntegrity.manager = request -> Tasks.forException(new IllegalStateException());
        // A fresh PlayIntegrity has no kept provider, so prepare runs and fails. Its exception has
        // a null message, which is reported as "unknown".
        assertEquals(Arrays.asList("integrity_token", "", "unknown"), ask("h"));
    }

    @Test
    public void lateTokenAfterTimeoutIsDropped() {
        // Its task stays pending until setResult, so the request cannot finish before the timeout.
        TaskCompletionSource<StandardIntegrityToken> late = new TaskCompletionSource<>();
        answers.add(late.getTask());
        plugin.requestIntegrityToken(7L, "h");
        // Advancing the looper by TIMEOUT_MS fires the timeout, which answers with the error
        // "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AkzAndroid.PlayIntegrity.TIMEOUT_MS));
        assertEquals(List.of(Arrays.asList("integrity_token", "", "timeout")), godot.signals);

        late.setResult(token("tok").getResult());
        shadowOf(Looper.getMainLooper()).idle();
        // The token that completes after the timeout adds no second signal.
        assertEquals(1, godot.signals.size());
    }
}
