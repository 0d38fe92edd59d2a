// Stand-in for Facebook Login's CallbackManager (com.facebook): hands the answer of the stand-in
// sign-in screen (FacebookActivity) to the callback registered through LoginButton.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginResult;

public class CallbackManager {
    /** Request code LoginButton starts FacebookActivity with. */
    public static final int LOGIN_REQUEST_CODE = 0xFB00;

    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by LoginButton.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Returns false for request codes that are not the login's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
        // Anything but RESULT_OK with a non-empty token goes to onCancel; onError is never called,
        // whereas Facebook's login reports failures through onError.
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            if (callback != null) {
                callback.onSuccess(new LoginResult(accessToken));
            }
        } else if (callback != null) {
            callback.onCancel();
        }
        return true;
    }
}
