// Stand-in for Account Kit's LoginType (com.facebook.accountkit.ui).
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE,
    EMAIL
}
