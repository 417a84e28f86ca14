/*
 * Stored consent flag and consent timestamp, read as a plain boolean or as optional values.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Optional;

public interface ConsentStore {
    boolean hasConsent();
    void setConsent(boolean consent);
    void setConsentTime(long time);
    Optional<Boolean> observeConsent();
    Optional<Long> observeConsentTime();
}
