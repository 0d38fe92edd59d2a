// Stand-in for Facebook Login's sign-in screen (com.facebook.FacebookActivity). It never signs
// anyone in: it answers as cancelled at once. A test delivers a login as RESULT_OK with a token
// under EXTRA_TOKEN.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    /** String extra of a successful result: the access token. */
    public static final String EXTRA_TOKEN = "facebook_access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty intent, since the caller's onActivityResult takes a non-null Intent.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
