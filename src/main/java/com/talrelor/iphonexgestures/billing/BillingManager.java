package com.talrelor.iphonexgestures.billing;

/**
 * The type that {@link BillingProvider} hands out; nothing calls a member of it.
 */
public class BillingManager {
}
