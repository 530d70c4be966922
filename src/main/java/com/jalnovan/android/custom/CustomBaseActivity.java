/*
 * Builds display-only and editable controls for custom items inside CRMCustomItemBaseView
 * containers, then reads those containers back to check required entries and build server request
 * parameters. setCustomItem and setCustomInputItem pick a layout by comparing the item's input
 * type with string resources, inflate it as child 0 of the container's control view, and store the
 * item's name, label, type and required flag on the container. validateCustomItem and
 * createCustomItemServerParams depend on both: they use the stored type to cast child 0 back to
 * the right control. User-type items start a background GetUserInfoTask that asks the server for
 * the user's name; the task last started is kept in a field and cancelled in onDestroy. A user
 * picked in another activity comes back through onActivityResult, which finds the target user view
 * by an ID carried in the result intent.
 */
package com.jalnovan.android.custom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnovan.android.R;
import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Alert messages, logging and the server connection are reached through inherited calls
 * (setAlertMessage, showAlertMessage, clearMessages, log, connectServer), which the methods below
 * combine with the custom-item controls.
 */
public class CustomBaseActivity extends BaseActivity {

    /** 入力チェック処理：無効フラグKEY値 */
    private static final String CHECK_INPUT_OFF = "0";

    /** 入力チェック処理：有効フラグKEY値 */
    private static final String CHECK_INPUT_ON = "1";

    /** ユーザー情報取得タスク */
    private GetUserInfoTask getUserInfoTask;
    /**
     * Looks up one user's display name off the main thread. It returns the name, an empty string
     * when the server sends no data, or null when the network is down or any exception is thrown.
     * The view passed in must contain the progress and name views looked up by ID in the
     * callbacks.
     */
    private static class GetUserInfoTask extends AsyncTask<Void, Void, String> {
        /**
         * A weak reference, so a pending task does not by itself keep a destroyed activity from
         * being collected.
         */
        private final WeakReference<CustomBaseActivity> activity;
        private String userUUID;
        private View customView;

        /**
         * コンストラクタ
         * @param theActivity
         * @param theUserUUID
         * @param theCustomView
         */
        public GetUserInfoTask(CustomBaseActivity theActivity, String theUserUUID, View theCustomView) {
            activity = new WeakReference<>(theActivity);
            userUUID = theUserUUID;
            customView = theCustomView;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the spinner is visible
            // for the whole lookup.
            customView.findViewById(R.id.custom_item_user_text_uuid_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Any exception from the lookup becomes null, so onPostExecute reports it through
                // the alert path instead of crashing the worker thread.
                return activity.get().loadUserInfo(userUUID);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only null is treated as an error; an empty string passes through and sets a blank
            // name with no alert.
            if (result == null) {
                activity.get().setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.report_detail_error_custom_user));
                activity.get().showAlertMessage();
                // The progress indicator is hidden on both the error path and the success path.
                customView.findViewById(R.id.custom_item_user_text_uuid_progress).setVisibility(View.INVISIBLE);
                return;
            }
            ((TextView)customView.findViewById(R.id.custom_item_user_text_name)).setText(result);
            customView.findViewById(R.id.custom_item_user_text_uuid_progress).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 that finished with RESULT_OK are handled; anything else
        // is left to the superclass call above.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The result intent carries the view ID of the CRMCustomUserView that launched the
            // picker; a missing extra gives 0, and findViewById then returns null, which the check
            // below handles by doing nothing.
            CRMCustomUserView userContorl = (CRMCustomUserView)findViewById(data.getIntExtra("com.jalnovan.android.common.CRMUserGroupListActivity.PARENT_VIEW_ID", 0));
            if (userContorl == null) {
                return;
            }
            // Both name and UUID are set; the UUID is what validateCustomItem checks and what
            // createCustomItemServerParams sends for user items.
            userContorl.setUserName(data.getStringExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_NAME"));
            userContorl.setSelectedUserUUID(data.getStringExtra("com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_UUID"));
        }
    }

    /**
     * 管理アクティビティ破棄時の処理
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        log("**** onDestroy called ****");

        // The field refers only to the task started most recently; cancel(true) also interrupts
        // doInBackground if it is running.
        if (getUserInfoTask != null) {
            getUserInfoTask.cancel(true);
        }
    }

    /**
     * カスタム項目表示ビューの生成を行う
     * @param customLayout カスタム項目表示ビュー
     * @param customItem カスタム項目オブジェクト
     */
    public void setCustomItem(CRMCustomItemBaseView customLayout, CRMCustomItemObject customItem) {
        // A null item leaves the container untouched, without labels or a control.
        if (customItem == null) {
            return;
        }

        // The metadata is copied onto the container so later passes can work from the view tree
        // alone, without the item objects.
        customLayout.setItemName(customItem.getItemName());
        customLayout.setLabelName(customItem.getLabel());
        customLayout.setInputType(customItem.getInputType());
        customLayout.setRequiredFlag(customItem.getRequiredFlag());

        customLayout.getTitleLabel().setText(customItem.getLabel());
        // Radio and select items are shown read-only as the label of the option whose value
        // matches; e.g. an Integer value 2 becomes "2" and is compared with each option value as a
        // string.
        if ((getString(R.string.input_type_radio).equals(customItem.getInputType()))
                || (getString(R.string.input_type_select).equals(customItem.getInputType()))) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_text_view, customLayout.getControlView(), true);
            String optionLabel = getOptionLabel(customItem);
            TextView textControl = (TextView) customLayout.getControlView().getChildAt(0);
            textControl.setText(optionLabel);

        } else if (getString(R.string.input_type_check).equals(customItem.getInputType())) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_text_view, customLayout.getControlView(), true);
            // The label is yes only when the value converts to exactly "1"; null, "0" or any other
            // value shows no.
            String optionLabel = CRMSystemPropertyUtil.getLabelName(
                    (convertObjectToString(customItem.getValue()).equals("1")) ? "lbl_yes" : "lbl_no");
            TextView textControl = (TextView) customLayout.getControlView().getChildAt(0);
            textControl.setText(optionLabel);

        } else if (getString(R.string.input_type_timestamp).equals(customItem.getInputType())) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_text_view, customLayout.getControlView(), true);
            // The value is cast to String, so an empty value stays blank and any other value is
            // parsed and reformatted as a short date-time.
            String value = Util.nullToBlank((String) customItem.getValue());
            if (value.length() > 0) {
                value = CRMDateTimeUtil.getDateShortTimeString(CRMDateTimeUtil.getDateTimeFromString(value));
            }
            TextView textControl = (TextView) customLayout.getControlView().getChildAt(0);
            textControl.setText(value);

        } else if (getString(R.string.input_type_picture).equals(customItem.getInputType())) {

        } else if (getString(R.string.input_type_user).equals(customItem.getInputType())) {
            // The lookup starts only for a non-empty user key; with no key, the name view keeps
            // whatever the inflated layout shows.
            LayoutInflater.from(this).inflate(R.layout.custom_item_user_text_view, customLayout.getControlView(), true);
            String userPekey = convertObjectToString(customItem.getValue());
            if (userPekey.length() > 0) {
                getUserInfoTask = new GetUserInfoTask(this, userPekey, customLayout.getControlView().getChildAt(0));
                getUserInfoTask.execute();
            }

        } else if (getString(R.string.input_type_url).equals(customItem.getInputType())) {
            // URL items look like links: blue, underlined text whose click opens the text as a
            // URI.
            LayoutInflater.from(this).inflate(R.layout.custom_item_text_view, customLayout.getControlView(), true);
            TextView textControl = (TextView) customLayout.getControlView().getChildAt(0);
            textControl.setTextColor( Util.getColor(R.color.url_blue));
            textControl.setText(Util.getUnderlinedText(convertObjectToString(customItem.getValue())));
            textControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener reads the shown text back from the view, so the URI is exactly
                    // what was displayed.
                    String url = Util.nullToBlank(((TextView) view).getText().toString());
                    if (url.length() == 0) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app able to open the URI, a warning is logged and the click does
                        // nothing else.
                        Log.w("CustomBaseActivity", "No activity found to open url", e);
                    }
                }
            });

        } else {
            // Every input type not matched above, including text, int and float, is shown as plain
            // text through convertObjectToString.
            LayoutInflater.from(this).inflate(R.layout.custom_item_text_view, customLayout.getControlView(), true);
            TextView textControl = (TextView) customLayout.getControlView().getChildAt(0);
            textControl.setText(convertObjectToString(customItem.getValue()));
        }
    }

    /**
     * カスタム入力項目表示ビューの生成を行う
     * @param customLayout カスタム入力項目表示ビュー
     * @param customItem カスタム項目オブジェクト
     * @param blnState 活性状態
     */
    public void setCustomInputItem(CRMCustomItemBaseView customLayout, CRMCustomItemObject customItem, boolean blnState) {
        // A null item leaves the container untouched, as in setCustomItem.
        if (customItem == null) {
            return;
        }

        customLayout.setItemName(customItem.getItemName());
        customLayout.setLabelName(customItem.getLabel());
        customLayout.setInputType(customItem.getInputType());
        customLayout.setRequiredFlag(customItem.getRequiredFlag());

        customLayout.getTitleLabel().setText(customItem.getLabel());
        // INVISIBLE rather than GONE, so the marker keeps its space and labels stay aligned
        // whether or not the item is required.
        customLayout.getRequiredLabel().setVisibility(customItem.getRequiredFlag() ? View.VISIBLE : View.INVISIBLE);
        if ((getString(R.string.input_type_text).equals(customItem.getInputType()))
                || (getString(R.string.input_type_url).equals(customItem.getInputType()))) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_edit_text_view, customLayout.getControlView(), true);
            EditText editText = (EditText)customLayout.getControlView().getChildAt((0));
            // Text and URL values are cast straight to String, unlike the numeric branch below,
            // which converts through convertObjectToString.
            editText.setText((String) customItem.getValue());
            editText.setEnabled(blnState);

        } else if ((getString(R.string.input_type_int).equals(customItem.getInputType()))
                || (getString(R.string.input_type_float).equals(customItem.getInputType()))
            ) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_edit_text_view, customLayout.getControlView(), true);
            EditText editText = (EditText)customLayout.getControlView().getChildAt((0));
            // Int items accept signed whole numbers; float items also allow a decimal point.
            if (getString(R.string.input_type_int).equals(customItem.getInputType())) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (getString(R.string.input_type_float).equals(customItem.getInputType())) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL |
                        InputType.TYPE_NUMBER_FLAG_SIGNED );
            }
            // e.g. a Double 3.0 is shown as "3" and 3.5 as "3.5"; null gives an empty field.
            editText.setText((customItem.getValue() != null) ? convertObjectToString(customItem.getValue()) : "");
            editText.setEnabled(blnState);

        } else if (getString(R.string.input_type_radio).equals(customItem.getInputType())) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_radio_group_view, customLayout.getControlView(), true);
            CRMCustomRadioGroup radioContorol = (CRMCustomRadioGroup)customLayout.getControlView().getChildAt(0);
            // Copied so that adding the no-selection entry does not change the item's own option
            // list.
            List<CRMOptionItemObject> sourceOptions = new ArrayList<>(customItem.getOptions());

            // Optional items get a no-selection entry at index 0 so the user can leave the choice
            // empty; required items must pick a real option.
            if (!customItem.getRequiredFlag()) {
                // 選択なし項目を追加する
                setEmptyItem(sourceOptions);
            }

            radioContorol.setOptions(sourceOptions, convertObjectToString(customItem.getValue()), blnState);

        } else if (getString(R.string.input_type_check).equals(customItem.getInputType())) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_check_box_view, customLayout.getControlView(), true);
            CheckBox checkControl = (CheckBox)customLayout.getControlView().getChildAt(0);
            // The check box text comes from the first option's label, if there is one.
            if (Util.nullToEmptyTypeList(customItem.getOptions()).size() > 0) {
                checkControl.setText(customItem.getOptions().get(0).getOptionLabel());
            }
            // Only a value that converts to exactly "1" checks the box, e.g. Integer 1 or "1";
            // anything else leaves it unchecked.
            if (convertObjectToString(customItem.getValue()).equals(CHECK_INPUT_ON)) {
                checkControl.setChecked(true);
            }
            checkControl.setEnabled(blnState);

        } else if (getString(R.string.input_type_select).equals(customItem.getInputType())) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_dropdown_view, customLayout.getControlView(), true);
            CRMCustomSpinner spinnerControl = (CRMCustomSpinner) customLayout.getControlView().getChildAt(0);
            // Copied for the same reason as the radio options above.
            List<CRMOptionItemObject> sourceOptions = new ArrayList<>(customItem.getOptions());

            if (!customItem.getRequiredFlag()) {
                // 選択なし項目を追加する
                setEmptyItem(sourceOptions);
            }

            spinnerControl.setOptions(sourceOptions, convertObjectToString(customItem.getValue()), blnState);

        } else if ((getString(R.string.input_type_timestamp).equals(customItem.getInputType()))
                || (getString(R.string.input_type_date).equals(customItem.getInputType()))
                || (getString(R.string.input_type_month).equals(customItem.getInputType()))
                || (getString(R.string.input_type_year).equals(customItem.getInputType()))) {
            // Timestamp, date, month and year share one view; the input type is passed through so
            // the view can decide what to show, with the current date given as its base.
            LayoutInflater.from(this).inflate(R.layout.custom_item_datetime_view, customLayout.getControlView(), true);
            CRMCustomDateTimeView dateTimeControl = (CRMCustomDateTimeView) customLayout.getControlView().getChildAt(0);
            dateTimeControl.setDate(CRMDateTimeUtil.getCurrentDate(), customItem.getInputType(), convertObjectToString(customItem.getValue()), customItem.getRequiredFlag(), blnState);

        } else if (getString(R.string.input_type_picture).equals(customItem.getInputType())) {

        } else if (getString(R.string.input_type_user).equals(customItem.getInputType())) {
            LayoutInflater.from(this).inflate(R.layout.custom_item_user_view, customLayout.getControlView(), true);
            CRMCustomUserView userControl = (CRMCustomUserView) customLayout.getControlView().getChildAt(0);
            String userPekey = convertObjectToString(customItem.getValue());
            // As in the read-only path, a lookup starts only for a non-empty user key and replaces
            // the task held in the field.
            if (userPekey.length()> 0) {
                getUserInfoTask = new GetUserInfoTask(this, userPekey, userControl);
                getUserInfoTask.execute();
            }
            // The picker button follows the same enabled state as the other editable controls.
            userControl.enableUserButton(blnState);

        } else if (getString(R.string.input_type_location).equals(customItem.getInputType())) {

        }
    }

    /**
     * カスタム入力項目表示ビューの生成を行う
     * @param customLayout カスタム入力項目表示ビュー
     * @param customItem カスタム項目オブジェクト
     */
    public void setCustomInputItem(CRMCustomItemBaseView customLayout, CRMCustomItemObject customItem) {
        // Same as the three-argument form with every control enabled.
        setCustomInputItem(customLayout, customItem, true);
    }

    /**
     * カスタム入力項目のチェック処理
     * @param customLayout カスタム入力項目表示ビュー
     * @return false：カスタム項目入力エラー
     */
    public boolean validateCustomItem(ViewGroup customLayout) {
        // A null layout counts as valid and shows no messages.
        if (customLayout == null) {
            return true;
        }

        // Earlier messages are cleared so that only this run's errors appear; showAlertMessage is
        // then called at the end whether or not any error was found.
        clearMessages();
        boolean inputError = false;
        CRMCustomItemBaseView targetItem;
        // Only direct children that are CRMCustomItemBaseView are checked; other views in the
        // layout are skipped.
        for (int i = 0; i < customLayout.getChildCount(); i++ ) {
            if (customLayout.getChildAt(i) instanceof CRMCustomItemBaseView) {
                targetItem = (CRMCustomItemBaseView)customLayout.getChildAt(i);
                boolean errorFlag = false;
                if ((getString(R.string.input_type_text).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_url).equals(targetItem.getInputType()))) {
                    // A required text or URL field is an error only when it is empty; whitespace
                    // alone counts as filled in.
                    errorFlag = targetItem.getRequiredFlag() && (Util.nullToBlank(((EditText) targetItem.getControlView().getChildAt(0)).getText().toString()).length() == 0);

                } else if ((getString(R.string.input_type_int).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_float).equals(targetItem.getInputType()))) {
                    errorFlag = targetItem.getRequiredFlag() && (Util.nullToBlank(((EditText) targetItem.getControlView().getChildAt(0)).getText().toString()).length() == 0);

                } else if (getString(R.string.input_type_radio).equals(targetItem.getInputType())) {
                    // 選択項目は必須チェック無し

                } else if (getString(R.string.input_type_check).equals(targetItem.getInputType())) {

                } else if (getString(R.string.input_type_select).equals(targetItem.getInputType())) {
                    // 選択項目は必須チェック無し

                } else if ((getString(R.string.input_type_timestamp).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_date).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_month).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_year).equals(targetItem.getInputType()))) {
                    // Date-like items fail only when required and the view reports no selected
                    // date string.
                    errorFlag = targetItem.getRequiredFlag() && (Util.nullToBlank(((CRMCustomDateTimeView) targetItem.getControlView().getChildAt(0)).getSelectedDateString()).length() == 0);

                } else if (getString(R.string.input_type_picture).equals(targetItem.getInputType())) {

                } else if (getString(R.string.input_type_user).equals(targetItem.getInputType())) {
                    // The UUID is the one set by onActivityResult (or on the view by other code),
                    // not the displayed name.
                    errorFlag = targetItem.getRequiredFlag() && (Util.nullToBlank(((CRMCustomUserView) targetItem.getControlView().getChildAt(0)).getSelectedUserUUID()).length() == 0);

                } else if (getString(R.string.input_type_location).equals(targetItem.getInputType())) {

                }
                // Each failing item adds its own message and the loop continues, so every blank
                // required item is reported in one pass.
                if (errorFlag) {
                    inputError = true;
                    setAlertMessage(getString(R.string.check_out_error_custom_item_blank, targetItem.getLabelName()));
                }
            }
        }

        showAlertMessage();
        // Returns true when no item failed.
        return !inputError;
    }
    /**
     * カスタム項目表示ビューの生成を行う
     * @param customLayout カスタム入力項目表示ビュー
     * @return サーバーリクエストのパラメーター
     */
    public Map<String, String> createCustomItemServerParams(ViewGroup customLayout){
        // A null layout yields an empty map rather than null.
        Map<String, String> customParams = new HashMap<>();
        if (customLayout == null) {
            return customParams;
        }

        CRMCustomItemBaseView targetItem;
        for (int i = 0; i < customLayout.getChildCount(); i++ ) {
            if (customLayout.getChildAt(i) instanceof CRMCustomItemBaseView) {
                targetItem = (CRMCustomItemBaseView)customLayout.getChildAt(i);
                // The key is the prefix string resource followed by the item name; items sharing a
                // name write to the same key, so the later child's value wins.
                String paramKey = String.format("%s%s", getString(R.string.server_param_key_prefix), targetItem.getItemName());
                if ((getString(R.string.input_type_text).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_int).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_float).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_url).equals(targetItem.getInputType()))) {
                    // Text and numeric fields send the raw text, with no trimming or numeric
                    // conversion.
                    customParams.put(paramKey, ((EditText) targetItem.getControlView().getChildAt(0)).getText().toString());

                } else if (getString(R.string.input_type_radio).equals(targetItem.getInputType())) {
                    customParams.put(paramKey, ((CRMCustomRadioGroup) targetItem.getControlView().getChildAt(0)).getSelectedValue());

                } else if (getString(R.string.input_type_check).equals(targetItem.getInputType())) {
                    // Check boxes send "1" when checked and "0" when not.
                    customParams.put(paramKey, (((CheckBox) targetItem.getControlView().getChildAt(0)).isChecked()) ? CHECK_INPUT_ON : CHECK_INPUT_OFF);

                } else if (getString(R.string.input_type_select).equals(targetItem.getInputType())) {
                    customParams.put(paramKey, ((CRMCustomSpinner) targetItem.getControlView().getChildAt(0)).getSelectedValue());

                } else if ((getString(R.string.input_type_timestamp).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_date).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_month).equals(targetItem.getInputType()))
                        || (getString(R.string.input_type_year).equals(targetItem.getInputType()))) {
                    // Date-like items send the view's selected date string as it stands.
                    customParams.put(paramKey, ((CRMCustomDateTimeView) targetItem.getControlView().getChildAt(0)).getSelectedDateString());

                } else if (getString(R.string.input_type_picture).equals(targetItem.getInputType())) {

                } else if (getString(R.string.input_type_user).equals(targetItem.getInputType())) {
                    // User items send the selected UUID, not the displayed name.
                    customParams.put(paramKey, ((CRMCustomUserView) targetItem.getControlView().getChildAt(0)).getSelectedUserUUID());

                } else if (getString(R.string.input_type_location).equals(targetItem.getInputType())) {

                }
            }
        }

        return customParams;
    }

    /**
     * Turns item values into the strings used for display, option matching and checks. Numbers
     * with no fractional part lose the ".0": Integer 5 becomes 5.0, which equals (long) 5, so it
     * gives "5"; Double 2.5 gives "2.5". A fixed locale keeps the digits unlocalized whatever the
     * device language is.
     */
    public String convertObjectToString(Object obj) {
        if (obj == null) {
            return "";

        } else if (obj instanceof Number) {
            double number = ((Number)obj).doubleValue();
            // The value is compared with itself truncated to long to decide whether it is whole.
            if (number == (long)number) {
                return String.format(Locale.JAPANESE, "%d", (long)number);
            } else {
                // For a double, "%s" gives the same text as Double.toString, e.g. "0.25".
                return String.format(Locale.JAPANESE, "%s", number);
            }

        } else {
            return String.format(Locale.JAPANESE, "%s", obj);
        }

    }
    /**
     * 選択項目のラベル値を取得する
     */
    private String getOptionLabel(CRMCustomItemObject customItem) {
        // Stays empty when the options list is null or no option value matches.
        String result = "";

        String itemValue = convertObjectToString(customItem.getValue());
        // The first matching option wins; a null option list is treated as empty.
        for (CRMOptionItemObject option : Util.nullToEmptyTypeList(customItem.getOptions())) {
            if (itemValue.equals(option.getOptionValue())) {
                result = option.getOptionLabel();
                break;
            }
        }

        return result;
    }

    /**
     * 選択項目に選択なしを追加する
     * @param optionList 選択項目のリスト
     */
    private void setEmptyItem(List<CRMOptionItemObject> optionList) {
        // A null list is left as null; nothing is added.
        if (optionList == null) {
            return;
        }

        // The entry uses the no-selection label, sort order 0 and an empty value, and is inserted
        // at index 0 so it appears first.
        CRMOptionItemObject emptyOption = new CRMOptionItemObject();
        emptyOption.setOptionLabel(CRMSystemPropertyUtil.getLabelName("lbl_cmn_no_selection"));
        emptyOption.setOptionSortOrder(0);
        emptyOption.setOptionValue("");

        optionList.add(0, emptyOption);
    }

    /**
     * ユーザー情報取得処理
     * @param userPkey ユーザーPKEY
     * @return ユーザーフルネーム
     */
    private String loadUserInfo(String userPkey) {
        String userName ;

        // Logs the start of the lookup and then delegates to getUserInfo, whose result it returns
        // unchanged.
        log("ユーザーデータ取得開始");
        userName = getUserInfo(userPkey);

        return userName;
    }

    /**
     * ユーザー情報を取得する
     * @param userPkey ユーザーPKEY
     * @return ユーザーフルネーム
     */
    private String getUserInfo(String userPkey) {
        Log.d("test", "***** getUserInfo/userUUID:"+userPkey);
        // ネットワーク状態チェック
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            return null;
        }

        // サーバーへの接続用オブジェクトを生成する
        CRMRegisterObject serverObject = new CRMRegisterObject();
        // The request names the user-info web service and passes the key under the user_uuid
        // parameter.
        serverObject.setWebServiceKey("ws_get_user_info");

        // サーバーへのパラメーターを設定する
        Map<String, String> params = new HashMap<>();
        params.put("user_uuid", userPkey);
        serverObject.setRequestParams(params);

        // サーバーへの接続をする
        CRMJSONObject jsonObject = connectServer(serverObject);
        // Only the first data record is used to build the name; no data gives an empty string,
        // which shows a blank name without an alert.
        if (jsonObject.getData() != null && jsonObject.getData().size() > 0) {
            return CRMSystemPropertyUtil.getCustomerName(jsonObject.getData().get(0));
        } else {
            return "" ;
        }
    }
}
