/*
 * Lets the user pick several users by first choosing a group. On resume, a background task fetches
 * the group list from the server. Tapping a group opens the member screen with that group's
 * "Members" entry and the current selection, and the selection the member screen returns replaces
 * the one held here. Pressing back returns the selection and the caller's parent view ID as the
 * result. The fetch runs again on each resume until a result marks the list as loaded, and results
 * that need a logout end the screen through the base class.
 */
package com.jalnovan.android.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.R;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 複数ユーザー選択のためのグループ一覧画面.
 */
public class CRMMultiUserGroupListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /** 親となったビューのID */
    public static final String EXTRA_KEY_PARENT_VIEW_ID = "com.jalnovan.android.common.CRMMultiUserGroupListActivity.PARENT_VIEW_ID";
    /** 現在このページで選択されている値のリスト */
    public static final String EXTRA_KEY_SELECTED_USER_LIST = "com.jalnovan.android.common.CRMMultiUserGroupListActivity.SELECTED_USER_LIST";

    /** 親となったビューのID */
    private static final String SAVE_STATE_KEY_PARENT_VIEW_ID = "SAVE_STATE_KEY_MULTI_USER_GROUP_LIST_USER_PARENT_VIEW_ID";
    /** 現在このページで選択されている値のリスト */
    private static final String SAVE_STATE_KEY_SELECTED_USER_LIST = "SAVE_STATE_KEY_MULTI_USER_GROUP_LIST_SELECTED_USER_LIST";

    /** グループ一覧 */
    private ListView groupList;
    /** グループ一覧アダプタ */
    private GroupListAdapter groupListAdapter;
    /** グループ一覧データ */
    private List<Map<String, ?>> groupListData;
    /** 読み込みタスクが取得し、画面へ未反映のグループ一覧データ */
    private List<Map<String, ?>> loadedGroupListData;
    /** グループ一覧の読み込みが済んでいるか */
    private boolean hasGroupLoaded;
    /** ユーザーグループ一覧取得タスク */
    private LoadGroupListTask loadGroupListTask;

    /** 親となったビューのID */
    private int parentViewID;
    /** 現在このページで選択されている値のリスト */
    private List<Map<String, ?>> selectedUserList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // hasGroupLoaded is set only for results 0, 7 and 8 in loadGroupList. After a network,
        // timeout, parse or status-500 failure, the fetch runs again the next time the screen
        // resumes, including on return from the member screen.
        if (!hasGroupLoaded) {
            loadGroupListTask = new LoadGroupListTask(this);
            loadGroupListTask.execute();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a fetch that is still running, so that onPostExecute is not called for a
        // destroyed screen.
        if (loadGroupListTask != null) {
            loadGroupListTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent as the result, so the caller's own extras come back too. The
        // parent view ID lets the caller tell which of its views asked for the selection.
        Intent intent = getIntent();
        intent.putExtra(CRMMultiUserGroupListActivity.EXTRA_KEY_PARENT_VIEW_ID, parentViewID);
        intent.putExtra(CRMMultiUserGroupListActivity.EXTRA_KEY_SELECTED_USER_LIST, (Serializable) selectedUserList);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the one onItemClick uses to start the member screen. That screen
        // stores its selection under this class's key, so the selection is read back here with the
        // same key.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            selectedUserList = (List<Map<String, ?>>) data.getSerializableExtra(CRMMultiUserGroupListActivity.EXTRA_KEY_SELECTED_USER_LIST);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the parent view ID and the selection are saved. The group data and hasGroupLoaded
        // are not saved, so a recreated screen fetches the groups again in onResume.
        outState.putInt(SAVE_STATE_KEY_PARENT_VIEW_ID, parentViewID);
        outState.putSerializable(SAVE_STATE_KEY_SELECTED_USER_LIST, (Serializable) selectedUserList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        parentViewID = savedInstanceState.getInt(SAVE_STATE_KEY_PARENT_VIEW_ID);
        selectedUserList = (List<Map<String, ?>>) savedInstanceState.getSerializable(SAVE_STATE_KEY_SELECTED_USER_LIST);
    }

    @Override
    protected void setActionBarLeftButton() {
        ImageButton leftButton = (ImageButton) findViewById(R.id.common_action_bar_button_left);
        // A tap on the left action-bar button acts as back, so the selection is returned to the
        // caller; a long press opens the context menu registered on the button.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }

        });
        // コンテクストメニュー
        registerForContextMenu(leftButton);
        leftButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CRMMultiUserGroupListActivity.this.openContextMenu(view);
                return true;
            }

        });

    }

    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.activity_common_user_group_list);
        groupList = (ListView) findViewById(R.id.activity_common_user_group_list_group);
        // 0 is used when the caller passed no parent view ID. The selection is cast and stored as
        // given, and it is null if none was passed.
        parentViewID = getIntent().getIntExtra(CRMMultiUserGroupListActivity.EXTRA_KEY_PARENT_VIEW_ID, 0);
        selectedUserList = (List<Map<String, ?>>) getIntent().getSerializableExtra(CRMMultiUserGroupListActivity.EXTRA_KEY_SELECTED_USER_LIST);

        setActionBarTitle(getString(R.string.common_activity_action_bar_title_select, CRMSystemPropertyUtil.getLabelName("lbl_cmn_group")));

        groupList.setEmptyView(findViewById(R.id.activity_common_user_group_list_text_no_data));
        // The adapter reads groupListData from the activity directly, so the list shows nothing
        // until LoadGroupListTask publishes the fetched data.
        groupListAdapter = new GroupListAdapter(this);
        groupList.setAdapter(groupListAdapter);
        groupList.setOnItemClickListener(this);

        shouldCancelBackgroundService = true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent(this, CRMMultiUserMemberListActivity.class);
        // The tapped group's "Members" value is passed unchanged as the member list. Request code
        // 4 ties the returned selection to onActivityResult.
        intent.putExtra(CRMMultiUserMemberListActivity.EXTRA_KEY_GROUP_MEMBER_LIST, (Serializable) groupListData.get(position).get("Members"));
        intent.putExtra(CRMMultiUserMemberListActivity.EXTRA_KEY_SELECTED_USER_LIST, (Serializable) selectedUserList);
        startActivityForResult(intent, 4);
    }

    /**
     * グループ一覧の取得処理
     *
     * @return true:処理継続, false:ログアウトが必要な失敗
     */
    private boolean loadGroupList() {

        log("\u30b0\u30eb\u30fc\u30d7\u30ea\u30b9\u30c8\u53d6\u5f97\u958b\u59cb");

        int result;

        // グループリスト
        result = getGroupList();
        // Codes 0 (success), 7 (no groups) and 8 (server message shown as a toast) count as
        // loaded. Codes 2 (no network), 4 (timeouts after retries), 6 (unreadable reply) and 10
        // (status 500 with code 1) keep the screen open and allow a later retry. Any other code,
        // such as 9 or 12 (a 503 reply), makes the task log out.
        if (result == 0 || result == 7 || result == 8) {
            hasGroupLoaded = true;
            return true;
        } else if (result == 4 || result == 2 || result == 6 || result == 10) {
            return true;
        }

        return false;

    }

    /**
     * Calls the "ws_get_group_list" service, fills loadedGroupListData and returns a status code
     * for loadGroupList. Before returning a non-zero code, it stores an alert, logout or toast
     * message for the base class to show. It runs on the task's background thread.
     */
    private int getGroupList() {
        // グループリストの取得・設定
        loadedGroupListData = new ArrayList<>();
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {
            setAlertMessage(getString(R.string.communication_error_bad_reception));
            return 2;
        }
        CRMRegisterObject crmRegisterObject = new CRMRegisterObject();
        crmRegisterObject.setWebServiceKey("ws_get_group_list");
        HashMap<String, Object> params = new HashMap<>();
        crmRegisterObject.setRequestParams(params);
        CRMJSONObject json = connectServer(crmRegisterObject);
        // A 503 reply is treated as maintenance and ends in logout (code 12) without any retry.
        if (json.getHTTPStatusCode() == 503) {
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            return 12;
        } else if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
            int cnt = 0;
            // Only socket timeouts are retried, up to connection_retry_count more calls. With a
            // count of 3, the server is tried at most 4 times, and a timeout on the last try
            // returns 4.
            while (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class && cnt < getResources().getInteger(R.integer.connection_retry_count)) {
                cnt++;
                log(String.format(Locale.JAPANESE, "retry:%d", cnt));
                json = connectServer(crmRegisterObject);
            }
            if (json.getError() != null && json.getError().getClass() == SocketTimeoutException.class) {
                setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.common_activity_error_group_list));
                return 4;
            }
        }
        // Rows are collected before the error checks below, and null or empty maps are skipped. A
        // reply that ends in code 8 or 10 therefore still publishes whatever rows it carried.
        for (Map<String, ?> groupMap : Util.nullToEmptyTypeList(json.getData())) {
            if (groupMap != null && groupMap.size() > 0) {
                loadedGroupListData.add(groupMap);
            }
        }
        if (json.getError() != null && (json.getError().getClass() == JsonSyntaxException.class || json.getError().getClass() == IllegalStateException.class)) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.common_activity_error_group_list));
            return 6;
        } else if (json.getError() != null) {
            setAlertMessage(getString(R.string.communication_error_logout));
            return 9;
        } else if (json.getStatus() != 100) { // ステータスが正常以外の場合
            setAlertMessage(json.getMsg());
            if (json.getStatus() == 500 && json.getCode() == 1) {
                return 10;
            }
            return 9;
        } else if (json.getCode() == 1) {
            setToastMessage(json.getMsg());
            return 8;
        } else if (json.getData() == null || json.getData().size() == 0) {
            setAlertMessage(CRMSystemPropertyUtil.getCommonErrorMessage(R.string.common_activity_error_group_list));
            return 7;
        }
        return 0;
    }

    /**
     * グループ一覧の読み込みタスク
     */
    private static class LoadGroupListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the activity weakly, so a pending task does not keep a finished activity from
         * being collected.
         */
        private final WeakReference<CRMMultiUserGroupListActivity> activity;

        public LoadGroupListTask(CRMMultiUserGroupListActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch starts, so the progress indicator appears
            // first.
            activity.get().showProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // True means only that the screen stays open; the list may still be empty. Any
                // exception thrown during the fetch becomes a logout alert and a false result.
                if (!activity.get().loadGroupList()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                activity.get().log(e.getMessage());
                activity.get().setAlertMessage(activity.get().getString(R.string.communication_error_logout));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // False means logout: the progress indicator is hidden and the base class logs out
            // with the stored alert.
            if (!result) {
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // Publishes the fetched list on the UI thread and refreshes the list view. The pending
            // toast from code 8, if any, is shown last.
            activity.get().groupListData = activity.get().loadedGroupListData;
            activity.get().groupListAdapter.notifyDataSetChanged();
            activity.get().hideProgress();
            activity.get().showToastMessage();
        }

    }

    /**
     * ユーザーグループ一覧用アダプタ
     */
    private static class GroupListAdapter extends BaseAdapter {

        private final WeakReference<CRMMultiUserGroupListActivity> activity;

        public GroupListAdapter(CRMMultiUserGroupListActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            // Zero rows until the first fetch is published.
            return (activity.get().groupListData != null) ? activity.get().groupListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (activity.get().groupListData != null) ? activity.get().groupListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a row only when the list view offers no recycled one. Passing false for
                // attachToRoot leaves it to the ListView to add the row.
                convertView = LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_user_group_list_row, activity.get().groupList, false);
            }
            // Each row shows only the group's "GroupName" value.
            Map<String, ?> groupMap = (Map<String, ?>) getItem(position);
            ((TextView) convertView.findViewById(R.id.activity_common_user_list_row_text_group_name)).setText((String) groupMap.get("GroupName"));
            return convertView;
        }

    }

}
