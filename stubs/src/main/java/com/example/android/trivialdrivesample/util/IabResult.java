/*
 * Stand-in for the trivialdrive billing helper's result (not served by any registry): a billing response code
 * and its message, as li.yapp.sdk.model.YLIabHelper reads them.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message == null || message.trim().isEmpty() ? "response " + response : message + " (response " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
