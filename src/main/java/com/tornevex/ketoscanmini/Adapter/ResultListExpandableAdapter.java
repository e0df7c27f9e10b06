/*
 * Builds the two-level result list: each group row is one day, shown as a localized month, day and
 * weekday, and each child row is one test of that day, shown as its time and amount. Groups come
 * from groupList, and childList holds the children of each group at the same index. When rendering
 * a child, the adapter looks for an entry with the same id in its own copy of the backup list and,
 * if one is found, takes the amount from that entry. One ViewHolder field is shared by group and
 * child rendering and is reloaded from the row's tag on every call.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevex.ketoscanmini.Model.ResultListLevel1Data;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ResultListExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	
	private ArrayList<ResultListLevel1Data> groupList = new ArrayList<ResultListLevel1Data>();
	/**
	 * childList.get(i) holds the rows under groupList.get(i), so both lists must stay aligned by
	 * index; getChildrenCount and getChild read them with the same groupPosition.
	 */
	private ArrayList<ArrayList<TestData>> childList = new ArrayList<ArrayList<TestData>>();
	/**
	 * The adapter owns this list and refills it by copying, so later changes to the caller's list
	 * do not show up until setBackupDataList is called again.
	 */
	private ArrayList<TestData> backupDataList = new ArrayList<TestData>();
	
	/**
	 * Shared by getGroupView and getChildView; each call sets it, either to a new holder or to the
	 * recycled row's tag, before using any view.
	 */
	private ViewHolder viewHolder;
	
	public ResultListExpandableAdapter(Context context, ArrayList<ResultListLevel1Data> groupList, ArrayList<ArrayList<TestData>> childList, ArrayList<TestData> backupDataList){
		this.viewHolder = null;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.groupList = groupList;
		this.childList = childList;
		
		this.backupDataList.clear();
		this.backupDataList.addAll(backupDataList);
	}
	
	/**
	 * Clears the list and copies the given entries into it; nothing here redraws the list, so
	 * changed amounts appear the next time child rows are rendered.
	 */
	public void setBackupDataList(ArrayList<TestData> backupDataList){
		this.backupDataList.clear();
		this.backupDataList.addAll(backupDataList);
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public ResultListLevel1Data getGroup(int groupPosition) {
		// An out-of-range position returns null instead of throwing; getGroupView then fails
		// inside its own catch and leaves the row's earlier text.
		try{
			return this.groupList.get(groupPosition);
		}catch(Exception e){ }
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		try{
			return this.groupList.size();
		}catch(Exception e){ }
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.list_item_result_level1_re, parent,false);
			viewHolder.tvLeft = convertView.findViewById(R.id.tvLeft);
			viewHolder.tvRight = convertView.findViewById(R.id.tvRight);
			viewHolder.ivRightArrow = convertView.findViewById(R.id.ivRightArrow);
			viewHolder.v_dummy_btn = convertView.findViewById(R.id.v_dummy_btn);
			convertView.setTag(viewHolder);	
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
	
		// The arrow image follows the expanded state on every bind, so a recycled row never keeps
		// the icon of another group.
		if(isExpanded){
			viewHolder.ivRightArrow.setImageResource(R.drawable.icn_page_expand);
		}else{
			viewHolder.ivRightArrow.setImageResource(R.drawable.icn_page_fold);
		}
		
		try{
			ResultListLevel1Data groupItem = getGroup(groupPosition);
			String year = groupItem.getYear();
			String month = groupItem.getMonth();
			String day = groupItem.getDay();

			String dayOfWeek = "";
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			try {
				// year, month and day must join into eight digits for "yyyyMMdd"; if parsing
				// fails, dayOfWeek stays empty and the label still shows month and day.
				Date parsedDate = dateFormat.parse(year+month+day);
				SimpleDateFormat simpleDateformat = new SimpleDateFormat("E");
				dayOfWeek = simpleDateformat.format(parsedDate);
			}catch (Exception e){
			}
			// Month "03" and day "05" give, in an English locale, "March 5th" followed by the
			// abbreviated weekday; a non-numeric part throws, is caught below, and leaves the old
			// text.
			viewHolder.tvLeft.setText(getMonthString(Integer.parseInt(month)) + " " + getDayString(Integer.parseInt(day)) + " "  + dayOfWeek );
		}catch(Exception e){ }
		
		return convertView;
	}
	private String getMonthString(int month){
		DateFormatSymbols dfs = new DateFormatSymbols();
		// Valid months are 1 to 12, which map to array indexes 0 to 11; the names come from the
		// device's default locale.
		return dfs.getMonths()[month - 1];
	}

	private String getDayString(int day){
		// Korean and Japanese add a day suffix after the number; every other language uses an
		// English ordinal.
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if(language.equals("ko")){
			return String.valueOf(day)+"일";
		}else if (language.equals("ja")){
			return String.valueOf(day)+"日";
		}else{
			return ordinal(day);
		}
	}
	public static String ordinal(int numdat)
	{
		String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
		// Checking the value modulo 100 first sends 11, 12 and 13 to "th"; otherwise the last
		// digit picks the suffix, so 22 becomes "22nd", 101 becomes "101st" and 111 becomes
		// "111th".
		switch (numdat % 100)
		{
			case 11:
			case 12:
			case 13:
				return numdat + "th";
			default:
				return numdat + sufixes[numdat % 10];
		}
	}
	@Override
	public TestData getChild(int groupPosition, int childPosition) {
		try{
			return this.childList.get(groupPosition).get(childPosition);
		}catch(Exception e){ }
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try{
			return this.childList.get(groupPosition).size();
		}catch(Exception e){ }
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.list_item_result_level2_re, null);
			viewHolder.tvLeft = convertView.findViewById(R.id.tvLeft);
			viewHolder.tvRight = convertView.findViewById(R.id.tvRight);
			viewHolder.ivRightArrow = convertView.findViewById(R.id.ivRightArrow);
			viewHolder.v_dummy_btn = convertView.findViewById(R.id.v_dummy_btn);
			viewHolder.view_line = convertView.findViewById(R.id.view_line);
			convertView.setTag(viewHolder);	
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		try{
			TestData childItem = getChild(groupPosition, childPosition);
			// The time always comes from the childList entry, taken before any swap with its
			// backup copy below.
			Date testDate = childItem.getTrigger_time();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String strTime = sdf.format(testDate);
			
			// Prefer the up-to-date copy of this entry from the backup list
			for(TestData item : backupDataList){
				if(item.getId() == childItem.getId()){
					childItem = item;
					break;
				}
			}
			// The amount is read after the swap, so when the ids match it shows the backup entry's
			// value.
			double ketoBody =childItem.getTrigger_amount();
			String strRoundKb =  ""+String.format("%.1f", ketoBody) + "";
			
			if(viewHolder != null && viewHolder.tvLeft != null && viewHolder.tvRight != null){
				viewHolder.tvLeft.setText(strTime);
				// From 10 upward the value goes through getRoundNum; below 10 it is formatted to
				// one decimal, e.g. 3.14 becomes "3.1". In both cases commas become dots, so a
				// comma-decimal locale also shows "3.1".
				if (childItem.getTrigger_amount()>=10){
					String roundedText = ""+BaseApplication.getRoundNum((float)childItem.getTrigger_amount());
					roundedText = (""+roundedText).replaceAll(",",".");
					viewHolder.tvRight.setText(roundedText);
				}else {
					String amountText = strRoundKb.replaceAll(",", ".");
					viewHolder.tvRight.setText(amountText);
				}
			}
			// The divider is hidden under the last child of a group and shown again on recycled
			// rows that are not last.
			if (isLastChild) {
				viewHolder.view_line.setVisibility(View.GONE);
			}else{
				viewHolder.view_line.setVisibility(View.VISIBLE);
			}

		}catch(Exception e){ }
		
		return convertView;
	}
	class ViewHolder{
		public TextView tvLeft;
		public TextView tvRight;
		public ImageView ivRightArrow;
		public View v_dummy_btn;
		public View view_line;
	}
}
