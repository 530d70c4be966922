/*
 * A radio group built from option objects. setOptions inflates one button per option, labels it,
 * and checks the option whose value matches, or the first button when no value is given.
 * getSelectedValue finds the checked button by child position and returns the option at that same
 * index. The buttons must therefore stay in the same order as the stored options.
 */
package com.jalnovan.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalnovan.android.R;
import com.jalnovan.android.common.Util;

import java.util.List;

public class CRMCustomRadioGroup extends RadioGroup {

	private List<CRMOptionItemObject>	options;

	public CRMCustomRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CRMCustomRadioGroup(Context context) {
		super(context);
	}

	public void setOptions(List<CRMOptionItemObject> options, String selectedValue, boolean enabled) {
		if(Util.nullToEmptyList(options).size() == 0) {
			return;
		}
		for (CRMOptionItemObject optionItem : options) {
			RadioButton item = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.custom_item_radio_button_view, this, false);
			item.setText(optionItem.getOptionLabel());
			item.setEnabled(enabled);
			this.addView(item);
			// Checks the first button added when selectedValue is blank; otherwise it checks only
			// a button whose option value equals selectedValue.
			if(Util.nullToBlank(selectedValue).length() == 0 && this.getChildCount() == 1) {
				item.setChecked(true);
			}
			else {
				if (optionItem.getOptionValue().equals(selectedValue)) {
					item.setChecked(true);
				}
			}
		}
		this.options = options;
	}
	public void setOptions(List<CRMOptionItemObject> options) {
		setOptions(options, null, true);
	}

	public String getSelectedValue() {
		int index = -1;
		for (int i = 0; i < this.getChildCount(); i++) {
			if (this.getChildAt(i).getId() == this.getCheckedRadioButtonId()) {
				index = i;
				break;
			}
		}
		// Returns blank when no button is checked.
		return (index > -1) ? this.options.get(index).getOptionValue() : "";
	}
}
