/*
 * Receives the outcome of a login: the resulting token on success, or the failure as an exception.
 */
package com.daltanor.sdk;

public interface Callback {

    void onSuccess(Token token);

    void onError(Exception error);
}
