package com.facebook;

import java.util.Collections;
import java.util.Set;

/**
 * STAND-IN for the Facebook SDK's AccessToken (a sign-in service that is not served here): the
 * token the stand-in LoginManager issued last, with the permissions it granted.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;

    public AccessToken(String token, Set<String> permissions, Set<String> declinedPermissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(permissions);
        this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
