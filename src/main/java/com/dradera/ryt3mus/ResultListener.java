/*
 * Callback pair: onResult delivers a result with a boolean flag, onCancel reports cancellation.
 */
package com.dradera.ryt3mus;

interface ResultListener {
    void onResult(Object result, boolean v);

    void onCancel();
}
