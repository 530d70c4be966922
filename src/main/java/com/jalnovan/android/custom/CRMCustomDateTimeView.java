/*
 * A text view that shows a date in one of four formats (timestamp, date, year-month, year), chosen
 * by its input type, and opens a picker dialog when tapped. setDate stores the value, placeholder,
 * required flag and whether taps are honoured, then draws the text through setSelectedDate. The
 * picker receives a weak reference back to this view along with the type, the flag and a starting
 * date. The selection can be read back as a Date, as a local string, or as a UTC string. The
 * context must be a CustomBaseActivity, because it is cast to one to show the dialog and to read
 * formats.
 */
package com.jalnovan.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalnovan.android.R;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.Util;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CRMCustomDateTimeView extends AppCompatTextView implements View.OnClickListener {

	private Date 		selectedDate;
	private String		inputType;
	private String		placeHolderText;
	private Date 		defaultDate;
	private boolean		requiredFlag;
	/**
	 * Kept apart from the view's own enabled state and read only by onClick; it starts false, so
	 * taps do nothing until a setDate overload has run.
	 */
	private boolean		enabled;


	public CRMCustomDateTimeView(Context context) {
		super(context);
	}

	public CRMCustomDateTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CRMCustomDateTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Registered after inflation, so only views inflated from XML get this click handler; an
		// instance built in code does not.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(!enabled) {
			return;
		}
		// The picker opens on the date currently shown, and falls back to the stored default when
		// nothing is selected.
		if (this.selectedDate != null) {
			this.defaultDate = this.selectedDate;
		}

		CustomDateTimePickerFragment dialog = new CustomDateTimePickerFragment();
		dialog.setCustomView(new WeakReference<>(this));
		dialog.setInputType(this.inputType);
		dialog.setRequiredFlag(this.requiredFlag);
		dialog.setDefaultDate(this.defaultDate);
		dialog.show(((CustomBaseActivity)getContext()).getFragmentManager(), "");
	}

	public void setDate(Date selectedDate, String inputType, String dateString, String placeholder, boolean requiredFlag, boolean enabled) {

		// A non-blank dateString wins over the Date argument: it is parsed with the format for
		// inputType and becomes both the selection and the default. Otherwise nothing is selected,
		// the placeholder shows, and the Date argument only seeds the picker.
		if(Util.nullToBlank(dateString).length() > 0) {
			this.selectedDate = getDateFromDateString(dateString, inputType);
			this.defaultDate = this.selectedDate;
		}
		else {
			this.selectedDate = null;
			this.defaultDate = selectedDate;
		}

		this.inputType = inputType;
		this.placeHolderText = placeholder;
		this.requiredFlag = requiredFlag;
		this.enabled = enabled;
		setSelectedDate(this.selectedDate);
	}
	public void setDate(Date selectedDate, String inputType, String dateString, boolean requiredFlag, boolean enabled) {
		setDate(selectedDate, inputType, dateString, "", requiredFlag, enabled);
	}
	public void setDate(Date selectedDate, String inputType, boolean requiredFlag) {
		// With no date string, the given date only becomes the picker's starting point and the
		// text is blank, since this overload passes an empty placeholder.
		setDate(selectedDate, inputType, null, requiredFlag, true);
	}

	public void setSelectedDate(Date selectedDate) {
		this.selectedDate = selectedDate;
		if(selectedDate == null) {
			setText(this.placeHolderText);
		}
		else if (getContext().getString(R.string.input_type_timestamp).equals(this.inputType)) {
			setText(CRMDateTimeUtil.getDateShortTimeString(this.selectedDate));
		}
		else if (getContext().getString(R.string.input_type_date).equals(this.inputType)) {
			setText(CRMDateTimeUtil.getDateString(this.selectedDate));
		}
		else if (getContext().getString(R.string.input_type_month).equals(this.inputType)) {
			setText(CRMDateTimeUtil.getDateYearMonthString(this.selectedDate));
		}
		else if (getContext().getString(R.string.input_type_year).equals(this.inputType)) {
			setText(CRMDateTimeUtil.getDateYearString(this.selectedDate));
		}
	}

	public Date getSelectedDate() {
		return this.selectedDate;
	}

	public String getSelectedDateString() {
		String retString = "";
		if(this.selectedDate != null) {
			if (getContext().getString(R.string.input_type_timestamp).equals(this.inputType)) {
				// Timestamps use the full date-time formatter here, while the display uses the
				// short-time one.
				retString = CRMDateTimeUtil.getDateTimeString(this.selectedDate);
			} else if (getContext().getString(R.string.input_type_date).equals(this.inputType)) {
				retString = CRMDateTimeUtil.getDateString(this.selectedDate);
			} else if (getContext().getString(R.string.input_type_month).equals(this.inputType)) {
				retString = CRMDateTimeUtil.getDateYearMonthString(this.selectedDate);
			} else if (getContext().getString(R.string.input_type_year).equals(this.inputType)) {
				retString = CRMDateTimeUtil.getDateYearString(this.selectedDate);
			}
		}
		return Util.nullToBlank(retString);
	}

	public String getSelectedUTCDateString() {
		if(this.selectedDate == null) {
			return "";
		}
		String retString = "";
		// Shifts the selection from the current time zone to UTC before formatting, so the result
		// differs from the local string by the device's offset.
		Date 	utcDate = CRMDateTimeUtil.convertToUTC(this.selectedDate, CRMDateTimeUtil.getCurrentTimeZoneString());
		if (getContext().getString(R.string.input_type_timestamp).equals(this.inputType)) {
			retString = CRMDateTimeUtil.getDateTimeString(utcDate);
		}
		else if (getContext().getString(R.string.input_type_date).equals(this.inputType)) {
			retString = CRMDateTimeUtil.getDateString(utcDate);
		}
		else if (getContext().getString(R.string.input_type_month).equals(this.inputType)) {
			retString = CRMDateTimeUtil.getDateYearMonthString(utcDate);
		}
		else if (getContext().getString(R.string.input_type_year).equals(this.inputType)) {
			retString = CRMDateTimeUtil.getDateYearString(utcDate);
		}
		return Util.nullToBlank(retString);
	}

	private Date getDateFromDateString(String dateString, String inputType)
	{
		CustomBaseActivity baseActivity = (CustomBaseActivity)getContext();

		if (getContext().getString(R.string.input_type_timestamp).equals(inputType)) {
			return CRMDateTimeUtil.getDateTimeFromString(dateString, baseActivity.getString(R.string.date_time_format));
		}
		else if (getContext().getString(R.string.input_type_date).equals(inputType)) {
			return CRMDateTimeUtil.getDateTimeFromString(dateString, baseActivity.getString(R.string.date_format));
		}
		else if (getContext().getString(R.string.input_type_month).equals(inputType)) {
			return CRMDateTimeUtil.getDateTimeFromString(dateString, baseActivity.getString(R.string.date_year_month_format));
		}
		else if (getContext().getString(R.string.input_type_year).equals(inputType)) {
			return CRMDateTimeUtil.getDateTimeFromString(dateString, baseActivity.getString(R.string.date_year_format));
		}
		else {
			// An unknown input type gives null, which leaves nothing selected and shows the
			// placeholder.
			return null;
		}
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}
}
