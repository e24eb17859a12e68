/*
 * Singleton that fetches the signed-in user's data as a raw response string. getUser checks
 * LoginManager's login state, then sends a GET to Constants.API_USER with the access token as a
 * Bearer header. It uses one shared OkHttpClient, and execute blocks the calling thread, so it
 * must not run on Android's main thread.
 */
package com.daltanor.sdk;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class UserAPI {

    private UserAPI() {

    }

    public static UserAPI getInstance() { return instance; }
    private static UserAPI instance = new UserAPI();
    private static OkHttpClient client = new OkHttpClient();

    public String getUser() throws UserNotLoggedException, IOException {
        if(!LoginManager.getInstance().isLoggedIn())
        {
            throw new UserNotLoggedException("Please call LoginManger.login");
        }

        Token razerToken = LoginManager.getInstance().getToken();
        Request request = new Request.Builder()
                .url(Constants.API_USER)
                .addHeader("Authorization","Bearer "+razerToken.getAccessToken())
                .get()
                .build();


        Response response = client.newCall(request).execute();
        // The body is read before the status check, so a failure's IOException carries both the
        // status code and the server's response text.
        String responseString = response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + ": " + responseString);
        }
        return responseString;
    }
}
