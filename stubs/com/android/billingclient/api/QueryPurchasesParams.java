// Stand-in for Google Play Billing: which product type's purchases to look up.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    private final String mProductType;

    private QueryPurchasesParams(String productType) {
        mProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return mProductType;
    }

    public static final class Builder {

        private String mProductType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            mProductType = productType;
            return this;
        }

        /**
         * A null product type is accepted here; Play Billing's build throws when none is set.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(mProductType);
        }
    }
}
