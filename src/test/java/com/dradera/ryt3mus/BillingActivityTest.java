/*
 * Drives the redeem-code dialog that BillingActivity shows as soon as it starts. The helper opens
 * a fresh activity, types a code into the prompt, clicks one button, lets the main looper run, and
 * returns whichever dialog is newest. The test then checks that dialog's title and message, or,
 * after cancel, that no new dialog appeared.
 */
package com.dradera.ryt3mus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private static AlertDialog enter(String code, int button) {
        Robolectric.buildActivity(BillingActivity.class).setup();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.redeem_input)).setText(code);
        ask.getButton(button).performClick();
        // Idling the main looper lets a dialog posted after the click be shown before the newest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anEnteredCodeIsRefusedAndCancelShowsNothing() {
        AlertDialog answer = enter("1234-ABCD", DialogInterface.BUTTON_POSITIVE);
        assertEquals("This code is not valid.", ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Invalid code", ((TextView) answer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancel opens nothing, so the newest dialog is still the prompt itself, now dismissed.
        AlertDialog ask = enter("1234", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertSame(ask, ShadowDialog.getLatestDialog());
    }
}
