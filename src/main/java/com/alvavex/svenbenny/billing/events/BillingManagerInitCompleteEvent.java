/*
 * Carries the init response code that BillingManager posts on the default EventBus.
 */
package com.alvavex.svenbenny.billing.events;

public class BillingManagerInitCompleteEvent {
    /**
     * Stays -1 unless set; RESPONSE_CODE_OK (0) means billing became initialized.
     */
    public int mResponscode = -1;
}
