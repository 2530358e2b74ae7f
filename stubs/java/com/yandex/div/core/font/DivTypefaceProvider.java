// Stand-in for the DivKit library written for this project: only the members this app calls.
package com.yandex.div.core.font;

public interface DivTypefaceProvider {
    android.graphics.Typeface getRegular();
}
