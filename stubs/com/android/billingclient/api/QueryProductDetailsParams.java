// Stand-in for Google Play Billing's QueryProductDetailsParams: keeps the first product asked for.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final String productId;

    private QueryProductDetailsParams(String productId) {
        this.productId = productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productId;

        public Builder setProductList(List<Product> productList) {
            productId = productList.get(0).productId;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(productId);
        }
    }

    public static class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            /**
             * The type is ignored here; the real builder keeps it for the query.
             */
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product(productId);
            }
        }
    }
}
