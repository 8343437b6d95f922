// Stand-in for Google Play Billing's ProductDetails: a queried product, with no price this stand-in can know.
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final OneTimePurchaseOfferDetails offerDetails = new OneTimePurchaseOfferDetails();

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return "";
        }

        public String getPriceCurrencyCode() {
            return "";
        }
    }
}
