// Stand-in for the billing library, which is not served here: just the members MainActivity calls.
// It answers unpaid: no purchases are owned and a purchase flow ends as BILLING_UNAVAILABLE.
package com.android.billingclient.api;

public class BillingFlowParams {

    private final String sku;
    private final String type;

    private BillingFlowParams(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static class Builder {
        private String sku;
        private String type;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type);
        }
    }
}
