/*
 * A linear layout that holds the parts of one custom item row: a title label, a required-mark
 * label and a container for the input control. It also carries the item's name, label text, input
 * type and required flag. After inflation it finds the three child views by id in its own layout.
 * The string and flag fields are only stored here; callers fill and read them through the
 * accessors.
 */
package com.jalnovan.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.android.R;

public class CRMCustomItemBaseView extends LinearLayout {

	private String 		itemName;
	private String 		inputType;
	private String 		labelName;
	private boolean 	requiredFlag;

	private TextView 	requiredLabel;
	private TextView 	titleLabel;
	private LinearLayout customControl;

	public CRMCustomItemBaseView(Context context) {
		super(context);
	}

	public CRMCustomItemBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CRMCustomItemBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The lookups run here because children exist only once XML inflation finishes; a view
		// built in code keeps all three references null until the setters are called.
		setTitleLabel((TextView)findViewById(R.id.custom_item_text_label));
		setControlView((LinearLayout)findViewById(R.id.custom_item_view_control));
		setRequiredLabel((TextView)findViewById(R.id.custom_item_required_label));
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public boolean getRequiredFlag() {
		return requiredFlag;
	}

	public void setRequiredFlag(boolean requiredFlag) {
		this.requiredFlag = requiredFlag;
	}

	public TextView getRequiredLabel() {
		return requiredLabel;
	}

	public void setRequiredLabel(TextView requiredLabel) {
		this.requiredLabel = requiredLabel;
	}

	public TextView getTitleLabel() {
		return titleLabel;
	}

	public void setTitleLabel(TextView titleLabel) {
		this.titleLabel = titleLabel;
	}


	public LinearLayout getControlView() {
		return this.customControl;
	}
	public void setControlView(LinearLayout customControl) {
		this.customControl = customControl;
	}
}
