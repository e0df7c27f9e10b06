/*
 * Exports the test records returned by TestDataRepo to a CSV file in the app's private files
 * directory, on a background thread. The constructor builds the progress dialog, and onPreExecute
 * shows it. doInBackground reads the saved user profile and the record list, then writes one
 * header row and one row per record. onPostExecute dismisses the dialog and hands the result to
 * the OnCsvCreateListener. The listener receives the written File, or null when creating or
 * writing the file threw.
 */
package com.tornevex.ketoscanmini.Helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class CSVCreateHelper extends AsyncTask<Void, Void, File> {
    private static final String TAG = CSVCreateHelper.class.getSimpleName();
    Context mContext;
    /**
     * Filled in doInBackground from SharedPreferenceHelper, not in the constructor, so it stays
     * null until the task runs.
     */
    UserData mUserData;
    TestDataRepo mTestDataRepo;
    private ProgressDialog mProgressDialog;
    OnCsvCreateListener mOnCsvCreateListener;

    /**
     * The dialog is created here but only shown once the task executes. The listener must not be
     * null, because onPostExecute calls it without a check.
     */
    public CSVCreateHelper(Context context, OnCsvCreateListener onCsvCreateListener) {
        mContext = context;

        mProgressDialog = new ProgressDialog(mContext);

        mTestDataRepo = new TestDataRepo();
        mOnCsvCreateListener = onCsvCreateListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.setMessage(mContext.getString(R.string.wait_msg));
        mProgressDialog.show();
    }

    @Override
    protected File doInBackground(Void... params) {
        mUserData = SharedPreferenceHelper.getUserData(mContext);

        String savePath = "";
        // The export folder sits under getFilesDir(), so it is private to the app. mkdirs is only
        // tried when the path is not already a directory, and if it fails, the FileOutputStream
        // below throws and the task returns null.
        savePath = mContext.getFilesDir() + "/ketoscanMini";

        File baseDir;
        File f = new File(savePath);
        if (!f.isDirectory()) {
            baseDir = new File(savePath);
            baseDir.mkdirs();
            MyLog.log(TAG, "mkdir savePath: " + savePath);
        } else {
            MyLog.log(TAG, "f isDirectory savePath: " + savePath);
        }

        ArrayList<TestData> testDataList = mTestDataRepo.getTestDataList(mContext);

        Date today = new Date();
        // The name comes from epoch milliseconds, so getTime() of 1234567890123 gives
        // ketoscan_1234567890123.csv. Exports started in different milliseconds get different
        // names.
        String fileName = "ketoscan_" + today.getTime() + ".csv";

        BufferedWriter bufferedWriter = null;
        try {

            // Korean exports use MS949 so the file opens correctly in Korean spreadsheet apps
            if (Locale.getDefault().getLanguage().equals("ko")) {
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(savePath + "/" + fileName), "MS949"));
            } else if (Locale.getDefault().getLanguage().equals("ja")) {
                // Japanese gets UTF-8, the same as every language other than Korean.
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(savePath + "/" + fileName), "utf-8"));
            } else {
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(savePath + "/" + fileName), "utf-8"));
            }

            // The header has fourteen localized labels. The data row written in the loop must keep
            // the same fourteen fields in the same order, or the columns shift.
            bufferedWriter.write(
                    mContext.getString(R.string.hint_name)
                            + "," + mContext.getString(R.string.sign_in_email)
                            + "," + mContext.getString(R.string.body_info_hint_height)
                            + "," + mContext.getString(R.string.label_date)
                            + "," + mContext.getString(R.string.label_time)
                            + "," + mContext.getString(R.string.label_chart_left_y)
                            + "," + mContext.getString(R.string.label_chart_right_y)
                            + "," + mContext.getString(R.string.label_fat_rate)
                            + "," + mContext.getString(R.string.label_comment)
                            + "," + mContext.getString(R.string.comment_got_cal)
                            + "," + mContext.getString(R.string.comment_used_cal)
                            + "," + mContext.getString(R.string.label_carbohydrate)
                            + "," + mContext.getString(R.string.label_protein)
                            + "," + mContext.getString(R.string.label_fat)
            );
            bufferedWriter.newLine();

            for (int i = 0; i < testDataList.size(); i++) {
                TestData testData = testDataList.get(i);

                // Nickname, email and height come from the one profile and repeat on every row.
                // Each is read in its own try, so a null mUserData leaves only that field empty
                // and the export goes on. Only the nickname passes through quoteField.
                String userName = "";
                try {
                    userName = quoteField(Objects.toString(mUserData.getNickname(), ""));
                } catch (Exception e) {
                }
                String userEmail = "";

                try {
                    userEmail = Objects.toString(mUserData.getEmail(), "");
                } catch (Exception e) {

                }
                String userHeight = "";

                try {
                    userHeight = Objects.toString(mUserData.getHeight(), "");
                } catch (Exception e) {

                }

                String date = "";
                String time = "";
                try {
                    Date trigger_time = testData.getTrigger_time();
                    // Korean and Japanese get a numeric year.month.day date. Other languages get
                    // an abbreviated month name first, formatted in the default locale. A null
                    // trigger time makes format throw; the exception is swallowed, and date and
                    // time stay empty.
                    if (Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
                        date = new SimpleDateFormat("yyyy.MM.dd").format(trigger_time);
                        time = new SimpleDateFormat("HH:mm:ss").format(trigger_time);
                    } else {
                        date = new SimpleDateFormat("MMM-dd yyyy").format(trigger_time);
                        time = new SimpleDateFormat("HH:mm:ss").format(trigger_time);
                    }
                } catch (Exception e) {

                }

                // A value that is not set is written as an empty field.
                String ketoData = "";
                ketoData = ketoData + testData.getTrigger_amount();
                String weightData = "";
                weightData = weightData + testData.getWeight();

                String fatrate = "";
                fatrate = fatrate + Objects.toString(testData.getBodyfat(), "");

                String comment = "";
                // Newlines are replaced so each record stays on one line. A comment with a comma
                // or quote is written as one quoted field.
                if (testData.getComment() != null) {
                    comment = quoteField(comment + testData.getComment().replace("\n", " "));
                }
                String gotCal = "";
                gotCal = gotCal + Objects.toString(testData.getCalorieplus(), "");
                String usedCal = "";
                usedCal = usedCal + Objects.toString(testData.getCalorieminus(), "");
                String car = "";
                car = car + Objects.toString(testData.getCarbohydrate(), "");
                String protein = "";
                protein = protein + Objects.toString(testData.getProtein(), "");
                String fat = "";
                fat = fat + Objects.toString(testData.getFat(), "");

                bufferedWriter.write(
                        userName
                                + "," + userEmail
                                + "," + userHeight
                                + "," + date
                                + "," + time
                                + "," + ketoData
                                + "," + weightData
                                + "," + fatrate
                                + "," + comment
                                + "," + gotCal
                                + "," + usedCal
                                + "," + car
                                + "," + protein
                                + "," + fat
                );
                bufferedWriter.newLine();

            }
            // Closing here releases the file before it is returned. On the error path the catch
            // closes the writer instead.
            bufferedWriter.flush();
            bufferedWriter.close();

        } catch (Exception e) {
            MyLog.log(TAG, "CSVCreateHelper Exception : " + e.toString());
            try {
                if (bufferedWriter != null) bufferedWriter.close();
            } catch (Exception closeException) {
            }
            // Any failure, including a file that cannot be opened, yields null, and onPostExecute
            // passes that on to the listener.
            return null;
        }

        // The File is rebuilt from the directory and the name. It points at the file just written.
        return new File(f, fileName);
    }

    /**
     * A field holding a comma or a double quote is wrapped in double quotes, with its quotes
     * doubled, so it stays one column. Other fields are returned as they are.
     */
    private static String quoteField(String field) {
        // For example, a,b becomes "a,b" and say "hi" becomes "say ""hi""". A newline alone does
        // not trigger quoting, so comment newlines are replaced before this call.
        if (field.contains(",") || field.contains("\"")) {
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }

    @Override
    protected void onPostExecute(File f) {
        super.onPostExecute(f);
        // Runs on the main thread after doInBackground. The dialog is dismissed before the
        // listener runs, whether f is a file or null.
        mProgressDialog.dismiss();
        mOnCsvCreateListener.onDone(f);
    }

    public interface OnCsvCreateListener {
        void onDone(File f);
    }
}
