package com.talrelor.iphonexgestures.billing;

/**
 * Provides the {@link BillingManager}
 */

public interface BillingProvider {

    /**
     * Returns the BillingManager that callers holding this provider should use.
     */
    BillingManager getBillingManager();
}
