/*
 * Checked exception for billing failures, with an optional message.
 */
package com.pelratra.studio.gifmaker.billing.iab;

public class BillingException extends Exception {
    public BillingException() {}

    public BillingException(String message) {
        super(message);
    }
}
