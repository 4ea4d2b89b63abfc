/*
 * Sets up app-wide state when the process starts and runs the account flows: it gives the
 * application context to the broadcast manager and network connector, then puts the archived user,
 * or null, on the connector. Password, Facebook and registration requests all go through the
 * NetworkConnector singleton, whose current user is the shared session state. On success each flow
 * installs an HTUser on the connector before calling configureAnalyticsForUser, which reads that
 * user back. Every failure path except the Facebook update calls unauthenticate, which clears the
 * connector user and the stored preferences. The push helpers only read and write a registration
 * flag kept in HTPreferences.
 */
package com.tordeno.streaks.streaks_android_htn;

import android.app.Application;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastManager;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;
import com.tordeno.streaks.streaks_android_htn.transport.VoidListener;
import com.tordeno.streaks.streaks_android_htn.utils.HTAnalytics;
import com.tordeno.streaks.streaks_android_htn.utils.HTPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class HTApplication extends Application {

    /**
     * Set by promptForPushWithDeclineListener and called there when the push flag is not set; it
     * stays in place until it is replaced, and null is allowed.
     */
    private VoidListener voidListener = null;

    public HTApplication() {
    }

    @Override
    public void onCreate() {
        // Application.onCreate runs before any activity, so HTLauncherActivity already finds the
        // restored user, or null, on the connector when it decides which screen to show.
        super.onCreate();

        // set context on broadcast manager
        HTBroadcastManager.getInstance(getApplicationContext()).setContext(getApplicationContext());

        // set context on network connector
        NetworkConnector.getConnector().setContext(getApplicationContext());

        // try to unarchive user configuration
        HTUser user = HTPreferences.unarchiveActiveUser(getApplicationContext());
        // A null user here means nothing was archived, and the launcher then shows the welcome
        // screen.
        NetworkConnector.getConnector().setUser(user);
    }

    /**
     * The authorization header is set before the GET to "users/me", so the request carries the
     * given name and token; the caller's listener is wrapped so that the session is updated or
     * cleared before the caller hears the result.
     */
    public void authenticateWithAuthUsernameAndToken(final String userName,
                                                     final String token,
                                                     final NetworkConnectorListener listener) {
        NetworkConnector.getConnector().setAuthorizationHeaderField(userName, token);
        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener("users/me", null, "GET", "authenticateUser", true, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                // A null body is handled like a failed login, and the stored session is cleared.
                if (values == null) {
                    unauthenticate(false);
                    return;
                }

                // The same account is updated in place, keeping its loaded streaks and lists.
                HTUser user = NetworkConnector.getConnector().getUser();
                // The id is compared as a string, so a stored user with id "42" and a response
                // whose "id" is "42" is updated in place. A stored user with a null id, or no
                // stored user, gets a new HTUser instead.
                if (user != null && user.getID() != null && user.getID().equals(values.optString("id"))) {
                    user.updateWithResourceJSON(values);
                } else {
                    user = new HTUser(values);
                }
                // The name and token passed in are kept on the user, so the launcher can send them
                // again on the next start.
                user.setCredentialUsername(userName);
                user.setCredentialPassword(token);

                NetworkConnector.getConnector().setUser(user);
                // configureAnalyticsForUser reads the user from the connector, so setUser must
                // come first.
                configureAnalyticsForUser();

                // The caller hears of success only after the user is installed.
                listener.onRequestSuccess(task, values, identifier);
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                unauthenticate(false);
                // The session is cleared before the caller's error callback runs.
                listener.onRequestError(task, error, identifier);
            }
        });
    }

    /**
     * With no current user, a POST to "users" signs in with the Facebook token; with a current
     * user, a PUT sends the token for that user. Neither path calls back to the caller.
     */
    public void loginViaFacebook(final String token) {
        JSONObject params = new JSONObject();
        try {
            params.put("facebook_token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured by the PUT callback, which updates this same object even if the connector's
        // user changes before the response arrives.
        final HTUser user = NetworkConnector.getConnector().getUser();

        if (user == null) {
            NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener("users", params, "POST", "fbLogin", false, new NetworkConnectorListener() {
                @Override
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                    HTUser user = new HTUser(values);

                    // For Facebook accounts the token is stored as the credential username and the
                    // password is null.
                    user.setCredentialUsername(token);
                    user.setCredentialPassword(null);
                    NetworkConnector.getConnector().setUser(user);

                    configureAnalyticsForUser();
                }

                @Override
                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "Registration");
                    unauthenticate(false);
                }
            });
        } else {
            NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener("users", params, "PUT", "fbLogin", false, new NetworkConnectorListener() {
                @Override
                public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                    // Only the captured object is updated; setUser is not called again on this
                    // path.
                    user.updateWithResourceJSON(values);

                    configureAnalyticsForUser();
                }

                @Override
                public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                    // A failed update only shows the error and leaves the current session in
                    // place.
                    NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "Registration");
                }
            });
        }
    }

    public void createAccountWithAttributes(JSONObject attributes) {
        // optString returns "" when a key is missing, so an empty name or password would be stored
        // on the new user.
        final String userName = attributes.optString("email_address");
        final String password = attributes.optString("password");

        NetworkConnector.getConnector().jsonObjectRequestWithIdentifierAndListener("users", attributes, "POST", "createUser", false, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                HTUser user = new HTUser(values);

                user.setCredentialUsername(userName);
                user.setCredentialPassword(password);
                NetworkConnector.getConnector().setUser(user);

                configureAnalyticsForUser();
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                NetworkConnector.getConnector().displayNetworkErrorForOperation(error, null, "Registration");
                // A failed registration also drops any session that was already present.
                unauthenticate(false);
            }
        });
    }

    /**
     * Clears the in-memory user first, then the stored active user, the push-registered flag and
     * any unsent push token. The animated argument is not read.
     */
    public void unauthenticate(boolean animated) {
        // unset shared user
        NetworkConnector.getConnector().setUser(null);

        // unset the user preference
        HTPreferences.clearActiveUser(getApplicationContext());

        // unset push registration flag
        HTPreferences.clearRegisteredForPush(getApplicationContext());

        // clear unsent push token
        HTUser.clearUnsentPushToken(getApplicationContext());
    }

    //region analytics

    private void configureAnalyticsForUser() {
        // identifyUser gets the connector's user even when it is null; only the Play Services step
        // needs a user.
        final HTUser user = NetworkConnector.getConnector().getUser();

        // track the user with analytics
        HTAnalytics.getInstance(getApplicationContext()).identifyUser(user);

        if (user != null) {
            // only record when play services are available
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            // Any other Play Services result code skips recordTapjoyAction.
            if (resultCode == ConnectionResult.SUCCESS) {
                recordTapjoyAction();
            }
        }
    }

    private void recordTapjoyAction() {
    }

    //endregion

    //region push

    public void registerForPush() {
    }

    public boolean hasRegisteredForPush() {
        // Reads the persisted flag, so the value survives restarts until setRegisteredForPush or
        // unauthenticate changes it.
        return HTPreferences.isRegisteredForPush(getApplicationContext());
    }

    public void setRegisteredForPush(boolean flag) {
        HTPreferences.setRegisteredForPush(getApplicationContext(), flag);
    }

    public void promptForPushWithDeclineListener(VoidListener voidListener) {
        // The listener is stored before the branch, so a later prompt replaces it even when it is
        // null.
        this.setVoidListener(voidListener);
        // if registered for push, register
        if (!this.hasRegisteredForPush()) {
            // notify the handler
            if (this.voidListener != null) {
                // The listener is called when the flag is not set; when it is set, registerForPush
                // runs and the listener is not called.
                this.voidListener.onCompletion();
            }
        } else {
            this.registerForPush();
        }
    }

    public void setVoidListener(VoidListener voidListener) {
        this.voidListener = voidListener;
    }

    //endregion
}
