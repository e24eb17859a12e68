/*
 * Drives the login screen activity under Robolectric, with LoginScreenHost opening it and waiting
 * for it to settle. The tests feed the screen's WebViewClient redirects, load errors and finished
 * pages, and read the outcome from the activity's result code and result intent. They also cover
 * recreating the screen from saved state alone, and the path where a content provider registered
 * under PROVIDER_NAME answers instead of the web page.
 */
package com.daltanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static com.daltanor.sdk.LoginScreenHost.REDIRECT_URL;
import static com.daltanor.sdk.LoginScreenHost.open;
import static com.daltanor.sdk.LoginScreenHost.startSignIn;
import static com.daltanor.sdk.LoginScreenHost.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void withNoAuthorizingAppTheScreenLoadsTheAuthorizeUrl() {
        Intent intent = startSignIn(null);
        RazerWebLogin screen = open(intent).get();
        assertFalse(screen.isFinishing());
        // With no provider present, the page loaded is exactly the KEY_URL extra that login put in
        // the intent.
        assertEquals(intent.getStringExtra(Constants.KEY_URL), shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void theRedirectWithATokenReturnsItAsSent() {
        RazerWebLogin screen = open(startSignIn(null)).get();
        long before = System.currentTimeMillis();
        // The scheme and host here differ in case from REDIRECT_URL, yet the redirect is still
        // taken. Its token values arrive in the fragment.
        assertTrue(redirect(screen, "HTTPS://App.Example/callback"
                + "#access_token=TokAbC&token_type=bearer&expires_in=3600&id_token=IdXyZ&state=1"));

        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("TokAbC", result.getStringExtra(Constants.KEY_ACCESS_TOKEN));
        assertEquals("IdXyZ", result.getStringExtra(Constants.KEY_ID_TOKEN));
        long expiry = result.getLongExtra(Constants.KEY_EXPIRES_IN, 0);
        // expires_in is in seconds and is turned into an absolute expiry: 3600 becomes now plus
        // 3,600,000 ms. The check bounds it between the times taken before and after the redirect.
        assertTrue(expiry >= before + 3600_000 && expiry <= System.currentTimeMillis() + 3600_000);
    }

    @Test
    public void theRedirectHandedAsAStringIsTakenToo() {
        RazerWebLogin screen = open(startSignIn(null)).get();
        // A URL that is not the redirect returns false, so the WebView keeps loading it.
        assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), "https://app.example/other"));
        // The older overload that takes the URL as a string is handled the same way as the request
        // overload.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), REDIRECT_URL + "#access_token=Tok&expires_in=60"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Tok", shadowOf(screen).getResultIntent().getStringExtra(Constants.KEY_ACCESS_TOKEN));
    }

    @Test
    public void anErrorRedirectReturnsItsDescription() throws Exception {
        RazerWebLogin screen = open(startSignIn(null)).get();
        // An error arrives in the query string, and its percent-encoded error_description is
        // returned decoded.
        assertTrue(redirect(screen, REDIRECT_URL + "?error=invalid_scope&error_description=Scope%20unknown&state=1"));
        assertCanceled(screen, "Scope unknown");

        try (SignInServer server = new SignInServer()) {
            server.userRefuses = true;
            screen = open(startSignIn(null)).get();
            server.answer(webView(screen));
            // For access_denied, the screen returns its own user_denied_access string, not the
            // description the server sent.
            assertCanceled(screen, screen.getString(R.string.user_denied_access));
        }
    }

    @Test
    public void onlyAFailedLoadOfTheAuthorizeUrlReturnsNoNetwork() {
        Intent intent = startSignIn(null);
        RazerWebLogin screen = open(intent).get();
        WebView view = webView(screen);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed subresource, such as an image on the same domain, leaves the screen open.
        client(screen).onReceivedError(view, RazerWebLogin.request(Constants.DOMAIN + "/logo.png"), error);
        assertFalse(screen.isFinishing());

        // Only a failure of the authorize URL itself cancels the screen, with no_network as the
        // error.
        client(screen).onReceivedError(view, RazerWebLogin.request(intent.getStringExtra(Constants.KEY_URL)), error);
        assertCanceled(screen, screen.getString(R.string.no_network));
    }

    @Test
    public void aFinishedPageHidesTheOverlayAndTheLogo() {
        RazerWebLogin screen = open(startSignIn(null)).get();
        // The overlay stays visible until a page finishes loading.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.modal).getVisibility());
        client(screen).onPageFinished(webView(screen), shadowOf(webView(screen)).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.modal).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.razerIdLogo).getVisibility());
    }

    @Test
    public void aRecreatedScreenHoldsTheSameRequest() {
        Intent intent = startSignIn(null);
        Bundle state = new Bundle();
        open(intent).saveInstanceState(state).pause().stop().destroy();
        // Only the saved state carries the request here.
        RazerWebLogin screen = Robolectric.buildActivity(RazerWebLogin.class, new Intent()).setup(state).get();
        // The page loads asynchronously, so the test idles until it has.
        LoginScreenHost.idleUntil(() -> shadowOf(webView(screen)).getLastLoadedUrl() != null);
        assertEquals(intent.getStringExtra(Constants.KEY_URL), shadowOf(webView(screen)).getLastLoadedUrl());
        // The recreated screen still accepts the redirect for the same request.
        assertTrue(redirect(screen, REDIRECT_URL + "#access_token=Tok&expires_in=60"));
    }

    @Test
    public void anInstalledAuthorizingAppAnswersInsteadOfTheWebPage() {
        // Registering the provider under PROVIDER_NAME makes the screen ask it for the token
        // instead of loading the page.
        AuthorizingAppProvider app = Robolectric.setupContentProvider(AuthorizingAppProvider.class, RazerWebLogin.PROVIDER_NAME);
        RazerWebLogin screen = open(startSignIn(null)).get();
        assertNull(shadowOf(webView(screen)).getLastLoadedUrl());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertNotNull(result.getStringExtra(Constants.KEY_ACCESS_TOKEN));
        assertTrue(result.getLongExtra(Constants.KEY_EXPIRES_IN, 0) > System.currentTimeMillis());
        // The scopes the provider was asked for come back as a string array.
        assertEquals(Arrays.asList("openid", "email"), Arrays.asList(result.getStringArrayExtra(Constants.KEY_SCOPES_ARRAY)));

        // The provider returns no token row when the user refuses, which cancels the screen with
        // user_denied_access.
        app.userRefuses = true;
        assertCanceled(open(startSignIn(null)).get(), screen.getString(R.string.user_denied_access));

        // An error row from the provider's check is passed through as the error message unchanged.
        app.error = "client-1 is not allowed";
        assertCanceled(open(startSignIn(null)).get(), "client-1 is not allowed");
    }

    private static WebViewClient client(RazerWebLogin screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    private static boolean redirect(RazerWebLogin screen, String url) {
        // RazerWebLogin.request wraps the URL so that the request overload of
        // shouldOverrideUrlLoading is the one exercised.
        return client(screen).shouldOverrideUrlLoading(webView(screen), RazerWebLogin.request(url));
    }

    private static void assertCanceled(RazerWebLogin screen, String error) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A canceled screen carries its reason in KEY_ERROR.
        assertEquals(error, shadowOf(screen).getResultIntent().getStringExtra(Constants.KEY_ERROR));
    }
}
