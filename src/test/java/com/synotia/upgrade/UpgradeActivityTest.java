/*
 * Tests UpgradeActivity: the upgrade button label, a preview dialog holding twelve theme pages,
 * and a local purchase broadcast with upgrade_pro that finishes the activity.
 */
package com.synotia.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Test
    public void showsPricesAndPreviewsAndFinishesOnProPurchase() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The label is the upgrade string plus one trailing space, with nothing after it here.
        assertEquals(activity.getString(R.string.upgrade) + " ", ((Button) activity.findViewById(R.id.upgradeButton)).getText().toString());
        activity.findViewById(R.id.previewButton).performClick();
        // getLatestAlertDialog returns the dialog that the preview click just showed.
        ViewPager previews = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.themes_preview_viewpager);
        assertEquals(12, previews.getAdapter().getCount());
        // LocalBroadcastManager delivers through a main-looper handler, so the idle that follows
        // is needed before finishing can be seen.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.synotia.purchase").putExtra("upgrade_pro", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
