/*
 * A spinner whose entries come from option objects. setOptions stores the list, installs an
 * adapter that reads the labels from it, applies the enabled state and selects the option whose
 * value matches. getSelectedValue maps the selected position back to the same list, or returns
 * blank when no options are set.
 */
package com.jalnovan.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.jalnovan.android.R;
import com.jalnovan.android.common.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public class CRMCustomSpinner extends AppCompatSpinner {

	private List<CRMOptionItemObject>	options;

	public CRMCustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CRMCustomSpinner(Context context) {
		super(context);
	}

	public void setOptions(List<CRMOptionItemObject> options, String selectedValue, boolean enabled) {
		// A null or empty list returns early, leaving any earlier options, adapter and enabled
		// state in place.
		if(Util.nullToEmptyList(options).size() == 0) {
			return;
		}
		this.options = options;

		DropdownSpinnerAdapter adapter	= new DropdownSpinnerAdapter(this);
		this.setAdapter(adapter);
		this.setEnabled(enabled);
		// A blank selectedValue skips the search, and a value that matches no option also leaves
		// the selection as the new adapter set it.
		if(Util.nullToBlank(selectedValue).length() == 0) {
			return;
		}
		for(int i = 0; i < options.size(); i++) {
			if(options.get(i).getOptionValue().equals(selectedValue)) {
				this.setSelection(i);
				break;
			}
		}

	}
	public void setOptions(List<CRMOptionItemObject> options) {
		setOptions(options, null, true);
	}

	public String getSelectedValue() {
		if(Util.nullToEmptyList(this.options).size() == 0) {
			return "";
		}
		return this.options.get(this.getSelectedItemPosition()).getOptionValue();
	}

	private static class DropdownSpinnerAdapter extends BaseAdapter {

		/**
		 * The adapter holds the spinner weakly and reads its options field on every call rather
		 * than keeping a copy.
		 */
		private final WeakReference<CRMCustomSpinner> view;

		public DropdownSpinnerAdapter(CRMCustomSpinner spinner) {
			this.view = new WeakReference<CRMCustomSpinner>(spinner);
		}

		@Override
		public int getCount() {
			return Util.nullToEmptyTypeList(view.get().options).size();
		}

		@Override
		public Object getItem(int pos) {
			// Items are not exposed through the adapter; getSelectedValue resolves positions
			// against the options list instead.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View cachedView, ViewGroup parent) {

			TextView textview = (TextView)cachedView;

			// Only a missing recycled view is inflated; reused views just get their text and
			// layout params reset.
			if (textview == null) {
				textview = (TextView) LayoutInflater.from(view.get().getContext()).inflate(R.layout.custom_item_dropdown_item_view, view.get(), false);
			}
			textview.setText(view.get().options.get(pos).getOptionLabel());
			textview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

			return textview;
		}
	}
}
