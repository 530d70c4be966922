/*
 * Shows a date picker dialog whose result goes back to the calling BaseActivity through
 * datePickerCallBack. The fragment holds the start date, the required flag and a weak activity
 * reference. It saves the first two across recreation and passes all three to the inner dialog.
 * The dialog reads and writes the date in a GMT calendar. It passes the picked date on Select, or
 * null on Clear.
 */
package com.jalnovan.android.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.jalnovan.android.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

/**
 * カレンダー画面
 */
public class CRMDatePickerFragment extends DialogFragment {
    // 呼び出し元アクティビティ
    private WeakReference<BaseActivity> activity;
    // 初期表示日付
    private Date defaultDate;
    // 日付の選択を必須とするか
    private boolean requiredFlag;

    private static final String KEY_DEFAULT_DATE = "defaultDate";
    private static final String KEY_REQUIRED_FLAG = "requiredFlag";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The setters must run before the dialog is first created; after recreation the values are
        // restored from the saved state. defaultDate must be non-null, because Calendar.setTime rejects null.
        if (this.defaultDate == null && savedInstanceState != null && savedInstanceState.containsKey(KEY_DEFAULT_DATE)) {
            this.defaultDate = new Date(savedInstanceState.getLong(KEY_DEFAULT_DATE));
            this.requiredFlag = savedInstanceState.getBoolean(KEY_REQUIRED_FLAG);
        }
        // When no activity was set, the hosting activity is used if it is a BaseActivity;
        // otherwise the reference stays null.
        if (this.activity == null && this.getActivity() instanceof BaseActivity) {
            this.activity = new WeakReference<>((BaseActivity) this.getActivity());
        }
        return new CRMDatePickerDialog(this.getActivity(), this.activity, this.requiredFlag, this.defaultDate);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved only when a date is present, matching the restore check in
        // onCreateDialog.
        if (this.defaultDate != null) {
            outState.putLong(KEY_DEFAULT_DATE, this.defaultDate.getTime());
            outState.putBoolean(KEY_REQUIRED_FLAG, this.requiredFlag);
        }
    }

    public void setActivity(WeakReference<BaseActivity> activity) {
        this.activity = activity;
    }

    public void setDefaultDate(Date defaultDate) {
        this.defaultDate = defaultDate;
    }

    public void setRequiredFlag(boolean requiredFlag) {
        this.requiredFlag = requiredFlag;
    }

    /**
     * 日付選択ダイアログ。選択結果を呼び出し元アクティビティへ通知する。
     */
    private static class CRMDatePickerDialog extends DatePickerDialog implements DialogInterface.OnClickListener {

        private final Calendar calendar;
        private final DatePicker datePicker;
        private final WeakReference<BaseActivity> activity;

        public CRMDatePickerDialog(Context context, WeakReference<BaseActivity> activity, boolean requiredFlag, Date defaultDate) {
            super(context, R.style.datePicker);

            // ダイアログの背景色設定
            try {
                Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(R.color.background_date_picker);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Year, month and day are read and written in GMT, which matches the GMT formatting in
            // CRMDateTimeUtil.
            this.calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
            this.calendar.setTime(defaultDate);
            this.datePicker = getDatePicker();
            // No change listener is given; the picked values are read only when the Select button
            // is clicked.
            this.datePicker.init(
                    this.calendar.get(Calendar.YEAR),
                    this.calendar.get(Calendar.MONTH),
                    this.calendar.get(Calendar.DAY_OF_MONTH),
                    null
            );

            this.setButton(BUTTON_POSITIVE, context.getString(R.string.alert_button_select), this);
            // When a date is required the negative button gets an empty label, which AlertDialog
            // treats as no button, so the null "clear" result cannot be sent.
            this.setButton(BUTTON_NEGATIVE, requiredFlag ? "" : context.getString(R.string.alert_button_clear), this);

            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == BUTTON_POSITIVE) {
                // Only year, month and day change, so the hour, minute and second of defaultDate
                // carry over into the returned Date.
                this.calendar.set(
                        this.datePicker.getYear(),
                        this.datePicker.getMonth(),
                        this.datePicker.getDayOfMonth());
                activity.get().datePickerCallBack(this.calendar.getTime());
            } else if (which == BUTTON_NEGATIVE) {
                // null tells the activity that the date was cleared.
                activity.get().datePickerCallBack(null);
            }
        }
    }
}
