/*
 * Builds a screen with a Sign in button above a status text. The button asks LoginManager to start
 * sign-in, and the result comes back through onActivityResult. That method must hand the result to
 * the CallbackManager registered in onCreate, or the callback never runs. On success, a background
 * thread fetches the user's profile and posts it to the status text; on failure, the error message
 * is shown there.
 */
package com.daltanor.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltanor.sdk.Callback;
import com.daltanor.sdk.CallbackManager;
import com.daltanor.sdk.LoginManager;
import com.daltanor.sdk.Token;
import com.daltanor.sdk.UserAPI;

/** An app's screen: signs the user in with the library and shows the user's profile. */
public class ExampleActivity extends Activity {
    private CallbackManager callbackManager;
    Button signIn;
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.create();
        LoginManager.getInstance().registerCallback(callbackManager, new Callback() {
            @Override
            public void onSuccess(Token token) {
                // getUser makes an HTTP request, and Android refuses network work on the main
                // thread, so the call runs on its own thread.
                new Thread(() -> {
                    String profile;
                    try {
                        profile = UserAPI.getInstance().getUser();
                    } catch (Exception e) {
                        // A failed fetch shows the exception's text in place of the profile, so
                        // the screen always gets some answer.
                        profile = e.toString();
                    }
                    // profile is assigned in two branches and so is not effectively final; the
                    // lambda needs this final copy.
                    String shown = profile;
                    // Views may only be changed on the UI thread.
                    runOnUiThread(() -> status.setText(shown));
                }).start();
            }

            @Override
            public void onError(Exception error) {
                status.setText(error.getMessage());
            }
        });

        signIn = new Button(this);
        signIn.setText("Sign in");
        // Requests three scopes and passes a null client secret.
        signIn.setOnClickListener(view -> LoginManager.getInstance().login(this, "example-client",
                new String[] {LoginManager.SCOPE_OPENID, LoginManager.SCOPE_EMAIL, LoginManager.SCOPE_PROFILE},
                "https://app.example/signed-in", null));
        status = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(signIn);
        layout.addView(status);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
