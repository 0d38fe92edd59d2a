// Stand-in for Account Kit's sign-in screen (com.facebook.accountkit.ui.AccountKitActivity). It
// never signs anyone in: it answers with a cancelled result at once.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    /** Intent extra holding the AccountKitConfiguration. */
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "account_kit_activity_configuration";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ignores the configuration extra, which Account Kit's screen reads to choose phone or
        // email sign-in.
        Intent result = new Intent();
        result.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(null, null));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
