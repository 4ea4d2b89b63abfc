package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * STAND-IN for the Facebook SDK's LoginManager (a sign-in service that is not served here): a login
 * grants the permissions asked for at once, under a new token each time; logOut clears the token.
 */
public class LoginManager {

    private static LoginManager instance;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("stand-in-" + UUID.randomUUID(),
                new HashSet<String>(permissions), new HashSet<String>()));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
