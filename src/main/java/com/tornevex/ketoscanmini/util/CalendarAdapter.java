/*
 * Binds a six-row, seven-column month grid of CalendarInfo items into a RecyclerView, sizing each
 * cell from the screen size and marking days that have stored data. Each bind works out which
 * positions belong to the shown month from CalendarUtil's day lists, circles today only when it
 * falls in that month, and hides the day numbers of leading and trailing days from neighbouring
 * months. A tap on an in-month day moves the selected flag from the previously selected position
 * to the tapped one and rebinds both cells. It then calls ResultListActivity to record the date,
 * reload the calendar and, if that day has data, switch the result view.
 */
package com.tornevex.ketoscanmini.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Activity.ResultListActivity;
import com.tornevex.ketoscanmini.Model.CalendarInfo;
import com.tornevex.ketoscanmini.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {
    private final String TAG = "CalendarAdapter";

    Context mContext;
    ArrayList<CalendarInfo> mArrayList;
    String mInputDateFormat = "yyyy-MM-dd";
    /**
     * Today is formatted with the same pattern the item dates are normalised to, so the two
     * strings can be compared with equals.
     */
    SimpleDateFormat mSdf = new SimpleDateFormat(mInputDateFormat);

    ResultListActivity mActivity;

    // 이전에 선택된 날짜의 position
    int mPrePosition = 0;

    int deviceWidth;
    int deviceHeight;
    int statusBarSize;
    int extraHeight;

    public CalendarAdapter(Context mContext, ArrayList<CalendarInfo> mArrayList, ResultListActivity mActivity) {
        this.mContext = mContext;
        this.mArrayList = mArrayList;
        this.mActivity = mActivity;

        deviceWidth = BaseApplication.DEVICE_WIDTH;
        deviceHeight = BaseApplication.DEVICE_HEIGHT;
        statusBarSize = mContext.getResources().getDimensionPixelSize(
                mContext.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The height left for the grid is the screen height minus 222 dp and the status bar. For
        // example, if getPxFromDp returns 666 and the status bar is 72 px on a 2000 px screen,
        // extraHeight is 1262 and each of the six rows later gets 210 px.
        extraHeight = (deviceHeight - BaseApplication.getPxFromDp(mContext, 222)) - (statusBarSize);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        View itemView;

        RelativeLayout rl_total_box;
        TextView tv_selected;
        TextView tv_date;
        TextView tv_dot;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            rl_total_box = itemView.findViewById(R.id.rl_total_box);
            tv_selected = itemView.findViewById(R.id.tv_selected);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_dot = itemView.findViewById(R.id.tv_dot);
        }
    }

    CalendarUtil mCalendarUtil;
    @Override
    public CalendarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created here rather than in the constructor, so onBindViewHolder depends on at least one
        // holder having been created first, which RecyclerView always does before binding.
        mCalendarUtil = new CalendarUtil();

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_calendar_date_part_v16, parent, false);

        return new CalendarAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CalendarAdapter.ViewHolder holder, final int position) {
        final CalendarInfo item = mArrayList.get(position);

        ViewGroup.LayoutParams params = holder.rl_total_box.getLayoutParams();
        // One column per weekday; integer division drops the remainder, so 1080 px gives 154 px
        // cells.
        params.width = deviceWidth / 7;
        params.height = extraHeight / 6; // 6줄
        holder.rl_total_box.setLayoutParams(params);

        // Sets the data styling first; the today and out-of-month branches below may override the
        // text colour.
        if(item.isExistData()) {
            holder.tv_date.setTextColor(mContext.getResources().getColor(R.color.black_2b2b2b));
            holder.tv_dot.setVisibility(View.VISIBLE);
        }
        else {
            holder.tv_date.setTextColor(mContext.getResources().getColor(R.color.calendar_text_default));
            holder.tv_dot.setVisibility(View.GONE);
        }

        // Index 10 always lies inside the shown month, because at most 6 leading days precede day
        // one and every month has at least 28 days. The current month therefore spans from index 6
        // or earlier to index 33 or later. Both counts are recomputed on every bind.
        final int preDateCount = mCalendarUtil.getPreMonthDateList(mArrayList.get(10).getDate(), mInputDateFormat).size();
        final int theDateCount = mCalendarUtil.getTheMonthDateList(mArrayList.get(10).getDate(), mInputDateFormat).size();

        Date date = new Date();
        // 오늘 날짜 가져옴
        String nowDate = mSdf.format(date);
        // 리사이클러뷰의 날짜
        String calendarDate = CalendarUtil.changeDateTypeAll(item.getDate(), mInputDateFormat, mInputDateFormat);

        // changeDateTypeAll returns an empty string when the item date does not parse, so such a
        // cell never matches today.
        if (calendarDate != null && nowDate.equals(calendarDate)) {
            holder.tv_date.setVisibility(View.VISIBLE);
            // 이달의 날짜라면 원 나오게함
            if(position >= preDateCount && position <= (preDateCount + theDateCount - 1)) {
                holder.tv_selected.setVisibility(View.VISIBLE);
                holder.tv_date.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            // 이달의 날짜가 아니라면 날짜 텍스트 색처리만 회색으로 해준다.
            else {
                holder.tv_selected.setVisibility(View.GONE);
                holder.tv_date.setTextColor(mContext.getResources().getColor(R.color.calendar_text_default));
            }
        }
        else {
            holder.tv_selected.setVisibility(View.GONE);
            // 이달의 날짜라면 날짜 나오게함
            if(position >= preDateCount && position <= (preDateCount + theDateCount - 1)) {
                holder.tv_date.setVisibility(View.VISIBLE);
            }
            // 이달의 날짜가 아니라면 날짜 안나오게함
            else {
                // INVISIBLE rather than GONE keeps the cell's space, so the seven-column grid
                // stays aligned. With 3 leading days and a 30-day month, only positions 3 to 32
                // show numbers.
                holder.tv_date.setVisibility(View.INVISIBLE);
            }
        }

        // 처음 접근했을 때 pre position을 설정해줌
        if(item.isSelected()) mPrePosition = position;

        // 날짜숫자 set 현재 item의 날짜를 dd 형식으로 가져와서 holder에 세팅함
        holder.tv_date.setText(CalendarUtil.changeDateTypeAll(item.getDate(), mInputDateFormat, "dd"));

        // The listener captures this bind's position and month bounds, and ignores taps outside
        // them. Clearing mPrePosition before setting the new position keeps a single item
        // selected, and each notifyItemChanged rebinds its cell so both the circle and
        // mPrePosition are refreshed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 현재 월만 선택가능하게 처리
                if(position >= preDateCount && position <= (preDateCount + theDateCount - 1)) {
                    // 클릭하기 전 것 isSelected false 처리
                    mArrayList.get(mPrePosition).setSelected(false);
                    // 클릭하기 전 것 false처리 한 것(ui만) 바로 화면 표시 해주는 부분
                    notifyItemChanged(mPrePosition);

                    // 현재것 true 처리
                    mArrayList.get(position).setSelected(true);
                    // 현재것 true 처리 한 것(ui만) 바로 화면 표시 해주는 부분
                    notifyItemChanged(position);

                    // 성공 로그 확인용
                    MyLog.log(TAG, "onClick:date: " + mArrayList.get(position).getDate());
                    MyLog.log(TAG, "onClick:list: " + mArrayList.get(position).getResultList());

                    /**
                     * 선택한 날짜 셋팅해줌
                     */
                    mActivity.setSelectedDate(item.getDate());
                    // 캘린더 리사이클러뷰 데이터 셋팅함
                    mActivity.setDataCalendarRecyclerView();
                    // 캘린더 날짜 선택시 해당 날짜가 저장되어있었다면 result 뷰 변경해줌
                    if (item.isExistData()) {
                        // Only days that have stored data change the result view; other in-month
                        // days just become the selected date.
                        mActivity.setViewByClickCalendarDate(item.getDate());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }
}
