/*
 * Runs a login screen that gets an access token for the calling app and returns it as the activity
 * result. The request values come from intent extras, or from saved state after recreation. It
 * first queries a content provider at the hasApp URI. Depending on the reply, it finishes with an
 * error, asks the provider's tokens URI, returns a token, or loads mUrl in the WebView. While the
 * WebView is showing, the WebViewClient watches for navigations under mRedirectUrl and finishes
 * with the access token or the error found there. A pulsing logo and a touch-blocking overlay are
 * shown while a load is pending.
 */
package com.daltanor.sdk;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Login screen that asks the installed Razer app for a token and falls back to a web view login.
 */
public final class RazerWebLogin extends AppCompatActivity {

    /**
     * These six request values are filled in onCreate, and onSaveInstanceState writes them back
     * under the same keys that the launching intent uses.
     */
    private String mClientId;
    private String mUrl;
    private String[] mScopes;
    private String mSessionID;
    private String mRedirectUrl;
    private String mClientSecret;
    /**
     * The WebView and logo are looked up in onCreate after setContentView; callbacks that use them
     * assume onCreate has run.
     */
    private WebView webView;
    private View glowLogo;
    private void createLog(String log) {
        Log.d("RazerWebLogin", log);
    }

    /**
     * The keys match the intent extra names, so onCreate and onRestoreInstanceState can read a
     * saved bundle exactly as they read the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("KEY_CLIENT_ID",mClientId);
        outState.putString("KEY_URL",mUrl);
        outState.putStringArray("KEY_SCOPES_ARRAY",mScopes);
        outState.putString("KEY_RANDOM_SESSION",mSessionID);
        outState.putString("KEY_REDIRECT_URL",mRedirectUrl);
        outState.putString("KEY_CLIENT_SECRET_KEY",mClientSecret);

        super.onSaveInstanceState(outState);
    }

    /**
     * This runs after onCreate and onStart on recreation, so it reassigns the fields that onCreate
     * already took from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mClientId = savedInstanceState.getString("KEY_CLIENT_ID");
            mUrl = savedInstanceState.getString("KEY_URL");
            mScopes = savedInstanceState.getStringArray("KEY_SCOPES_ARRAY");
            mSessionID = savedInstanceState.getString("KEY_RANDOM_SESSION");
            mRedirectUrl = savedInstanceState.getString("KEY_REDIRECT_URL");
            mClientSecret = savedInstanceState.getString("KEY_CLIENT_SECRET_KEY");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras give the first values; a missing extra leaves the field null.
        if (getIntent() != null) {
            mClientId = getIntent().getStringExtra("KEY_CLIENT_ID");
            mUrl = getIntent().getStringExtra("KEY_URL");
            mScopes = getIntent().getStringArrayExtra("KEY_SCOPES_ARRAY");
            mSessionID = getIntent().getStringExtra("KEY_RANDOM_SESSION");
            mRedirectUrl = getIntent().getStringExtra("KEY_REDIRECT_URL");
            mClientSecret = getIntent().getStringExtra("KEY_CLIENT_SECRET_KEY");
        }

        // Saved state wins over the intent, but only when the bundle holds KEY_URL, which marks a
        // bundle written by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("KEY_URL")) {
            mClientId = savedInstanceState.getString("KEY_CLIENT_ID");
            mUrl = savedInstanceState.getString("KEY_URL");
            mScopes = savedInstanceState.getStringArray("KEY_SCOPES_ARRAY");
            mSessionID = savedInstanceState.getString("KEY_RANDOM_SESSION");
            mRedirectUrl = savedInstanceState.getString("KEY_REDIRECT_URL");
            mClientSecret = savedInstanceState.getString("KEY_CLIENT_SECRET_KEY");
        }
        // The argument is whether the literal contains "staging"; for this literal it does, so
        // remote debugging of WebView contents is switched on from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled("https://oauth2-staging.vendor.example".contains("staging"));
        }
        // The modal field is assigned here and is first used by the WebViewClient callbacks once
        // pages load.
        setContentView(R.layout.razer_login_activity);
        glowLogo = findViewById(R.id.razerIdLogo);
        modal = findViewById(R.id.modal);

        // Set up the login form.
        webView = findViewById(R.id.webView);
        // setAcceptThirdPartyCookies exists only from Lollipop; on older versions the WebView's
        // default cookie policy applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The user agent has two parts. The first is an app token with its version, then the
        // Android release, Build.MODEL and Build.ID in parentheses. The second is an SDK token
        // with its version, then the client id and package name in parentheses. A null mClientId
        // is appended as the text "null".
        StringBuffer sbUA = new StringBuffer();

        sbUA.append("RazerAndroidMK");//app
        sbUA.append("/");
        sbUA.append("1.0.68-dev");//version
        sbUA.append(" ");
        sbUA.append("(Linux; Android");//system
        sbUA.append(" ");
        sbUA.append(Build.VERSION.RELEASE);//Android version
        sbUA.append(";");//system info separator
        sbUA.append(" ");
        sbUA.append(Build.MODEL);//Android Model name

        sbUA.append(" ");
        sbUA.append("Build/");
        sbUA.append(Build.ID);//which build it is
        sbUA.append(")");//system info separator END
        sbUA.append(" ");


         sbUA.append("3rdPartySDK"); //App
        sbUA.append("/");
        sbUA.append("1.0.68-dev");//Version
        sbUA.append(" ");
        sbUA.append("(");//system
        sbUA.append("appid:");//App Client id
        sbUA.append(mClientId);
        sbUA.append(",");
        sbUA.append(" ");


        sbUA.append("pkg:");//App's package name
        sbUA.append(getPackageName());
        sbUA.append(")");


        // JavaScript, DOM storage, app cache, and file and content access are enabled, and scripts
        // may open windows.
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(sbUA.toString());
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);

        // Both clients are field initializers, so they already exist when onCreate runs.
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);

        // The selection is a query-string-shaped template whose %s markers are handed to the
        // provider unformatted. The arguments follow in the same order, with the scopes in
        // Arrays.toString form, such as "[openid, profile]". The secret is read from
        // LoginManager's instance, not from mClientSecret.
        String selection="KEY_CLIENT_ID=%s&KEY_SCOPES_ARRAY=%s&KEY_REDIRECT_URL=%s&KEY_CLIENT_SECRET_KEY=%s&KEY_PACKAGE=%s";
        String [] selectionArgs = {mClientId, Arrays.toString(mScopes),mRedirectUrl,LoginManager.getInstance().mClientSecret,getPackageName()};


        // The CursorLoader runs the query off the main thread and delivers the cursor to the
        // listener registered with id 0; the logo pulses while it waits.
        CursorLoader loader = new CursorLoader(getBaseContext(), CONTENT_URI_HAS_APP, null, selection, selectionArgs, null);
        loader.registerListener(0,onHasAppCursorLoaderCompleteListener);
        loader.startLoading();
        startAnimation();
    }


    /**
     * Column 0 of the first row names the reply type. This listener also receives the tokens
     * query, because the APP_INFO branch registers it again. When there is no row,
     * mobileKitVersion tells the two queries apart: null means no provider answered, so the web
     * login loads; non-null means the tokens query came back empty, which is read as a denial.
     */
    private Loader.OnLoadCompleteListener<Cursor> onHasAppCursorLoaderCompleteListener = new Loader.OnLoadCompleteListener<Cursor>() {
        @Override
        public void onLoadComplete(@NonNull Loader<Cursor> loader, Cursor data) {
            if(data!=null&&data.moveToNext()){

                String response_type = data.getString(0);
                if("RESPONSE_TYPE_ERROR".equalsIgnoreCase(response_type)){
                    Intent intent = new Intent();
                    try {
                        String errorString = data.getString(1);
                        intent.putExtra("KEY_ERROR",errorString);
                    } catch (Exception e) {
                        intent.putExtra("KEY_ERROR","unknown Error");
                    }
                    RazerWebLogin.this.setResult(RESULT_CANCELED, intent);
                    RazerWebLogin.this.finish();
                }else if ("RESPONSE_TYPE_APP_INFO".equalsIgnoreCase(response_type)){
                    // The reply's columns 1 and 2 are stored. The tokens query then reuses this
                    // listener, so its TOKEN row or empty cursor lands back in this method.
                    authorizingApp =data.getString(1);
                    mobileKitVersion = data.getString(2);

                    CursorLoader tokenLoader = new CursorLoader(getBaseContext(), CONTENT_URI_TOKENS, null, null, null, null);
                    tokenLoader.registerListener(0,this);
                    tokenLoader.registerOnLoadCanceledListener(onTokenExchangeUserCanceled);
                    tokenLoader.startLoading();

                }else if("RESPONSE_TYPE_TOKEN".equalsIgnoreCase(response_type)){
                    // Column 2 is read and discarded. Column 3 must parse as a long, or
                    // NumberFormatException is thrown, and it is passed on unchanged as
                    // KEY_EXPIRES_IN. The scopes in column 4 are stripped and split; for example
                    // "[openid, profile]" becomes "openid,profile" and then {"openid", "profile"}.
                    String accessToken = data.getString(1);
                    data.getString(2);
                    long expiresInMillis = Long.parseLong(data.getString(3));
                    String scopes = data.getString(4);
                    scopes=scopes.replace("[","");
                    scopes=scopes.replace("]","");
                    scopes=scopes.replace(" ","");
                    String [] arrScopes = scopes.split(",");

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("KEY_ACCESS_TOKEN",accessToken);
                    resultIntent.putExtra("KEY_EXPIRES_IN",expiresInMillis);
                    resultIntent.putExtra("KEY_SCOPES_ARRAY",arrScopes);

                    RazerWebLogin.this.setResult(RESULT_OK, resultIntent);
                    RazerWebLogin.this.finish();
                }else {
                    // Any other reply type falls back to the web login, just as no reply does.
                    createLog("unsupported app. falling back to webView");
                    webView.loadUrl(mUrl);
                }
            }else{
                if(mobileKitVersion!=null) {

                    Intent intent = new Intent();
                    //an authorizing app answered without a token, so the user denied access
                    intent.putExtra("KEY_ERROR",getString(R.string.user_denied_access));
                    RazerWebLogin.this.setResult(RESULT_CANCELED, intent);
                    RazerWebLogin.this.finish();
                }
                else{
                    webView.loadUrl(mUrl);
                }
                // Clearing these after an empty result means the next empty result is again
                // treated as no provider.
                authorizingApp = null;
                mobileKitVersion = null;
            }
        }
    };
    /**
     * Registered on the tokens loader; the empty body means a cancelled load neither finishes the
     * activity nor loads the web page.
     */
    private Loader.OnLoadCanceledListener<Cursor> onTokenExchangeUserCanceled = new Loader.OnLoadCanceledListener<Cursor>() {
        @Override
        public void onLoadCanceled(@NonNull Loader<Cursor> loader) {
        }
    };

    /**
     * Both URIs share this authority and differ only in the path, hasApp or tokens.
     */
    static final String PROVIDER_NAME = "com.razerzone.cux.content_provider.RazerContentTokenProvider";
    static final Uri CONTENT_URI_HAS_APP = Uri.parse("content://"+ PROVIDER_NAME + "/hasApp");
    static final Uri CONTENT_URI_TOKENS = Uri.parse("content://"+ PROVIDER_NAME + "/tokens");

    /**
     * Only forwards page console messages to the debug log; default handling is kept.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            createLog("onConsoleMessage:"+consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    };

    private WebViewClient client = new WebViewClient() {


        // WebResourceRequest exists only from Lollipop, so older versions skip straight to default
        // loading. mRedirectUrl must be non-null here, and the prefix check ignores case.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String requestUrl = request.getUrl().toString();
                if(requestUrl.toLowerCase().startsWith(mRedirectUrl.toLowerCase())) {
                    if (requestUrl.contains("#access_token=")) {
                        long expires_in_miliseconds = 0;
                        // getQueryParameter reads only the query, so the fragment is turned into
                        // query text. For example "cb?x=1#access_token=abc" has '?' before '#' and
                        // becomes "cb?x=1&access_token=abc", while "cb#access_token=abc" becomes
                        // "cb?access_token=abc".
                        if(requestUrl.indexOf("?") != -1 && requestUrl.indexOf("#") >= requestUrl.indexOf("?"))     // redirect url already has querystring.
                            requestUrl = requestUrl.replace("#access_token=", "&access_token=");
                        else
                            requestUrl = requestUrl.replace("#access_token=", "?access_token=");
                        Uri resultUrl = Uri.parse(requestUrl);
                        String accessToken = resultUrl.getQueryParameter("access_token");
                        if (resultUrl.getQueryParameter("expires_in") != null) {
                            // expires_in is in seconds and becomes an absolute time in
                            // milliseconds; for example 3600 gives now plus 3,600,000. Without
                            // expires_in, KEY_EXPIRES_IN stays 0.
                            long expiresIn = Long.parseLong(resultUrl.getQueryParameter("expires_in")) * 1000;
                            long currentTime = System.currentTimeMillis();
                            expires_in_miliseconds = currentTime + expiresIn;
                        }
                        // A missing id_token leaves KEY_ID_TOKEN null.
                        String idToken = resultUrl.getQueryParameter("id_token");
                        Intent intent = new Intent();
                        intent.putExtra("KEY_ID_TOKEN", idToken);
                        intent.putExtra("KEY_ACCESS_TOKEN", accessToken);
                        intent.putExtra("KEY_EXPIRES_IN", expires_in_miliseconds);
                        RazerWebLogin.this.setResult(RESULT_OK, intent);
                        RazerWebLogin.this.finish();
                        return true;
                    }

                    // This is reached only when no "#access_token=" is present. A null
                    // error_description gives a null KEY_ERROR, and any description containing
                    // "user denied" is replaced by the localized string.
                    if (requestUrl.contains("error=")) {
                        Uri resultUrl = Uri.parse(requestUrl);
                        String error = resultUrl.getQueryParameter("error_description");
                        Intent intent = new Intent();
                        if(error != null && error.contains("user denied"))
                        {
                            error = getString(R.string.user_denied_access);
                        }
                        intent.putExtra("KEY_ERROR",error);
                        RazerWebLogin.this.setResult(RESULT_CANCELED, intent);
                        RazerWebLogin.this.finish();
                        return true;
                    }
                }
            }
            // Returning the base result, which is false in WebViewClient, lets the WebView load
            // the URL itself.
            return super.shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        // From Lollipop, the URL is wrapped by request() so both overloads share the redirect
        // handling. The request overload calls super, not this method, so there is no loop.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Android 5 and 6 call only this form; from Android 7 the WebView calls the one above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return shouldOverrideUrlLoading(view, request(url));
        }

        // Undoes onPageStarted: it hides the overlay and logo and removes the listener that
        // consumed touches.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            createLog("onPageFinished URL:"+url);
            modal.setVisibility(View.GONE);
            stopAnimation();
            webView.setClickable(true);
            webView.setOnTouchListener(null);
        }

        // The listener returns true for every event, so the page cannot be touched until
        // onPageFinished clears it.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            createLog("onPageStarted URL:"+url);
            webView.setClickable(false);
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            modal.setVisibility(View.VISIBLE);
            startAnimation();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            createLog("onLoadResource URL:"+url);
        }

        // Only logs the request's URL, method and headers; the load continues.
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createLog("onReceivedHttpError urL:"+request.getUrl()+", method:"+request.getMethod()+", headers:"+request.getRequestHeaders().toString()+", error:");
            }
        }

        // Only a failure of the exact mUrl string, ignoring case, ends the login with the
        // no_network text; subresource failures are ignored.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(request.getUrl().toString().equalsIgnoreCase(mUrl))//Only report error for main url.
                {
                    String errorString = getString(R.string.no_network);
                    Intent intent = new Intent();
                    intent.putExtra("KEY_ERROR",errorString);
                    RazerWebLogin.this.setResult(RESULT_CANCELED, intent);
                    RazerWebLogin.this.finish();
                }
            }
        }

        // After the base handling, the host and port are logged from Lollipop.
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createLog("onReceivedClientCertRequest:"+request.getHost()+":"+request.getPort());
            }
        }
    };

    /** A main-frame GET of url, in the form that the WebView hands to its WebViewClient from Android 7. */
    static WebResourceRequest request(final String url) {
        // The request overload reads only getUrl; the other answers are fixed values for a plain
        // main-frame GET.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The overlay view shown during page loads.
     */
    private View modal;
    /**
     * Set by an APP_INFO reply and cleared after an empty result; non-null means the tokens query
     * was started.
     */
    private String mobileKitVersion;
    private String authorizingApp;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * logo_visible picks the direction of the next fade, stopped breaks the fade chain, and
     * lastAnimation is the fade now in progress.
     */
    private boolean logo_visible = false;
    private boolean stopped = false;
    private ValueAnimator lastAnimation;

    /**
     * Restarts the pulse each time the activity becomes visible, since onPause stops it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        startAnimation();
    }

    /**
     * One 2000 ms fade. fadeOut maps fraction f to alpha 1 - f; at f = 0.25 the alpha is 0.25 when
     * fading in and 0.75 when fading out.
     */
    private void createAnimation(final boolean fadeOut) {
        lastAnimation = new ValueAnimator();
        lastAnimation.setDuration(2000);
        lastAnimation.setFloatValues(0.0f, 1.0f);
        lastAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alphaValue = animation.getAnimatedFraction();
                if(fadeOut)
                {
                    alphaValue = 1.0f - alphaValue;
                }
                glowLogo.setAlpha(alphaValue);
            }
        });
        lastAnimation.addListener(listener);
        lastAnimation.start();
    }

    private Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        // Each fade starts the opposite one, giving an endless pulse: with logo_visible false the
        // logo fades in, then it flips to true and fades out. ValueAnimator.cancel also ends up
        // here, so the stopped check is what ends the chain.
        @Override
        public void onAnimationEnd(Animator animation) {
            if(stopped)
                return;

            logo_visible = !logo_visible;
            createAnimation(logo_visible);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * The running check keeps calls from onCreate, onStart and onPageStarted from stacking
     * parallel fade chains.
     */
    private void startAnimation() {
        stopped = false;
        if(lastAnimation!=null&&lastAnimation.isRunning())
            return;
        glowLogo.setVisibility(View.VISIBLE);
        createAnimation(logo_visible);
    }

    /**
     * stopped must be set before cancel, because cancel triggers onAnimationEnd, which would
     * otherwise start the next fade.
     */
    private void stopAnimation() {
        stopped = true;
        if(lastAnimation!=null)
            lastAnimation.cancel();
        glowLogo.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The pulse is stopped before super so no fade keeps running while the activity is paused.
     */
    @Override
    protected void onPause() {
        stopAnimation();
        super.onPause();
    }

    /**
     * Only REQUEST_CODE_AUTHORIZE is handled. A cancel forwards data unchanged. On RESULT_OK, data
     * must be non-null, and the expiry is absolute; for example, now = 1,000,000 gives 4,000,000.
     * Any other result code leaves the activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_AUTHORIZE) {
            if(resultCode == Activity.RESULT_CANCELED) {
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
            if(resultCode == Activity.RESULT_OK)
            {
                //The token carries no expiry here, so we just manually add 50 minutes to it
                long expiry = System.currentTimeMillis()+(50 * 60 * 1000);
                data.putExtra("KEY_EXPIRES_IN", expiry);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}
