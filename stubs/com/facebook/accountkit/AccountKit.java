// Stand-in for Account Kit's AccountKit (com.facebook.accountkit). Nobody is signed in at start;
// only a test's own setCurrentAccessToken sets a token.
package com.facebook.accountkit;

public class AccountKit {
    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Test hook. Null signs out. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public static void logOut() {
        current = null;
    }
}
