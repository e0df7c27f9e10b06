/*
 * Lets the user edit one test record and hand it back to the caller: a memo, calories taken in,
 * calories burned, body weight and three photo slots. onCreate parses the record from a JSON
 * extra, builds three ImageInfoData slots from its stored image URLs and fills the fields. When
 * fitness sync is on, it may also fill burned calories from Google Fit. The save button calls
 * saveEventComment, which copies the fields into testData and either returns at once or uploads
 * each changed slot through localImageUpload. The last upload callback to find no changed slot
 * returns the result. mImageInfoList is shared by the grid adapter, onActivityResult and the
 * upload callbacks, which all change it on the main thread.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Adapter.ImageGridAdapter;
import com.tornevex.ketoscanmini.Helper.BlobStorageHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.ImageInfoData;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.gallery.VideoPhotoModel;
import com.tornevex.ketoscanmini.util.AppConstants;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.GoogleFitApiUtil;
import com.tornevex.ketoscanmini.util.GridSpacingItemDecoration;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommentNewActivity2  extends BaseActivity implements  View.OnClickListener {

    private static final String TAG = "CommentNewActivity";

    /**
     * The comment and test-data keys are both read from the launching intent and written back into
     * the result intent, with the test data carried as JSON both ways.
     */
    public static final String EXTRA_COMMENT_STRING = "EXTRA_COMMENT_STRING";
    public static final String EXTRA_TEST_DATA = "EXTRA_TEST_DATA";
    public static final String URL_LIST = "URL_LIST";
    /**
     * Result key whose value is mImageInfoList itself, holding each slot's uri and changed flag at
     * the moment of finishing.
     */
    public static final String UPLOADED_URL_LIST = "UPLOADED_URL_LIST";



    RelativeLayout rlProgressBarDummy;

    EditText etComment;
    RelativeLayout rlSaveBtn;

    RecyclerView recyclerView;
    Context mContext;
    /**
     * URLs already stored for this test; in onCreate this is taken from testData and supplies the
     * initial uri of each slot by index.
     */
    ArrayList<UrlData> mServerUrlList ;
    /**
     * Exactly three slots after onCreate, one per grid cell; the uri is a server URL, a local file
     * path after a gallery pick, or "dir/fileName" after upload, and changed=true marks a slot
     * that still needs uploading.
     */
    ArrayList<ImageInfoData> mImageInfoList;

    ImageGridAdapter mImageGridAdapter;


    GoogleFitApiUtil mGoogleFitApiUtil;

    /**
     * Parsed from the EXTRA_TEST_DATA JSON, updated from the input fields on save, and serialised
     * back into the result.
     */
    TestData     testData;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_comment_new_re);

        Intent intent                 = getIntent();
        String comment_string         = intent.getStringExtra(EXTRA_COMMENT_STRING);
        mServerUrlList                = (ArrayList<UrlData>) intent.getSerializableExtra(URL_LIST);
        String test_data              = intent.getStringExtra(EXTRA_TEST_DATA);

        MyLog.log(TAG, "testDataString: " + test_data);

        testData =  new Gson().fromJson(test_data, TestData.class);

        rlProgressBarDummy = findViewById(R.id.rlProgressBarDummy);

        rlSaveBtn = findViewById(R.id.rlSaveBtn);
        rlSaveBtn.setOnClickListener(this);

        String top_date_string = null;

        // Korean and Japanese locales get a year-first numeric pattern and other languages an
        // English month abbreviation; both branches format the record's trigger time for the top
        // bar title.
        if(Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
            top_date_string = new SimpleDateFormat("yyyy.MM.dd E HH:mm:ss", Locale.KOREA).format(testData.getTrigger_time());
        }else{
            top_date_string = new SimpleDateFormat("MMM-dd yyyy E HH:mm:ss", Locale.ENGLISH).format(testData.getTrigger_time());
        }

        initTopNaviBasic(true, true, true, top_date_string);

        etComment = findViewById(R.id.et_memo);

        mImageInfoList = new ArrayList<>();

        // The slot URLs come from the parsed test data, and a missing list becomes empty so the
        // loop below can still index into it.
        mServerUrlList = testData.getImage_url();

        if (mServerUrlList == null) {
            mServerUrlList = new ArrayList<>();
        }

        // Always builds three slots; when fewer URLs exist, get(i) throws, the exception is logged
        // and the slot is still added with only changed=false set, so one stored URL gives slot 0
        // a URL and leaves slots 1 and 2 empty.
        for(int i = 0; i < 3; i++)
        {
            ImageInfoData imageInfo = new ImageInfoData();

            try {
                imageInfo.setChanged(false);
                imageInfo.setUri(mServerUrlList.get(i).getUrl());
            }catch (Exception e)
            {
                MyLog.e("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + e);
            }

            mImageInfoList.add(imageInfo);
        }

        // Must run before the unit listeners and setText calls below, because it assigns the et_
        // and tv_ fields they use.
        setFindViews();

        TextUtil.textChangeListenerForUnit(et_got_cal, tv_got_cal_unit, null);
        TextUtil.textChangeListenerForUnit(et_used_cal, tv_used_cal_unit, null);
        TextUtil.textChangeListenerForUnit(et_weight, tv_weight_unit, null);

        // The hint shows the record's weight unit while the field is empty.
        et_weight.setHint(testData.getWeight_unit());

        onClickEvent();

        if(comment_string == null) {
            comment_string = "";
        }

        etComment.setText(comment_string);

        // Each stored value is set inside its own try, so a failure is logged and leaves only that
        // field unfilled.
        try{
            et_got_cal.setText(testData.getCalorieplus());
        }catch (Exception e)
        {
            MyLog.e("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + e);
        }

        try{
            et_used_cal.setText(testData.getCalorieminus());
        }catch (Exception e)
        {
            MyLog.e("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + e);
        }
        try{
            // String concatenation turns the weight into text, so a weight of 70.5 is shown as
            // "70.5".
            et_weight.setText("" + testData.getWeight());
        }catch (Exception e)
        {
            MyLog.e("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + e);
        }

        tv_weight_unit.setText(testData.getWeight_unit());

        // Limit the memo to 12 lines by reverting edits that exceed it
        etComment.addTextChangedListener(new TextWatcher() {
            // Snapshot taken before every edit; when the new text wraps past 12 displayed lines,
            // it is restored and the cursor moved to the end, and the restored text fits, so the
            // re-triggered watcher does nothing.
            String previousString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousString = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(etComment.getLineCount() > 12) {
                    etComment.setText(previousString);
                    etComment.setSelection(etComment.length());
                }
            }
        });

        mGoogleFitApiUtil = new GoogleFitApiUtil(mContext);

        // Only a sync setting of exactly 1 touches Google Fit; if Fit is not initialised,
        // permissions are requested, and onActivityResult repeats the same calorie fetch when that
        // request comes back with RESULT_OK.
        if(SharedPreferenceHelper.getSyncFitness(mContext) == 1) {
            if(mGoogleFitApiUtil.isInitGoogleFit()) {

                mGoogleFitApiUtil.getCalorie(testData.getTrigger_time(), new GoogleFitApiUtil.OnCalorieDataListener() {
                    @Override
                    public void onDataDone(float calorie) {
                        // A calorie value of zero leaves the stored burned value in place;
                        // otherwise it is rounded, so 152.6 is shown as 153.
                        if(calorie != 0) {
                            try {
                                int usedCal = Math.round(calorie);
                                et_used_cal.setText(String.valueOf(usedCal));
                            }catch (Exception e)
                            {
                                MyLog.e("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + e);
                            }
                        }
                    }
                });

            }else{
                mGoogleFitApiUtil.requestGoogleFitPermissions();
            }
        }
    }

    /**
     * Sets up a three-column photo grid with 12dp spacing converted to pixels, then looks up the
     * calorie and weight views.
     */
    private void setFindViews()
    {

        recyclerView = findViewById(R.id.recyclerView);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, BaseApplication.getPxFromDp(mContext, 12), false));

        MyLog.log(TAG , "mImageInfoList:" + mImageInfoList.toString());

        // The adapter holds mImageInfoList itself, so set() plus notifyDataSetChanged in
        // onActivityResult is enough to redraw a slot.
        mImageGridAdapter = new ImageGridAdapter(mImageInfoList);

        // On Android 13 and later, a click on the grid view opens the system photo picker with
        // request code 2222.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            recyclerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    startActivityForResult(intent, 2222);

                }
            });
        }

        recyclerView.setAdapter(mImageGridAdapter);


        ll_got_cal_box = findViewById(R.id.ll_got_cal_box);
        et_got_cal = findViewById(R.id.et_got_cal);
        tv_got_cal_unit = findViewById(R.id.tv_got_cal_unit);

        ll_used_cal_box = findViewById(R.id.ll_used_cal_box);
        et_used_cal = findViewById(R.id.et_used_cal);
        tv_used_cal_unit = findViewById(R.id.tv_used_cal_unit);

        ll_weight_box = findViewById(R.id.ll_weight_box);
        et_weight = findViewById(R.id.et_weight);
        tv_weight_unit = findViewById(R.id.tv_weight_unit);

    }

    LinearLayout  ll_got_cal_box;
    EditText      et_got_cal;
    TextView      tv_got_cal_unit;

    LinearLayout  ll_used_cal_box;
    EditText      et_used_cal;
    TextView      tv_used_cal_unit;

    LinearLayout  ll_weight_box;
    EditText      et_weight;
    TextView      tv_weight_unit;

    /**
     * Pairs each input box with its edit text through TextUtil.
     */
    private void onClickEvent(){
        TextUtil.onClickEditTextRange(ll_got_cal_box, et_got_cal);
        TextUtil.onClickEditTextRange(ll_used_cal_box, et_used_cal);
        TextUtil.onClickEditTextRange(ll_weight_box, et_weight);
    }

    @Override
    public void onClick(View view){
        MyLog.d("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + "onClick");
        // Only the save button is handled; clicks from any other view are ignored.
        switch(view.getId()){
            case R.id.rlSaveBtn:
                saveEventComment();
                break;
        }
    }

    /**
     * Reads the file-path column for a content URI; a failed query, a missing column or an empty
     * cursor all end in an exception that yields null, and the finally block closes any cursor
     * that was opened.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == AppConstants.REQ_GALLERY_ACTIVITY)
        {
            if(resultCode == Activity.RESULT_OK){
                // A gallery result replaces one slot with the path of the first selected item;
                // extra selections are ignored, and a missing position means slot 0.
                ArrayList<VideoPhotoModel> changeItemList = (ArrayList<VideoPhotoModel>) data.getSerializableExtra("INTENT_KEY_SELECTED_VIDEO_IMAGE_MODE_LIST");
                int    changePosition =  data.getIntExtra("INTENT_KEY_IMG_CHANGE_POSITION", 0);

                if(changeItemList != null) {

                    ImageInfoData imageInfo = new ImageInfoData();
                    imageInfo.setChanged(true);
                    imageInfo.setUri(changeItemList.get(0).getImgPath());

                    // The new slot is marked changed, so the next save uploads it; for example,
                    // position 2 replaces the third grid cell.
                    mImageInfoList.set(changePosition, imageInfo);

                    mImageGridAdapter.notifyDataSetChanged();
                }
            }
        }else if(requestCode == AppConstants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                mGoogleFitApiUtil.getCalorie(testData.getTrigger_time(), new GoogleFitApiUtil.OnCalorieDataListener() {
                    @Override
                    public void onDataDone(float calorie) {
                        if(calorie != 0) {
                            try {
                                int usedCal = Math.round(calorie);
                                et_used_cal.setText(String.valueOf(usedCal));
                            }catch (Exception e)
                            {
                                MyLog.e("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + e);
                            }
                        }
                    }
                });
            }
        }
    }




    /**
     * Copies the inputs into testData, then returns immediately, returns without uploading, or
     * starts one upload per changed slot and leaves finishing to the upload callbacks.
     */
    private void saveEventComment()
    {
        MyLog.d("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + "saveEventComment start ");

        String userDefinedAmountOfCalorieIntake = et_got_cal.getText().toString();
        String userDefinedAmountOfCalorieBurned = et_used_cal.getText().toString();
        String userDefinedWeight                = et_weight.getText().toString();

        testData.setCalorieminus(userDefinedAmountOfCalorieBurned);
        testData.setCalorieplus(userDefinedAmountOfCalorieIntake);
        // An empty weight field keeps the record's previous weight; only non-empty text is parsed
        // as a float.
        if(userDefinedWeight.length() > 0) testData.setWeight(Float.parseFloat(userDefinedWeight));
        boolean isUploadDone = true;


        for(int i = 0 ; i < mImageInfoList.size(); i++)
        {
            if(mImageInfoList.get(i).isChanged()) {
                isUploadDone = false;
                break;
            }
        }

        // The progress indicator is shown before branching, and each path that finishes here
        // dismisses it first.
        ProgressShow();

        if(isUploadDone == false) {
            // With a blank trigger id, nothing is uploaded and the result is returned at once, so
            // changed slots keep their local paths and changed=true.
            if(testData.getTrigger_id() == null ||  testData.getTrigger_id().trim().length() <= 0) {
                MyLog.d("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + "trigger_id null ");
                ProgressDissMiss();
                Intent intent          = new Intent();
                intent.putExtra(EXTRA_TEST_DATA, new Gson().toJson(testData));
                intent.putExtra(EXTRA_COMMENT_STRING, etComment.getText().toString());
                intent.putExtra(UPLOADED_URL_LIST, mImageInfoList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }else{
                MyLog.d("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + "trigger_id not null ");

                // Each changed slot starts its own upload thread, so several uploads can run at
                // the same time.
                for(int i = 0; i < mImageInfoList.size(); i++)
                {
                    if(mImageInfoList.get(i).isChanged()) {
                        if (testData.getTrigger_id() == null || testData.getTrigger_id().trim().length() == 0) {
                            MyLog.e("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + testData.getTrigger_id());
                        } else {
                            // The extension is the text after the last dot of the last path
                            // segment: "/a/b/IMG_1.jpg" gives "jpg", and a name with no dot yields
                            // the whole name.
                            String pathParts[] = mImageInfoList.get(i).getUri().split("/");
                            String nameParts[] = pathParts[pathParts.length - 1].split("\\.");
                            String ext =  nameParts[nameParts.length - 1];

                            // Stored name is "k" plus the current epoch milliseconds and the slot
                            // index plus the extension, e.g. "k<millis>1.jpg", so slots named in the
                            // same millisecond do not share a name.
                            String file_nm = "k" + new Date().getTime() + i + "." + ext;

                            MyLog.log(TAG, "saveEventComment: fileName: " + file_nm);

                            File file = null;

                            try {
                                file = new File(mImageInfoList.get(i).getUri());

                                MyLog.log(TAG, "saveEventComment  length: " + file.length());

                            }catch (Exception e)
                            {
                                MyLog.log(TAG, "saveEventComment file exception: " + e);
                            }


                            // The file stays null only when building it threw, for example for a
                            // null uri; that slot is not uploaded.
                            if(file != null)
                                localImageUpload(i, file,  testData.getUser_id(), file_nm);
                        }
                    }
                }
            }
        }else{
            MyLog.d("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + "isUploadDone ");
            ProgressDissMiss();
            Intent intent          = new Intent();
            intent.putExtra(EXTRA_TEST_DATA, new Gson().toJson(testData));
            intent.putExtra(EXTRA_COMMENT_STRING, etComment.getText().toString());
            intent.putExtra(UPLOADED_URL_LIST, mImageInfoList);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }


    /**
     * Opens the file on the calling thread and uses available() as the upload length. It then
     * uploads to the "comment" container on a new thread, with dir, the user id, as the folder.
     */
    private void localImageUpload(int position, File file, String dir, String fileName)
    {
        try{
            InputStream inputStream  = new FileInputStream (file);
            int inputStreamAvail     = inputStream.available();

            // Created on the main thread, so every post below runs there; this keeps all changes
            // to mImageInfoList and the finish on the UI thread.
            Handler handler = new Handler();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The returned string is only logged; reaching the next line counts as
                        // success.
                        String resultValString = BlobStorageHelper.UploadImage("comment", inputStream, inputStreamAvail, dir, fileName);

                        handler.post(()->{
                            MyLog.log(TAG, "saveEventComment localImageUpload: " + resultValString);

                            mImageInfoList.get(position).setChanged(false);
                            // The slot now holds the stored name under the user folder, and
                            // clearing changed lets the check below count it as done.
                            mImageInfoList.get(position).setUri(dir + "/" + fileName);

                            // Finish only once every changed image has been uploaded
                            for(int i = 0; i < mImageInfoList.size(); i++)
                            {
                                // For example, with slots 0 and 2 changed, the first callback sees
                                // the other still pending and returns; the second finds none left
                                // and sends the result.
                                if(mImageInfoList.get(i).isChanged())
                                    return;
                            }
                            ProgressDissMiss();
                            Intent intent          = new Intent();
                            intent.putExtra(EXTRA_TEST_DATA, new Gson().toJson(testData));
                            intent.putExtra(EXTRA_COMMENT_STRING, etComment.getText().toString());
                            intent.putExtra(UPLOADED_URL_LIST, mImageInfoList);

                            MyLog.log(TAG, "uploaded_url_list: " + mImageInfoList.toString());

                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        });

                    } catch (Exception e) {
                        // On upload failure the slot stays changed, so this callback never
                        // finishes the activity. The error text is toasted through the handler
                        // because a Toast needs the main thread.
                        ProgressDissMiss();
                        String msg = e.getMessage();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.d("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + msg);
                                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });

            t.start();

        }catch (Exception e)
        {
            // If the file cannot be opened, the progress indicator is hidden and the error is
            // shown, and this slot stays changed.
            ProgressDissMiss();
            MyLog.d("[" + getClass().getName() + ":" + (new Exception()).getStackTrace()[0].getLineNumber() + "] " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



}
