/*
 * Shows the help_titles string array as a simple list and opens HelpSectionActivity for the tapped
 * row with a slide transition.
 */
package com.synotia.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.synotia.tempolite.R;

public class HelpFragment extends Fragment {

	private ListView listView;

	/**
	 * The row position is passed as a decimal string under "help_section", so the order of
	 * help_titles decides which section each row opens.
	 */
	private AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			Intent helpSection = new Intent(getActivity(), HelpSectionActivity.class);
			helpSection.putExtra("help_section", Integer.toString(position));
			startActivity(helpSection);
			// Called right after startActivity so the slide animations replace the default
			// transition for this launch.
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
		String[] titles = getResources().getStringArray(R.array.help_titles);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }
}
