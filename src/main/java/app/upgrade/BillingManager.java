/*
 * Connects to Google Play Billing on demand, queries the three in-app products and the owned
 * purchases, launches purchase flows, checks purchase signatures and tracks which products are
 * owned. Each public request is wrapped in a Runnable and passed to runWhenConnected. That method
 * runs it at once if the connected flag is set, or hands it to a ConnectionListener that runs it
 * after setup succeeds. Store updates and query results both pass through onPurchasesUpdated,
 * which keeps only purchases whose signature matches the assembled key. It then acknowledges
 * completed purchases, records their ownership in the entitlements map and reports the two derived
 * flags to the StatusListener. ConnectionListener sets the connected, responseCode, retryCount and
 * retryDelay fields during setup.
 */
package app.upgrade;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    // Delay in ms before the first reconnect attempt; doubled after every retry.
    private final int initialRetryDelay = 200;
    /**
     * Current backoff delay in ms. ConnectionListener doubles it after each SERVICE_DISCONNECTED
     * failure and resets it to 200 on success, so three retries wait 200, 400 and 800 ms.
     */
    int retryDelay = initialRetryDelay;
    /**
     * Reconnect attempts since the last successful setup; reported once and reset to 0 when a
     * connection succeeds.
     */
    int retryCount;

    /**
     * May be null; every call into it, here and in ConnectionListener, is guarded by a null check.
     */
    final BillingManager.StatusListener listener;
    /**
     * Signature-checked purchases gathered by onPurchasesUpdated. Entries build up across updates
     * and are cleared only by queryPurchases() before it feeds in a fresh list.
     */
    private final List<Purchase> purchases;
    /**
     * Ownership by product id. The constructor seeds the three known ids with false so the
     * ownership getters always find a value to unbox; onPurchasesUpdated overwrites them.
     */
    private final Map<String, Boolean> entitlements;
    private BillingClient billingClient;

    /**
     * Set by ConnectionListener: true after setup returns OK, false on a failed setup or a service
     * disconnect. runWhenConnected reads it to decide whether to connect first.
     */
    boolean connected;
    /**
     * Last setup response code; -1 until the first setup callback arrives.
     */
    int responseCode = -1;

    public interface StatusListener {
        void onConnectionChanged(boolean connected);
        void onPurchasesUpdated(boolean hasPro, boolean hasThemes);
    }

    public BillingManager(Context context, StatusListener listener) {
        this.listener = listener;
        // Registers this object as the purchases-updated listener, so results of launched flows
        // arrive in onPurchasesUpdated. No connection starts here; the first request triggers it.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases().build();
        purchases = new ArrayList<>();
        entitlements = new HashMap<>();
        entitlements.put("com.synotia.pro_version", false);
        entitlements.put("com.synotia.tempolite.pro_themepack1", false);
        entitlements.put("com.synotia.tempolite.themepack1", false);
    }

    /**
     * Pro comes from either the standalone product or the combined one, so owning only
     * pro_themepack1 makes both this method and isThemesOwned return true.
     */
    public boolean isProVersionOwned() {
        return entitlements.get("com.synotia.pro_version") ||
                entitlements.get("com.synotia.tempolite.pro_themepack1");
    }

    public boolean isThemesOwned() {
        return entitlements.get("com.synotia.tempolite.themepack1") ||
                entitlements.get("com.synotia.tempolite.pro_themepack1");
    }

    /**
     * The result of the flow arrives later in onPurchasesUpdated, not through a return value.
     */
    public void launchPurchase(final Activity activity, final ProductDetails skuDetails) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                launchPurchaseFlow(skuDetails, activity);
            }
        });
    }

    /**
     * Refreshes owned in-app purchases. On an OK result the stored list is cleared first, so the
     * check in onPurchasesUpdated starts from only what the store returns now. On any other code
     * nothing changes and the listener is not called.
     */
    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType("inapp")
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                int responseCode = result.getResponseCode();

                                if (responseCode != BillingClient.BillingResponseCode.OK) {
                                    return;
                                }
                                purchases.clear();

                                BillingManager.this.onPurchasesUpdated(result, list);
                            }
                        });
            }
        });
    }

    /**
     * Owned in-app purchases go straight to the caller's listener, not through this class.
     */
    public void queryPurchases(final PurchasesResponseListener purchasesListener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType("inapp")
                                .build(),
                        purchasesListener);
            }
        });
    }

    /**
     * Takes one purchase the caller holds through the same checks as an update from the store.
     */
    public void handlePurchase(Activity activity, Purchase purchase) {
        // Wraps the single purchase in an OK result so it passes the response-code check in
        // onPurchasesUpdated.
        onPurchasesUpdated(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK)
                        .build(),
                Collections.singletonList(purchase));
    }

    /**
     * Requests details for the three known in-app products; the caller's listener receives them
     * once a connection exists.
     */
    public void querySkuDetails(ProductDetailsResponseListener skuDetailsListener) {
        querySkuDetailsWhenReady(
                Arrays.asList(new QueryProductDetailsParams.Product[]{
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.synotia.pro_version")
                                .setProductType("inapp")
                                .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.synotia.tempolite.themepack1")
                                .setProductType("inapp")
                                .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.synotia.tempolite.pro_themepack1")
                                .setProductType("inapp")
                                .build()}),
                skuDetailsListener);
    }

    private void querySkuDetailsWhenReady(final List<QueryProductDetailsParams.Product> skuList,
                                          final ProductDetailsResponseListener skuDetailsListener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                querySkuDetailsAsync(skuList, skuDetailsListener);
            }
        });
    }

    private void querySkuDetailsAsync(List<QueryProductDetailsParams.Product> skuList,
                                      ProductDetailsResponseListener skuDetailsListener) {
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build();
        billingClient.queryProductDetailsAsync(params, skuDetailsListener);
    }


    /**
     * When not connected, the new ConnectionListener keeps the runnable and runs it only if setup
     * succeeds, possibly after retries. A setup that fails with a code other than
     * SERVICE_DISCONNECTED drops it.
     */
    private void runWhenConnected(final Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    /**
     * Builds a single-product flow from the given details and opens the store's purchase screen
     * over the activity.
     */
    private void launchPurchaseFlow(final ProductDetails skuDetails,
                                    final Activity activity) {
        List<BillingFlowParams.ProductDetailsParams> skuList =
                Arrays.asList(new BillingFlowParams.ProductDetailsParams[]{
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetails)
                                .build()});
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(skuList)
                .build();
        billingClient.launchBillingFlow(activity, params);
    }


    /**
     * Handles store updates after a purchase flow and the query paths above. Purchases are first
     * filtered by signature into the stored list. Each stored purchase is then acknowledged and
     * its first product id is recorded as owned only if its state is PURCHASED. Only after that is
     * the listener told the derived flags, on any OK result, even with an empty list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        for (Purchase purchase : list) {
            addVerifiedPurchase(purchase);
        }

        if (purchases.size() > 0) {
            if (isBusy()) {
                return;
            }
            for (Purchase purchase : purchases) {
                acknowledgePurchase(purchase);
                // owned only once the purchase has completed, not while it is pending
                entitlements.put(purchase.getProducts().get(0), purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
            }
        }
        if (listener != null) {
            boolean hasPro = isProVersionOwned();
            boolean hasThemes = isThemesOwned();
            listener.onPurchasesUpdated(hasPro, hasThemes);
        }
    }

    private boolean isBusy() {
        return false;
    }

    /**
     * A purchase that fails the signature check is dropped without notice, so it never reaches the
     * entitlements map.
     */
    private void addVerifiedPurchase(Purchase purchase) {
        if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }
        purchases.add(purchase);
    }

    /**
     * Joins five decoded strings into the Base64 public key and checks the signed purchase JSON
     * against it. An IOException from PurchaseVerifier, thrown for an unparsable key, counts as a
     * failed check.
     */
    private boolean verifyPurchaseSignature(String signedData, String signDataStr) {
        try {
            String part1 = decrypt("dHx7cn1fdHl3Xl5DWF9ccg5CCXRwY3BzdHZ5IiMyWSMuM3B3cVd/dnRmcHhaAHdiUnN1UXZ3S2BCUFtAUyMPVVIYUgg=", "952045575952045575961255576abcabcz");
            String part2 = decrypt("e2VTB3xDfHxEFgBkd1J6Gk4DDHkGC2JmfFxdVBUqClouOV0EWx9RAW8cYlZBenwBTX5tX3xhcHh2Ak0PfhIqOw0GCDN8Rn97cA==", "952045575952045575961255576abcabcz");
            String part3 = decrypt("S2RxfE5nfUdXb09ZZAdBUl4CbGwCaHFjRntkJwMUORU6PkhMUwh6fkMDRgkMVXF2QV51Ul1vWRltU2IEf04EBAgnLDJwTEJjc3xUfHw=", "952045575952045575961255576abcabcz");
            String part4 = decrypt("VXhZYmBbdFFid1dCYmRxfnV5Y3xiXkBQRkNaWVcELlMlKFJ4SlVaAAZZZHJ+Q11dfEFhZl5DaV5HZl9NBSoNWjVUJBxpVwRodVNfXEcIRwQb", "952045575952045575961255576abcabcz");
            String part5 = decrypt("TXFnfFlkRnBzfhoERGNEX1p6QXNYBHACWlBYJloKVFsIAFsFf0VzbUVnXwoMXQVxB1R7XHEDYlRfd31SThJNN1MLFAsJZGJxcAx4cwdIAXYIU0AeUxpof3VzZHR3", "952045575952045575961255576abcabcz");

            return PurchaseVerifier.verifyPurchase(part1 + part2 + part3 + part4 + part5, signedData, signDataStr);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Base64-decodes the input, XORs it with the repeating bytes of the second argument and turns
     * the result back into a string in the platform default charset.
     */
    public String decrypt(String str, String pwd) {
        byte[] data0 = base64Decode(str);
        byte[] pwdBytes = pwd.getBytes();
        byte[] data = xorBytes(data0, pwdBytes);
        return new String(data);
    }

    /**
     * The output has a's length and b repeats through i % b.length, so with a 4-byte b the byte at
     * index 4 is combined with b[0] again. An empty b throws ArithmeticException from the modulo.
     */
    private byte[] xorBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = (byte) (a[i] ^ b[i % b.length]);
        return result;
    }
    /**
     * Flag 0 is Base64.DEFAULT. Malformed input becomes an unchecked RuntimeException, which
     * verifyPurchaseSignature does not catch.
     */
    private byte[] base64Decode(String arg) {
        try {
            return Base64.decode(arg, 0);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only completed purchases that are not yet acknowledged are sent; pending ones wait for a
     * later update.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        // Acknowledge the purchase if it hasn't already been acknowledged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
            !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(ackPurchase,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            billingResult.getResponseCode();
                        }
                    });
        }
    }

    /**
     * Ends the connection only when the client is ready, then drops the reference.
     */
    public void endConnection() {
        BillingClient client = billingClient;
        if (client != null && client.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Each call creates a fresh ConnectionListener holding the pending runnable; RetryTask calls
     * this again with the same runnable when it retries.
     */
    final void startConnection(Runnable runnable) {
        billingClient.startConnection(
                new ConnectionListener(this, runnable));
    }
}
