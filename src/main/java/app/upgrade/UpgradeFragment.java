/*
 * Dialog that shows the upgrade offer: a paged feature tour, a theme preview that fades in over
 * the purchase panel, and buttons that buy the pro product or the pro-and-themes product. On start
 * it registers for local purchase broadcasts and asks the shared BillingManager for product
 * details. Those details are stored by id, and their prices are written into the button labels. A
 * purchase click looks up the stored details by id and starts the flow, and a broadcast reporting
 * pro ownership closes the dialog. Each billing step is skipped when the application has no
 * BillingManager.
 */
package app.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.synotia.MyApplication;
import com.synotia.settings.ThemePreviewAdapter;
import com.synotia.tempolite.R;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeFragment extends DialogFragment {

    private View purchaseLayout;
    private View previewLayout;
    private Button upgradeAndThemesButton;
    private Button upgradeButton;
    /**
     * Filled by the details callback and keyed by product id; a product has details here only
     * after that callback has stored them.
     */
    private Map<String, ProductDetails> skuDetailsMap = new HashMap<>();

    public UpgradeFragment() {
        // Required empty public constructor
    }

    public static UpgradeFragment newInstance() {
        UpgradeFragment fragment = new UpgradeFragment();
        return fragment;
    }

    /**
     * Buys the combined product, which makes both the pro and the themes flags true once owned.
     */
    private void onUpgradeAndThemesClicked(View view) {
        purchaseSku("com.synotia.tempolite.pro_themepack1");
    }

    private void onPreviewClicked(View view) {
        showPreview(true);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onClosePreviewClicked(View view) {
        showPreview(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window takes the screen's width; its content alone would make it as narrow as the page dots.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        BillingManager manager = MyApplication.getInstance().getBillingManager();
        if (manager != null) {
            IntentFilter filter = new IntentFilter("com.synotia.purchase");
            // The receiver is registered only when a BillingManager exists. onStop applies the same
            // check, so unregistering matches registering.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(purchaseReceiver, filter);
            // Queried on every start, so the prices are requested again each time the dialog
            // becomes visible.
            loadSkuDetails();
        }
    }

    @Override
    public void onStop() {
        BillingManager manager = MyApplication.getInstance().getBillingManager();
        if (manager != null) {
            // Must mirror the registration condition in onStart. Unregistering a receiver that was
            // never registered would throw.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(purchaseReceiver);
        }
        super.onStop();
    }

    private void loadSkuDetails() {
        BillingManager manager = MyApplication.getInstance().getBillingManager();
        if (manager != null) {
            manager.querySkuDetails(new ProductDetailsResponseListener() {

                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    if (skuDetailsList.size() > 0) {
                        for (ProductDetails skuDetails : skuDetailsList) {
                            String sku = skuDetails.getProductId();
                            // Every returned product is stored, including the theme pack on its
                            // own, though only two of them get a button label.
                            skuDetailsMap.put(sku, skuDetails);

                            switch (skuDetails.getProductId()) {
                                case "com.synotia.pro_version":
                                    String price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    String currency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                    // The label is the resource text, a space, then the formatted
                                    // price and the currency code with nothing between them, so a
                                    // formatted price of 2.99 and code EUR give "... 2.99EUR".
                                    final String upgradeLabel = getResources().getString(R.string.upgrade_to_pro) + " " + price + currency;
                                    getActivity().runOnUiThread(() -> setUpgradeText(upgradeLabel));
                                    break;

                                case "com.synotia.tempolite.pro_themepack1":
                                    String themesPrice = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    String themesCurrency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                    final String upgradeAndThemesLabel = getResources().getString(R.string.upgrade_and_themes) + " " + themesPrice + themesCurrency;
                                    getActivity().runOnUiThread(() -> setUpgradeAndThemesText(upgradeAndThemesLabel));
                                    break;
                            }
                        }
                    }
                }

                private void setUpgradeText(String label) {
                    upgradeButton.setText(label);
                }

                private void setUpgradeAndThemesText(String label) {
                    upgradeAndThemesButton.setText(label);
                }
            });
        }
    }

    private void launchPurchase(String sku) {
        BillingManager manager = MyApplication.getInstance().getBillingManager();
        if (manager != null) {
            // The current activity hosts the store screen. The result comes back through
            // BillingManager and the purchase broadcast, not through this call.
            manager.launchPurchase(requireActivity(), skuDetailsMap.get(sku));
        }
    }

    /**
     * Fades between the preview and purchase panels over 400 ms; after the call exactly one of
     * them is visible.
     */
    private void showPreview(boolean enable) {

        Transition transition = new Fade();
        transition.setDuration(400);
        transition.addTarget(R.id.preview_layout);
        transition.addTarget(R.id.purchase_layout);

        ViewGroup vg = (ViewGroup)previewLayout.getParent();
        // Must come before the visibility changes so the transition captures both states.
        TransitionManager.beginDelayedTransition(vg, transition);

        previewLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        purchaseLayout.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void purchaseSku(String sku) {
        launchPurchase(sku);
    }

    // region UI

    private void onUpgradeClicked(View view) {
        purchaseSku("com.synotia.pro_version");
    }

    /**
     * The dialog closes only when the broadcast's upgrade_pro extra is true.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean upgradePro = intent.getBooleanExtra("upgrade_pro", false);
            boolean upgradeThemes = intent.getBooleanExtra("upgrade_themes", false);
            if (upgradePro) {
                dismiss();
            }
        }
    };
    // endregion

    // region View

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

        upgradeButton = (Button)view.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(v -> onUpgradeClicked(v));

        upgradeAndThemesButton = (Button)view.findViewById(R.id.upgrade_and_themes_button);
        upgradeAndThemesButton.setOnClickListener(v -> onUpgradeAndThemesClicked(v));

        Button previewButton = (Button)view.findViewById(R.id.upgrade_preview_button);
        previewButton.setOnClickListener(v -> onPreviewClicked(v));

        ViewPager viewPager = (ViewPager)view.findViewById(R.id.upgrade_viewpager);
        // The adapter picks its set of pages from the current orientation when it is built.
        UpgradePagerAdapter adapter = new UpgradePagerAdapter(view.getContext());
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = view.findViewById(R.id.page_indicator_layout);
        // The second argument makes the tab dots follow the adapter if its data changes.
        tabLayout.setupWithViewPager(viewPager, true);

        ThemePreviewAdapter themePreviewAdapter = new ThemePreviewAdapter(view.getContext());
        ViewPager themesViewPager = view.findViewById(R.id.themes_preview_viewpager);
        themesViewPager.setAdapter(themePreviewAdapter);

        Button cancelButton = view.findViewById((R.id.cancel_button));
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        purchaseLayout = view.findViewById(R.id.purchase_layout);
        // The dialog opens on the purchase panel with the preview hidden; showPreview switches
        // between them.
        purchaseLayout.setVisibility(View.VISIBLE);

        previewLayout = view.findViewById(R.id.preview_layout);
        previewLayout.setVisibility(View.GONE);

        Button previewCloseButton = view.findViewById((R.id.close_preview_button));
        previewCloseButton.setOnClickListener(v -> onClosePreviewClicked(v));

        return view;
    }
    // endregion View

}
