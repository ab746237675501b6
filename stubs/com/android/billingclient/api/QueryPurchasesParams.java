package com.android.billingclient.api;

/** Play Billing stand-in (see BillingClient): the stand-in sells in-app products only. */
public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            // Type ignored, unlike Play Billing.
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
