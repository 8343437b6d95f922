/*
 * Receives the outcome of a billing connection attempt, writes it into the manager's shared fields
 * and, once setup succeeds, runs the request that was waiting for the connection. A
 * SERVICE_DISCONNECTED result schedules a RetryTask on a daemon Timer and doubles the delay each
 * time. Any other failure notifies the listener and reports to Crashlytics without retrying.
 */
package app.upgrade;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;

class ConnectionListener implements BillingClientStateListener {

    final Runnable runnable;
    final BillingManager manager;

    ConnectionListener(BillingManager manager, Runnable runnable) {
        this.manager = manager;
        this.runnable = runnable;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        manager.responseCode = billingResult.getResponseCode();
        manager.connected = manager.responseCode == BillingClient.BillingResponseCode.OK;
        if (manager.connected) {
            if (manager.listener != null) {
                manager.listener.onConnectionChanged(true);
            }
            if (runnable != null) {
                runnable.run();
            }
            // retryDelay has already been doubled past the last wait: after three retries at 200,
            // 400 and 800 ms it reports period = 1600.
            if (manager.retryCount > 0) {
                Exception e = new Exception("BillingManager : retry attempts = " + manager.retryCount + " period = " + manager.retryDelay);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            manager.retryCount = 0;
            manager.retryDelay = 200;
        } else {
            if (manager.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                // Service disconnected: retry later, doubling the delay each time.
                manager.retryCount++;
                // A daemon timer, so a pending retry does not keep the process alive; RetryTask
                // reuses this listener's runnable.
                new Timer(true).schedule(new RetryTask(this), manager.retryDelay);
                manager.retryDelay = manager.retryDelay * 2;
            } else {
                // Any other error is reported without retrying.
                if (manager.listener != null) {
                    manager.listener.onConnectionChanged(false);
                }
                Exception e = new Exception("BillingManager: start connection, code = " + manager.responseCode + " " + billingResult.getDebugMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only the flag changes; the next request through runWhenConnected starts a new
        // connection.
        manager.connected = false;
    }
}
