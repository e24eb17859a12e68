/*
 * Holds the shared server endpoints, the Intent extra keys passed between the login screen and the
 * result handler, and the activity request code. DOMAIN is read from the system property once,
 * when the class is initialised, so setting the property afterwards does not change the endpoints.
 */
package com.daltanor.sdk;

final class Constants {
    // The system property com.daltanor.sdk.domain points the library at another server.
    final static String DOMAIN = System.getProperty("com.daltanor.sdk.domain", "https://oauth2-staging.example");
    /**
     * Endpoints are formed by plain concatenation, so a domain override should not end with a
     * slash.
     */
    final static String API_AUTH = DOMAIN + "/authorize_openid";
    final static String API_USER = DOMAIN + "/userinfo";

    final static String KEY_URL = "KEY_URL";
    final static String KEY_RANDOM_SESSION = "KEY_RANDOM_SESSION";

    final static String KEY_REDIRECT_URL = "KEY_REDIRECT_URL";
    final static String KEY_CLIENT_ID = "KEY_CLIENT_ID";
    final static String KEY_CLIENT_SECRET_KEY = "KEY_CLIENT_SECRET_KEY";
    final static String KEY_SCOPES_ARRAY = "KEY_SCOPES_ARRAY";

    final static String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";

    final static String KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";

    final static String KEY_APP_NAME = "KEY_APP_NAME";
    final static String KEY_APP_ICON_URL = "KEY_APP_ICON_URL";
    final static String KEY_ID_TOKEN = "KEY_ID_TOKEN";

    final static String KEY_EXPIRES_IN = "KEY_EXPIRES_IN";

    final static String KEY_PACKAGE = "KEY_PACKAGE";
    final static String KEY_ERROR = "KEY_ERROR";
    /**
     * Passed to startActivityForResult by login and matched in onActivityResult to pick out the
     * login result.
     */
    final static int REQUEST_CODE = 0x7A;
    final static int REQUEST_CODE_AUTHORIZE = 0x7B;
    final static String VERSION = "1.0.68-dev";
    final static String RESPONSE_TYPE_APP_INFO = "RESPONSE_TYPE_APP_INFO";
    final static String RESPONSE_TYPE_TOKEN = "RESPONSE_TYPE_TOKEN";
    final static String RESPONSE_TYPE_ERROR = "RESPONSE_TYPE_ERROR";

}
