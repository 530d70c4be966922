/*
 * Shows the app's common menu as a list and moves to the chosen screen. The static menus array
 * drives both sides: the adapter draws row i from menus[i], and onItemClick switches on
 * menus[position], so rows and actions stay matched by index. Each entry is a drawable id that
 * serves as both the row icon and the switch key. The host activity must be a BaseActivity,
 * because the click handler and the adapter both cast to it and call its menu, navigation, message
 * and logout methods.
 */
package com.jalnovan.android.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnovan.android.R;
import com.jalnovan.android.S01_01_MenuSettingActivity;
import com.jalnovan.android.S02_01_TopActivity;
import com.jalnovan.android.S03_05_CustomerSearchActivity;
import com.jalnovan.android.S04_01_ToDoListActivity;
import com.jalnovan.android.S05_02_HistoryMapActivity;
import com.jalnovan.android.S06_01_ReportSearchActivity;
import com.jalnovan.android.S07_01_VisitScheduleMapActivity;

import java.lang.ref.WeakReference;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener{
	/**
	 * Each id names a drawable and doubles as a switch label, so all nine must stay distinct. A
	 * duplicate would make the switch statements fail to compile.
	 */
	private static final int MENU_ID_TOP = R.drawable.menu_button_home;
	private static final int MENU_ID_TODO = R.drawable.menu_button_todo;
	private static final int MENU_ID_SCHEDULE = R.drawable.menu_button_schedule;
	private static final int MENU_ID_CUSTOMER = R.drawable.menu_button_customer;
	private static final int MENU_ID_REPORT = R.drawable.menu_button_report;
	private static final int MENU_ID_HISTORY = R.drawable.menu_button_history;
	private static final int MENU_ID_SETTINGS = R.drawable.menu_button_config;
	private static final int MENU_ID_HELP = R.drawable.menu_button_help;
	private static final int MENU_ID_LOGOUT = R.drawable.menu_button_logout;

	/**
	 * Order here is display order. Reordering moves a row and its action together, since both are
	 * looked up by the same index.
	 */
	private static final int[] menus = new int[] {
		MENU_ID_TOP,
		MENU_ID_SCHEDULE,
		MENU_ID_CUSTOMER,
		MENU_ID_REPORT,
		MENU_ID_HISTORY,
		MENU_ID_TODO,
		MENU_ID_SETTINGS,
		MENU_ID_HELP,
		MENU_ID_LOGOUT
	};

	/**
	 * Kept on the fragment so the adapter can pass it as the parent when inflating rows.
	 */
	ListView menuList;


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_common_menu, container, false);
		menuList = root.findViewById(R.id.common_menu_list);
		menuList.setAdapter(new MenuListAdapter(this));
		menuList.setOnItemClickListener(this);
		return root;
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Throws ClassCastException if the fragment is hosted by an activity that is not a
		// BaseActivity.
		final BaseActivity activity = (BaseActivity) getActivity();
		// The menu is hidden first for every choice, including choices that leave the current
		// screen unchanged.
		activity.hideMenu();
		// The position indexes menus directly. For example, position 1 gives MENU_ID_SCHEDULE and
		// starts S07_01_VisitScheduleMapActivity.
		switch (menus[position]) {
			case MENU_ID_TOP:
				// Each screen entry compares the exact class of the current activity, so choosing
				// the screen already shown does nothing. Only the top entry also clears messages,
				// then hands navigation to goToTop instead of starting an Intent.
				if(activity.getClass() != S02_01_TopActivity.class){
					activity.clearMessages();
					activity.goToTop();
				}
				break;

			case MENU_ID_TODO:
				if(activity.getClass() != S04_01_ToDoListActivity.class){
					activity.startActivity(new Intent(activity, S04_01_ToDoListActivity.class));
				}
				break;

			case MENU_ID_SCHEDULE:
				if(activity.getClass() != S07_01_VisitScheduleMapActivity.class){
					activity.startActivity(new Intent(activity, S07_01_VisitScheduleMapActivity.class));
				}
				break;

			case MENU_ID_CUSTOMER:
				if(activity.getClass() != S03_05_CustomerSearchActivity.class){
					activity.startActivity(new Intent(activity, S03_05_CustomerSearchActivity.class));
				}
				break;

			case MENU_ID_REPORT:
				if(activity.getClass() != S06_01_ReportSearchActivity.class){
					activity.startActivity(new Intent(activity, S06_01_ReportSearchActivity.class));
				}
				break;

			case MENU_ID_HISTORY:
				if(activity.getClass() != S05_02_HistoryMapActivity.class){
					activity.startActivity(new Intent(activity, S05_02_HistoryMapActivity.class));
				}
				break;

			case MENU_ID_SETTINGS:
				if(activity.getClass() != S01_01_MenuSettingActivity.class){
					activity.startActivity(new Intent(activity, S01_01_MenuSettingActivity.class));
				}
				break;

			case MENU_ID_HELP:
				// Help has no current-screen check. It opens the app_help_url string with
				// ACTION_VIEW, so whichever app handles that URL shows the page.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.app_help_url))));
				break;

			case MENU_ID_LOGOUT:
				activity.logout();
				break;

			// Every entry of menus has a case above, so this branch is not reached with the
			// current array.
			default:
		}
	}


	/**
	 * メニュー表示用リストビューアダプタ
	 */
	private static class MenuListAdapter extends BaseAdapter {
		/**
		 * A weak reference, so the adapter does not keep the fragment reachable. getView calls
		 * get() directly, so it expects the fragment to still exist while the list draws rows.
		 */
		private final WeakReference<MenuFragment> fragment;

		public MenuListAdapter(final MenuFragment fragment) {
			this.fragment = new WeakReference<>(fragment);
		}

		@Override
		public int getCount() {
			return menus.length;
		}

		@Override
		public Object getItem(final int position) {
			// No item object is returned. Clicks are resolved by position in onItemClick, not
			// through getItem.
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			// Rows are recycled: a view is inflated only when none is offered, with menuList as
			// parent for layout parameters but not attached to it.
			if (view == null) {
				view = LayoutInflater.from(fragment.get().getActivity()).inflate(R.layout.fragment_common_menu_row, fragment.get().menuList, false);
			}

			((ImageView)view.findViewById(R.id.common_menu_list_row_icon)).setImageResource(menus[position]);

			final TextView title = view.findViewById(R.id.common_menu_list_row_title);

			final BaseActivity activity = (BaseActivity) fragment.get().getActivity();

			// The first six titles are looked up by label key through CRMSystemPropertyUtil.
			// Settings, help and logout use fixed string resources read from the activity.
			switch (menus[position]) {
				case MENU_ID_TOP:
					title.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_home"));
					break;

				case MENU_ID_TODO:
					title.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_todo"));
					break;

				case MENU_ID_SCHEDULE:
					title.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_schedule"));
					break;

				case MENU_ID_CUSTOMER:
					title.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_customer"));
					break;

				case MENU_ID_REPORT:
					title.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_report"));
					break;

				case MENU_ID_HISTORY:
					title.setText(CRMSystemPropertyUtil.getLabelName("lbl_cmn_history"));
					break;

				case MENU_ID_SETTINGS:
					title.setText(activity.getString(R.string.menu_settings));
					break;

				case MENU_ID_HELP:
					title.setText(activity.getString(R.string.menu_help));
					break;

				case MENU_ID_LOGOUT:
					title.setText(activity.getString(R.string.menu_logout));
					break;

				default:
			}

			return view;
		}

	}
}
