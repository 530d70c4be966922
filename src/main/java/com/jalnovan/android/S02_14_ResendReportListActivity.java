/*
 * Lists queued resend operations loaded from a file and opens an editor for a chosen check-out
 * report. onResume reads the list from "resendOperation.dat" into resendReportListData, which the
 * adapter uses for every row. Each row shows the local time, the operation and action name, and a
 * location label. When only a coordinate is stored, a LoadAddressTask resolves it in the
 * background, and the row's view tag makes sure only the latest task for a reused row writes the
 * text. Tapping an end-operation entry rebuilds its report fields, custom items and photo files
 * from the same list and starts S02_09_ReportEditActivity with request code 12.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMFileManager;
import com.jalnovan.android.common.CRMGMapManager;
import com.jalnovan.android.common.CRMRegisterObject;
import com.jalnovan.android.common.Util;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 再送待ちの営業日報リスト画面.
 */
public class S02_14_ResendReportListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView resendReportList;
    private ResendReportListAdapter resendReportListAdapter;

    /**
     * While this list is null the adapter reports zero rows, so the empty view is shown.
     */
    private List<CRMRegisterObject> resendReportListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldCancelBackgroundService = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 再送待ちリストデータを更新する.
        resendReportListData = (List<CRMRegisterObject>)CRMFileManager.unarchiveObjectFromFilesDir("resendOperation.dat");
        // The list is re-read on every resume, so coming back from the editor shows the current
        // file content.
        resendReportListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.activity_02_14_resend_report_list);

        resendReportList = findViewById(R.id.resend_report_list_report);
        // The empty view is used whenever the adapter count is 0, including when the list is null.
        resendReportList.setEmptyView(findViewById(R.id.resend_report_list_text_no_report));
        resendReportListAdapter = new ResendReportListAdapter(this);
        resendReportList.setAdapter(resendReportListAdapter);
        resendReportList.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the whole stored list, photo upload entries included; entries that
        // are not editable ignore the tap.
        CRMRegisterObject resendData = resendReportListData.get(position);

        if (!canEditCheckOut(resendData)) {
            return;
        }

        Map<String, Object> businessReportData = new HashMap<>();
        // These values are taken from the entry's stored request parameters rather than from typed
        // fields.
        businessReportData.put("ReportUUID", resendData.getRequestParams().get("report_uuid"));
        businessReportData.put("ReportTypeId", resendData.getRequestParams().get("report_type"));
        businessReportData.put("CustomerCompanyName", resendData.getRegisterCustomerCompanyName());
        businessReportData.put("CustomerBranchName", resendData.getRegisterCustomerBranchName());
        businessReportData.put("Customers", resendData.getRegisterCustomers());
        // The stored UTC date is formatted without conversion here, while the row display converts
        // it to the device time zone.
        businessReportData.put("EndOperationExecutedAt", CRMDateTimeUtil.getDateTimeString(resendData.getRegisterUTCDate()));
        businessReportData.put("EndOperationExecutedAtTZ", resendData.getRegisterTimeZone());
        businessReportData.put("StartOperationAddress", resendData.getRegisterAddress());
        businessReportData.put("ToDo", resendData.getRequestParams().get("report_todo"));
        businessReportData.put("Comment", resendData.getRequestParams().get("report_comment"));
        businessReportData.put("ReportTypeName", resendData.getRegisterActionName());
        businessReportData.put("ToDoCompletedFlag", 0);

        Map<String, Object> customItemData = new HashMap<>();
        // Each parameter key starting with the server prefix is stored with its first match
        // removed; for example, the prefix followed by "color" becomes "color".
        String prefix = getString(R.string.server_param_key_prefix);
        for (String key :resendData.getRequestParams().keySet()) {
            if (key.startsWith(prefix)) {
                customItemData.put(key.replaceFirst(prefix, ""), resendData.getRequestParams().get(key));
            }
        }
        businessReportData.put("CustomItem", customItemData);

        List<Object> uploadFiles = new ArrayList<>();
        // Photo uploads whose parent resend ID equals this entry's resend ID hold its photos. Each
        // one adds its upload files as a single element.
        for (CRMRegisterObject uploadFile : resendReportListData) {
            if (uploadFile.getParentResendID() == resendData.getResendID() && "ws_upload_report_picture".equals(uploadFile.getWebServiceKey())) {
                uploadFiles.add(uploadFile.getUploadFiles());
            }
        }

        Intent intent = new Intent(this, S02_09_ReportEditActivity.class);
        intent.putExtra("com.jalnovan.android.S02_09_ReportEditActivity.IS_RESEND_DATA", true);
        intent.putExtra("com.jalnovan.android.S02_09_ReportEditActivity.SELECTED_RESEND_ID", resendData.getResendID());
        intent.putExtra("com.jalnovan.android.S02_09_ReportEditActivity.EDIT_REPORT_DATA", (Serializable) businessReportData);
        intent.putExtra("com.jalnovan.android.S02_09_ReportEditActivity.EDIT_PHOTO_DATA", (Serializable) uploadFiles);
        intent.putExtra("com.jalnovan.android.S02_09_ReportEditActivity.REPORT_META_INFO", (Serializable)resendData.getRegisterReportMetaInfo());
        // Code 12 brings no handling beyond super; the list refreshes through onResume.
        startActivityForResult(intent, 12);
    }

    /**
     * チェックアウトの日報が編集可能かを判定する.
     * @return true / false
     */
    private boolean canEditCheckOut(CRMRegisterObject resendData) {
        // Only entries whose operation name equals the end-operation string are editable.
        return getString(R.string.operation_type_name_end).equals(resendData.getRegisterOperationName());
    }

    /**
     * 再送待ち日報リストアダプタクラス.
     */
    private static class ResendReportListAdapter extends BaseAdapter {
        private final WeakReference<S02_14_ResendReportListActivity> activity;

        public ResendReportListAdapter(S02_14_ResendReportListActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return activity.get().resendReportListData != null ? activity.get().resendReportListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return activity.get().resendReportListData != null ? activity.get().resendReportListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(activity.get());
                v = inflater.inflate(R.layout.activity_02_14_resend_report_list_row, activity.get().resendReportList, false);
            }

            // getItem returns null only for a null list, and then getCount is 0, so rows are never
            // built for that case.
            CRMRegisterObject data = (CRMRegisterObject) getItem(position);

            TextView dateTextView = v.findViewById(R.id.resend_report_list_row_text_date);
            // The stored UTC time is converted to the device's current time zone before it is
            // shown.
            dateTextView.setText(CRMDateTimeUtil.getDateTimeString(CRMDateTimeUtil.convertFromUTC(data.getRegisterUTCDate(), CRMDateTimeUtil.getCurrentTimeZoneString())));

            TextView operationTypeNameTextView = v.findViewById(R.id.resend_report_list_row_text_opration_type_name);
            // A non-blank action name is appended in parentheses after the operation name, as in
            // "End (Visit)"; otherwise only the operation name is shown.
            if (Util.nullToBlank(data.getRegisterActionName()).length() > 0) {
                operationTypeNameTextView.setText(String.format(Locale.JAPANESE, "%s (%s)", Util.nullToBlank(data.getRegisterOperationName()), data.getRegisterActionName()));
            } else {
                operationTypeNameTextView.setText(Util.nullToBlank(data.getRegisterOperationName()));
            }

            TextView locationTextView = v.findViewById(R.id.resend_report_list_row_text_location);
            // A recycled row may hold another entry's text or pending task. Clearing the tag makes
            // that task's later result fail its check, so it is ignored.
            locationTextView.setText("");
            locationTextView.setTag(null);
            // Fallback order: company with branch, company alone, stored address, then an address
            // looked up from the stored location. With none of these, the text stays blank.
            if (Util.nullToBlank(data.getRegisterCustomerCompanyName()).length() > 0 && Util.nullToBlank(data.getRegisterCustomerBranchName()).length() > 0) {
                locationTextView.setText(String.format(Locale.JAPANESE, "%s (%s)", data.getRegisterCustomerCompanyName(), data.getRegisterCustomerBranchName()));
            } else if (Util.nullToBlank(data.getRegisterCustomerCompanyName()).length() > 0) {
                locationTextView.setText(String.format(Locale.JAPANESE, "%s", data.getRegisterCustomerCompanyName()));
            } else if (Util.nullToBlank(data.getRegisterAddress()).length() > 0) {
                locationTextView.setText(data.getRegisterAddress());
            } else if (data.getRegisterLocation() != null) {

                // 緯度経度から住所を取得する.
                LoadAddressTask task = new LoadAddressTask(activity.get(), data.getRegisterLocation(), locationTextView);
                // The tag is set before execute so that this task's own onPostExecute matches it.
                locationTextView.setTag(task);
                task.execute();
            }

            return v;
        }
    }

    /**
     * 取得位置情報から住所文字列を取得するタスククラス.
     */
    private static class LoadAddressTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<S02_14_ResendReportListActivity> activity;
        private Location location;
        private TextView targetTextView;

        public LoadAddressTask(S02_14_ResendReportListActivity activity, Location location, TextView target) {
            this.activity = new WeakReference<>(activity);
            this.location = location;
            this.targetTextView = target;
        }

        @Override
        protected void onPreExecute() {
            // Every task shows progress and hides it again in onPostExecute, whatever result
            // arrives.
            activity.get().showProgress(0);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The address lookup runs off the UI thread.
            return CRMGMapManager.getCurrentAddress(location);
        }

        @Override
        protected void onPostExecute(String address) {
            // A null or empty address, or a row that has been rebound to another task, leaves the
            // text unchanged.
            if (targetTextView.getTag() == this && address != null && address.length() > 0) {
                targetTextView.setText(address);
            }
            activity.get().hideProgress();
        }
    }
}
