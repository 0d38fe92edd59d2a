// Stand-in for Facebook Login's AccessToken (com.facebook). Nobody is signed in at start; only a
// successful login delivered by a test (or a test's own setCurrentAccessToken) sets one.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    /**
     * Token only; Facebook's constructor also needs app and user ids.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Test hook; also called on a successful login. Null signs out. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
