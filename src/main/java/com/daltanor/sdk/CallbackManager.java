/*
 * Relays login results from an activity result to registered listeners. A manager must be built on
 * the main thread through create(). The host forwards onActivityResult here. For the login request
 * code, it writes the returned tokens into the LoginManager singleton, or clears the singleton on
 * cancellation, and then posts success or error to each registered callback. Registration goes
 * through LoginManager, which calls the package-private register and unregister methods.
 */
package com.daltanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

public final class CallbackManager {
    /**
     * Copy-on-write set, so callbacks can be added or removed while a delivery loop iterates; a
     * duplicate is stored once, and null elements are accepted.
     */
    private CopyOnWriteArraySet<Callback> mCallbacks;
    private Handler handler;

    private CallbackManager() {
        mCallbacks = new CopyOnWriteArraySet<>();
        // The no-argument Handler binds to the calling thread's looper; create() ensures that is
        // the main thread, so posted callbacks run there.
        handler = new Handler();
    }

    public static CallbackManager create() {
        if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            throw new RuntimeException("call in main thread");
        }
        return new CallbackManager();
    }

    /**
     * Nothing fires for null data, for other request codes, or for result codes other than
     * RESULT_OK and RESULT_CANCELED.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (requestCode == Constants.REQUEST_CODE) {
            if (mCallbacks == null) return;
            if (resultCode == Activity.RESULT_OK) {
                String accessToken = data.getStringExtra(Constants.KEY_ACCESS_TOKEN);
                // logout() runs first, so the old token and expiry are cleared and all cookies
                // removed before the new values are stored; a missing expiry extra becomes 0.
                LoginManager.getInstance().logout();
                LoginManager.getInstance().mExpiresIn =
                        data.getLongExtra(Constants.KEY_EXPIRES_IN, 0);
                LoginManager.getInstance().mAccessToken = accessToken;
                LoginManager.getInstance().mIdToken = data.getStringExtra(Constants.KEY_ID_TOKEN);
                // fire the callback

                for (final Callback thisCallback : mCallbacks) {
                    if (thisCallback == null) {
                        continue;
                    }

                    // Each callback runs later on the main thread and reads getToken() at that
                    // moment, so it sees the singleton's state then, or null if the access token
                    // is empty.
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    thisCallback.onSuccess(LoginManager.getInstance().getToken());
                                }
                            });
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A missing error extra yields an exception whose message is null.
                String error = data.getStringExtra(Constants.KEY_ERROR);
                final Exception e = new Exception(error);
                LoginManager.getInstance().logout();
                for (final Callback thisCallback : mCallbacks) {
                    if (thisCallback == null) {
                        continue;
                    }
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    thisCallback.onError(e);
                                }
                            });
                }
            }
        }
    }

    boolean unRegisterCallBack(Callback callback) {
        return mCallbacks.remove(callback);
    }

    boolean registerCallBack(Callback callback) {
        try {
            mCallbacks.add(callback);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    CopyOnWriteArraySet getCallbacks() {
        return mCallbacks;
    }
}
