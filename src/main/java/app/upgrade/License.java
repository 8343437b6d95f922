package app.upgrade;

/**
 * The app's licence: the full version follows the pro purchase the BillingManager holds as owned.
 */
public class License {

    private final BillingManager billingManager;

    public License(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public boolean isFullVersion() {
        return billingManager != null && billingManager.isProVersionOwned();
    }
}
