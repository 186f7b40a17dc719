/*
 * Checked exception that can carry a string resource id as its error code, which getErrorMessage
 * turns into a localized message.
 */
package com.norvovio.core;

import android.content.Context;

public class CoreException extends Exception {

    private int errorCode = -1;

    public CoreException() {
        super();
    }

    public CoreException(int errorResourceId) {
        this.errorCode = errorResourceId;
    }

    public CoreException(String detailMessage) {
        super(detailMessage);
    }

    public CoreException(Throwable throwable, int errorCode) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage(Context context) {
        // A code of -1, the default for the no-arg and message constructors, or any other
        // non-positive value falls back to error_unknown; the detail message is not used.
        int errorResId = errorCode > 0 ? errorCode : R.string.error_unknown;
        return context.getResources().getString(errorResId);
    }

}
