/*
 * Holds one login result: the access, id and refresh tokens, the client id, the scopes and an
 * expiry value. It can travel in an Intent as a Parcelable or be serialized. Two tokens are equal
 * only when both have the same non-empty access token, so a token with a null or empty access
 * token equals no token, itself included. hashCode uses the access token too.
 */
package com.daltanor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public final class Token implements Parcelable, Serializable {
    String mAccessToken;
    String[] mScopes;
    String mIdToken;
    String mClientId;
    String mRefreshToken;
    long mExpiresIn;

    /**
     * The scopes array is stored by reference, and getScopes returns that same array.
     */
    Token(String accessToken, String[] scopes, String idToken, String clientID, long expiresIn, String refreshToken) {
        this.mAccessToken = accessToken;
        this.mScopes = scopes;
        this.mIdToken = idToken;
        this.mClientId = clientID;
        this.mExpiresIn = expiresIn;
        this.mRefreshToken = refreshToken;
    }

    public boolean equals(Token other) {
        if (TextUtils.isEmpty(this.mAccessToken) || other == null || TextUtils.isEmpty(other.mAccessToken))
            return false;
        else
            return this.mAccessToken.equals(other.mAccessToken);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Token && equals((Token) other);
    }

    @Override
    public int hashCode() {
        return mAccessToken == null ? 0 : mAccessToken.hashCode();
    }

    /**
     * Fields are read in exactly the order that writeToParcel writes them; changing one order
     * means changing the other.
     */
    protected Token(Parcel in) {
        mAccessToken = in.readString();
        mScopes = in.createStringArray();
        mIdToken = in.readString();
        mClientId = in.readString();
        mExpiresIn = in.readLong();
        mRefreshToken = in.readString();
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    public String getIdToken() {
        return mIdToken;
    }

    public String[] getScopes() {
        return mScopes;
    }

    public String getClientId() {
        return mClientId;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    String getRefreshToken() {
        return mRefreshToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeStringArray(mScopes);
        dest.writeString(mIdToken);
        dest.writeString(mClientId);
        dest.writeLong(mExpiresIn);
        dest.writeString(mRefreshToken);
    }
}
