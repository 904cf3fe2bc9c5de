package com.pelratra.studio.gifmaker.billing.iab;

/**
 * Outcome of an in-app billing operation: the billing service's response code (0 is success) or
 * one of IabHelper's own negative codes, with a message for people.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        String description = IabHelper.getResponseDesc(response);
        if (message == null || message.trim().length() == 0) {
            this.message = description;
        } else {
            this.message = message + " (response: " + description + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
