// Stand-in for Account Kit's SkinManager (com.facebook.accountkit.ui). It only themes the vendor's
// sign-in screen, which the stand-in does not draw, so it keeps nothing.
package com.facebook.accountkit.ui;

public class SkinManager {
    public enum Skin {
        CONTEMPORARY
    }

    public enum Tint {
        BLACK,
        WHITE
    }

    public SkinManager(Skin skin, int primaryColor, int backgroundImage, Tint tint, double tintIntensity) {
    }
}
