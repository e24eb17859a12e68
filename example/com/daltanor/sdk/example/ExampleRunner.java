package com.daltanor.sdk.example;

import android.content.Intent;

import com.daltanor.sdk.LoginScreenHost;
import com.daltanor.sdk.RazerWebLogin;
import com.daltanor.sdk.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric, doing the Android host's part: it presses Sign in, opens
 * the login screen from the intent that was started, lets the sign-in server's stand-in answer the
 * web page, hands the screen's result back and prints what the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        try (SignInServer server = new SignInServer()) {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            app.signIn.performClick();
            Intent started = shadowOf(app).getNextStartedActivity();

            RazerWebLogin screen = LoginScreenHost.open(started).get();
            server.answer(LoginScreenHost.webView(screen));
            shadowOf(app).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

            LoginScreenHost.idleUntil(() -> app.status.getText().length() > 0);
            System.out.println("The example app shows: " + app.status.getText());
        }
    }
}
