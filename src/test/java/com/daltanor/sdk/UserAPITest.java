/*
 * Checks UserAPI.getUser against a local sign-in server, which is started before each test and
 * shut down after it. The tests cover a full sign-in whose token the profile endpoint accepts, a
 * token the server never issued, which makes getUser throw an IOException starting "HTTP 401", and
 * a signed-out call that throws UserNotLoggedException without sending a request.
 */
package com.daltanor.sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserAPITest {
    private SignInServer server;

    @Before
    public void startServer() throws Exception {
        server = new SignInServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void getUserReturnsTheProfileForTheTokenThatTheSignInProduced() throws Exception {
        RazerWebLogin screen = LoginScreenHost.open(LoginScreenHost.startSignIn(null)).get();
        server.answer(LoginScreenHost.webView(screen));
        // A new CallbackManager handles the screen's result, and that stores the token in
        // LoginManager for getUser to use.
        CallbackManager.create().onActivityResult(Constants.REQUEST_CODE, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        String token = LoginManager.getInstance().getToken().getAccessToken();

        JSONObject profile = new JSONObject(UserAPI.getInstance().getUser());
        assertEquals("ada@example.com", profile.getString("email"));
        // The first recorded request is the authorize page fetched by answer(); the second is
        // getUser's call.
        server.server.takeRequest();
        // getUser sends the stored access token as a Bearer Authorization header.
        assertEquals("Bearer " + token, server.server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void aTokenThatTheServerRefusesMakesGetUserThrow() throws Exception {
        // The server never issued "revoked", so it answers 401 even though the token has not
        // expired.
        LoginManager.getInstance().login(new Token("revoked", new String[] {"openid"}, null, "client-1", Long.MAX_VALUE, null));
        try {
            fail("getUser answered " + UserAPI.getInstance().getUser());
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("HTTP 401"));
        }
    }

    @Test
    public void signedOutGetUserThrowsAndSendsNothing() throws Exception {
        LoginManager.getInstance().logout();
        try {
            UserAPI.getInstance().getUser();
            fail("getUser answered while signed out");
        } catch (UserNotLoggedException expected) {
            // The check happens before any request is sent, so the server has recorded none.
            assertEquals(0, server.server.getRequestCount());
        }
    }
}
