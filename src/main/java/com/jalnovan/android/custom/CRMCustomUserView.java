/*
 * A row for picking a user. It shows the chosen name or a "not selected" text, and its button
 * starts the user/group list activity for a result, passing this view's id in the intent. The
 * caller stores the chosen UUID and name through the setters. The context must be a
 * CustomBaseActivity, because it is cast to one to start the activity.
 */
package com.jalnovan.android.custom;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovan.android.R;
import com.jalnovan.android.common.CRMUserGroupListActivity;
import com.jalnovan.android.common.Util;

import java.util.Random;

public class CRMCustomUserView extends RelativeLayout implements View.OnClickListener {

	private String			selectedUserUUID;
	private TextView		userNameLabel;
	private ImageButton		setButton;

	public CRMCustomUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CRMCustomUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CRMCustomUserView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		userNameLabel = (TextView)findViewById(R.id.custom_item_user_text_name);
		setButton = (ImageButton)findViewById(R.id.custom_item_user_button_set);

		// Gives the view a random id in 0..Integer.MAX_VALUE-1, which the click handler sends
		// along with the request.
		setId(new Random().nextInt(Integer.MAX_VALUE));
		userNameLabel.setText(getContext().getString(R.string.check_out_text_custom_user_not_selected));
		setButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(getContext(), CRMUserGroupListActivity.class);
		// The id travels under this extra key, and the activity is started with request code 1.
		intent.putExtra("com.jalnovan.android.common.CRMUserGroupListActivity.PARENT_VIEW_ID", getId());
		((CustomBaseActivity)getContext()).startActivityForResult(intent, 1);
	}

	public void setUserName(String userName) {
		// A null or empty name restores the "not selected" text.
		if(userName == null || userName.length() == 0) {
			userNameLabel.setText(getContext().getString(R.string.check_out_text_custom_user_not_selected));
			return;
		}
		userNameLabel.setText(userName);
	}

	public void enableUserButton(boolean enableUser) {
		setButton.setEnabled(enableUser);
	}

	public String getSelectedUserUUID() {
		// Returns blank rather than null while no user has been stored.
		return Util.nullToBlank(this.selectedUserUUID);
	}
	public void setSelectedUserUUID(String selectedUserUUID) {
		this.selectedUserUUID = selectedUserUUID;
	}
}
