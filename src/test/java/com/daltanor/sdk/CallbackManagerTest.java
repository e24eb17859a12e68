/*
 * Checks how a login result is routed. The result arrives through CallbackManager.onActivityResult
 * and reaches the callbacks registered with LoginManager. Each test begins signed out, with a
 * pending sign-in for client-1 and the scopes openid and email, then feeds result intents to the
 * manager. RecordingCallback captures what arrives, and the main looper is idled before any
 * assertion.
 */
package com.daltanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallbackManagerTest {
    private final LoginManager manager = LoginManager.getInstance();
    private CallbackManager callbackManager;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void signInStarted() {
        manager.logout();
        // The pending request supplies the client id and scopes that the token carries; the result
        // intent in the first test holds neither, yet the token has both.
        LoginScreenHost.startSignIn(null);
        // A fresh manager each time, so no test sees another test's registrations.
        callbackManager = CallbackManager.create();
    }

    @Test
    public void anOkResultReachesOnSuccessOnTheMainThread() {
        assertTrue(manager.registerCallback(callbackManager, callback));
        assertTrue(manager.registerCallback(callbackManager, callback));

        // KEY_EXPIRES_IN is passed as a long, and the token reports that same value unchanged.
        callbackManager.onActivityResult(Constants.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(Constants.KEY_ACCESS_TOKEN, "access-1")
                .putExtra(Constants.KEY_ID_TOKEN, "id-1")
                .putExtra(Constants.KEY_EXPIRES_IN, 5000L));
        // Delivery is posted to the main looper, so nothing arrives until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, callback.tokens.size());
        Token token = callback.tokens.get(0);
        assertEquals("access-1", token.getAccessToken());
        assertEquals("id-1", token.getIdToken());
        assertEquals(5000L, token.getExpiresIn());
        assertArrayEquals(new String[] {"openid", "email"}, token.getScopes());
        assertEquals("client-1", token.getClientId());
        // The test expects onSuccess to run on the main thread, whichever thread fed the result.
        assertSame(Looper.getMainLooper().getThread(), callback.thread);
        assertTrue(manager.isLoggedIn());
    }

    @Test
    public void aCanceledResultReachesOnErrorAndOnlyRegisteredCallbacks() {
        RecordingCallback unregistered = new RecordingCallback();
        manager.registerCallback(callbackManager, callback);
        manager.registerCallback(callbackManager, unregistered);
        // unRegisterCallback reports true when it removes a callback that was registered.
        assertTrue(manager.unRegisterCallback(callbackManager, unregistered));

        callbackManager.onActivityResult(Constants.REQUEST_CODE, Activity.RESULT_CANCELED,
                new Intent().putExtra(Constants.KEY_ERROR, "no network"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, callback.errors.size());
        assertEquals("no network", callback.errors.get(0).getMessage());
        assertFalse(manager.isLoggedIn());
        assertTrue(unregistered.errors.isEmpty() && unregistered.tokens.isEmpty());
    }

    @Test
    public void anotherRequestCodeOrNoDataChangesNothing() {
        manager.registerCallback(callbackManager, callback);
        Intent data = new Intent().putExtra(Constants.KEY_ACCESS_TOKEN, "access-1");
        // Only Constants.REQUEST_CODE is treated as a login result, so an OK result under another
        // code is ignored.
        callbackManager.onActivityResult(Constants.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, data);
        // An OK result with no intent neither logs in nor reaches onError.
        callbackManager.onActivityResult(Constants.REQUEST_CODE, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(manager.isLoggedIn());
        assertTrue(callback.errors.isEmpty() && callback.tokens.isEmpty());
    }

    /**
     * Records every token and error it receives, and the thread of the latest onSuccess call, so
     * tests can check delivery order and thread.
     */
    static final class RecordingCallback implements Callback {
        final List<Token> tokens = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        Thread thread;

        @Override
        public void onSuccess(Token token) {
            tokens.add(token);
            thread = Thread.currentThread();
        }

        @Override
        public void onError(Exception error) {
            errors.add(error);
        }
    }
}
