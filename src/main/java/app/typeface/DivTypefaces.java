/*
 * Forwards a regular-typeface request to the given DivTypefaceProvider and returns its result,
 * which may be null.
 */
package app.typeface;

import android.graphics.Typeface;

import androidx.annotation.Nullable;

import com.yandex.div.core.font.DivTypefaceProvider;

public final class DivTypefaces {

    @Nullable
    @Deprecated
    public static Typeface getRegularTypeface(final DivTypefaceProvider provider) {
        return provider.getRegular();
    }
}
