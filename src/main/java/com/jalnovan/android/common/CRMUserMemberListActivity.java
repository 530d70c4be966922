/*
 * Shows the members of one group handed over by CRMUserGroupListActivity. It returns, as a
 * RESULT_OK result, either the tapped member's UUID and display name or, from the release button,
 * empty strings. The list arrives as a Serializable Intent extra in initUI, is kept in
 * memberListData, and is saved and restored as a Serializable across instance-state changes.
 * MemberListAdapter reads that field through the activity and labels each row with
 * CRMSystemPropertyUtil.getCustomerName. The group screen adds the parent view ID when it passes
 * either result on to the original caller.
 */
package com.jalnovan.android.common;

import android.content.Intent;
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

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * ユーザメンバー一覧表示Activityクラス
 *
 */
public class CRMUserMemberListActivity extends BaseActivity implements
    AdapterView.OnItemClickListener {

    /* Activityで使うキーの定義 */

    /**
     * 選択したユーザグループが持つグループメンバーリストのキー
     */
    public static final String EXTRA_KEY_GROUP_MEMBER_LIST =
        "com.jalnovan.android.custom."
            + "CustomUserMemberListActivity.GROUP_MEMBER_LIST";

    /* これ以外のキーの定義 */
    // 保存状態キー

    /** 選択中のメンバーリスト保存状態キー **/
    private static final String SAVE_STATE_KEY_GROUP_MEMBER_LIST =
        "SAVE_STATE_KEY_CUSTOM_ITEM_USER_GROUP_MEMBER_LIST";

    // 保存状態データ

    /** 選択中のメンバーリスト **/
    private List<Map<String, ?>> memberListData;

    // 画面UI

    /** メンバーリスト **/
    private ListView memberList;

    // アダプター

    /** メンバーリストアダプター **/
    private MemberListAdapter memberListAdapter;

    /*
     * (非 Javadoc)
     *
     * @see
     * com.jalnovan.android.common.BaseActivity#onCreate(android.os
     * .Bundle)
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
     * @see
     * com.jalnovan.android.common.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#
     * onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The cast needs the list from the Intent to be Serializable at run time. A null list is
        // stored as null, and the adapter then shows zero rows.
        super.onSaveInstanceState(outState);

        // 保存状態を保存
        outState.putSerializable(
            SAVE_STATE_KEY_GROUP_MEMBER_LIST,
            (Serializable) this.memberListData);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#
     * onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The adapter reads memberListData through the activity on every call, so the rows follow
        // whichever list is stored here.
        super.onRestoreInstanceState(savedInstanceState);

        // 保存状態を復帰
        this.memberListData =
            (List<Map<String, ?>>) savedInstanceState
                .getSerializable(SAVE_STATE_KEY_GROUP_MEMBER_LIST);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#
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
        buttonRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 呼び出し元の画面に返すIntentを生成
                Intent data = new Intent();

                // 選択を解除するため空を渡す
                data.putExtra(CRMUserGroupListActivity.EXTRA_KEY_SELECTED_USER_UUID,
                    "");
                // Unlike the group screen's release button, this one adds no parent view ID.
                // CRMUserGroupListActivity.onActivityResult adds it when it passes this RESULT_OK
                // on, so the original caller receives the same three extras either way.
                data.putExtra(CRMUserGroupListActivity.EXTRA_KEY_SELECTED_USER_NAME,
                    "");

                CRMUserMemberListActivity.this.setResult(
                    RESULT_OK, data);
                CRMUserMemberListActivity.this.finish();
            }
        });
    }

    /*
     * (非 Javadoc)
     *
     * @see com.jalnovan.android.common.BaseActivity#initUI()
     */
    @Override
    protected void initUI() {

        super.initUI();

        // レイアウトを設定
        setContentView(R.layout.activity_common_user_member_list);

        this.memberList =
            (ListView) findViewById(R.id.activity_common_user_group_list_member);

        // 表示するリストをIntentから取得する
        this.memberListData =
            (List<Map<String, ?>>) getIntent().getSerializableExtra(
                EXTRA_KEY_GROUP_MEMBER_LIST);

        // アクションバーのタイトルを変更
        setActionBarTitle(getString(R.string.common_activity_action_bar_title_select,
            CRMSystemPropertyUtil
                .getLabelName("lbl_cmn_user")));

        // 一覧表示に表示データがないときのViewを設定する
        this.memberList
            .setEmptyView(findViewById(R.id.activity_common_user_member_list_text_no_data));

        // アダプターを設定
        this.memberListAdapter = new MemberListAdapter(this);

        // The adapter reads memberListData on each call, so a missing member-list extra, which
        // leaves the field null, shows as zero rows with the empty view set above.
        this.memberList.setAdapter(this.memberListAdapter);

        // リスナーの設定
        this.memberList.setOnItemClickListener(this);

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

        // 呼び出し元の画面に返すIntentを生成
        Intent data = new Intent();

        // 選択されたメンバーのUUIDと名前を渡す
        data.putExtra(CRMUserGroupListActivity.EXTRA_KEY_SELECTED_USER_UUID,
            (String) this.memberListData.get(position).get(
                "UserUUID"));
        // position indexes memberListData, the same list the adapter draws from, so the UUID and
        // name belong to the tapped row. The "UserUUID" value is cast to String. The name comes
        // from getCustomerName on the whole member map, the same call that labels the row.
        data.putExtra(CRMUserGroupListActivity.EXTRA_KEY_SELECTED_USER_NAME,
            CRMSystemPropertyUtil
                .getCustomerName(this.memberListData.get(position)));

        // The group screen forwards the result only when it is RESULT_OK with its request code 2;
        // any other result code would leave that screen open.
        setResult(RESULT_OK, data);

        // 画面を終了
        finish();
    }

    /**
     * メンバーリストアダプタークラス
     *
     */
    private static class MemberListAdapter extends BaseAdapter {

        /**
         * The member list and ListView are reached through a weak reference to the activity, so
         * the adapter does not keep a finished activity reachable.
         */
        private final WeakReference<CRMUserMemberListActivity> activity;

        /**
         * @param activity
         *            メンバー画面を使用するActivity
         */
        public MemberListAdapter(CRMUserMemberListActivity activity) {

            this.activity =
                new WeakReference<CRMUserMemberListActivity>(activity);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {

            return this.activity.get().memberListData == null ? 0 :
                this.activity.get().memberListData.size();
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {

            // Returns null only when memberListData is null; getCount is 0 then, so getView is not
            // asked for that row.
            return this.activity.get().memberListData == null ? null :
                this.activity.get().memberListData.get(position);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {

            // The row position doubles as the ID.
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

            // A recycled convertView is reused when offered, and the no-link row layout is
            // inflated only otherwise; the ListView adds it itself because attachToRoot is false.
            if (row == null) {
                LayoutInflater inflater =
                    LayoutInflater.from(this.activity.get());
                row = inflater
                    .inflate(
                        R.layout.activity_common_user_list_row_no_link,
                        this.activity.get().memberList,
                        false);
            }

            @SuppressWarnings("unchecked")
            Map<String, ?> item =
                (Map<String, ?>) getItem(position);

            TextView userName =
                (TextView) row
                    .findViewById(
                        R.id.activity_common_user_list_row_no_link_text_user_name);

            // The label comes from getCustomerName on the whole member map, matching the name
            // onItemClick returns for this row.
            userName.setText(CRMSystemPropertyUtil
                .getCustomerName(item));

            return row;
        }
    }
}
