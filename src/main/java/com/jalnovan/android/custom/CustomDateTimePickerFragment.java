/*
 * Dialog fragment that shows a date-and-time dialog for timestamp input or a date dialog for date,
 * month or year input. Its choice goes back to a weakly held CRMCustomDateTimeView through
 * setSelectedDate, and clearing sends null. The four setters must run before the dialog is
 * created, because onCreateDialog reads those fields then. Both dialogs read and build dates on a
 * GMT calendar, so the pickers show GMT fields rather than local time.
 */
package com.jalnovan.android.custom;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jalnovan.android.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class CustomDateTimePickerFragment extends DialogFragment {
    private WeakReference<CRMCustomDateTimeView> customView;
    private String inputType;
    private boolean requiredFlag;
    private Date defaultDate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Input types are matched against string resources; a null or unmatched type makes this
        // return null.
        if (getActivity().getString(R.string.input_type_timestamp).equals(inputType)) {
            return new CRMDateTimePickerDialog(getActivity(), customView, inputType, requiredFlag, defaultDate);
        } else if (getActivity().getString(R.string.input_type_date).equals(inputType)
                || getActivity().getString(R.string.input_type_month).equals(inputType)
                || getActivity().getString(R.string.input_type_year).equals(inputType)) {
            return new CRMDatePickerDialog(getActivity(), customView, inputType, requiredFlag, defaultDate);
        } else {
            return null;
        }
    }

    public void setCustomView(WeakReference<CRMCustomDateTimeView> customView) {
        this.customView = customView;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setRequiredFlag(boolean requiredFlag) {
        this.requiredFlag = requiredFlag;
    }

    public void setDefaultDate(Date defaultDate) {
        this.defaultDate = defaultDate;
    }

    /**
     * Hand-built AlertDialog holding both pickers, with itself as the listener for both buttons.
     */
    private static class CRMDateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

        private final DatePicker datePicker;
        private final TimePicker timePicker;
        private final Calendar calendar;
        private final WeakReference<CRMCustomDateTimeView> customView;

        public CRMDateTimePickerDialog(Context context, WeakReference<CRMCustomDateTimeView> customView, String inputType, boolean requiredFlag, Date defaultDate) {
            super(context);

            View content = LayoutInflater.from(context).inflate(R.layout
                    .custom_item_datetime_picker, getListView(), false);
            setView(content);
            // GMT calendar: a default of 00:30 GMT shows hour 0, minute 30 whatever the device
            // zone, and the picked values are read back as GMT.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // A null default starts the pickers at the current moment.
            if (null == defaultDate) {
                defaultDate = new Date();
            }
            calendar.setTime(defaultDate);
            datePicker = (DatePicker) content.findViewById(R.id.custom_item_datetime_picker_date);
            // Calendar and DatePicker both count months from zero, so the month passes through
            // unchanged.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
            timePicker = (TimePicker) content.findViewById(R.id.custom_item_datetime_picker_time);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
            timePicker.setIs24HourView(true);

            setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.check_out_text_custom_datetime_select), this);
            // With the required flag set there is no clear button, so the null branch in onClick
            // cannot be reached.
            if (!requiredFlag) {
                setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.check_out_text_custom_datetime_clear), this);
            }
            this.customView = customView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == BUTTON_POSITIVE) {
                // The five-argument set leaves seconds and milliseconds from the default date, so
                // a default of 10:15:42 picked as 11:00 yields 11:00:42.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute());
                // The weak reference is dereferenced without a check; the view must still be alive
                // when a button is pressed.
                customView.get().setSelectedDate(calendar.getTime());
            } else if (which == BUTTON_NEGATIVE) {
                customView.get().setSelectedDate(null);
            }
        }
    }

    /**
     * Platform date dialog for date, month and year input; hideInputView narrows it to the fields
     * that matter.
     */
    private static class CRMDatePickerDialog extends DatePickerDialog implements DialogInterface.OnClickListener {

        private final DatePicker datePicker;
        private final Calendar calendar;
        private final WeakReference<CRMCustomDateTimeView> customView;

        public CRMDatePickerDialog(Context context, WeakReference<CRMCustomDateTimeView> customView, String inputType, boolean requiredFlag, Date defaultDate) {
            super(context, R.style.datePicker);
            try {
                // Any failure here, including a null window caught by requireNonNull, is printed
                // and construction goes on.
                Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(R.color.background_date_picker);
            } catch (Exception e) {
                e.printStackTrace();
            }
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            if (null == defaultDate) {
                defaultDate = new Date();
            }
            calendar.setTime(defaultDate);
            datePicker = getDatePicker();
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
            hideInputView(inputType);

            setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.check_out_text_custom_datetime_select), this);
            // When required, the negative button still gets registered but with an empty label
            // instead of the clear text.
            setButton(Dialog.BUTTON_NEGATIVE, requiredFlag ? "" : context.getString(R.string.alert_button_clear), this);
            this.customView = customView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == BUTTON_POSITIVE) {
                // The three-argument set keeps the time of day of the default date: picking a day
                // with a 14:05 GMT default returns that day at 14:05 GMT.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                customView.get().setSelectedDate(calendar.getTime());
            } else if (which == BUTTON_NEGATIVE) {
                customView.get().setSelectedDate(null);
            }
        }

        /**
         * Looks up the platform's "day" and "month" view ids by name; date input hides nothing,
         * month hides day, year hides day and month.
         */
        private void hideInputView(String inputType) {
            if (!getContext().getString(R.string.input_type_date).equals(inputType)) {
                /* hidden day */
                if (getContext().getString(R.string.input_type_month).equals(inputType)) {
                    int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                    // The hidden day spinner still holds its value, so onClick still reads
                    // getDayOfMonth and the result keeps that day.
                    datePicker.findViewById(daySpinnerId).setVisibility(View.GONE);
                    /* hidden day, month */
                } else if (getContext().getString(R.string.input_type_year).equals(inputType)) {
                    int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                    int monthSpinnerId = Resources.getSystem().getIdentifier("month", "id", "android");
                    datePicker.findViewById(daySpinnerId).setVisibility(View.GONE);
                    datePicker.findViewById(monthSpinnerId).setVisibility(View.GONE);
                }
            }
        }
    }
}
