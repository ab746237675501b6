package com.android.billingclient.api;

/** Play Billing stand-in (see BillingClient): a product that the store offers. */
public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
