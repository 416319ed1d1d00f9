/*
 * Reports SendEmailTask's outcome: sent, or any failure without details.
 */
package com.dramevia.gps.callbacks;

public interface OnEmailSent {
    void emailSentSuccessfully();
    void error();
}
