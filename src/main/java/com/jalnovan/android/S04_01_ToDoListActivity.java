package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*****
 * ToDoList activity.
 */
public class S04_01_ToDoListActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View
        .OnClickListener {
    /**
     * Sent as the "completed" request parameter: 1 when the done checkbox is checked, otherwise 0.
     */
    private static final int SERVER_REQUEST_NOT_COMPLETED_ONLY = 0;
    private static final int SERVER_REQUEST_COMPLETED = 1;

    /**
     * Spinner position maps to a label string id; sortToDoList picks its comparator by comparing
     * the selected entry with these ids, so position 0 sorts newest first and position 1 oldest
     * first.
     */
    private static final int[] sortOrderID = {R.string.todo_list_text_sort_order_new, R.string
            .todo_list_text_sort_order_old};

    private RegisterToDoTask registerToDoTask;
    private LoadToDoListTask loadToDoListTask;

    private EditText customerCompanyNameEditText;
    private TextView customerCompanyNameTextView;
    private CheckBox doneCheckBox;
    private TextView doneTextView;
    private Spinner sortOrderSpinner;
    private ListView todoList;

    private ToDoListAdapter todoListAdapter;
    /**
     * The list the adapter displays; it is null while a load is running and after a failed load.
     */
    private List<Map<String, ?>> todoListData;
    private List<Map<String, ?>> loadedToDoListData;
    private CheckBox selectedCheckBox;
    /**
     * Integer.MIN_VALUE means no row is pending; otherwise it holds the row position taken from
     * the clicked checkbox's tag.
     */
    private int selectedCheckBoxIndex = Integer.MIN_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so neither task updates
        // views after the activity is destroyed.
        if (loadToDoListTask != null) {
            loadToDoListTask.cancel(true);
        }

        if (registerToDoTask != null) {
            registerToDoTask.cancel(true);
        }
    }

    @Override
    protected void onResendFinished() {
        super.onResendFinished();

        // After a resend finishes, the list is fetched again so it reflects the server.
        loadToDoListTask = new LoadToDoListTask(this);
        loadToDoListTask.execute();
    }

    @Override
    public void onClick(View v) {
        // The done checkbox reloads at once, so the "completed" filter takes effect without
        // pressing search.
        if (v == doneCheckBox) {
            hideKeyboard();

            loadToDoListTask = new LoadToDoListTask(this);
            loadToDoListTask.execute();
        } else {
            selectedCheckBoxIndex = Util.toNumber(v.getTag()).intValue();
            selectedCheckBox = (CheckBox) v;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(selectedCheckBox.isChecked() ? getString(R.string.todo_list_alert_confirm) : getString
                    (R.string.todo_list_alert_confirm_cancel));
            builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // RegisterToDoTask reads selectedCheckBox and selectedCheckBoxIndex, so they
                    // must stay set until it finishes.
                    registerToDoTask = new RegisterToDoTask(S04_01_ToDoListActivity.this);
                    registerToDoTask.execute();
                }
            });
            builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Declining flips the checkbox back to its state before the tap and clears the
                    // pending selection.
                    selectedCheckBox.setChecked(!selectedCheckBox.isChecked());
                    selectedCheckBoxIndex = Integer.MIN_VALUE;
                    selectedCheckBox = null;

                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
        // Sorting works in place on the loaded rows with no server call; when nothing has been
        // loaded sortToDoList returns early, so a selection event before the first load is
        // harmless.
        sortToDoList();
        todoListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /*****
     * Initializes the User Interface.
     */
    @Override
    protected void initUI() {
        super.initUI();

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_04_01_todo_list);

        customerCompanyNameTextView = (TextView) findViewById(R.id.todo_list_text_customer_company_name_label);
        customerCompanyNameEditText = (EditText) findViewById(R.id.todo_list_text_customer_company_name);
        doneCheckBox = (CheckBox) findViewById(R.id.todo_list_check_done);
        doneTextView = (TextView) findViewById(R.id.todo_list_text_completed_label);
        sortOrderSpinner = (Spinner) findViewById(R.id.todo_list_spinner_sort);
        todoList = (ListView) findViewById(R.id.todo_list_todo);

        setActionBarTitle(CRMSystemPropertyUtil.getLabelName("lbl_cmn_todo"));
        customerCompanyNameTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_customer_company_name"));
        doneTextView.setText(CRMSystemPropertyUtil.getLabelName("lbl_done"));

        // Starting unchecked means the first request asks for not-completed items only.
        doneCheckBox.setChecked(false);
        doneCheckBox.setOnClickListener(this);

        sortOrderSpinner.setAdapter(new SortOrderSpinnerAdapter(this));
        sortOrderSpinner.setOnItemSelectedListener(this);

        todoListAdapter = new ToDoListAdapter(this);
        todoList.setAdapter(todoListAdapter);

        // The drawer layout comes from the layout set above.
        initMenu((DrawerLayout) findViewById(R.id.todo_list_menu_layout));
    }

    /*****
     * Sets the left button of ActionBar.
     */
    @Override
    protected void setActionBarLeftButton() {
        setActionBarLeftMenuButton();
    }

    /**
     * **
     * Clicked search button.
     */
    public void onSearchButtonClicked(View v) {
        hideKeyboard();

        loadToDoListTask = new LoadToDoListTask(this);
        loadToDoListTask.execute();
    }

    /**
     * Returns true to keep the user on this screen and false to log out; getToDoList's 9 and 12
     * are the statuses that return false here, and LoadToDoListTask then calls
     * logoutWithAlertMessage.
     */
    private boolean loadToDoList() {
        log("ToDoリストデータ取得開始");

        int status = getToDoList();

        // Only these statuses are shown in place; all others lead to logout
        return (status == 0 || status == 7
                || status == 8 || status == 4 || status == 2 ||
                status == 6 || status == 10);
    }

    /**
     * Returns a status code and sets the message to show first: 2 no network, 12 HTTP 503, 4
     * timeouts after every retry, 6 JSON parse failure, 9 any other error or a non-100 status, 10
     * status 500 with code 1, 8 code 1 or too many rows, 7 no rows, 0 success.
     */
    private int getToDoList() {
        // Reset on every call so rows from an earlier fetch never survive a failed one.
        loadedToDoListData = new ArrayList<Map<String, ?>>();

        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }

        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject.setWebServiceKey("ws_get_todo_list");

        String completed;

        // The done checkbox selects 1 (SERVER_REQUEST_COMPLETED) and unchecked selects 0.
        if (doneCheckBox.isChecked()) {
            completed = String.valueOf(SERVER_REQUEST_COMPLETED);
        } else {
            completed = String.valueOf(SERVER_REQUEST_NOT_COMPLETED_ONLY);
        }

        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("completed", completed);
        requestParams.put("customer_company_name", Util.nullToBlank(customerCompanyNameEditText.getText().toString
                ()));
        crmRegisterObject.setRequestParams(requestParams);

        CRMJSONObject jsonObject = connectServer(crmRegisterObject);

        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        // Retries only when the error's class is exactly SocketTimeoutException; a subclass is not
        // retried. With connection_retry_count of 3 the server is called at most 4 times in all.
        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            int i = 0;
            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException
                    .class && i < getResources().getInteger(R.integer.connection_retry_count)) {
                i++;
                log(String.format(Locale.JAPANESE, "retry:%d", i));
                jsonObject = connectServer(crmRegisterObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException
                    .class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string
                        .todo_list_error_todo_data));
                return 4;
            }
        }

        // Rows are copied from the final response before the remaining status checks. Null or
        // empty rows are skipped, and collection stops at max_response_row_number.
        for (Map<String, ?> data : Util.nullToEmptyTypeList(jsonObject.getData())) {
            if (data != null && data.size() > 0) {
                loadedToDoListData.add(data);
                if (loadedToDoListData.size() >= getResources().getInteger(R.integer.max_response_row_number)) {
                    break;
                }
            }
        }

        // Parse failures are checked after rows are copied, but returning false from this path is
        // not reached for 6, so the screen stays with whatever rows were copied.
        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject
                .getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.todo_list_error_todo_data));
            return 6;
        } else if (jsonObject.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        } else {
            // A non-100 status shows the server's own message.
            if (jsonObject.getStatus() != 100) {
                setAlertMessage(jsonObject.getMsg());

                if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) {
                    return 10;
                } else {
                    return 9;
                }
            } else {
                // Code 1 with status 100 shows the server message as a toast and is checked before
                // the row count.
                if (jsonObject.getCode() == 1) {
                    setToastMessage(jsonObject.getMsg());
                    return 8;
                }

                // With max_response_row_number 100 and 150 rows returned, the copy loop above kept
                // the first 100 and status 8 still counts as success, so the truncated list is
                // shown with a warning toast.
                if (jsonObject.getData() != null && jsonObject.getData().size() > getResources().getInteger(R
                        .integer.max_response_row_number)) {
                    setToastMessage(String.format(getString(R.string.toast_warning_excess_data),
                            getString(R.string.todo_list_error_todo_data), getResources().getInteger(R.integer
                                    .max_response_row_number)));
                    return 8;
                } else if (jsonObject.getData() == null || jsonObject.getData().size() == 0) {
                    return 7;
                }
            }
        }

        return 0;
    }

    /**
     * Compares the trimmed ExecutedAt strings lexicographically, with missing values as blank, so
     * the order follows time only as far as the string format does. Blank dates come last when
     * newest first and first when oldest first. Row positions change here, and getView tags
     * checkboxes with positions in this sorted order, which is what sendToDo indexes.
     */
    private void sortToDoList() {
        if (todoListData == null || todoListData.size() == 0) {
            return;
        }

        if (sortOrderID[sortOrderSpinner.getSelectedItemPosition()] == R.string.todo_list_text_sort_order_new) {
            Collections.sort(todoListData, new Comparator<Map<String, ?>>() {
                @Override
                public int compare(Map<String, ?> lhs, Map<String, ?> rhs) {
                    // Multiplying by -1 reverses the ascending string order to give newest first.
                    return (Util.nullToBlank((String) lhs.get("ExecutedAt")).trim().compareTo(Util
                            .nullToBlank((String) rhs.get("ExecutedAt")).trim()) * -1);
                }
            });
        } else if (sortOrderID[sortOrderSpinner.getSelectedItemPosition()] == R.string
                .todo_list_text_sort_order_old) {
            Collections.sort(todoListData, new Comparator<Map<String, ?>>() {
                @Override
                public int compare(Map<String, ?> lhs, Map<String, ?> rhs) {
                    return (Util.nullToBlank((String) lhs.get("ExecutedAt")).trim().compareTo(Util
                            .nullToBlank((String) rhs.get("ExecutedAt")).trim()));
                }
            });
        }
    }

    /**
     * Returns false only for statuses that must log out (9, 12 and any other not listed); 10, 2,
     * 4, 6 and 7 set shouldCancelOperation so RegisterToDoTask shows the alert and reverts the
     * checkbox instead.
     */
    private boolean uploadToDo() {
        log("ToDo送信開始");

        int status = sendToDo();
        if (status == 0) {
            return true;
        } else if (status == 10 || status == 2 || status == 4 ||
                status == 6 || status == 7) {
            shouldCancelOperation = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The alert and logout texts depend on whether the user is completing or cancelling, taken
     * from the checkbox's current state.
     */
    private int sendToDo() {
        String error;
        if (selectedCheckBox.isChecked()) {
            error = getString(R.string.todo_list_error_complete);
        } else {
            error = getString(R.string.todo_list_error_complete_cancel);
        }

        String errorLogout;
        if (selectedCheckBox.isChecked()) {
            errorLogout = getString(R.string.todo_list_error_complete_logout);
        } else {
            errorLogout = getString(R.string.todo_list_error_complete_cancel_logout);
        }

        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject.setWebServiceKey(selectedCheckBox.isChecked() ? "ws_complete_todo" : "ws_complete_cancel_todo");
        String todoUUID = (String) todoListData.get(selectedCheckBoxIndex).get("ToDoUUID");

        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("todo_uuid", Util.nullToBlank(todoUUID));
        crmRegisterObject.setRequestParams(requestParams);

        // Unlike getToDoList, the request is built before the network check, with no effect on the
        // result.
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(error);
            return 2;
        }

        CRMJSONObject jsonObject = connectServer(crmRegisterObject);

        if (jsonObject.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        }

        if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException.class) {
            int i = 0;
            while (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException
                    .class && i < getResources().getInteger(R.integer.connection_retry_count)) {
                i++;
                log(String.format(Locale.JAPANESE, "retry:%d", i));
                jsonObject = connectServer(crmRegisterObject);
            }

            if (jsonObject.getError() != null && jsonObject.getError().getClass() == SocketTimeoutException
                    .class) {
                setAlertMessage(error);
                return 4;
            }
        }

        if (jsonObject.getError() != null && (jsonObject.getError().getClass() == JsonSyntaxException.class || jsonObject
                .getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(error);
            return 6;
        } else if (jsonObject.getError() != null) {
            setAlertMessage(errorLogout);
            return 9;
        } else {
            if (jsonObject.getStatus() != 100) {
                setAlertMessage(jsonObject.getMsg());

                if (jsonObject.getStatus() == 500 && jsonObject.getCode() == 1) {
                    return 10;
                } else {
                    return 9;
                }
            } else {
                // An empty data array counts as a failure here, unlike getToDoList where it means
                // an empty list.
                if (jsonObject.getData() == null || jsonObject.getData().size() == 0) {
                    setAlertMessage(error);

                    return 7;
                }
            }
        }

        return 0;
    }

    /**
     * Sends the complete or cancel request for the selected row in the background and then reloads
     * or reverts on the UI thread.
     */
    private static class RegisterToDoTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S04_01_ToDoListActivity> activity;

        public RegisterToDoTask(S04_01_ToDoListActivity activity) {
            this.activity = new WeakReference<S04_01_ToDoListActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Cleared before each run so a flag left by an earlier failure doesn't revert this
            // result.
            this.activity.get().shouldCancelOperation = false;
            this.activity.get().showProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return this.activity.get().uploadToDo();
            } catch (Exception e) {
                this.activity.get().log(Util.nullToBlank(e.getMessage()));
                this.activity.get().setAlertMessage(this.activity.get().getString(R.string.todo_list_error_complete_logout));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                this.activity.get().hideProgress();
                this.activity.get().logoutWithAlertMessage();

            } else {
                this.activity.get().hideProgress();

                // On a non-logout failure the checkbox is flipped back; on success the reload
                // refreshes every row from the server instead.
                if (this.activity.get().shouldCancelOperation) {
                    this.activity.get().showAlertMessage();

                    this.activity.get().selectedCheckBox.setChecked(!this.activity.get().selectedCheckBox.isChecked());
                } else {
                    this.activity.get().loadToDoListTask = new LoadToDoListTask(this.activity.get());
                    this.activity.get().loadToDoListTask.execute();
                }
            }
        }
    }

    /**
     * Fetches the list in the background and hands the result to the adapter on the UI thread.
     */
    private static class LoadToDoListTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<S04_01_ToDoListActivity> activity;

        public LoadToDoListTask(S04_01_ToDoListActivity activity) {
            this.activity = new WeakReference<S04_01_ToDoListActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Clearing the displayed list makes the adapter show zero rows while loading.
            this.activity.get().todoListData = null;
            this.activity.get().todoListAdapter.notifyDataSetChanged();

            this.activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return this.activity.get().loadToDoList();
            } catch (Exception e) {
                this.activity.get().log(e.getMessage());
                this.activity.get().setAlertMessage(this.activity.get().getString(R.string.communication_error_logout));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                this.activity.get().hideProgress();
                this.activity.get().logoutWithAlertMessage();

            } else {
                // The freshly loaded list replaces the displayed one only here, and is sorted
                // before notifying the adapter.
                this.activity.get().todoListData = this.activity.get().loadedToDoListData;
                this.activity.get().sortToDoList();
                this.activity.get().todoListAdapter.notifyDataSetChanged();

                this.activity.get().hideProgress();
                // A toast set for status 8 and an alert set for statuses such as 2, 4 or 6 are
                // both shown after a successful return.
                this.activity.get().showToastMessage();
                this.activity.get().showAlertMessage();
            }
        }
    }

    private static class ToDoListAdapter extends BaseAdapter {
        private final WeakReference<S04_01_ToDoListActivity> activity;

        public ToDoListAdapter(S04_01_ToDoListActivity activity) {
            this.activity = new WeakReference<S04_01_ToDoListActivity>(activity);
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows.
            return this.activity.get().todoListData != null ? this.activity.get().todoListData.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return this.activity.get().todoListData != null ? (Map<String, ?>) this.activity.get().todoListData.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(this.activity.get()).inflate(R.layout
                        .activity_04_01_todo_list_row, this.activity.get().todoList, false);
            }

            Map<String, ?> todoListData = (Map<String, ?>) getItem(i);
            CheckBox chkDone = (CheckBox) convertView.findViewById(R.id.todo_list_row_check_done);

            // Only a CompletedFlag of exactly 1 shows as checked.
            if (Util.toNumber(todoListData.get("CompletedFlag")).intValue() == 1) {
                chkDone.setChecked(true);
            } else {
                chkDone.setChecked(false);
            }

            // Row views are recycled, so the tag and listener are reset on every bind; the tag
            // carries the row position to onClick, whose else branch handles row checkboxes.
            chkDone.setTag(i);
            chkDone.setOnClickListener(this.activity.get());

            // ExecutedAt is parsed, shifted from UTC to the device's time zone and shown as a date
            // string.
            Date executedAt = CRMDateTimeUtil.getDateTimeFromString((String) todoListData.get("ExecutedAt"));
            executedAt = CRMDateTimeUtil.convertFromUTC(executedAt, CRMDateTimeUtil.getCurrentTimeZoneString());

            ((TextView) convertView.findViewById(R.id.todo_list_row_text_date)).setText(Util
                    .nullToBlank(CRMDateTimeUtil.getDateString(executedAt)));

            ((TextView) convertView.findViewById(R.id.todo_list_row_text_customer_company_name)).setText(Util
                    .nullToBlank((String) todoListData.get("CustomerCompanyName")));

            ((TextView) convertView.findViewById(R.id.todo_list_row_text_customer_branch_name)).setText(Util
                    .nullToBlank((String) todoListData.get("CustomerBranchName")));

            ((TextView) convertView.findViewById(R.id.todo_list_row_text_todo)).setText(Util.nullToBlank((String)
                    todoListData.get("ToDo")));

            return convertView;
        }
    }

    /**
     * Supplies the spinner's sort labels; getItem returns null since only the position is used.
     */
    private static class SortOrderSpinnerAdapter extends BaseAdapter {
        private final WeakReference<S04_01_ToDoListActivity> activity;

        public SortOrderSpinnerAdapter(S04_01_ToDoListActivity activity) {
            this.activity = new WeakReference<S04_01_ToDoListActivity>(activity);
        }

        @Override
        public int getCount() {
            return sortOrderID.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled TextView when one is passed, otherwise inflates a new one.
            TextView sortOrderTextView = (TextView) view;
            if (sortOrderTextView == null) {
                sortOrderTextView = (TextView) LayoutInflater.from(this.activity.get()).inflate(R.layout
                        .activity_04_01_todo_list_sort_order_spinner, this.activity.get().sortOrderSpinner, false);
            }

            sortOrderTextView.setText(this.activity.get().getString(sortOrderID[i]));
            // Layout params are set on each bind so both reused and new views fill the width.
            sortOrderTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));

            return sortOrderTextView;
        }
    }
}
