/*
 * Answers the result of a redeem-code entry with an alert dialog on the given BillingActivity. It
 * shows success when the text matches the CORRECT_CODE resource and failure otherwise. The check
 * is only a string comparison; this class changes no purchase or premium state.
 */
package com.dradera.ryt3mus;

import androidx.appcompat.app.AlertDialog;

// Callback for the redeem code process.
class RedeemCodeListener implements ResultListener {
    final BillingActivity activity;

    // Constructor to hold a reference to the calling activity.
    RedeemCodeListener(BillingActivity activity) {
        this.activity = activity;
    }

    // Shows whether the entered redeem code was accepted.
    @Override
    public void onResult(Object result, boolean v) {
        // Results that are not strings produce no dialog at all. Both sides are trimmed and
        // compared ignoring case, so input " Abc " matches a stored value "abc".
        if (result instanceof String
                ) {
            // Check if the entered code matches a specific "correct" code.
            if (((String) result).trim().equalsIgnoreCase(StringResources.get(activity, R.string.CORRECT_CODE).trim())) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(StringResources.get(activity, R.string.redeem_code_success));
                b.setMessage(StringResources.get(activity, R.string.redeemcode_success_msg));
                // A null listener means the button only dismisses the dialog.
                b.setPositiveButton(StringResources.get(activity, R.string.OK), null);
                b.create().show();
            } else {
                // Show a failure alert if the code is incorrect.
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(StringResources.get(activity, R.string.invalid_code));
                b.setMessage(StringResources.get(activity, R.string.error_msg_invalid_code));
                b.setPositiveButton(StringResources.get(activity, R.string.OK), null);
                b.create().show();
            }
        }
    }

    @Override
    public void onCancel() {

    }
}
