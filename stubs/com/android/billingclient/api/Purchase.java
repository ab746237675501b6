package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Play Billing stand-in (see BillingClient): an owned product. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        // A fixed token built from the product id; Play's tokens are opaque.
        return "token-" + productId;
    }

    public boolean isAcknowledged() {
        return BillingClient.acknowledged.contains(getPurchaseToken());
    }
}
