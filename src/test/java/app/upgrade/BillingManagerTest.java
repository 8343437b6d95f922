/*
 * Checks the billing manager's purchase-status broadcast and its reconnect timing. A local
 * receiver, registered before each test and removed after it, keeps the latest
 * com.synotia.purchase intent in received. assertUnpaidBroadcast expects that intent to grant
 * neither pro nor themes and the license to stay unpaid. The reconnect test drives a
 * ConnectionListener directly against a fresh BillingManager and reads the manager's
 * package-visible counters.
 */
package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.synotia.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * Holds the latest purchase intent; it stays null if none arrived, and assertUnpaidBroadcast
     * then fails with a NullPointerException.
     */
    private Intent received;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    };

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).registerReceiver(receiver, new IntentFilter("com.synotia.purchase"));
    }

    @After
    public void stopListening() {
        // Unregistered after each test, so no receiver from an earlier test is left registered on
        // the app context.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver);
    }

    private void assertUnpaidBroadcast() {
        // Local broadcasts are delivered through the main looper, so they arrive only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means a missing extra fails as well, so the broadcast must carry
        // each flag explicitly as false.
        assertFalse(received.getBooleanExtra("upgrade_pro", true));
        assertFalse(received.getBooleanExtra("upgrade_themes", true));
        assertFalse(MyApplication.getInstance().getLicense().isFullVersion());
    }

    @Test
    public void queriedPurchasesSendTheUnpaidStatus() {
        MyApplication.getInstance().getBillingManager().queryPurchases();
        assertUnpaidBroadcast();
    }

    @Test
    public void purchaseWithoutValidSignatureGrantsNothing() throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"com.synotia.pro_version\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "c2lnbmF0dXJl");
        // The order has purchase state 0 and a token, yet after the signature check everything
        // must stay unpaid and pro must not count as owned.
        MyApplication.getInstance().getBillingManager().handlePurchase(null, purchase);
        assertUnpaidBroadcast();
        assertFalse(MyApplication.getInstance().getBillingManager().isProVersionOwned());
    }

    @Test
    public void reconnectsWithGrowingDelayAfterDisconnect() throws Exception {
        BillingManager manager = new BillingManager(MyApplication.getAppContext(), null);
        int[] runs = {0};
        ConnectionListener listener = new ConnectionListener(manager, () -> runs[0]++);
        listener.onBillingServiceDisconnected();
        // A response code of -1 is not the OK code 0, so this counts as a failed setup: one retry
        // is counted and the delay becomes 400.
        listener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(-1).build());
        assertEquals(1, manager.retryCount);
        assertEquals(400, manager.retryDelay);
        // Polls up to 100 times 20 ms, 2 s in all, for the retry to run; sleeping lets real time
        // pass for the delay, while idle runs any work posted to the main looper in the meantime.
        for (int i = 0; i < 100 && runs[0] == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, runs[0]);
        assertTrue(manager.connected);
        // Once connected after the retry, the delay reads 200, half the 400 it reached after the
        // failure.
        assertEquals(200, manager.retryDelay);
    }
}
