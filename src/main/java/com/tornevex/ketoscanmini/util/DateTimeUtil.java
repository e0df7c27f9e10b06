/*
 * Static helpers that turn date strings, epoch values and durations into display strings and
 * compare epoch values by day, by minute or against an expiry date. isSameDate and isSameTime
 * reuse convertTimeMillsToyyyyMMddHHmm, so both inherit its rule of treating values of ten digits
 * or fewer as seconds. Formatters built without a locale use the device's default locale and time
 * zone.
 */
package com.tornevex.ketoscanmini.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeUtil {

    // 20180817 -> 2018.08.17
    public static String convertDateFormat(String inputFormat, String outputFormat, String date){
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);
        String changedDate = null;
        try {
            // Any parse failure is swallowed, so callers get null instead of an exception.
            changedDate = outputDateFormat.format(inputDateFormat.parse(date));
        } catch (Exception e) {
        }

        return changedDate;
    }

    // 03:15 형식으로 나옴 시간초 계산
    public static String convertTimeMillsToMMSS(long timeMills){
        String sResult = "";
        // 1시간 이상일 경우
        if (timeMills >= 3600000L) {
            // Each field subtracts the larger units already shown. For 3,725,000 ms: hours 1,
            // minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, giving 01:02:05. Below one hour,
            // 125,000 ms gives 02:05.
            sResult = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeMills),
                    TimeUnit.MILLISECONDS.toMinutes(timeMills)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeMills)),
                    TimeUnit.MILLISECONDS.toSeconds(timeMills)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMills))
            );
        } else {
            sResult = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(timeMills),
                    TimeUnit.MILLISECONDS.toSeconds(timeMills)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMills))
            );
        }

        return sResult;
    }

    // 2019.04.19 17:30 형식으로 변환
    public static String convertTimeMillsToyyyyMMddHHmm(long timeMills){

        Date date = new Date();

        // A value of ten digits or fewer is taken as epoch seconds and scaled to milliseconds;
        // longer values are used as milliseconds.
        if (("" + timeMills).length() <= 10) {
            date.setTime(timeMills * 1000);
        } else {
            date.setTime(timeMills);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        String mTime = simpleDateFormat.format(date);

        return mTime;
    }

    // 2019.04.19 금 형식으로 변환
    public static String convertTimeMillsToyyyyMMddEEE(long timeMills){

        Date date = new Date();
        date.setTime(timeMills);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd EEE", Locale.KOREAN);
        String mTime = simpleDateFormat.format(date);

        return mTime;
    }

    // 17:30 형식으로 변환
    public static String convertTimeMillsToHHmm(long timeMills){

        Date date = new Date();
        date.setTime(timeMills);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String mTime = simpleDateFormat.format(date);

        return mTime;
    }

    // 해당 날짜가 같은 날짜인지 비교하는 함수
    public static boolean isSameDate(long date1, long date2) {

        try {
            String sDate1 = convertTimeMillsToyyyyMMddHHmm(date1);
            String sDate2 = convertTimeMillsToyyyyMMddHHmm(date2);

            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");

            // The string still ends in the hour and minute, but DateFormat.parse stops after the
            // pattern and ignores the rest. Each value becomes midnight of its day, so any two
            // times on the same calendar day compare equal.
            Date parsedDate1 = format.parse(sDate1);
            Date parsedDate2 = format.parse(sDate2);

            if (parsedDate1.getTime() == parsedDate2.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    // 해당 시간이 같은 분(yyyy.MM.dd HH:mm)인지 비교하는 함수
    public static boolean isSameTime(long date1, long date2) {

        try {
            String sDate1 = convertTimeMillsToyyyyMMddHHmm(date1);
            String sDate2 = convertTimeMillsToyyyyMMddHHmm(date2);

            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");

            // Seconds and milliseconds were dropped by the formatting, so values within the same
            // minute compare equal.
            Date parsedDate1 = format.parse(sDate1);
            Date parsedDate2 = format.parse(sDate2);

            if (parsedDate1.getTime() == parsedDate2.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    // 주어진 형식으로 변경시켜서 비교해줌
    public static String isExpiredDate(String format, String strExpiryDate) {

        String strResult = "Y";

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.KOREA);

            // Formatting now with the caller's pattern truncates it to the same precision as the
            // expiry string. With a day-only pattern, the expiry day itself still counts as not
            // expired.
            String strNowDate = formatter.format(new java.util.Date());

            Date expiryDate = formatter.parse(strExpiryDate); // 사용자의 만료일
            Date nowDate = formatter.parse(strNowDate); // 현재 날짜

            // 현재날짜가 만료날짜와 같거나 과거라면 만료되지 않음(N)
            if (nowDate.compareTo(expiryDate) <= 0) {
                strResult = "N";
            }

        } catch (ParseException e) {
            e.printStackTrace();
            // An expiry string that does not parse is reported as expired ("Y").
            return strResult;
        }
        return strResult;
    }
}
