/*
 * Checked exception with a message, thrown by UserAPI.getUser when LoginManager reports no login.
 */
package com.daltanor.sdk;

public class UserNotLoggedException extends Exception {
    public UserNotLoggedException(String message) {
        super(message);
    }
}
