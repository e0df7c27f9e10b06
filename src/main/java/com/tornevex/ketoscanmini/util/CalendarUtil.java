package com.tornevex.ketoscanmini.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Builds date strings for a 6×7 grid that starts on Sunday. The instance fields record list sizes
 * as a side effect of the list builders.
 */
public class CalendarUtil {
    private static final String TAG = "CalendarUtil";

    // 달력 리사이클러뷰의 날짜 갯수는 전체 6주(42일)
    public static final int TOTAL_DATE_COUNT = 42;

    Context mContext;

    int mPreMonthDateCount;
    int mTheMonthDateCount;

    /**
     * 이달의 날짜 갯수 구함
     * @param sDate 년월일
     * @param dateFormat 년월일 형식
     * @return 이달의 갯수 int형 반환
     */
    private int getDateCountOfMonth(String sDate, String dateFormat) {
        // The month is compared as "01".."12" in ASCII digits, whatever digits the device locale
        // formats with. When sDate cannot be parsed, changeDateTypeAll returns "" and parseInt
        // throws to the caller.
        int count = 0;

        String year = changeDateTypeAll(sDate, dateFormat, "yyyy");
        String month = String.format(Locale.US, "%02d", Integer.parseInt(changeDateTypeAll(sDate, dateFormat, "MM")));

        if(month.equals("01")) {
            count = 31;
        }
        else if (month.equals("02")) {
            // February is the only month whose length depends on the year.
            if (isLeapYear(year)){
                count = 29;
            } else {
                count = 28;
            }
        } else if (month.equals("03")) {
            count = 31;
            // 30일 까지 있는 달
        } else if (month.equals("04")) {
            count = 30;
        } else if (month.equals("05")) {
            count = 31;
        } else if (month.equals("06")) {
            count = 30;
        } else if (month.equals("07") || month.equals("08")) {
            count = 31;
        } else if (month.equals("09")) {
            count = 30;
        } else if (month.equals("10")) {
            count = 31;
        } else if (month.equals("11")) {
            count = 30;
        } else if (month.equals("12")) {
            count = 31;
        }

        return count;
    }

    /**
     * 이전 달의 날짜 갯수 구함
     * @param sDate 년월일
     * @param dateFormat 년월일 형식
     * @return 이전 달의 날짜 갯수 int형 반환
     */
    private int getPreMonthDateCount(String sDate, String dateFormat) {
        // Length of the month before sDate's month. January uses December (31) and March uses
        // February of the same year. Returns 0 if sDate cannot be parsed.
        int preMonthDateCount = 0;
        try {
            String year = changeDateTypeAll(sDate, dateFormat, "yyyy");
            String month = changeDateTypeAll(sDate, dateFormat, "MM");

            int nYear = Integer.parseInt(year);
            int nMonth = Integer.parseInt(month);

            // 31일 까지 있는 달
            if (nMonth == 1 || nMonth == 2) {
                preMonthDateCount = 31;
            }
            else if (nMonth == 3) {
                if (isLeapYear(year)){
                    preMonthDateCount = 29;
                } else {
                    preMonthDateCount = 28;
                }
            }
            else if (nMonth == 4) {
                preMonthDateCount = 31;
            }
            else if (nMonth == 5) {
                preMonthDateCount = 30;
            }
            else if (nMonth == 6) {
                preMonthDateCount = 31;
            }
            else if (nMonth == 7) {
                preMonthDateCount = 30;
            }
            else if (nMonth == 8 || nMonth == 9) {
                preMonthDateCount = 31;
            }
            else if (nMonth == 10) {
                preMonthDateCount = 30;
            }
            else if (nMonth == 11) {
                preMonthDateCount = 31;
            }
            else if (nMonth == 12) {
                preMonthDateCount = 30;
            }
        }
        catch (Exception e) {
            MyLog.log(TAG, "getPreMonthDateCount:getPreMonthDateList: " + e.toString());
        }
        return preMonthDateCount;
    }

    /**
     * 특정 날짜의 미래를 구함
     * @param sDate 년월일
     * @param plusDays n일 후
     * @param dateFormat 년월일 형식
     */
    private String plusDate(String sDate, int plusDays, String dateFormat) {
        // If parsing fails, the error is logged, date stays null, and calendar.setTime(null)
        // throws a NullPointerException to the caller.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date = null;
        try {
            date = formatter.parse(sDate);
        } catch (ParseException e) {
            MyLog.log(TAG, "plusDate:ParseException: " + e.toString());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into the next month and year. For example, 2024-12-31 plus 1 gives
        // 2025-01-01.
        calendar.add(Calendar.DATE, plusDays);
        return formatter.format(calendar.getTime());
    }

    /**
     * 특정 날짜의 미래를 구함
     * @param sDate 년월일
     * @param pMonth n월 후
     * @param dateFormat 년월일 형식
     */
    public static String plusMonth(String sDate, int pMonth, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date = null;
        try {
            date = formatter.parse(sDate);
        } catch (ParseException e) {
            MyLog.log(TAG, "plusMonth:ParseException: " + e.toString());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding months clamps the day to the target month's length. For example, 2024-01-31 plus
        // 1 month gives 2024-02-29.
        calendar.add(Calendar.MONTH, pMonth);
        return formatter.format(calendar.getTime());
    }

    /**
     * 특정 날짜의 과거를 구함
     * @param sDate 년월일
     * @param minusDate n일전
     * @param dateFormat 년월일 형식
     */
    private String minusDate(String sDate, int minusDate, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date = null;
        try {
            date = formatter.parse(sDate);
        } catch (ParseException e) {
            MyLog.log(TAG, "minusDate:ParseException: " + e.toString());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Same as plusDate with the count negated. For example, 2024-03-01 minus 1 gives
        // 2024-02-29.
        calendar.add(Calendar.DATE, -minusDate);
        return formatter.format(calendar.getTime());
    }

    /**
     * 특정 날짜의 과거를 구함
     * @param sDate 년월일
     * @param minusMonth n월 전
     * @param dateFormat 년월일 형식
     */
    public static String minusMonth(String sDate, int minusMonth, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date = null;
        try {
            date = formatter.parse(sDate);
        } catch (ParseException e) {
            MyLog.log(TAG, "minusMonth:ParseException: " + e.toString());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -minusMonth);
        return formatter.format(calendar.getTime());
    }

    /**
     * 캘린더용
     * 오늘 날짜 얻기
     * @param dateFormat 년월일
     * @return 해당 형식의 년월일 반환
     */
    public static String getDateToday(String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * 특정 날짜의 현재 월의 첫 날짜 구함
     * @param sDate 특정 날짜
     * @param dateFormat 년월일 형식
     * @return 현재 월의 첫 날짜 반환
     */
    private String getStartDateOfMonth(String sDate, String dateFormat){
        String firstDay = "";
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

            String asYear = changeDateTypeAll(sDate, dateFormat, "yyyy");
            String asMonth = changeDateTypeAll(sDate, dateFormat, "MM");

            int year = Integer.parseInt(asYear);
            // 0 부터 January
            int month = Integer.parseInt(asMonth) - 1;

            // Calendar months are zero-based, so "03" becomes 2. The time of day left over from
            // getInstance() is dropped by the date-only format.
            calendar.set(year, month, 1);
            firstDay  = formatter.format(calendar.getTime());
        }
        catch (Exception e) {
            MyLog.log(TAG, "getStartDateOfMonth:Exception: " + e.toString());
        }
        // Returns "" on failure. getDateDayOfWeek then cannot parse it and throws.
        return firstDay;
    }

    /**
     * 특정 날짜의 현재 월의 마지막 날짜 구함
     * @param sDate 특정 날짜
     * @param dateFormat 년월일 형식
     * @return 현재 월의 마지막 날짜 반환
     */
    private String getEndDateOfMonth(String sDate, String dateFormat){
        String lastDay = "";
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

            String asYear = changeDateTypeAll(sDate, dateFormat, "yyyy");
            String asMonth = changeDateTypeAll(sDate, dateFormat, "MM");

            int year = Integer.parseInt(asYear);
            // 0 부터 January
            int month = Integer.parseInt(asMonth) - 1;

            calendar.set(year, month, 1);
            // getActualMaximum returns the real length of this month, for example 29 for February
            // 2024.
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
            lastDay  = formatter.format(calendar.getTime());
        }
        catch (Exception e) {
            MyLog.log(TAG, "getEndDateOfMonth:Exception: " + e.toString());
        }
        return lastDay;
    }

    /**
     * 이전 월 날짜 리스트 구함
     * @param sDate 특정 날짜
     * @param dateFormat 년월일 형식
     * @return 이전월 날짜 리스트 반환
     */
    public ArrayList<String> getPreMonthDateList(String sDate, String dateFormat) {
        ArrayList<String> dateList = new ArrayList<>();
        try {
            String firstDay = getStartDateOfMonth(sDate, dateFormat);
            // DAY_OF_WEEK is fixed at 1 = Sunday to 7 = Saturday whatever the locale. The grid
            // shows weekOfDay - 1 leading days, oldest first.
            int weekOfDay = getDateDayOfWeek(firstDay, dateFormat);

            // 일 1
            if(weekOfDay == 1) { }
            // 월 2
            else if(weekOfDay == 2) { dateList.add(minusDate(firstDay,1, dateFormat)); }
            // 화 3
            else if (weekOfDay == 3) { for(int i = 0; i < 2; i++) dateList.add(minusDate(firstDay,2 - i, dateFormat)); }
            // 수 4
            else if (weekOfDay == 4) { for(int i = 0; i < 3; i++) dateList.add(minusDate(firstDay,3 - i, dateFormat)); }
            // 목 5
            else if (weekOfDay == 5) { for(int i = 0; i < 4; i++) dateList.add(minusDate(firstDay,4 - i, dateFormat)); }
            // 금 6
            else if (weekOfDay == 6) { for(int i = 0; i < 5; i++) dateList.add(minusDate(firstDay,5 - i, dateFormat)); }
            // 토 7
            else if (weekOfDay == 7) { for(int i = 0; i < 6; i++) dateList.add(minusDate(firstDay,6 - i, dateFormat)); }

            // 갯수 세팅
            mPreMonthDateCount = dateList.size();
        }
        catch (Exception e) {
            MyLog.log(TAG, "getPreMonthDateList:Exception: " + e.toString());
        }
        return dateList;
    }

    /**
     * 이달 날짜 리스트 구함
     * @param sDate 특정 날짜
     * @param dateFormat 년월일 형식
     * @return 이달 날짜 리스트 반환
     */
    public ArrayList<String> getTheMonthDateList(String sDate, String dateFormat) {
        ArrayList<String> dateList = new ArrayList<>();
        try {
            // Each day re-parses firstDay and adds i days, so the list runs from day 1 to day
            // dateCount in order.
            int dateCount = getDateCountOfMonth(sDate, dateFormat);
            String firstDay = getStartDateOfMonth(sDate, dateFormat);
            for(int i = 0; i < dateCount; i++) {
                dateList.add(plusDate(firstDay, i, dateFormat));
            }
            mTheMonthDateCount = dateList.size();
        }
        catch (Exception e) {
            MyLog.log(TAG, "getTheMonthDateList:Exception: " + e.toString());
        }
        return dateList;
    }

    /**
     * 다음 월 날짜 리스트 구함
     * 6 * 7 = 42개 (이전월날짜 + 이달날짜 + 다음월날짜)
     * @param sDate 특정 날짜
     * @param dateFormat 년월일 형식
     * @return 다음 월 날짜 리스트 반환
     */
    public ArrayList<String> getPostMonthDateList(String sDate, String dateFormat) {
        ArrayList<String> dateList = new ArrayList<>();
        try {
            int preMonthDateCount = getPreMonthDateList(sDate, dateFormat).size();
            int curMonthDateCount = getDateCountOfMonth(sDate, dateFormat);
            // Fills the grid up to 42 cells. For example, 3 leading days plus 31 days leaves 8
            // trailing days. The range is 5 (6 + 31) to 14 (0 + 28).
            int postMonthDateCount = TOTAL_DATE_COUNT - preMonthDateCount - curMonthDateCount;

            String lastDay = getEndDateOfMonth(sDate, dateFormat);
            MyLog.log(TAG, "getPostMonthDateList:endDateOfMonth: " + lastDay);
            for (int i = 0; i < postMonthDateCount; i++) {
                // Starts at i + 1, so the month's last day is not repeated.
                dateList.add(plusDate(lastDay, (i + 1), dateFormat));
            }
        }
        catch (Exception e) {
            MyLog.log(TAG, "getPostMonthDateList:Exception: " + e.toString());
        }
        return dateList;
    }

    /**
     * 이전 월 + 이달 + 다음 월 날짜 리스트 구함
     * 6 * 7 = 42개
     * @param sDate 특정 날짜
     * @param dateFormat 년월일 형식
     * @return 전체 42개 날짜 리스트 반환
     */
    public ArrayList<String> getTotalDateList(String sDate, String dateFormat) {
        ArrayList<String> dateList = new ArrayList<>();
        try {
            // The order matters: previous, current, then next month gives one chronological
            // Sunday-first sequence. The adapter's position ranges depend on it.
            dateList.addAll(getPreMonthDateList(sDate, dateFormat));
            dateList.addAll(getTheMonthDateList(sDate, dateFormat));
            dateList.addAll(getPostMonthDateList(sDate, dateFormat));
        }
        catch (Exception e) {
            MyLog.log(TAG, "getTotalDateList:Exception: " + e.toString());
        }
        return dateList;
    }

    /**
     * 이달의 특정 날짜의 요일 가져옴
     * @param sDate 특정 날짜
     * @param dateFormat 년월일 형식
     * SUNDAY :1
     * MONDAY :2
     * TUESDAY :3
     * WEDNESDAY :4
     * THURSDAY :5
     * FRIDAY :6
     * SATURDAY :7
     * @return 요일
     * @throws Exception
     */
    private int getDateDayOfWeek(String sDate, String dateFormat) throws  Exception {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date = formatter.parse(sDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 년 넣어주고 윤년 구해서 리턴
     * @param sYear 년
     * @return 반환
     */
    private boolean isLeapYear(String sYear) {
        boolean result = false;
        int nYear = 0;

        try {
            nYear = Integer.parseInt(sYear);
        }
        catch (Exception e) {
            MyLog.log(TAG, "isLeapYear:Exception: " + e.toString());
        }

        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not. An unparseable year stays 0,
        // which counts as leap.
        if (nYear % 4 == 0 && nYear % 100 != 0 || nYear % 400 == 0) {
            result = true;
        }

        return result;
    }

    /**
     * 날짜 타입 바꾸기
     * 예) 2018-06-11 -> 2018.06.11 (SimpleDateFormat 으로 시분초 생략 가능함)
     * @param sBeforeType
     * @param sBeforeFormat
     * @param sAfterFormat
     * @return 변경된 날짜 문자열 반환
     */
    public static String changeDateTypeAll(String sBeforeType, String sBeforeFormat, String sAfterFormat) {
        SimpleDateFormat sdf = null;
        String sAfterType = "";

        try {
            // Any failure yields "". Callers compare the result against fixed strings, so ""
            // matches none of them.
            sdf = new SimpleDateFormat(sBeforeFormat); // 기존의 날짜타입
            Date date = sdf.parse(sBeforeType);
            // Output uses the device locale, which can affect names and digits.
            sdf = new SimpleDateFormat(sAfterFormat, Locale.getDefault()); // 바꾸고 싶은 타입

            sAfterType = sdf.format(date);
        } catch (Exception e) { e.printStackTrace();
            MyLog.log(TAG, "changeDateTypeAll:ParseException: " + e.toString());
        }
        return sAfterType;
    }

    public static String changeDateToString(Date date) {
        SimpleDateFormat sdf = null;
        String sAfterType = "";

        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); // 바꾸고 싶은 타입

            // Any exception, including one from a null date, is caught and yields "".
            sAfterType = sdf.format(date);
        } catch (Exception e) {
            MyLog.log(TAG, "changeDateStringToDate:ParseException: " + e.toString());
        }
        return sAfterType;
    }
}
