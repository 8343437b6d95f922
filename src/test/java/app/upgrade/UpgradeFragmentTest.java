/*
 * Opens UpgradeFragment as a dialog in a bare FragmentActivity and checks its pages, price
 * buttons, theme preview, closing and purchase flows. show sets the activity field, shows the
 * fragment under its tag and idles the main looper so the transaction commits. dialog and click
 * rely on that field and that tag, so show must run first in each test. No price is known in this
 * setting, so no purchase completes.
 */
package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.synotia.MyApplication;
import com.synotia.settings.ThemePreviewAdapter;
import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {

    private FragmentActivity activity;

    private View show() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A MaterialComponents theme is set because Material widgets such as TabLayout need one in
        // order to inflate.
        activity.setTheme(R.style.Theme_MaterialComponents_Light_DarkActionBar);
        UpgradeFragment.newInstance().show(activity.getSupportFragmentManager(), "upgrade_fragment_dialog");
        // show commits its transaction asynchronously; idling runs the commit, so getView is not
        // null afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog().getView();
    }

    private UpgradeFragment dialog() {
        // Null once the fragment is dismissed, which cancelCloses and
        // closesOnlyOnProPurchaseBroadcast check for.
        return (UpgradeFragment) activity.getSupportFragmentManager().findFragmentByTag("upgrade_fragment_dialog");
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idled after each click so that posted work, such as a dismissal, has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithFeaturePagesDotsPreviewsAndPrices() {
        View view = show();
        assertTrue(dialog().getDialog().isShowing());
        // Six feature pages, matched by six indicator dots, one per page.
        assertEquals(6, ((ViewPager) view.findViewById(R.id.upgrade_viewpager)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.upgrade_title_1), ((TextView) view.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(6, ((TabLayout) view.findViewById(R.id.page_indicator_layout)).getTabCount());
        ViewPager themes = view.findViewById(R.id.themes_preview_viewpager);
        // The preview pager holds twelve theme previews.
        assertEquals(12, ((ThemePreviewAdapter) themes.getAdapter()).getCount());
        // no price can be known here: the label gets an empty one
        assertEquals(activity.getString(R.string.upgrade_to_pro) + " ", ((Button) view.findViewById(R.id.upgrade_button)).getText().toString());
        assertEquals(activity.getString(R.string.upgrade_and_themes) + " ", ((Button) view.findViewById(R.id.upgrade_and_themes_button)).getText().toString());
    }

    @Test
    public void purchaseFlowsBuyNothing() {
        View view = show();
        click(view, R.id.upgrade_button);
        click(view, R.id.upgrade_and_themes_button);
        // The BillingClient log holds a launchBillingFlow line with each product id, so each
        // purchase button is checked for asking for its own product.
        String log = ShadowLog.getLogsForTag("BillingClient").toString();
        assertTrue(log.contains("launchBillingFlow com.synotia.pro_version"));
        assertTrue(log.contains("launchBillingFlow com.synotia.tempolite.pro_themepack1"));
        // The dialog stays open and the license stays unpaid, since no purchase flow completes.
        assertTrue(dialog().getDialog().isShowing());
        assertFalse(MyApplication.getInstance().getLicense().isFullVersion());
    }

    @Test
    public void previewsThemesAndGoesBack() {
        View view = show();
        click(view, R.id.upgrade_preview_button);
        assertEquals(View.VISIBLE, view.findViewById(R.id.preview_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.purchase_layout).getVisibility());
        click(view, R.id.close_preview_button);
        assertEquals(View.GONE, view.findViewById(R.id.preview_layout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.purchase_layout).getVisibility());
    }

    @Test
    public void cancelCloses() {
        click(show(), R.id.cancel_button);
        assertNull(dialog());
    }

    @Test
    public void closesOnlyOnProPurchaseBroadcast() {
        show();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // A themes-only purchase, with upgrade_pro false, must leave the dialog open.
        broadcasts.sendBroadcast(new Intent("com.synotia.purchase").putExtra("upgrade_pro", false).putExtra("upgrade_themes", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().getDialog().isShowing());
        // Only upgrade_pro true removes the fragment.
        broadcasts.sendBroadcast(new Intent("com.synotia.purchase").putExtra("upgrade_pro", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
    }
}
