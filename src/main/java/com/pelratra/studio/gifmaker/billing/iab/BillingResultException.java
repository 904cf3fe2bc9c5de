/*
 * Checked exception wrapping an IabResult, whose message becomes the exception message; getResult
 * returns the result so the response code can be read.
 */
package com.pelratra.studio.gifmaker.billing.iab;

/**
 * Exception that holds an IabResult.
 */
public class BillingResultException extends Exception {

    IabResult result;

    /**
     * Builds the IabResult from a response code and message, then chains to the two-argument
     * constructor.
     */
    public BillingResultException(int response, String message) {
        this(new IabResult(response, message));
    }

    public BillingResultException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public BillingResultException(IabResult r) {
        this(r, null);
    }

    public BillingResultException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabResult getResult() {
        return result;
    }
}
