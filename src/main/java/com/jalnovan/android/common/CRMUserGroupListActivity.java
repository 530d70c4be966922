/*
 * Shows a selectable list of user groups fetched from the server and, together with the member
 * list screen, returns a chosen user or an empty "clear" selection to the screen that started it.
 * On a resume where no load has yet been marked done, a LoadGroupListTask calls loadGroupList and
 * getGroupList on a background thread to fill loadedGroupListData. Its onPostExecute then
 * publishes that list into groupListData, which GroupListAdapter reads for the ListView. Tapping a
 * group opens CRMUserMemberListActivity with that group's "Members" value under request code 2,
 * and a RESULT_OK from it is passed back to the caller with parentViewID added. A load whose task
 * result is false ends in a logout that uses the alert message set during the load.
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
import android.widget.Button;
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
 * ユーザグループ一覧表示Activityクラス
 *
 */
public class CRMUserGroupListActivity extends BaseActivity implements
    AdapterView.OnItemClickListener {

    /* Activityで使うキーの定義 */
    /**
     * 選択したメンバーのUUIDのキー
     */
    public static final String EXTRA_KEY_SELECTED_USER_UUID =
        "com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_UUID";

    /**
     * 選択したユーザの名前のキー
     */
    public static final String EXTRA_KEY_SELECTED_USER_NAME =
        "com.jalnovan.android.common.CRMUserGroupListActivity.SELECTED_USER_NAME";

    /**
     * 親のViewIDのキー
     */
    public static final String EXTRA_KEY_PARENT_VIEW_ID =
        "com.jalnovan.android.common.CRMUserGroupListActivity.PARENT_VIEW_ID";

    /* これ以外のキーの定義 */
    // 保存状態キー

    /** グループリスト親ビューID保存状態キー **/
    private static final String SAVE_STATE_KEY_PARENT_VIEW_ID =
        "SAVE_STATE_KEY_USER_GROUP_LIST_PARENT_VIEW_ID";

    /** 選択中のユーザUUID保存状態キー **/
    private static final String SAVE_STATE_KEY_SELECTED_USER_UUID =
        "SAVE_STATE_KEY_USER_GROUP_LIST_SELECTED_USER_UUID";
    /** 選択中のユーザ名保存状態キー **/
    private static final String SAVE_STATE_KEY_SELECTED_USER_NAME =
        "SAVE_STATE_KEY_USER_GROUP_LIST_SELECTED_USER_NAME";

    // 保存状態データ
    /** 親のViewID **/
    private int parentViewID;
    /** 選択したユーザのUUID **/
    private String selectedUserUUID;
    /** 選択したユーザの名前 **/
    private String selectedUserName;

    // 画面UI

    /** グループリスト **/
    private ListView groupList;

    // 内部データ

    /** グループリスト読込タスク **/
    private LoadGroupListTask loadGroupListTask;
    /** グループリスト読込済みフラグ **/
    private boolean hasGroupLoaded;
    /** グループリストデータ **/
    private List<Map<String, ?>> groupListData;
    /** 読込中のグループリストデータ **/
    private List<Map<String, ?>> loadedGroupListData;

    // アダプター

    /** グループリストアダプター **/
    private GroupListAdapter groupListAdapter;

    /*
     * (非 Javadoc)
     *
     * @see
     * com.jalnovan.android.common.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {

        super.onResume();

        // グループリスト読み込みがまだでなければデータを読み込む
        if (!hasGroupLoaded) {
            // hasGroupLoaded is set only for codes 0, 7 and 8 in loadGroupList. After an offline,
            // timeout, parse or status 500/code 1 result, the list is therefore fetched again on
            // the next resume. The flag is not written to the instance state, so a recreated
            // activity loads again.
            this.loadGroupListTask = new LoadGroupListTask(this);
            this.loadGroupListTask.execute();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#onPause()
     */
    @Override
    protected void onPause() {

        super.onPause();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#onStop()
     */
    @Override
    protected void onStop() {

        super.onStop();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // バックグランドタスクの終了
        if (this.loadGroupListTask != null) {
            // cancel(true) asks AsyncTask to interrupt the worker thread. Once cancelled,
            // AsyncTask calls onCancelled instead of onPostExecute, so no data is published into
            // the destroyed activity.
            this.loadGroupListTask.cancel(true);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.jalnovan.android.common.BaseActivity#onActivityResult(int,
     * int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // メンバー一覧画面からの戻り
        if (requestCode == 2
            && resultCode == RESULT_OK) {
            // 呼び出し元の画面に返すIntentを生成
            data.putExtra(EXTRA_KEY_PARENT_VIEW_ID, this.parentViewID);
            // Request code 2 is the one onItemClick uses. The member screen's Intent, holding
            // either a chosen UUID and name or two empty strings from its release button, is
            // returned as it came with the parent view ID added, so the caller can tell which of
            // its views started the selection. Any other result leaves this screen open.
            setResult(resultCode, data);
            // 画面を終了
            finish();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.jalnovan.android.common.BaseActivity#onSaveInstanceState
     * (android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // 保存状態を保存
        outState.putInt(SAVE_STATE_KEY_PARENT_VIEW_ID,
            this.parentViewID);
        outState.putString(SAVE_STATE_KEY_SELECTED_USER_UUID,
            this.selectedUserUUID);
        outState.putString(SAVE_STATE_KEY_SELECTED_USER_NAME,
            this.selectedUserName);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.jalnovan.android.common.BaseActivity#onRestoreInstanceState
     * (android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // 保存状態を復帰
        this.parentViewID =
            savedInstanceState.getInt(SAVE_STATE_KEY_PARENT_VIEW_ID);
        this.selectedUserUUID =
            savedInstanceState.getString(SAVE_STATE_KEY_SELECTED_USER_UUID);
        this.selectedUserName =
            savedInstanceState.getString(SAVE_STATE_KEY_SELECTED_USER_NAME);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.jalnovan.android.common.BaseActivity#
     * setActionBarRightButton()
     */
    @Override
    protected void setActionBarRightButton() {

        Button buttonRight =
            (Button) findViewById(R.id.common_action_bar_button_right);
        buttonRight.setText(CRMSystemPropertyUtil
            .getLabelName("lbl_cmn_release"));
        ViewGroup.LayoutParams layoutParams = buttonRight.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        buttonRight.setLayoutParams(layoutParams);
        // The release button finishes with RESULT_OK and empty strings for both the UUID and the
        // name, which the caller takes as clearing its selection. parentViewID is still added so
        // the caller knows which view to clear.
        buttonRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 呼び出し元の画面に返すIntentを生成
                Intent data = new Intent();

                // 選択を解除するため空を渡す
                data.putExtra(EXTRA_KEY_SELECTED_USER_UUID, "");
                data.putExtra(EXTRA_KEY_SELECTED_USER_NAME, "");

                data.putExtra(EXTRA_KEY_PARENT_VIEW_ID,
                    CRMUserGroupListActivity.this.parentViewID);

                CRMUserGroupListActivity.this.setResult(
                    RESULT_OK, data);
                CRMUserGroupListActivity.this.finish();
            }
        });
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.jalnovan.android.common.BaseActivity#initUI()
     */
    @Override
    protected void initUI() {

        super.initUI();

        // レイアウトを設定
        setContentView(R.layout.activity_common_user_group_list);

        this.groupList =
            (ListView) findViewById(
                R.id.activity_common_user_group_list_group);

        // 前の画面から親のViewIDを読み取る
        this.parentViewID =
            getIntent().getIntExtra(EXTRA_KEY_PARENT_VIEW_ID, 0);

        // アクションバーのタイトルを変更
        setActionBarTitle(getString(
            R.string.common_activity_action_bar_title_select,
            CRMSystemPropertyUtil
                .getLabelName("lbl_cmn_group")));

        // 一覧表示に表示データがないときのViewを設定する
        this.groupList.setEmptyView(findViewById(
            R.id.activity_common_user_group_list_text_no_data));

        // アダプターを設定
        this.groupListAdapter = new GroupListAdapter(this);
        // The adapter reads groupListData through the activity, so it can be attached before any
        // data exists. getCount returns 0 and the empty view shows until onPostExecute publishes a
        // list.
        this.groupList.setAdapter(this.groupListAdapter);

        // リスナーの設定
        this.groupList.setOnItemClickListener(this);

        // バックグランドサービスは停止予約する
        this.shouldCancelBackgroundService = true;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick
     * (android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
        int position, long id) {

        // 新しくメンバー一覧画面を表示する

        Intent intent =
            new Intent(this, CRMUserMemberListActivity.class);

        // The "Members" value of the tapped group map is passed as a Serializable extra; the cast
        // throws ClassCastException at run time if that value is not Serializable. position
        // indexes groupListData directly, matching the rows because the adapter draws from the
        // same list.
        intent.putExtra(CRMUserMemberListActivity.EXTRA_KEY_GROUP_MEMBER_LIST,
            (Serializable) this.groupListData.get(position).get(
                "Members"));

        // This request code must equal the one checked in onActivityResult, or the member screen's
        // result is not passed back to the caller.
        startActivityForResult(intent, 2);
    }

    /**
     * グループリストタスク<br>
     * グループリストを取得する
     *
     */
    private static class LoadGroupListTask
        extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity is held only weakly, so a pending request does not keep a finished activity
         * reachable; each callback dereferences it again with get().
         */
        private final WeakReference<CRMUserGroupListActivity> activity;

        /**
         * @param activity
         *            グループリストを利用するActivity
         */
        public LoadGroupListTask(
            CRMUserGroupListActivity activity) {

            this.activity =
                new WeakReference<CRMUserGroupListActivity>(activity);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {

            // プログレスダイアログを初期化して表示
            activity.get().showProgress(0);
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * android.os.AsyncTask#doInBackground(Params
         * [])
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Returns false, which leads to logout in onPostExecute, when loadGroupList reports
            // failure or anything in the load throws. An exception also logs its message and
            // overwrites the alert message with the communication error text.
            try {

                // グループの取得
                if (!activity.get().loadGroupList()) {

                    return false;
                }
            } catch (Exception e) {

                activity.get().log(e.getMessage());

                activity.get().setAlertMessage(
                    activity.get().getString(
                        R.string.communication_error_logout));

                return false;
            }

            return true;
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * android.os.AsyncTask#onPostExecute(java.lang
         * .Object)
         */
        @Override
        protected void onPostExecute(Boolean result) {

            // false comes from codes 9 and 12, from any code loadGroupList does not list, or from
            // an exception. The progress dialog is hidden first, then logoutWithAlertMessage runs.
            if (!result) {

                // ログアウト処理
                activity.get().hideProgress();
                activity.get().logoutWithAlertMessage();
                return;
            }

            // グループリストのデータを更新
            activity.get().groupListData = activity.get().loadedGroupListData;
            // The list is swapped in here on the main thread, not in doInBackground, so the
            // adapter never reads it while it is being filled. Codes 2, 4, 6 and 10 also reach
            // this line. For 2 and 4 an empty list replaces what was shown.
            activity.get().groupListAdapter.notifyDataSetChanged();

            // プログレスダイアログを非表示
            activity.get().hideProgress();
            // Toast表示
            activity.get().showToastMessage();
        }
    }

    /**
     * グループリストタスクの処理
     *
     * @return trueなら成功 falseなら失敗
     */
    private boolean loadGroupList() {

        // Maps getGroupList's codes onto the task result. 0, 7 and 8 mark the list as loaded and
        // succeed. 2, 4, 6 and 10 succeed without marking it, so onResume fetches again later. 9,
        // 12 and any other code fail and trigger logout.
        log("グループリスト取得開始");

        int subResult = 0;
        subResult = getGroupList();

        if (subResult == 0) {
            // 成功
            this.hasGroupLoaded = true;

        } else if (subResult == 7) {
            // データなし
            this.hasGroupLoaded = true;

        } else if (subResult == 8) {

            this.hasGroupLoaded = true;

        } else if (subResult == 4 || subResult == 2 || subResult == 6) {

            return true;
        } else if (subResult == 10) {

            return true;
        } else {

            return false;
        }

        return true;
    }

    /**
     * ユーザグループ情報を取得
     *
     * @return 0:成功<br>
     *         2:通信障害(オフライン)<br>
     *         4:タイムアウトエラーでリトライを終えた<br>
     *         6:JSONの解析エラー<br>
     *         7:サーバーで処理出来ましたが、data配列が0でした。<br>
     *         8:サーバーで処理出来ましたが、status=100でcode=1<br>
     *         9:その他のエラー、またはstatus=100以外<br>
     *         10:status=500でcode=1<br>
     *         12:メンテナンス中
     */
    private int getGroupList() {

        // A new list is assigned before any early return, so every exit leaves loadedGroupListData
        // empty or holding rows from this call only. The method also sets the alert, logout or
        // toast message the task shows afterwards; the returned code tells loadGroupList which
        // case applied.
        this.loadedGroupListData = new ArrayList<Map<String, ?>>();

        // ネットワーク接続状態を取得
        if (!CRMSystemPropertyUtil.isNetworkAvailable()) {

            setAlertMessage(getString(
                R.string.communication_error_bad_reception));

            // Offline: no request is sent and the list stays empty.
            return 2;
        }

        CRMRegisterObject crmRegisterObject =
            new CRMRegisterObject();

        crmRegisterObject
            .setWebServiceKey("ws_get_group_list");
        crmRegisterObject
            .setRequestParams(new HashMap<String, String>());

        // データを送信
        CRMJSONObject result =
            connectServer(crmRegisterObject);

        // 結果を処理

        if (result.getHTTPStatusCode() == 503) {
            // メンテナンス中
            setLogoutMessage(getString(R.string.communication_error_maintenance));
            // HTTP 503 is checked before the timeout retry, so a maintenance reply is never
            // retried. loadGroupList treats 12 as a failure, so the task logs out.
            return 12;
        }

        // タイムアウトエラーの場合、リトライ
        if (result.getError() != null
            && result.getError().getClass() == SocketTimeoutException.class) {

            // getClass() == compares exact classes, so a subclass of SocketTimeoutException is not
            // retried. The bound is read from the connection_retry_count resource on each pass.
            // With a value of 3, the request is sent at most 4 times: the first send plus 3
            // retries.
            int count = 0;
            // リトライ
            while (result.getError() != null
                && result.getError().getClass() == SocketTimeoutException.class
                && count < getResources().getInteger(
                    R.integer.connection_retry_count)) {

                count++;
                log(String.format(Locale.JAPANESE, "retry:%d", count));

                result =
                    connectServer(crmRegisterObject);
            }

            // Still timing out after the last retry gives code 4. Any other error from a retry
            // falls through to the checks below.
            if (result.getError() != null
                && result.getError().getClass() == SocketTimeoutException.class) {

                setAlertMessage(CRMSystemPropertyUtil
                    .getCommonErrorMessage(
                        R.string.common_activity_error_group_list));

                return 4;
            }
        }

        // レスポンスをリストに格納
        for (Map<String, ?> itemMap : Util.nullToEmptyTypeList(result.getData())) {
            // Null or empty item maps are skipped. Rows are collected before the error and status
            // checks, so a later code such as 10 can still leave rows that onPostExecute
            // publishes.
            if (itemMap == null || itemMap.size() <= 0) {
                continue;
            }
            loadedGroupListData.add(itemMap);
        }

        // エラー処理をする。

        if (result.getError() != null) {

            // Only these two exact exception classes count as a parse error (6). Every other error
            // gives 9, which logs out.
            if (result
                .getError()
                .getClass()
                    == JsonSyntaxException.class
                || result.getError()
                    .getClass() == IllegalStateException.class) {

                setAlertMessage(CRMSystemPropertyUtil
                    .getCommonErrorMessage(
                        R.string.common_activity_error_group_list));

                return 6;
            }

            setAlertMessage(getString(
                R.string.communication_error_logout));

            return 9;
        }

        if (result.getStatus() != 100) {

            setAlertMessage(result.getMsg());

            // Any status other than 100 puts the server's message into the alert. Only status 500
            // with code 1 maps to 10, which loadGroupList does not count as a failure; every other
            // status maps to 9.
            if (result.getStatus() == 500 && result.getCode() == 1) {

                return 10;
            }

            return 9;
        }

        if (result.getCode() == 1) {

            // Status 100 with code 1 shows the server message as a toast, not an alert, and
            // loadGroupList still marks the list as loaded.
            setToastMessage(result.getMsg());

            return 8;
        }

        if (result.getData() == null
            || result.getData().size() == 0) {

            setAlertMessage(CRMSystemPropertyUtil
                .getCommonErrorMessage(
                    R.string.common_activity_error_group_list));

            // Status 100 with a null or empty data array and a code other than 1 gives 7. This
            // still marks the list as loaded, so it is not fetched again on resume.
            return 7;
        }

        return 0;
    }

    /**
     * ユーザグループリストアダプター
     *
     */
    private static class GroupListAdapter extends BaseAdapter {

        /**
         * The adapter reads groupListData and groupList straight from the activity through a weak
         * reference. Replacing groupListData and calling notifyDataSetChanged is therefore all it
         * takes to refresh the rows.
         */
        private final WeakReference<CRMUserGroupListActivity> activity;

        /**
         * @param activity
         *            グループリストを利用するActivity
         */
        public GroupListAdapter(CRMUserGroupListActivity activity) {

            this.activity =
                new WeakReference<CRMUserGroupListActivity>(activity);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {

            // groupListData is null until the first load finishes, which gives zero rows.
            return this.activity.get().groupListData == null ? 0 :
                this.activity.get().groupListData.size();
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {

            // Returns null before the first load. getCount is 0 then, so the ListView does not ask
            // getView for a row with a null item.
            return this.activity.get().groupListData == null ? null :
                this.activity.get().groupListData.get(position);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {

            // The row position doubles as the ID, so IDs are not kept stable across reloads.
            return position;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getView(int,
         * android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView,
            ViewGroup parent) {

            View row = convertView;

            // A recycled convertView is reused when the ListView offers one, and a new row is
            // inflated only otherwise. With attachToRoot set to false, adding the row is left to
            // the ListView.
            if (row == null) {
                LayoutInflater inflater =
                    LayoutInflater.from(this.activity.get());
                row = inflater
                    .inflate(
                        R.layout.activity_common_user_group_list_row,
                        this.activity.get().groupList, false);
            }

            @SuppressWarnings("unchecked")
            Map<String, ?> item =
                (Map<String, ?>) getItem(position);

            TextView groupName =
                (TextView) row
                    .findViewById(
                        R.id.activity_common_user_list_row_text_group_name);

            // The "GroupName" value is cast to String, so a non-String value throws
            // ClassCastException. A missing key yields null, which TextView shows as empty text.
            groupName.setText((String) item
                .get("GroupName"));

            return row;
        }
    }
}
