package com.daltanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Plays the Android host's part around the login screen under Robolectric. */
public final class LoginScreenHost {
    static final String REDIRECT_URL = "https://app.example/callback";

    /** Starts a sign-in from an app's activity and returns the intent that it started. */
    static Intent startSignIn(String clientSecret) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager.getInstance().login(app, "client-1", new String[] {"openid", "email"}, REDIRECT_URL, clientSecret);
        return shadowOf(app).getNextStartedActivityForResult().intent;
    }

    /** Opens the login screen from intent and waits until it has loaded a page or finished. */
    public static ActivityController<RazerWebLogin> open(Intent intent) {
        // The logo animation restarts itself until a page finishes; paused frames keep setup() from idling for ever.
        ShadowChoreographer.setPaused(true);
        ActivityController<RazerWebLogin> screen = Robolectric.buildActivity(RazerWebLogin.class, intent).setup();
        idleUntil(() -> screen.get().isFinishing() || shadowOf(webView(screen.get())).getLastLoadedUrl() != null);
        return screen;
    }

    public static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView);
    }

    /** The loaders and HTTP calls answer from other threads: lets the main looper's clock run until done. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
