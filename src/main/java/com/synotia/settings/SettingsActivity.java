/*
 * Hosts the settings, help and explore pages as three action bar tabs over a ViewPager, with
 * TabPagerAdapter keeping tabs and pages in step. Changes made in SettingsFragment arrive through
 * its SettingsChangeListener methods and are written to the PlaybackSettings instance fetched in onCreate. A
 * theme change also recreates the activity. Restoring purchases queries the billing manager. For a
 * theme pack purchase it registers a local broadcast receiver, which copies the upgrade flags into
 * the settings when the result arrives and then unregisters itself.
 */
package com.synotia.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import playback.PlaybackSettings;
import app.upgrade.BillingManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.synotia.MyApplication;
import com.synotia.playback.v2.AudioEngine;
import com.synotia.tempolite.R;

import java.util.ArrayList;
import java.util.List;

import theme.AccentPatterns;

public class SettingsActivity
        extends
            AppCompatActivity
        implements
            SettingsFragment.SettingsChangeListener
{

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Set in onCreate; every callback below writes through it, so none may run before onCreate.
     */
    private PlaybackSettings settings;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    private void checkPurchases() {
        BillingManager billingManager = ((MyApplication)getApplication()).getBillingManager();

        // hand owned theme pack purchases to the billing manager
        PurchasesResponseListener purchasesUpdatedListener = (billingResult, purchases) -> {
        };
        billingManager.queryPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Purchases are examined only when billingResult.b() returns 0 and the list is
                // non-empty.
                if (billingResult.getResponseCode() == 0 && list.size() > 0) {
                    for (Purchase purchase : list) {
                        // Both theme pack ids share one branch. The receiver is registered before
                        // handlePurchase so that it is already listening when the purchase result
                        // is broadcast.
                        switch (purchase.getProducts().get(0)) {
                            case "com.synotia.tempolite.themepack1":
                                // fall through
                            case "com.synotia.tempo.themepack1":
                                registerPurchaseReceiver();
                                billingManager.handlePurchase(SettingsActivity.this, purchase);
                                break;
                        }
                    }
                }
            }
        });

        billingManager.queryPurchases(purchasesUpdatedListener);
    }

    /**
     * Acts only while the activity is not finishing. It copies both flags, each defaulting to
     * false, into PlaybackSettings, then unregisters itself so it handles a single result. It
     * recreates the activity when themes were unlocked, so onCreate reapplies the theme.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                boolean upgradePro = intent.getBooleanExtra("upgrade_pro", false);
                boolean upgradeThemes = intent.getBooleanExtra("upgrade_themes", false);
                settings.setUpgrades(upgradePro, upgradeThemes);
                unregisterPurchaseReceiver();

                if (upgradeThemes)
                    recreate();
            }
        }
    };

    /**
     * Registration and removal both depend on the same billing manager check, which keeps them
     * paired.
     */
    private void registerPurchaseReceiver() {
        if (((MyApplication)getApplication()).getBillingManager() != null) {
            IntentFilter filter = new IntentFilter("com.synotia.purchase");
            LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver, filter);
        }
    }

    private void unregisterPurchaseReceiver() {
        if (((MyApplication)getApplication()).getBillingManager() != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout inflates with the stored theme.
        setTheme(AccentPatterns.getThemeResId());

        settings = PlaybackSettings.getInstance();

        setContentView(R.layout.settings);

        setupActionBar();

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        // The adapter constructor already attaches itself to the pager as adapter and page
        // listener.
        pagerAdapter = new TabPagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The action bar background follows the current theme's colorSurface color.
        int backgroundColor = AccentPatterns.getAttrColor(this, R.attr.colorSurface);
        actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        // Each tab is fixed at a quarter of the screen width on one line; for example, a 1080 px
        // wide display gives 270 px per tab.
        int numberOfTabs = 3;
        int maxTabWidth = displayWidth / 4;

        for (int i=0; i<numberOfTabs; i++) {
            ActionBar.Tab tab = actionBar.newTab();

            tab.setCustomView(R.layout.settings_tab);
            LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabLayoutParams.gravity = Gravity.CENTER;
            TextView tabTV = (TextView)tab.getCustomView();
            tabTV.setLayoutParams(tabLayoutParams);
            tabTV.setMinWidth(maxTabWidth);
            tabTV.setMaxWidth(maxTabWidth);
            tabTV.setMaxLines(1);

            // The loop order sets the page order in the adapter: 0 is settings, 1 is help and 2 is
            // explore, the same index the adapter's list uses.
            switch(i) {
                case 0:
                    tabTV.setText(R.string.settings);
                    pagerAdapter.addTab(tab, SettingsFragment.class, null);
                    break;

                case 1:
                    tabTV.setText(R.string.help);
                    pagerAdapter.addTab(tab, HelpFragment.class, null);
                    break;

                case 2:
                    tabTV.setText(R.string.explore);
                    pagerAdapter.addTab(tab, AboutFragment.class, null);
                    break;

            }

        }
    }

    /**
     * Pairs a page fragment class with its arguments; addTab stores the same instance as the tab's
     * tag, and tab selection finds the page by identity against it.
     */
    static final class TabInfo {
        private final Class<?> pageClass;
        private final Bundle args;

        TabInfo(Class<?> pageClass, Bundle args) {
            this.pageClass = pageClass;
            this.args = args;
        }

    }

    /**
     * Keeps tabs and pages aligned by index. addTab appends to the list and to the action bar in
     * the same call, getItem builds a page from that list, and page changes and tab selections are
     * forwarded to each other.
     */
    static class TabPagerAdapter
            extends FragmentPagerAdapter
            implements ActionBar.TabListener, ViewPager.OnPageChangeListener
    {

        private final Context context;
        private final ActionBar actionBar;
        private final ViewPager viewPager;
        /**
         * The index in this list is both the pager position and the tab's order.
         */
        private final ArrayList<TabInfo> tabs = new ArrayList<>();

        public TabPagerAdapter(AppCompatActivity activity, ViewPager viewPager) {
            super(activity.getSupportFragmentManager());

            context = activity;
            actionBar = activity.getSupportActionBar();
            this.viewPager = viewPager;
            viewPager.setAdapter(this);
            viewPager.setOnPageChangeListener(this);
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = tabs.get(position);
            // A new fragment is created from the stored class name and arguments each time the
            // pager asks; the position must be below getCount.
            return Fragment.instantiate(context, info.pageClass.getName(), info.args);
        }

        /**
         * The tag and listener are set before the tab is added to the action bar, and
         * notifyDataSetChanged lets the pager see the new count.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clazz, Bundle args) {
            TabInfo info = new TabInfo(clazz, args);
            tab.setTag(info);
            tab.setTabListener(this);
            tabs.add(info);
            actionBar.addTab(tab);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Forwards the pager's new position to setSelectedNavigationItem; this is the only path from page
            // changes back to the action bar.
            actionBar.setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {}

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
            // Compares the object from tab.getTag() with each stored TabInfo by identity and moves the
            // pager to the matching index; a tab not added through addTab matches nothing.
            Object tag = tab.getTag();
            for (int i=0; i< tabs.size(); i++) {
                if (tabs.get(i) == tag)
                    viewPager.setCurrentItem(i);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {}

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each SettingsChangeListener method below writes the new value straight into the shared PlaybackSettings.
     */
    @Override
    public void onScreenOnChanged(boolean enabled) {
        settings.setKeepScreenOn(enabled);
    }

    @Override
    public void onModuleOpacityChanged(boolean enabled) {
        settings.setModuleOpacity(enabled);
    }

    @Override
    public void onFullscreenFlashChanged(boolean enabled) {
        settings.setFullscreenFlash(enabled);
    }

    @Override
    public void onPendulumChanged(boolean enabled) {
        settings.setPendulum(enabled);
    }

    @Override
    public void onBpmBeatValuesChanged(AudioEngine.NoteValue[] values) {
        settings.setBpmBeatValues(values);
    }

    @Override
    public void onFlashBeatChanged(boolean flashBeat, boolean fullscreenFlash) {
        settings.setBeatDisplay(flashBeat, fullscreenFlash);
    }

    @Override
    public void onThemeChanged(int theme) {
        settings.setTheme(theme);
        // Recreating runs onCreate again, where setTheme applies the newly stored theme.
        recreate();
    }

    @Override
    public void onSoundSetChanged(int soundSet) {
        settings.setSoundSet(soundSet);
    }

    @Override
    public void onAirturnChanged(boolean enabled, int[] buttons) {
        settings.setAirturn(enabled, buttons);
    }

    @Override
    public void onLedsChanged(boolean enabled) {
        settings.setLeds(enabled);
    }

    @Override
    public void onQuickEditChanged(boolean enabled) {
        settings.setQuickEdit(enabled);
    }

    @Override
    public void onSetlistNumberingChanged(boolean enabled) {
        settings.setSetlistNumbering(enabled);
    }

    @Override
    public void onSongNumberingChanged(boolean enabled) {
        settings.setSongNumbering(enabled);
    }

    /**
     * Auto stop is read from the stored settings where it applies, and nothing in the app reads song
     * change while playing, so neither is passed on.
     */
    @Override
    public void onAutostopChanged(boolean enabled) {
    }

    @Override
    public void onPlaybackChangeChanged(boolean enabled) {
    }

    /**
     * The theme pack entry was tapped: buy the pack. The purchase broadcast then brings the new
     * upgrade flags to the receiver.
     */
    @Override
    public void onThemesPackChanged() {
        BillingManager billingManager = ((MyApplication)getApplication()).getBillingManager();
        if (billingManager == null)
            return;
        registerPurchaseReceiver();
        billingManager.querySkuDetails((billingResult, list) -> {
            for (ProductDetails details : list) {
                if (details.getProductId().equals("com.synotia.tempolite.themepack1"))
                    billingManager.launchPurchase(this, details);
            }
        });
    }

    public void onRestorePurchases() {
        // Restoring reuses the same purchase query and theme pack handling.
        checkPurchases();
    }

}
