/*
 * Shows the members of one group, each with a checkbox, and keeps the multi-user selection in step
 * with the boxes. The member list and the selection arrive as extras from the group screen.
 * Ticking a box adds that member's map to the selection, and unticking removes the entry with the
 * same "UserUUID". Back returns the selection under the group screen's extra key, and both lists
 * are saved and restored across recreation because nothing is fetched here.
 */
package com.jalnovan.android.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovan.android.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * 複数ユーザー選択(グループ選択時)のための，グループ内ユーザー一覧の画面．
 */
public class CRMMultiUserMemberListActivity extends BaseActivity {

    /** グループに含まれるユーザー一覧 */
    public static final String EXTRA_KEY_GROUP_MEMBER_LIST = "com.jalnovan.android.common.CRMMultiUserMemberListActivity.GROUP_MEMBER_LIST";
    /** 現在このページで選択されている値のリスト */
    public static final String EXTRA_KEY_SELECTED_USER_LIST = "com.jalnovan.android.common.CRMMultiUserMemberListActivity.SELECTED_USER_LIST";

    /** グループに含まれるユーザー一覧 */
    private static final String SAVE_STATE_KEY_GROUP_MEMBER_LIST = "SAVE_STATE_KEY_MULTI_USER_MEMBER_LIST_GROUP_MEMBER_LIST";
    /** 現在このページで選択されている値のリスト */
    private static final String SAVE_STATE_KEY_SELECTED_USER_LIST = "SAVE_STATE_KEY_MULTI_USER_MEMBER_LIST_SELECTED_USER_LIST";

    /** ユーザー一覧 */
    private ListView memberList;
    /** ユーザー一覧アダプタ */
    private MemberListAdapter memberListAdapter;
    /** ユーザー一覧データ */
    private List<Map<String, ?>> memberListData;

    /** 現在このページで選択されている値のリスト */
    private List<Map<String, ?>> selectedUserListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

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

    }

    @Override
    public void onBackPressed() {
        // The result holds only the selection. It is stored under CRMMultiUserGroupListActivity's
        // key because that is the key the group screen reads in onActivityResult.
        Intent intent = new Intent();
        intent.putExtra(CRMMultiUserGroupListActivity.EXTRA_KEY_SELECTED_USER_LIST, (Serializable) selectedUserListData);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are saved: the selection may have been edited since launch, and the member
        // list is never fetched again.
        outState.putSerializable(SAVE_STATE_KEY_GROUP_MEMBER_LIST, (Serializable) memberListData);
        outState.putSerializable(SAVE_STATE_KEY_SELECTED_USER_LIST, (Serializable) selectedUserListData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored lists pass through Util.nullToEmptyTypeList, as the intent extras do in initUI.
        memberListData = Util.nullToEmptyTypeList((List<Map<String, ?>>) savedInstanceState.getSerializable(SAVE_STATE_KEY_GROUP_MEMBER_LIST));
        selectedUserListData = Util.nullToEmptyTypeList((List<Map<String, ?>>) savedInstanceState.getSerializable(SAVE_STATE_KEY_SELECTED_USER_LIST));
    }

    @Override
    protected void setActionBarLeftButton() {
        ImageButton leftButton = (ImageButton) findViewById(R.id.common_action_bar_button_left);
        // A tap on the left action-bar button acts as back and returns the selection; a long press
        // opens the context menu registered on the button.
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
                CRMMultiUserMemberListActivity.this.openContextMenu(view);
                return true;
            }

        });

    }

    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.activity_common_user_member_list);
        memberList = (ListView) findViewById(R.id.activity_common_user_group_list_member);
        // The selection read here is edited in place by the row checkboxes and then returned on
        // back.
        memberListData = Util.nullToEmptyTypeList((List<Map<String, ?>>) getIntent().getSerializableExtra(CRMMultiUserMemberListActivity.EXTRA_KEY_GROUP_MEMBER_LIST));
        selectedUserListData = Util.nullToEmptyTypeList((List<Map<String, ?>>) getIntent().getSerializableExtra(CRMMultiUserMemberListActivity.EXTRA_KEY_SELECTED_USER_LIST));

        setActionBarTitle(getString(R.string.common_activity_action_bar_title_select, CRMSystemPropertyUtil.getLabelName("lbl_cmn_user")));

        memberList.setEmptyView(findViewById(R.id.activity_common_user_member_list_text_no_data));
        // The adapter reads memberListData and selectedUserListData from the activity directly. No
        // item click listener is set, so rows react only through their checkboxes.
        memberListAdapter = new MemberListAdapter(this);
        memberList.setAdapter(memberListAdapter);
        shouldCancelBackgroundService = true;
    }

    /**
     * ユーザー一覧用アダプタ
     */
    private static class MemberListAdapter extends BaseAdapter {

        /**
         * Holds the activity weakly, so the adapter does not keep it alive.
         */
        private final WeakReference<CRMMultiUserMemberListActivity> activity;

        public MemberListAdapter(CRMMultiUserMemberListActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return (activity.get().memberListData != null) ? activity.get().memberListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (activity.get().memberListData != null) ? activity.get().memberListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity.get()).inflate(R.layout.activity_common_user_list_row_checkbox, activity.get().memberList, false);
            }
            final Map<String, ?> data = (Map<String, ?>) getItem(position);
            // The row's "UserUUID" is the key used to match it against the selection. Entries are
            // compared by this ID rather than by map identity, so an entry added from another
            // group's screen also matches.
            final String userUUID = Util.nullToBlank((String) data.get("UserUUID"));
            CheckBox checkBox = ((CheckBox) convertView.findViewById(R.id.activity_common_user_list_row_checkbox));
            // Cleared first because a recycled row may still show the previous row's state. The
            // loop then ticks the box if any selected entry has the same UUID.
            checkBox.setChecked(false);
            for (Map<String, ?> map : activity.get().selectedUserListData) {
                if (userUUID.equals(map.get("UserUUID"))) {
                    checkBox.setChecked(true);
                    break;
                }
            }
            // A new listener is set on each bind, so it captures this row's data and UUID rather
            // than those of the row the view was recycled from.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the click listener runs, isChecked already holds the new state the
                    // click gave the box.
                    if (((CheckBox) view).isChecked()) {
                        // The add is skipped when an entry with this UUID already exists, so
                        // ticking a user already chosen elsewhere creates no duplicate.
                        for (Map<String, ?> map : activity.get().selectedUserListData) {
                            if (userUUID.equals(map.get("UserUUID"))) {
                                return;
                            }
                        }
                        activity.get().selectedUserListData.add(data);
                    } else {
                        // Removes only the first matching entry and returns at once, so the loop
                        // never advances after the list has changed under it.
                        for (Map<String, ?> map : activity.get().selectedUserListData) {
                            if (userUUID.equals(map.get("UserUUID"))) {
                                activity.get().selectedUserListData.remove(map);
                                return;
                            }
                        }
                    }
                }
            });
            // The name shown comes from CRMSystemPropertyUtil.getCustomerName applied to the
            // member map.
            String customerName = CRMSystemPropertyUtil.getCustomerName(data);
            ((TextView) convertView.findViewById(R.id.activity_common_user_list_row_checkbox_text_user_name)).setText(customerName);
            return convertView;
        }

    }

}
