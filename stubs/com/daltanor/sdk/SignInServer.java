package com.daltanor.sdk;

import android.net.Uri;
import android.webkit.WebView;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in of the sign-in server, for the tests and the example: an okhttp MockWebServer listening
 * on this machine at Constants.DOMAIN (the system property com.daltanor.sdk.domain). The authorize
 * URL redirects to its redirect_uri with a new token and the same state, or with
 * error=access_denied when the user refuses; /userinfo answers a small JSON profile for a Bearer
 * token that it issued and 401 for any other. Robolectric's WebView loads nothing, so answer() plays
 * the browser's part for the page that the login screen loaded.
 */
public final class SignInServer extends Dispatcher implements Closeable {
    private static final Set<String> issued = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    final MockWebServer server = new MockWebServer();
    private final OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
    public boolean userRefuses;

    public SignInServer() throws IOException {
        Uri domain = Uri.parse(Constants.DOMAIN);
        server.setDispatcher(this);
        server.start(InetAddress.getByName(domain.getHost()), domain.getPort());
    }

    static String issueToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        issued.add(token);
        return token;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url.encodedPath().equals(Uri.parse(Constants.API_AUTH).getPath())) {
            String redirect = url.queryParameter("redirect_uri");
            String state = "&state=" + url.queryParameter("state");
            String location = userRefuses
                    ? redirect + (redirect.contains("?") ? "&" : "?") + "error=access_denied"
                            + "&error_description=The%20user%20denied%20access" + state
                    : redirect + "#access_token=" + issueToken() + "&token_type=bearer&expires_in=3600"
                            + "&id_token=" + issueToken() + state;
            return new MockResponse().setResponseCode(302).setHeader("Location", location);
        }
        if (url.encodedPath().equals(Uri.parse(Constants.API_USER).getPath())) {
            String authorization = request.getHeader("Authorization");
            if (authorization == null || !issued.contains(authorization.replaceFirst("^Bearer ", ""))) {
                return new MockResponse().setResponseCode(401);
            }
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody("{\"sub\":\"user-1\",\"name\":\"Ada Example\",\"email\":\"ada@example.com\"}");
        }
        return new MockResponse().setResponseCode(404);
    }

    /** Requests the page that view last loaded and hands its redirect to the screen's WebViewClient. */
    public void answer(WebView view) throws IOException {
        String page = shadowOf(view).getLastLoadedUrl();
        try (Response response = browser.newCall(new Request.Builder().url(page).build()).execute()) {
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, RazerWebLogin.request(response.header("Location")));
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
