/*
 * Shows a list of activity reports handed over in the launching intent as a serializable list of
 * maps, one row per report, and opens a report detail screen for the tapped row. initUI reads the
 * list, binds the ListView to the nested adapter and registers this activity as the item click
 * listener. The adapter reads the activity's selectedReportListData field through a weak reference
 * on every call, so whatever list that field holds is what the rows show. The same list is written
 * to and read back from the saved instance state when the activity is recreated.
 */
package com.jalnovan.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 活動履歴一覧画面
 *
 */
public class S06_03_ReportListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	// 活動履歴のリスト
    public static final String EXTRA_KEY_REPORT_LIST = "com.jalnovan.android.ReportListActiviy.REPORT_LIST";
	
	
    // SAVE_INSTANCE_STATEキー
    private static final String SAVE_STATE_KEY_REPORT_LIST = "SAVE_STATE_KEY_REPORT_LIST_REPORT_LIST";	
	
    // 活動履歴選択リストの表示データ
	private List<Map<String, ?>> selectedReportListData;
    
    // リストビュー
    private ListView reportList;
    
    // リストアダプター
    private ReportListAdapter reportListAdapter;	
	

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
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The cast assumes the list object taken from the intent is itself serializable; it is
		// saved under its own key so onRestoreInstanceState can put it back.
		outState.putSerializable(SAVE_STATE_KEY_REPORT_LIST, (Serializable)this.selectedReportListData);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// This replaces the field the adapter reads on every getCount and getView, so the restored
		// list is what rows show on the next redraw.
		this.selectedReportListData = (List<Map<String, ?>>)savedInstanceState.getSerializable(SAVE_STATE_KEY_REPORT_LIST);
	}
	
	
	@Override
	protected void onResendFinished() {
		super.onResendFinished();
	}
	
	
	@Override
	protected void initUI() {
		super.initUI();
		
		// The layout must be set before the findViewById calls below, or they find nothing.
		this.setContentView(R.layout.activity_06_03_report_list);
		
		this.reportList = (ListView)this.findViewById(R.id.report_list_report);
		
		this.selectedReportListData = (List<Map<String, ?>>)this.getIntent().getSerializableExtra(EXTRA_KEY_REPORT_LIST);
		
        // The title string resource is formatted with a label name taken from system properties.
        this.setActionBarTitle(this.getString(R.string.report_list_title, CRMSystemPropertyUtil.getLabelName("lbl_cmn_report")));
		
		
        // 活動履歴がない場合の画像はリストの空表示で指定
        this.reportList.setEmptyView(this.findViewById(R.id.report_list_no_report));
        
        // The adapter keeps only a weak reference to this activity and pulls its data from the
        // selectedReportListData field.
        this.reportListAdapter = new ReportListAdapter(this);
        
        this.reportList.setAdapter(this.reportListAdapter);
        this.reportList.setOnItemClickListener(this);		
	}
	
	
	@Override
	protected void setActionBarRightButton() {
		// The right action bar button shows a map icon and closes this list, returning to the
		// screen below it.
		Button serchButton = (Button)this.findViewById(R.id.common_action_bar_button_right);
		serchButton.setBackgroundResource(R.drawable.ic_map);
		serchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				S06_03_ReportListActivity.this.finish();
			}
		});		
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(Util.nullToEmptyTypeList(this.selectedReportListData) != null) {
			if(this.selectedReportListData.size() >= position) {
			
				// The tapped row's ReportUUID, with null turned into a blank string, is the only
				// value passed on to the detail screen.
				String reportUUID = Util.nullToBlank((String)this.selectedReportListData.get(position).get("ReportUUID"));
				
				Intent reportDetailActivityIntent = new Intent(this, S02_05_ReportDetailActivity.class);
		        reportDetailActivityIntent.putExtra("com.jalnovan.android.ReportDetailActiviy.REPORT_UUID", reportUUID);
		        
		        this.startActivity(reportDetailActivityIntent);				
			}
		}			
	}
	
	
	/**
	 * listViewに表示するためのアダプタークラス
	 */
	private static class ReportListAdapter extends BaseAdapter {
		
		/**
		 * A weak reference keeps the adapter from holding the activity alive; every method
		 * dereferences it again.
		 */
		private final WeakReference<S06_03_ReportListActivity> activity;
		
		public ReportListAdapter(S06_03_ReportListActivity activity) {
			this.activity = new WeakReference<S06_03_ReportListActivity>(activity);
		}
		
		public int getCount() {
			// The row count follows the size of the activity's current list.
			return Util.nullToEmptyTypeList(this.activity.get().selectedReportListData).size();
		}
		
		public Object getItem(int position) {
			return (this.activity.get().selectedReportListData != null)
					? (Map<String, ?>) this.activity.get().selectedReportListData.get(position)
					: null;
		}
		
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// A recycled row view is reused; a new one is inflated with attachToRoot false,
			// because the ListView adds the row itself.
			if(view == null){
				LayoutInflater inflater = LayoutInflater.from(this.activity.get());
				view = inflater.inflate(R.layout.activity_common_history_list_row, this.activity.get().reportList, false);
			}
			
			Map<String, ?> reportData = (Map<String, ?>)this.getItem(position);
			
			// The stored time string is parsed, then converted from UTC using the report's own
			// time zone value in StartedAtTZ.
			Date startedAt = CRMDateTimeUtil.convertFromUTC(
					CRMDateTimeUtil.getDateTimeFromString((String)reportData.get("StartedAt")),
					(String)reportData.get("StartedAtTZ"));
			
			Date finishedAt = CRMDateTimeUtil.convertFromUTC(
					CRMDateTimeUtil.getDateTimeFromString((String)reportData.get("FinishedAt")),
					(String)reportData.get("FinishedAtTZ"));
			
			// 日付
			TextView textView = (TextView)view.findViewById(R.id.common_history_list_text_date);
			// Rows read as start date and time, a wave dash, then end date and time; each piece
			// goes through nullToBlank, so a missing end shows nothing after the dash.
			textView.setText(String.format(Locale.JAPANESE, "%s %s \u301c %s %s",
					Util.nullToBlank(CRMDateTimeUtil.getDateString(startedAt)),
					Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(startedAt)),
					Util.nullToBlank(CRMDateTimeUtil.getDateString(finishedAt)),
					Util.nullToBlank(CRMDateTimeUtil.getShortTimeString(finishedAt))));
			
			// 活動種類
			textView = (TextView)view.findViewById(R.id.common_history_list_text_action);
			textView.setText(Util.nullToBlank((String)reportData.get("ReportTypeName")));
			
			// アイコン表示
			String strId = String.format(Locale.JAPANESE, "common_icon_%d", Util.toNumber(reportData.get("ColorId")).intValue());
			
			// 活動種類画像
			ImageView imageView = (ImageView)view.findViewById(R.id.common_history_list_image_action);
			imageView.setBackgroundResource(
					this.activity.get().getResources().getIdentifier(strId, "drawable", this.activity.get().getPackageName()));
			
			// 画像添付フラグが１の場合は写真のアイコンを表示
			imageView = (ImageView)view.findViewById(R.id.common_history_list_image_photo);
			if(Util.toNumber(reportData.get("ImageFlag")).intValue() == 1) {
				// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}
			
			// 予定から作成した場合
			imageView = (ImageView)view.findViewById(R.id.common_history_list_image_todo);
			// 予定IDが存在する場合は表示
			
			if(Util.nullToBlank((String)reportData.get("ToDoUUID")).length() > 1) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}
			
			// 報告者
			textView = (TextView)view.findViewById(R.id.common_history_list_text_name);
			textView.setText(CRMSystemPropertyUtil.getReporterName(reportData));
			
			// コメント（空の場合は高さ0で非表示）
			textView = (TextView)view.findViewById(R.id.common_history_list_text_comment);
			
			String strVal = (String)reportData.get("Comment");
			if(strVal == null || strVal.length() == 0) {
				textView.setText("");
				// A height of 0 hides an empty comment; the else branch must reset WRAP_CONTENT
				// because a recycled row may still have height 0.
				textView.getLayoutParams().height = 0;
			} else {
				textView.setText(strVal);
				textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			
			// Every row gets the same green background.
			view.setBackgroundColor(ContextCompat.getColor(this.activity.get().getApplicationContext(), R.color.background_green));
			
			return view;
		}
	}

}
