/*
 * Sells the in-app upgrades. Two buttons start a purchase for fixed product ids, an asynchronous
 * product query puts prices on their labels, and a local broadcast reports completed purchases.
 * onStart registers the receiver and starts the query, while onStop unregisters it. Both do this
 * only when the application supplies a billing manager, which keeps registration and
 * unregistration paired. Query results are cached in productDetailsMap by product id, and
 * purchaseProduct later looks them up there.
 */
package com.synotia.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.upgrade.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.synotia.MyApplication;
import com.synotia.settings.ThemePreviewAdapter;
import com.synotia.tempolite.R;

import java.util.HashMap;
import java.util.Map;

import theme.AccentPatterns;

public class UpgradeActivity extends Activity {

    /**
     * Listens for the local "com.synotia.purchase" broadcast while the activity is started.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean proUpgrade = intent.getBooleanExtra("upgrade_pro", false);

            // Only the upgrade_pro extra closes the screen. isFinishing stops a repeated broadcast
            // from acting on an activity that is already closing. The Answers call runs before finish.
            if (proUpgrade && !isFinishing()) {
                Answers.getInstance().logPurchase(new PurchaseEvent());
                finish();
            }
        }
    };

    private Button upgradeButton;
    private Button upgradeAndThemesButton;
    private Button previewButton;

    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    private void purchaseProduct(String productId) {
        BillingManager billingManager = ((MyApplication)getApplication()).getBillingManager();
        // The details come only from the last query. If no query result has arrived for this id,
        // get returns null and that null is what launchPurchase receives.
        if (billingManager != null) billingManager.launchPurchase(this, productDetailsMap.get(productId));
    }

    private void queryProducts() {
        BillingManager billingManager = ((MyApplication)getApplication()).getBillingManager();
        if (billingManager != null) billingManager.querySkuDetails((result, skuDetailsList) -> {
            // Skips the whole batch unless getResponseCode() returns OK and the list has at least one entry.
            // Buttons then keep their layout text.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                for(ProductDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.getProductId();

                    // Every returned entry is cached under getProductId(), including ids the switch below
                    // does not handle, so purchaseProduct can find them later.
                    productDetailsMap.put(sku, skuDetails);

                    switch (skuDetails.getProductId()) {
                        case "com.synotia.pro_version":
                            String price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            String currency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            // The label is the resource text, a space, then the price and its currency joined
                            // directly with no separator.
                            String upgradeText = getResources().getString(R.string.upgrade) + " " + price + currency;
                            upgradeButton.setText(upgradeText);
                            break;
                        case "com.synotia.tempolite.pro_themepack1":
                            price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            currency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            upgradeText = getResources().getString(R.string.upgrade_and_themes) + " " + price + currency;
                            upgradeAndThemesButton.setText(upgradeText);
                            break;
                    }
                }
            }
        });
    }

    private void showThemePreview() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.theme_pack_preview_dialog, null);
        ViewPager themePreviewPager = (ViewPager)dialogView.findViewById(R.id.themes_preview_viewpager);
        themePreviewPager.setAdapter(new ThemePreviewAdapter(this));
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        dialogBuilder.show();
    }

    private void startPurchase(String productId) {
        purchaseProduct(productId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with the chosen
        // theme's attributes.
        setTheme(AccentPatterns.getThemeResId());
        setContentView(R.layout.upgrade);

        TextView featuresTV = (TextView)findViewById(R.id.featuresText);
        featuresTV.setMovementMethod(new ScrollingMovementMethod());

        upgradeButton = (Button)findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(v -> {
            startPurchase("com.synotia.pro_version");
        });

        upgradeAndThemesButton = (Button)findViewById(R.id.upgradeAndThemesButton);
        upgradeAndThemesButton.setOnClickListener(v ->
            startPurchase("com.synotia.tempolite.pro_themepack1")
        );

        previewButton = (Button)findViewById(R.id.previewButton);
        previewButton.setOnClickListener(v -> showThemePreview());
    }

    @Override
    protected void onStart() {
        super.onStart();
        BillingManager billingManager = ((MyApplication)getApplication()).getBillingManager();
        if (billingManager != null) {
            // Registration and the product query happen on every start, so prices are fetched
            // again each time the screen returns to the foreground.
            IntentFilter filter = new IntentFilter("com.synotia.purchase");
            LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver, filter);

            queryProducts();
        }
    }

    @Override
    protected void onStop() {
        BillingManager billingManager = ((MyApplication)getApplication()).getBillingManager();
        if (billingManager != null) {
            // Uses the same billing manager check as onStart, so the receiver is only unregistered
            // when it was registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
        }
        super.onStop();
    }
}
