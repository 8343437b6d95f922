/*
 * Shows a theme-preview pager and an upgrade button for a ThemesPackPreference. Pressing the
 * button flips the preference's boolean value and closes the dialog once the change listener
 * accepts the new value. newInstance stores the key, price and currency in the arguments, and
 * onBindDialogView uses the price and currency to label the button.
 */
package com.synotia.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.synotia.tempolite.R;

public class ThemesUpgradeDialog extends PreferenceDialogFragmentCompat  {

    private Button upgradeButton;

    private void onUpgradeClicked(final View v) {
        toggleThemePack();
    }

    public static ThemesUpgradeDialog newInstance(String key, String price, String currency) {
        final ThemesUpgradeDialog fragment = new ThemesUpgradeDialog();
        final Bundle b = new Bundle();
        b.putString("key", key);
        b.putString("price", price);
        b.putString("currency", currency);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The button handler writes the value itself, so closing needs no save.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // nothing to do
    }

    /**
     * Proposes the opposite of the current value; if the listener rejects it, the value is
     * unchanged and the dialog stays open.
     */
    private void toggleThemePack() {
        final DialogPreference pref = getPreference();
        if (pref instanceof ThemesPackPreference) {
            final ThemesPackPreference packPref = (ThemesPackPreference) pref;
            final boolean nextValue = !packPref.getValue();
            final boolean didChange = packPref.callChangeListener(nextValue);
            if (didChange) {
                packPref.setValue(nextValue);
                getDialog().dismiss();
            }
        }
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        final ViewPager pagerView = v.findViewById(R.id.themes_preview_viewpager);
        // The pager gets a fresh ThemePreviewAdapter each time the view is bound.
        pagerView.setAdapter(new ThemePreviewAdapter(v.getContext()));
        upgradeButton = (Button) v.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(this::onUpgradeClicked);
        final Bundle b = getArguments();
        String price = null;
        String currency = null;
        if (b != null) {
            price = b.getString("price");
            currency = b.getString("currency");
        }
        // Both price and currency are needed for the priced label; e.g. price "1.99" and currency
        // "USD" give the upgrade_themes string followed by " 1.99 USD". Otherwise the button shows
        // that string alone.
        if (price != null && currency != null) {
            final Resources res = getResources();
            final String text = res.getString(R.string.upgrade_themes) + " " + price + " " + currency;
            upgradeButton.setText(text);
        } else {
            upgradeButton.setText(getResources().getString((R.string.upgrade_themes)));
        }

    }
}
