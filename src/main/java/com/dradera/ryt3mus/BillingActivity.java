/*
 * Shows a single text-entry dialog and reports its outcome to a RedeemCodeListener built for this
 * activity. OK passes the typed text with true, and Cancel calls onCancel.
 */
package com.dradera.ryt3mus;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for a redeem code and hands it to RedeemCodeListener.
 */
public class BillingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultListener listener = new RedeemCodeListener(this);
        EditText input = new EditText(this);
        input.setId(R.id.redeem_input);
        input.setSingleLine();
        // The dialog is built again each time onCreate runs, including after a configuration
        // change. Leaving it with back or a tap outside calls neither listener method.
        new AlertDialog.Builder(this)
                .setTitle(R.string.redeem_code)
                .setView(input)
                .setPositiveButton(R.string.OK, (d, w) -> listener.onResult(input.getText().toString(), true))
                .setNegativeButton(R.string.cancel, (d, w) -> listener.onCancel())
                .show();
    }
}
