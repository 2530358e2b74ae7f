/*
 * Checks that DivTypefaces.getRegularTypeface returns the very typeface its provider lambda
 * supplies; Robolectric provides the Android Typeface class.
 */
package app.typeface;

import static org.junit.Assert.assertSame;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DivTypefacesTest {

    @Test
    @SuppressWarnings("deprecation")
    public void returnsWhatTheProviderGives() {
        assertSame(Typeface.MONOSPACE, DivTypefaces.getRegularTypeface(() -> Typeface.MONOSPACE));
    }
}
