/*
 * Renders two parallel string arrays as list rows, putting titles[i] in text1 and descriptions[i]
 * in text2 of the given row layout.
 */
package com.synotia.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotia.tempolite.R;

public class InfoListAdapter extends ArrayAdapter<Object> {

	Context context;
	int layoutResource;
	String[] titles = null;
	String[] descriptions = null;

	/**
	 * Only the titles go to the superclass, so the row count is titles.length, and descriptions
	 * must be at least that long or getView throws.
	 */
	public InfoListAdapter(Context c, int layoutResourceId, String[] data, String[] desc) {
		super(c, layoutResourceId, data);
		context = c;
		layoutResource = layoutResourceId;
		titles = data;
		descriptions = desc;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		// The row layout's root must be a LinearLayout for this cast to succeed.
		view = (LinearLayout) LayoutInflater.from(context).inflate(layoutResource, parent, false);

		TextView titleView = (TextView)view.findViewById(R.id.text1);
		TextView descView = (TextView)view.findViewById(R.id.text2);

		titleView.setText(titles[position]);
		descView.setText(descriptions[position]);

		return view;
	}
}
