/*
 * Builds an about screen as a six-row list of titles paired with descriptions, filled in
 * onCreateView through InfoListAdapter, and reacts to taps on two of those rows. Tapping the
 * feedback row composes an email prefilled with the app version and device details. Tapping the
 * rating row opens a store page chosen by detectInstaller from the package that installed the app.
 * The positions the click listener switches on must stay in step with the order of the titles and
 * descriptions arrays.
 */
package com.synotia.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.synotia.tempolite.R;

public class AboutFragment extends Fragment {

	private ListView listView;

	/**
	 * Positions are zero-based indices into the titles array built in onCreateView: 3 is the
	 * support and feedback row and 5 is the rate row, while taps on any other row do nothing.
	 */
	private AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			switch (position) {
				case 3:
					sendFeedbackEmail();
					break;
				case 5:
					openStorePage();
					break;
			}
		}
	};

	enum InstallerStore {
		Google,
		Amazon,
		Mobiroo,
		Other
	};

	/**
	 * Classifies the installer package name reported by the package manager: the exact package
	 * match is tried first, then the two substring matches, and a null installer or any other name
	 * falls through to Other.
	 */
	private InstallerStore detectInstaller() {
		String packageName = getActivity().getPackageName();
		String installer = getActivity().getPackageManager().getInstallerPackageName(packageName);

		if ("com.android.vending".equals(installer)) {
			return InstallerStore.Google;
		}
		if (installer != null && installer.contains("amazon")) {
			return InstallerStore.Amazon;
		}
		if (installer != null && installer.contains("mobiroo")) {
			return InstallerStore.Mobiroo;
		}
		return InstallerStore.Other;
	}

	/**
	 * Passes this app's package name as the format argument of the store-specific link resource
	 * and opens the result with a view intent; any exception from parsing or starting that intent
	 * is caught, so the tap does not crash the screen.
	 */
	private void openStorePage() {
		String myPackage = getActivity().getPackageName();
		String storeAddress = null;
		switch (detectInstaller()) {
			case Google:
				storeAddress = getString(R.string.link_googleplay_market_full, myPackage);
				break;
			case Amazon:
				storeAddress = getString(R.string.link_amazon_market_full, myPackage);
				break;
			case Mobiroo:
				storeAddress = getString(R.string.link_mobiroo_market_full, myPackage);
				break;
			default:
				break;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeAddress));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * ACTION_SENDTO with a bare mailto: URI limits the match to email apps, and the intent is
	 * started only when resolveActivity finds a handler, because startActivity would otherwise
	 * throw.
	 */
	private void sendFeedbackEmail() {
		Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
		feedbackIntent.setData(Uri.parse("mailto:"));
		feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"} );
		String body = "";
		PackageManager pm = getActivity().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
			// If the package lookup throws, the body stays empty; otherwise, for versionName 1.2
			// and versionCode 12, it starts with "Version : 1.2(12)", then device, model,
			// manufacturer and product on one line, then the SDK level and a blank line.
			body = "Version : " + pi.versionName + "(" + pi.versionCode + ")\n"
					+ "Device : " + Build.DEVICE + " / " + Build.MODEL + " / "
					+ Build.MANUFACTURER + " / " + Build.PRODUCT + "\n"
					+ "Sdk : " + Build.VERSION.SDK_INT + "\n\n";
		} catch (Exception e) {
		}
		feedbackIntent.putExtra(Intent.EXTRA_TEXT, body);
		feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "[Tempo feedback] ");
		if (feedbackIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(feedbackIntent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_explore, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
		String[] titles = new String[] {getString(R.string.version), getString(R.string.programming), getString(R.string.art_and_additional_programming),
			getString(R.string.support_and_feedback), getString(R.string.facebook), getString(R.string.rate_this_app)};
		// Shown in the first row when the package lookup throws.
		String version = "0.0.0";
		try {
			String packageName = getActivity().getPackageName();
			version = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (Exception e) {
		}
		// Indexed in parallel with titles, so the empty entry leaves the feedback row without a
		// description.
		String[] descriptions = new String[] {version, getString(R.string.programming_name), getString(R.string.design_name), "",
				getString(R.string.facebook_address), getString(R.string.open_store_page)};
		InfoListAdapter adapter = new InfoListAdapter(getActivity(), R.layout.info_list_item, titles, descriptions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }
}
