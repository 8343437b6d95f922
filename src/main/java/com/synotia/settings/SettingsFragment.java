/*
 * Builds the settings screen over the TempoPreferences file and relays each watched preference
 * change to the hosting activity through SettingsChangeListener. When preferences are created, it
 * reads ownership flags from the application's BillingManager, hides or restyles the theme pack
 * entry and disables premium-only categories. For premium users without the pack, it also asks
 * billing for the pack price. Tapping a custom preference opens one matching dialog whose limits
 * depend on those flags. The change listener is registered in onResume and removed in onPause, and
 * the activity listener is bound in onActivityCreated, so callbacks arrive only while the fragment
 * is resumed and attached.
 */
package com.synotia.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.upgrade.BillingManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.synotia.MyApplication;
import com.synotia.playback.v2.AudioEngine;
import com.synotia.tempolite.R;
import theme.AccentPatterns;

import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Bound to the hosting activity in onActivityCreated and used by every branch of
     * onSharedPreferenceChanged, which is only registered from onResume, after that binding.
     */
    private SettingsChangeListener listener;
    /**
     * Both flags stay false when the application has no BillingManager, which treats the user as
     * neither premium nor owning the theme pack.
     */
    private boolean isPremium = false;
    private boolean hasThemePack = false;
    /**
     * Filled in asynchronously by queryThemePackPrice; they stay null until a successful billing
     * response arrives, and ThemesUpgradeDialog receives whatever is held when it opens.
     */
    private String themePackPrice = null;
    private String themePackCurrency = null;

    /**
     * Restyles the title of the preference under key as unavailable via AccentPatterns and returns
     * it; the key must exist, since the result of findPreference is used directly.
     */
    private Preference applyLockedStyle(String key) {
        Preference pref = findPreference(key);
        pref.setTitle(AccentPatterns.markUnavailable(requireContext(), pref.getTitle()));
        return pref;
    }

    // keeps the theme pack's price and currency for the theme pack dialog
    private void queryThemePackPrice(BillingManager bm)
    {
        // Records the price and currency of the theme pack, whether from the lite or the full
        // package. These are handed to ThemesUpgradeDialog. Nothing is kept unless the response
        // code is OK.
        bm.querySkuDetails(new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // If both product ids appear in the list, the values of the later entry
                    // overwrite the earlier ones.
                    if(productDetailsList.size() > 0) {
                        for(ProductDetails details : productDetailsList) {
                            switch (details.getProductId()) {
                                case "com.synotia.tempolite.themepack1":
                                case "com.synotia.tempo.themepack1":
                                    themePackPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    themePackCurrency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause pairs with the registration in onResume, so no
        // callbacks reach the activity listener while the fragment is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before addPreferencesFromResource so the inflated preferences read and write
        // TempoPreferences, the same file BaseSettings opens, rather than the default shared
        // preferences file.
        getPreferenceManager().setSharedPreferencesName("TempoPreferences");

        MyApplication application = (MyApplication)getActivity().getApplication();
        BillingManager bm = application.getBillingManager();

        // With no BillingManager both ownership flags keep their false defaults and no price query
        // is made.
        if(bm != null) {
            isPremium = bm.isProVersionOwned();
            hasThemePack = bm.isThemesOwned();
            // The price is fetched only in the one case where the theme pack entry is shown:
            // premium without the pack.
            if(isPremium && !hasThemePack) {
                queryThemePackPrice(bm);
            }
        }

        addPreferencesFromResource(R.xml.prefs);

        ThemesPackPreference themesPackPreference = findPreference("pref_key_themes_pack");
        CheckBoxPreference moduleOpacityPreference = findPreference("pref_key_module_opacity");

        // Of the three cases the entry is visible only for premium users without the pack, where
        // its title also gets the upgrade style; owners and non-premium users never see it.
        if(isPremium && hasThemePack) {
            themesPackPreference.setVisible(false);
        } else if(isPremium && !hasThemePack) {
            themesPackPreference.setVisible(true);
            CharSequence title = themesPackPreference.getTitle();
            themesPackPreference.setTitle(AccentPatterns.applyUpgradeStyle(requireContext(), title));
        } else {
            themesPackPreference.setVisible(false);
        }

        // The module opacity checkbox is hidden in every case, though onSharedPreferenceChanged
        // still forwards its key if the value changes.
        moduleOpacityPreference.setVisible(false);

        // Runs after inflation because it looks the category and autostop preferences up by key.
        updatePremiumCategories();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // If any of the five custom dialogs is already on the parent fragment manager, the call
        // does nothing at all, not even the default dialog, so a repeated tap cannot stack a
        // second dialog.
        if (getParentFragmentManager().findFragmentByTag("BpmBeatValuePreferenceDialog") == null &&
            getParentFragmentManager().findFragmentByTag("AirturnPreferenceDialog") == null &&
            getParentFragmentManager().findFragmentByTag("ThemePackPreferenceDialog") == null &&
            getParentFragmentManager().findFragmentByTag("SoundSetPreferenceDialog") == null &&
            getParentFragmentManager().findFragmentByTag("ThemePreferenceDialog") == null) {

            if (preference instanceof BpmBeatValuePreference) {
                BpmBeatValuePreferenceDialog dialog = BpmBeatValuePreferenceDialog.newInstance(preference.getKey());
                // The target fragment lets each custom dialog reach this fragment through
                // getTargetFragment; the same pattern repeats in every branch.
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "BpmBeatValuePreferenceDialog");
            } else if(preference instanceof AirturnPreference) {
                AirturnPreferenceDialog dialog = AirturnPreferenceDialog.newInstance(preference.getKey());
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "AirturnPreferenceDialog");
            } else if(preference instanceof ThemesPackPreference) {
                // Price and currency may still be null here if the billing response has not
                // arrived or was not OK.
                ThemesUpgradeDialog dialog = ThemesUpgradeDialog.newInstance(preference.getKey(), themePackPrice, themePackCurrency);
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "ThemePackPreferenceDialog");
            } else if(preference instanceof SoundSetPreference) {
                SoundSetDialog dialog;
                // Non-premium users get a dialog built with a sound count of 3 instead of the
                // unrestricted one.
                if(isPremium) {
                    dialog = SoundSetDialog.newInstance(preference.getKey());
                } else {
                    dialog = SoundSetDialog.newInstanceWithSoundCount(preference.getKey(), 3);
                }
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "SoundSetPreferenceDialog");
            } else if(preference instanceof ThemePreference) {
                ThemeSetDialog dialog;
                // Three tiers: premium with the pack gets the unrestricted dialog, premium without
                // it gets counts 6 and 6, and everyone else gets 1 and 6.
                if(isPremium && hasThemePack) {
                    dialog = ThemeSetDialog.newInstance(preference.getKey());
                } else if(isPremium && !hasThemePack) {
                    dialog = ThemeSetDialog.newInstanceWithCounts(preference.getKey(), 6, 6);
                } else {
                    dialog = ThemeSetDialog.newInstanceWithCounts(preference.getKey(), 1, 6);
                }
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "ThemePreferenceDialog");
            } else {
                // Preferences of any other type fall back to the stock dialog handling.
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared ignoring case, and each matched key reads its own fresh value, falling
        // back to a default, before calling the single matching listener method.
        if(key.equalsIgnoreCase("pref_key_screen_on")) {
            boolean screenOn = sharedPreferences.getBoolean("pref_key_screen_on", false);
            listener.onScreenOnChanged(screenOn);
        } else if(key.equalsIgnoreCase("pref_autostop_active")) {
            boolean autostopActive = sharedPreferences.getBoolean("pref_autostop_active", false);
            listener.onAutostopChanged(autostopActive);
        } else if(key.equalsIgnoreCase("pref_key_sound_set")) {
            String soundSetStr = sharedPreferences.getString("pref_key_sound_set", "");
            // Empty values are skipped; a non-numeric value would make parseInt throw
            // NumberFormatException.
            if(soundSetStr.isEmpty() == false) {
                int soundSet = Integer.parseInt(soundSetStr);
                listener.onSoundSetChanged(soundSet);
            }
        } else if(key.equalsIgnoreCase("pref_key_theme")) {
            String themeStr = sharedPreferences.getString("pref_key_theme", "");
            if(themeStr.isEmpty() == false) {
                int theme = Integer.parseInt(themeStr);
                listener.onThemeChanged(theme);
            }
        } else if(key.equalsIgnoreCase("pref_quick_edit_on")) {
            boolean quickEdit = sharedPreferences.getBoolean("pref_quick_edit_on", true);
            listener.onQuickEditChanged(quickEdit);
        } else if(key.equalsIgnoreCase("pref_playback_change")) {
            boolean playbackChange = sharedPreferences.getBoolean("pref_playback_change", true);
            listener.onPlaybackChangeChanged(playbackChange);
        } else if(key.equalsIgnoreCase("pref_setlist_numbering")) {
            boolean setlistNumbering = sharedPreferences.getBoolean("pref_setlist_numbering", true);
            listener.onSetlistNumberingChanged(setlistNumbering);
        } else if(key.equalsIgnoreCase("pref_song_numbering")) {
            boolean songNumbering = sharedPreferences.getBoolean("pref_song_numbering", true);
            listener.onSongNumberingChanged(songNumbering);
        } else if(key.equalsIgnoreCase("pref_key_bpm_beat_value")) {
            // Expects three comma-separated ordinals of AudioEngine.NoteValue, e.g. "0,1,2"
            // becomes {values()[0], values()[1], values()[2]}; fewer than three parts or an
            // ordinal past the enum's size throws, and reordering that enum changes what stored
            // strings mean.
            String str = sharedPreferences.getString("pref_key_bpm_beat_value", "");
            if(str.length() > 0) {
                String[] splits = str.split(",");
                int n2Ordinal = Integer.parseInt(splits[0]);
                int n4Ordinal = Integer.parseInt(splits[1]);
                int n8Ordinal = Integer.parseInt(splits[2]);
                listener.onBpmBeatValuesChanged(new AudioEngine.NoteValue[] { AudioEngine.NoteValue.values()[n2Ordinal], AudioEngine.NoteValue.values()[n4Ordinal], AudioEngine.NoteValue.values()[n8Ordinal] });
            }
        } else if(key.equalsIgnoreCase("pref_key_themes_pack")) {
            listener.onThemesPackChanged();
        } else if(key.equalsIgnoreCase("pref_key_airturn_2")) {
            // Expects five integers: enable flag, then the action index of each of the four ports.
            // For example, "1,0,1,2,3" is reported as enable=true with {0,1,2,3}.
            String text = sharedPreferences.getString("pref_key_airturn_2", "");
            if(text.length() > 0) {
                String[] splits = text.split(",");
                // Only the exact value 1 enables, so "0,..." or "2,..." both report false; fewer
                // than five parts throws ArrayIndexOutOfBoundsException.
                int enable = Integer.parseInt(splits[0]);
                int port1 = Integer.parseInt(splits[1]);
                int port2 = Integer.parseInt(splits[2]);
                int port3 = Integer.parseInt(splits[3]);
                int port4 = Integer.parseInt(splits[4]);
                listener.onAirturnChanged(enable == 1, new int[] { port1, port2, port3, port4 });
            }
        } else if(key.equalsIgnoreCase("pref_display_leds")) {
            boolean ledsOn = sharedPreferences.getBoolean("pref_display_leds", true);
            listener.onLedsChanged(ledsOn);
        } else if(key.equalsIgnoreCase("pref_display_fullscreen_flash")) {
            boolean fullscreenFlash = sharedPreferences.getBoolean("pref_display_fullscreen_flash", false);
            listener.onFullscreenFlashChanged(fullscreenFlash);
        } else if(key.equalsIgnoreCase("pref_display_flash_beat")) {
            boolean flashBeat = sharedPreferences.getBoolean("pref_display_flash_beat", false);
            // The fullscreen flash value is read alongside so the listener gets both flags in one
            // call.
            boolean fullscreenFlash = sharedPreferences.getBoolean("pref_display_fullscreen_flash", false);
            listener.onFlashBeatChanged(flashBeat, fullscreenFlash);
        } else if(key.equalsIgnoreCase("pref_display_pendulum")) {
            boolean pendulum = sharedPreferences.getBoolean("pref_display_pendulum", false);
            listener.onPendulumChanged(pendulum);
        } else if(key.equalsIgnoreCase("pref_key_module_opacity")) {
            boolean moduleOpacity = sharedPreferences.getBoolean("pref_key_module_opacity", false);
            listener.onModuleOpacityChanged(moduleOpacity);
        }
    }

    /**
     * Enables the external input, setlist and BPM categories and the autostop preference only for
     * premium users, skipping keys that are absent; for non-premium users the three category
     * titles are also restyled as unavailable.
     */
    public void updatePremiumCategories()
    {
        PreferenceCategory externalInputCat = findPreference("pref_key_external_input_device_category");
        if(externalInputCat != null) externalInputCat.setEnabled(isPremium);

        PreferenceCategory setlistCat = findPreference("pref_key_setlist_category");
        if(setlistCat != null) setlistCat.setEnabled(isPremium);

        PreferenceCategory bpmCat = findPreference("pref_key_bpm_category");
        if(bpmCat != null) bpmCat.setEnabled(isPremium);

        Preference autostopPref = findPreference("pref_autostop_active");
        if(autostopPref != null) autostopPref.setEnabled(isPremium);

        if(!isPremium) {
            // Unlike the lookups above, applyLockedStyle expects each of these keys to exist in
            // the inflated screen.
            applyLockedStyle("pref_key_external_input_device_category");
            applyLockedStyle("pref_key_setlist_category");
            applyLockedStyle("pref_key_bpm_category");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement SettingsChangeListener; otherwise creation fails
        // with a RuntimeException.
        if(getActivity() instanceof SettingsChangeListener) {
            listener = (SettingsChangeListener)getActivity();
        } else {
            throw new RuntimeException("Activity must implement Fragment's callback");
        }
    }

    /**
     * One callback per forwarded preference key; values arrive already parsed, such as sound set
     * and theme as ints and Airturn settings as an enable flag plus four port values.
     */
    public interface SettingsChangeListener {
        void onScreenOnChanged(boolean screenOn);
        void onAutostopChanged(boolean autostopActive);
        void onSoundSetChanged(int soundSet);
        void onThemeChanged(int theme);
        void onQuickEditChanged(boolean quickEdit);
        void onPlaybackChangeChanged(boolean playbackChange);
        void onSetlistNumberingChanged(boolean setlistNumbering);
        void onSongNumberingChanged(boolean songNumbering);
        void onBpmBeatValuesChanged(AudioEngine.NoteValue[] beatValues);
        void onThemesPackChanged();
        void onAirturnChanged(boolean enable, int[] params);
        void onLedsChanged(boolean ledsOn);
        void onFullscreenFlashChanged(boolean fullscreenFlash);
        void onFlashBeatChanged(boolean flashBeat, boolean fullscreenFlash);
        void onPendulumChanged(boolean pendulum);
        void onModuleOpacityChanged(boolean moduleOpacity);
    }
}
