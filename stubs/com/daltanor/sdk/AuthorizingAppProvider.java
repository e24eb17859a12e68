package com.daltanor.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in of an installed authorizing app's content provider, for the tests: whoever runs it
 * registers it under RazerWebLogin.PROVIDER_NAME (under Robolectric, setupContentProvider). /hasApp
 * answers the app's name and version (or RESPONSE_TYPE_ERROR with error, when set) and keeps the
 * scopes that it was asked for; /tokens answers a token that the sign-in server's stand-in issued,
 * its expiry in epoch milliseconds and those scopes, or no row when the user refuses.
 */
public final class AuthorizingAppProvider extends ContentProvider {
    public boolean userRefuses;
    public String error;
    private String scopes;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"type", "value", "token_type", "expires", "scopes"});
        if (uri.equals(RazerWebLogin.CONTENT_URI_HAS_APP)) {
            scopes = selectionArgs[1];
            cursor.addRow(error != null
                    ? new Object[] {Constants.RESPONSE_TYPE_ERROR, error, null, null, null}
                    : new Object[] {Constants.RESPONSE_TYPE_APP_INFO, "Authorizing app stand-in", "1.0", null, null});
        } else if (uri.equals(RazerWebLogin.CONTENT_URI_TOKENS) && !userRefuses) {
            cursor.addRow(new Object[] {Constants.RESPONSE_TYPE_TOKEN, SignInServer.issueToken(), "bearer",
                    System.currentTimeMillis() + 3600 * 1000L, scopes});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
