/*
 * Holds the process-wide login state and starts the browser-based login flow. login(Activity, ...)
 * stores the client settings, builds the authorisation request URL and launches RazerWebLogin for
 * a result. CallbackManager later writes the returned tokens into the package-visible fields of
 * the singleton, and getToken, isLoggedIn and logout read or clear them. A saved Token can restore
 * the state directly through login(Token).
 */
package com.daltanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Random;

public final class LoginManager {

    public static final String SCOPE_OPENID = "openid";
    public static final String SCOPE_PROFILE = "profile";
    public static final String SCOPE_EMAIL = "email";
    public static final String SCOPE_PHONE = "phone";
    public static final String SCOPE_ADDRESS = "address";
    static String VERSION = "1.0.0";
    /**
     * Eagerly created singleton; all callers and CallbackManager share this one instance and its
     * fields.
     */
    private static LoginManager instance = new LoginManager();
    // source of the OAuth "state" value
    private static Random random = new SecureRandom();
    private WeakReference<CallbackManager> lastCallbackManager;

    /**
     * Package-visible so CallbackManager can write the login result straight into them; getToken
     * reads them back.
     */
    String[] mScopes;
    String mClientId, mClientSecret, mRefreshToken, mIdToken;
    String mAccessToken = null;
    long mExpiresIn;
    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {

        return instance;
    }

    public boolean login(
            Activity activity,
            String clientId,
            String[] scopes,
            String redirectUrl,
            @Nullable String clientSecret) {
        if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            throw new RuntimeException("Please call in the UI thread.");
        }
        // Only the first scope is checked for emptiness; later entries are passed through as
        // given.
        if (TextUtils.isEmpty(clientId)) {
            throw new RuntimeException("clientId required");

        } else if (scopes == null || scopes.length == 0 || TextUtils.isEmpty(scopes[0])) {
            throw new RuntimeException("scope required");
        } else {
            mScopes = scopes;
            mClientId = clientId;
            mClientSecret = clientSecret;

            Intent i = new Intent(activity, RazerWebLogin.class);

            i.putExtra(Constants.KEY_CLIENT_ID, clientId);
            i.putExtra(Constants.KEY_SCOPES_ARRAY, scopes);
            // A random signed long as decimal text, which may begin with a minus sign; the same
            // value goes into both the extras and the URL.
            String state = random.nextLong() + "";
            i.putExtra(Constants.KEY_CLIENT_SECRET_KEY, clientSecret);
            i.putExtra(Constants.KEY_RANDOM_SESSION, state);
            i.putExtra(Constants.KEY_REDIRECT_URL, redirectUrl);
            // add parameters

            StringBuffer buf = new StringBuffer();

            // Joins scopes with single spaces and no trailing space, e.g. {openid, email} becomes
            // "openid email".
            for (int ctr = 0; ctr < scopes.length; ctr++) {
                buf.append(scopes[ctr]);
                if (ctr < (scopes.length - 1)) {
                    buf.append(" ");
                }
            }
            Uri.Builder uri = Uri.parse(Constants.API_AUTH).buildUpon();
            // appendQueryParameter encodes each value, so the spaces here and in the scope list
            // are escaped in the final URL.
            uri.appendQueryParameter("response_type", "id_token token");
            uri.appendQueryParameter("scope", buf.toString());
            uri.appendQueryParameter("client_id", clientId);
            uri.appendQueryParameter("state", state);
            uri.appendQueryParameter("redirect_uri", redirectUrl);
            // The nonce is the current time in milliseconds, so two requests made in the same
            // millisecond share it.
            uri.appendQueryParameter("nonce", System.currentTimeMillis() + "");

            i.putExtra(Constants.KEY_URL, uri.toString());
            activity.startActivityForResult(i, Constants.REQUEST_CODE);
            return true;
        }
    }

    /**
     * True whenever an access token is stored, regardless of mExpiresIn.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(mAccessToken);
    }

    /**
     * Builds a fresh Token from the current fields on each call, or returns null when no access
     * token is stored.
     */
    public Token getToken() {
        if (TextUtils.isEmpty(mAccessToken)) {
            return null;
        }
        return new Token(mAccessToken, mScopes, mIdToken, mClientId, mExpiresIn, mRefreshToken);
    }

    public boolean registerCallback(CallbackManager callbackManager, Callback callback) {
        if (callbackManager == null) {
            throw new RuntimeException("callback Manger cannot be null");
        }
        if (callback == null) {
            throw new RuntimeException("Callback cannot be null");
        }
        // The caller's strong reference keeps the manager alive here, so get() on the next line
        // cannot return null.
        this.lastCallbackManager = new WeakReference<>(callbackManager);
        return this.lastCallbackManager.get().registerCallBack(callback);
    }

    public boolean unRegisterCallback(CallbackManager callbackManager, Callback callback) {

        if (callbackManager == null) {
            throw new RuntimeException("callback Manger cannot be null");
        }
        if (callback == null) {
            throw new RuntimeException("Callback cannot be null");
        }
        try {
            // Returns false when the callback was not registered or when removal throws.
            return callbackManager.unRegisterCallBack(callback);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The fields are overwritten before the expiry check, so an expired token still leaves them
     * set and isLoggedIn returns true. mExpiresIn is compared with the current epoch milliseconds,
     * so a token with expiry 0 always throws. mRefreshToken is not copied from the token.
     */
    public boolean login(Token token) throws TokenExpiredException {
        if (token == null) {
            throw new RuntimeException("Token parameter cannot be null");
        }

        this.mExpiresIn = token.getExpiresIn();
        mAccessToken = token.getAccessToken();
        mClientId = token.getClientId();
        mScopes = token.getScopes();
        mIdToken = token.getIdToken();
        if (mExpiresIn < System.currentTimeMillis()) {
            throw new TokenExpiredException();
        }

        return true;
    }

    /**
     * Clears only the access token and expiry; the id token, scopes and client id stay set. It
     * also removes every cookie from the WebView cookie store, not only those of the login server.
     */
    public boolean logout() {
        mAccessToken = null;
        mExpiresIn = 0l;
        CookieManager.getInstance().removeAllCookie();
        return true;
    }
}
