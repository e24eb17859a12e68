/*
 * Checks LoginManager's public behaviour. The tests cover the authorize URL placed in the intent
 * that login starts, the refusal of an empty client id or scope list, and restoring a session from
 * a saved Token, including when that token has expired. They also check that logout clears the
 * token and the web cookies, and that a Token survives both Parcel and Java serialization with
 * every field intact.
 */
package com.daltanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private final LoginManager manager = LoginManager.getInstance();

    @Test
    public void loginStartsTheLoginScreenWithTheAuthorizeUrl() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // login returns true and starts the login screen for a result under
        // Constants.REQUEST_CODE, which CallbackManager later matches.
        assertTrue(manager.login(app, "client-1", new String[] {"openid", "email"}, "https://app.example/cb", null));

        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE, started.requestCode);
        assertEquals(RazerWebLogin.class.getName(), started.intent.getComponent().getClassName());
        Uri url = Uri.parse(started.intent.getStringExtra(Constants.KEY_URL));
        assertTrue(url.toString().startsWith(Constants.API_AUTH + "?"));
        // "id_token token" asks for both tokens straight back in the redirect, with no code
        // exchange.
        assertEquals("id_token token", url.getQueryParameter("response_type"));
        // Scopes are joined with single spaces in the order given.
        assertEquals("openid email", url.getQueryParameter("scope"));
        assertEquals("client-1", url.getQueryParameter("client_id"));
        // The state parameter equals the random session extra, so the screen can match the
        // redirect it gets back to this request.
        assertEquals(started.intent.getStringExtra(Constants.KEY_RANDOM_SESSION), url.getQueryParameter("state"));
        assertEquals("https://app.example/cb", url.getQueryParameter("redirect_uri"));
        // Without a secret, no client_secret parameter appears at all.
        assertNull(url.getQueryParameter("client_secret"));

        manager.login(app, "client-1", new String[] {"openid"}, "https://app.example/cb", "s3cret");
        Intent withSecret = shadowOf(app).getNextStartedActivity();
        // Even with a secret given, it never appears in the authorize URL.
        assertFalse(withSecret.getStringExtra(Constants.KEY_URL).contains("s3cret"));
    }

    @Test
    public void loginRefusesAnEmptyClientIdOrScopeList() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // Each refusal throws a RuntimeException carrying exactly this message.
        assertRefused(app, "", new String[] {"openid"}, "clientId required");
        assertRefused(app, "client-1", new String[0], "scope required");
        // A refused login starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void assertRefused(Activity app, String clientId, String[] scopes, String message) {
        try {
            manager.login(app, clientId, scopes, "https://app.example/cb", null);
            fail("login accepted " + clientId);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aSavedTokenRestoresTheSessionUnlessExpired() throws Exception {
        // The fifth argument is an absolute expiry in epoch milliseconds, here one minute from
        // now.
        Token saved = new Token("access-1", new String[] {"openid"}, "id-1", "client-1",
                System.currentTimeMillis() + 60_000, null);
        assertTrue(manager.login(saved));
        assertTrue(manager.isLoggedIn());
        Token token = manager.getToken();
        assertEquals("access-1", token.getAccessToken());
        assertEquals("id-1", token.getIdToken());
        assertEquals("client-1", token.getClientId());

        try {
            // An expiry of 1 ms after the epoch is long past, so this login throws
            // TokenExpiredException.
            manager.login(new Token("access-2", new String[] {"openid"}, null, "client-2", 1, null));
            fail("an expired token was accepted");
        } catch (TokenExpiredException expected) {
            // The expired token has still replaced the stored one when the exception arrives:
            // getToken returns access-2, not access-1.
            assertEquals("access-2", manager.getToken().getAccessToken());
        }
        try {
            // The cast selects the Token overload of login; a null token is refused with this
            // message.
            manager.login((Token) null);
            fail("a null token was accepted");
        } catch (RuntimeException e) {
            assertEquals("Token parameter cannot be null", e.getMessage());
        }
    }

    @Test
    public void logoutClearsTheTokenAndTheCookies() throws Exception {
        // Long.MAX_VALUE as the expiry means the token can never count as expired.
        manager.login(new Token("access-1", new String[] {"openid"}, null, "client-1", Long.MAX_VALUE, null));
        CookieManager.getInstance().setCookie(Constants.DOMAIN, "session=1");

        assertTrue(manager.logout());
        assertFalse(manager.isLoggedIn());
        assertNull(manager.getToken());
        // Logout is expected to clear every cookie, not only the one set on Constants.DOMAIN.
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void aTokenComesBackWholeFromAParcelAndFromSerialization() throws Exception {
        Token token = new Token("access-1", new String[] {"openid", "email"}, "id-1", "client-1", 1234L, "refresh-1");
        Parcel parcel = Parcel.obtain();
        token.writeToParcel(parcel, 0);
        // Reading must start from the beginning of what was written.
        parcel.setDataPosition(0);
        assertWhole(Token.CREATOR.createFromParcel(parcel));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(token);
        // The same six fields must also survive Java object serialization.
        assertWhole((Token) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }

    private static void assertWhole(Token token) {
        assertEquals("access-1", token.getAccessToken());
        assertArrayEquals(new String[] {"openid", "email"}, token.getScopes());
        assertEquals("id-1", token.getIdToken());
        assertEquals("client-1", token.getClientId());
        assertEquals(1234L, token.getExpiresIn());
        assertEquals("refresh-1", token.getRefreshToken());
    }
}
