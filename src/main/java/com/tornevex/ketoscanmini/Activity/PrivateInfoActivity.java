/*
 * Shows and edits the signed-in user's profile. onCreate loads the stored UserData and converts
 * height and weight into the display units held in preferences. The done button validates the
 * numeric fields, saves the two disclosure checkboxes and sends the profile through
 * updateProfileNew. When a new image is picked and the name box is checked, the image is first
 * uploaded to blob storage, and the update runs from the upload callback. A separate dialog
 * changes the password through the same update call with a different type, and withdrawal clears
 * preferences and returns to sign-in. After a successful save, UserManager and preferences are
 * rewritten so the next load sees the new values.
 */
package com.tornevex.ketoscanmini.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Helper.BlobStorageHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Helper.ValidCheckHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.AppConstants;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.ImageUtil;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.TextUtil;
import com.tornevex.ketoscanmini.util.UnitConvert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Views are bound once in setFindViews or initAgreeViews. The m-prefixed strings are snapshots of
 * the edit fields taken when the done button is pressed, and updateProfileNew reads those
 * snapshots rather than the views.
 */
public class PrivateInfoActivity extends BaseActivity implements View.OnClickListener {

    /************ Layout *************/
    RelativeLayout rl_img_box;
    RelativeLayout rlEditDoneBtn;
    RelativeLayout rl_toggle_gender;

    LinearLayout ll_height_box;
    LinearLayout ll_weight_box;
    LinearLayout ll_bodyfat_box;

    ImageView iv_img_profile;
    ImageView iv_img_plus;

    TextView tvEmail;
    TextView tv_toggle_woman;
    TextView tv_toggle_man;
    TextView tv_btn_change_pw;
    TextView tv_btn_withdrawal;

    EditText etName_profile;
    EditText etName;
    EditText etTel;
    EditText etStatusMsg;
    EditText etBirth;//생년월일
    EditText etHeight;
    EditText etWeight;
    EditText etBodyFat;

    TextView tv_height_unit;
    TextView tv_weight_unit;
    TextView tv_bodyfat_unit;


    ProgressBar progressBar;
    /************ Context *************/
    Context mContext;

    /************ Variable *************/
    UserData user;
    /**
     * Loaded from UserManager in onCreate and reloaded from it after a successful profile save.
     */
    UserData mUser;
    //
    String mOldPw;
    /**
     * mOldPw and mPw are filled by the password dialog just before updateProfileNew is called with
     * the password type. On success mPw is also written to preferences.
     */
    String mPw;
    //
    String mUserId;
    /**
     * Set by the done button from the trimmed edit fields. updateProfileNew sends these values
     * and, on success, copies them into UserData.
     */
    String mNicknamem;
    String mTelephone;
    String mStatemsg;
    String mBirthday;
    /**
     * mHeight, mWeight and mBodyfat hold the parsed value passed through getRoundPoint1Num, or an
     * empty string when the field was empty.
     */
    String mHeight;
    /**
     * Units are read from preferences in onCreate and never changed by editing on this screen, so
     * they label whatever number the user typed.
     */
    String mHeight_unit;
    String mWeight;
    String mWeight_unit;
    String mBodyfat;
    /**
     * When the private-info box is unchecked, "-1" is sent instead of this value. The toggles
     * switch it between the default and one gender constant.
     */
    int mGenderType;// 남성 :1 , 여성: 2 / -1 :미선택
    /**
     * Filled only by the upload callback, and cleared to null by the default-image button. A
     * non-empty value is prefixed with a fixed base address before being stored in UserData.
     */
    String mImage_url;

    /**
     * A null value means there is no image to upload. It can hold the stored local image from
     * onCreate, an album file, a cache copy of a picked item, or the camera output file.
     */
    private File tempFile; //사진 저장 temFile
    /**
     * The birthday picked in BirthAddActivity comes back through preferences, not through the
     * result Intent.
     */
    private final int REQ_BIRTH_ADD = 123;

    /************ bool *************/
    boolean isDoneBtnActive = false;
    /**
     * setToggleBooleanState sets all three together, so after any of the three known gender values
     * exactly one is true. A tap on an already-selected side reads these flags to deselect it.
     */
    boolean isGenderDefaultChoiced = false;
    boolean isFemaleChoiced = false;
    boolean isMaleChoiced = false;
    /**
     * True when a stored or newly picked image exists, and cleared by the default-image button. It
     * decides whether an upload result is kept and whether the image URL is nulled after saving.
     */
    boolean isProfileImg = false;// 프로필 이미지 초기값


    CheckBox cb_agree_public_name_info;
    CheckBox cb_agree_public_private_info;
    LinearLayout ll_agree_public_name_info_btn;
    LinearLayout ll_agree_public_private_info_btn;
    /**
     * Loaded from preferences, but the save path reads the checkboxes directly.
     */
    boolean mIsAgreePublicName = false;
    boolean mIsAgreePublicPrivate = false;
    /************ etc *************/
    private static final String TAG = "PrivateInfoActivity";
    /**
     * Request codes that onActivityResult uses to tell the album result from the camera result.
     */
    private static final int PICK_FROM_CAMERA = 2;
    private static final int PICK_FROM_ALBUM = 1;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // Order matters: setFindViews must bind the views before anything touches them, and mUser
        // must be loaded before user_id and the provider type are read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_info_re);
        mContext = this;
        //
        initTopNaviBasic(true, false, false, getString(R.string.nav_item_my_info));

        // Every later view access relies on these bindings; without them the setText calls below
        // would throw.
        setFindViews();
        //
        progressBar= findViewById(R.id.progressBar);
        //
        tedPermission(); //권한 허용 설정
        //
        mUser = UserManager.getInstance().getUserData(mContext);
        // This id is the key in every request this screen sends (profile, password and
        // withdrawal).
        mUserId = mUser.getUser_id(); //사용자 아이디 값
        //
        MyLog.log(TAG, "onCreate:ProviderType: "+mUser.getProvider_type());
        // The change-password button is shown only when the provider type string equals
        // ProviderType.Normal's string; every other provider hides it.
        if(mUser != null && mUser.getProvider_type().equals(ProviderType.Normal.getProviderString())){
            //ProviderType 에 따라서 비밀번호 변경 보안기능
            tv_btn_change_pw.setVisibility(View.VISIBLE);
            MyLog.log(TAG, "onCreate:tv_btn_change_pw:visible: "+ProviderType.Normal.getProviderString());
        }else{
            tv_btn_change_pw.setVisibility(View.GONE);
            MyLog.log(TAG, "onCreate:tv_btn_change_pw:gone: "+ProviderType.Normal.getProviderString());
        }

        // A non-empty stored image marks the profile as having one. If the value is a path to an
        // existing local file, which a save without upload stores, tempFile points to it. A later
        // save with name disclosure then uploads it. A remote URL fails exists(), so tempFile
        // stays null.
        if (mUser.getImage_url() != null && mUser.getImage_url().length() > 0) {
            isProfileImg = true;
            setDoneBtnActiveTotal();// 모든 정보가 입력 되었는지 체크
            try {
                File imgFile = new File(mUser.getImage_url());
                if(imgFile.exists()){
                    tempFile=imgFile;
                }
            } catch (Exception e) {
                // Logs the class name and the current line number with the exception.
                MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
            }
        }else{
            isProfileImg = false;
        }

        //기존 정보 값 세팅
        try {
            // An exception anywhere in this block, such as a number that does not parse, skips the
            // remaining fields and the gender setup, but onCreate carries on with the listeners.
            ImageUtil.showGlideProfileImg(iv_img_profile,mUser.getImage_url());
            tvEmail.setText(mUser.getEmail());
            etName_profile.setText(mUser.getNickname());
            etName.setText(mUser.getNickname());
            etTel.setText(mUser.getTelephone());
            etStatusMsg.setText(mUser.getStatemsg());
            // "0000-00-00" is the birthday sent when private info is not disclosed, so it is
            // treated as unset and the field stays blank.
            if(!mUser.getBirthday().equals("0000-00-00")){
                etBirth.setText(mUser.getBirthday());
            }


            //신장 단위
            mHeight_unit = SharedPreferenceHelper.getHeightUnit(mContext);
            // The label shows the preferred unit from preferences, not the unit stored with the
            // user.
            tv_height_unit.setText(mHeight_unit);
            //
            if(mUser.getHeight() != null && mUser.getHeight().length() > 0) {
                //값이 있으면 단위를 보여주고 아니면 가린다.
                tv_height_unit.setVisibility(View.VISIBLE);
                //어떤 단위든 cm 계산식을 거쳐서 각 유닛별로 변환 시켜서 보여준다.
                float heightCmVal = (float) UnitConvert.getCmConvert(mContext, Float.parseFloat(mUser.getHeight()), mUser.getHeight_unit());
                // The stored value is first normalised to cm using the user's stored unit, then
                // converted to the chart unit. For example, a height saved as 170 in cm goes
                // through getCmConvert unchanged, then convertValueWithSavedChartHeightUnit, then
                // getRoundPoint1Num.
                float heightResultVal = (float) UnitConvert.convertValueWithSavedChartHeightUnit(mContext,heightCmVal );
                float roundedHeight = BaseApplication.getRoundPoint1Num(heightResultVal);
                etHeight.setText(roundedHeight+ "");
            }else{
                tv_height_unit.setVisibility(View.GONE);
            }
            MyLog.log(TAG, "onCreate:etHeight: "+etHeight.getText().toString());

            //체중
            mWeight_unit = SharedPreferenceHelper.getWeightUnit(mContext);
            tv_weight_unit.setText(mWeight_unit);
            // The weight saved in preferences takes priority over UserData's weight. A successful
            // save writes it together with its unit, so both sources normally agree.
            String weightStr = SharedPreferenceHelper.getWeightVal(mContext);
            if(weightStr != null && weightStr.trim().length() > 0 ) {
                //유닛 설정이 바뀌었을 경우 대비
                tv_weight_unit.setVisibility(View.VISIBLE);
                // A failure in this path only hides the unit label and leaves the weight field
                // empty. It does not reach the outer catch.
                try {
                    //단위 설정이 바뀌었을때 대비
                    String selectedUnit = SharedPreferenceHelper.getWeightUnitUser(mContext);
                    float weightKgVal= (float) UnitConvert.getKgConvert(mContext, Float.parseFloat(weightStr), selectedUnit);
                    float weightResultVal = (float) UnitConvert.convertValueWithSavedChartWeightUnit(mContext,weightKgVal );
                    float roundedWeight =  BaseApplication.getRoundPoint1Num(weightResultVal);
                    MyLog.log(TAG, " weight data "+" pref : weight :"+weightStr +" ,unit:"+selectedUnit+" ,kgValue: "+weightKgVal +" ,kgResult: "+weightResultVal);
                    etWeight.setText(""+roundedWeight);
                }catch (Exception e){
                    //pref에서 가져오는 단위가 변경 되거나 예외 상황에서 무조건 무시하고 처리
                    tv_weight_unit.setVisibility(View.GONE);
                }

            }else  if(mUser.getWeight() != null && mUser.getWeight().length() >0){
                //유닛 설정이 바뀌었을 경우 대비
                tv_weight_unit.setVisibility(View.VISIBLE);
                // Fallback to UserData's own weight and unit. A parse failure here is not caught
                // locally, so it jumps to the outer catch and skips body fat and gender.
                float weightKgVal = (float) UnitConvert.getKgConvert(mContext, Float.parseFloat(mUser.getWeight()), mUser.getWeight_unit());
                float weightResultVal = (float) UnitConvert.convertValueWithSavedChartWeightUnit(mContext,weightKgVal );
                float roundedWeight =  BaseApplication.getRoundPoint1Num(weightResultVal);
                etWeight.setText(""+roundedWeight);
                MyLog.log(TAG, " weight data "+" mUSer : weight :"+mUser.getWeight() +" unit:"+mUser.getWeight_unit()+" ,kgValue: "+weightKgVal +" kgResult: "+weightResultVal);
            }else{
                tv_weight_unit.setVisibility(View.GONE);
            }


            //체지방
            if(mUser.getBodyfat()  != null && mUser.getBodyfat().length() > 0 ) {
                //값이 있으면 단위를 보여주고 아니면 가린다.
                tv_bodyfat_unit.setVisibility(View.VISIBLE);
                // Body fat gets no unit conversion, only getRoundPoint1Num.
                float roundedBodyFat =   BaseApplication.getRoundPoint1Num(Float.parseFloat(mUser.getBodyfat()) );
                etBodyFat.setText(""+roundedBodyFat);
            }else{
                tv_bodyfat_unit.setVisibility(View.GONE);
            }
            MyLog.log(TAG, "onCreate:etBodyFat: "+etBodyFat.getText().toString());

            //사용자 성별
            mGenderType =Integer.parseInt(UserManager.getInstance().getUserData(mContext).getGender());
            MyLog.log(TAG, "onCreate:mGenderType: "+mGenderType);
            // Only a value equal to one of the three AppConstants gender constants changes the
            // toggle. Any other value leaves both sides as laid out.
            setToggleViewState(mGenderType);// 성별 변경에 따른 뷰 색상 변경

        }catch (Exception e){
            MyLog.log(TAG, "onCreate:setText:Exception: "+e.toString());
        }


        //등록 버튼 활성화 체크
        //1.빈공간 체크 / 2.변경 없는 환경에서도 버튼 활성화 처리해야하는지..
         textChangeListener(etName, null);
         // The listeners are registered after the fields are filled, so loading does not fire
         // them; the explicit call just below sets the initial button state instead.
         textChangeListener(etTel, null);
         textChangeListener(etStatusMsg, null);
         textChangeListener(etBirth, null);
         // Fields that have a unit label use the TextUtil variant that is also given the label
         // view.
         textChangeListener(etHeight, tv_height_unit);
         textChangeListener(etWeight, tv_weight_unit);
         textChangeListener(etBodyFat, tv_bodyfat_unit);

        setDoneBtnActiveTotal();

        // 동작
        onClickEvent();
        // 개인정보 변경에 따른  정보 공개 여부
        initAgreeViews();
    }



    /**
     * Runs last in onCreate. Each row forwards its tap to its checkbox, and the checkbox state is
     * what the save path reads and persists.
     */
    private void initAgreeViews() {

        ll_agree_public_name_info_btn = findViewById(R.id.ll_agree_public_name_info_btn);
        ll_agree_public_private_info_btn = findViewById(R.id.ll_agree_public_private_info_btn);

        cb_agree_public_name_info = findViewById(R.id.cb_agree_public_name_info);
        cb_agree_public_private_info = findViewById(R.id.cb_agree_public_private_info);
        mIsAgreePublicName = SharedPreferenceHelper.isAgreePublicNameInfo(mContext);
        mIsAgreePublicPrivate = SharedPreferenceHelper.isAgreePublicPrivateInfo(mContext);

        ll_agree_public_name_info_btn.setOnClickListener(v ->{
            // performClick toggles the checkbox as a real tap would, including any listener on it.
            cb_agree_public_name_info.performClick();
        });

        ll_agree_public_private_info_btn.setOnClickListener(v ->{
            cb_agree_public_private_info.performClick();
        });

        //기존 설정값
        boolean isAgreePublicName= SharedPreferenceHelper.isAgreePublicNameInfo(mContext);
        boolean isAgreePublicPrivate= SharedPreferenceHelper.isAgreePublicPrivateInfo(mContext);
        cb_agree_public_name_info.setChecked(isAgreePublicName);
        cb_agree_public_private_info.setChecked(isAgreePublicPrivate);

    }


    /**
     * 에디트 텍스트 리스너
     * @param et
     * @param tvUnit : 단위 표시 뷰 (없으면 null)
     */
    private void textChangeListener(EditText et, TextView tvUnit) {
        // A non-null tvUnit picks the unit-aware TextUtil listener. Both variants recompute the
        // done button after each change.
        if (tvUnit != null) {
            TextUtil.textChangeListenerForUnit(et, tvUnit, ( ) -> {
                setDoneBtnActiveTotal();
            });
        } else {
            TextUtil.textChangeListener(et, ( ) -> {
                setDoneBtnActiveTotal();
            });
        }
    }

    /**
     * 등록 버튼 활성화 && 색상 변경
     */
    private void setDoneBtnActiveTotal( ) {
        // Both branches set the flag to true. Once this method runs, the button is active and
        // purple whatever getActiveDoneBtn returns.
        if(getActiveDoneBtn()){
            isDoneBtnActive = true;
        }else{
            isDoneBtnActive = true;// 다른 정보값만 수정할 수도 있기 때문에 허용값 true
        }


        //색상 버튼 변경
        setDoneBtnView(isDoneBtnActive);
    }


    /**
     * 등록 버튼 색상 변경
     * @param isActive
     */
    private void setDoneBtnView(boolean isActive) {
        // Only the background drawable changes; clickability is decided by isDoneBtnActive in the
        // click handler.
        if (isActive) {
            rlEditDoneBtn.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
        } else {
            rlEditDoneBtn.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_5);
        }
    }


    /**
     * 등록 버튼 활성화 기능
     * @return 입력된 정보가 하나라도 있으면 true
     */
    private boolean getActiveDoneBtn() {
        // Returns true at the first source that holds. For example, all fields blank with no image
        // but mGenderType 1 still gives true; with every field blank and gender 0 or below it
        // gives false.
        if (isProfileImg) {
            return true;
        } else if (etName.getText().toString().trim().length() > 0) {
            return true;
        } else if (etTel.getText().toString().trim().length() > 0) {
            return true;
        } else if (etStatusMsg.getText().toString().trim().length() > 0) {
            return true;
        } else if (etBirth.getText().toString().trim().length() > 0) {
            return true;
        } else if (mGenderType > 0) {
            return true;
        } else if (etHeight.getText().toString().trim().length() > 0) {
            return true;
        } else if (etWeight.getText().toString().trim().length() > 0) {
            return true;
        } else if (etBodyFat.getText().toString().trim().length() > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 성별 변경에 따른 뷰 색상 변경
     * @param genderType
     */
    private void setToggleViewState(int genderType) {
        // Woman is the left switch and man the right. The default state draws both off with purple
        // text, and the selected side gets the "on" drawable and white text.
        if (genderType == AppConstants.USER_GENDER_DEFAULT) {
            setToggleBooleanState(true, false, false);
            setToggleView(getResources().getColor(R.color.blue_purple_4b2dee),
                    R.drawable.switch_left_off, getResources().getColor(R.color.blue_purple_4b2dee),
                    R.drawable.switch_right_off);
        } else if (genderType == AppConstants.USER_GENDER_FEMALE) {
            setToggleBooleanState(false, true, false);
            setToggleView(getResources().getColor(R.color.white),
                    R.drawable.switch_left_on, getResources().getColor(R.color.blue_purple_4b2dee),
                    R.drawable.switch_right_off);
        } else if (genderType == AppConstants.USER_GENDER_MALE) {
            setToggleBooleanState(false, false, true);
            setToggleView(getResources().getColor(R.color.blue_purple_4b2dee),
                    R.drawable.switch_left_off, getResources().getColor(R.color.white),
                    R.drawable.switch_right_on);
        }
    }


    /**
     * Exactly the flags passed here are kept; the gender tap handlers read them to decide whether
     * a second tap deselects.
     */
    private void setToggleBooleanState(boolean isDefault, boolean isFemale, boolean isMale) {
        isGenderDefaultChoiced = isDefault;
        isFemaleChoiced = isFemale;
        isMaleChoiced = isMale;
    }

    /**
     * 성별 변경에 따른 뷰 색상 변경
     * @param ws : toggle_woman_strColor
     * @param wb : toggle_woman_bg
     * @param ms : toggle_man_strColor
     * @param mb : toggle_man_bg
     */
    private void setToggleView(int ws, int wb, int ms, int mb) {
        // Text colour and background of the two toggle halves are set as a unit so the two halves
        // never disagree.
        tv_toggle_woman.setTextColor(ws);
        tv_toggle_woman.setBackgroundResource(wb);
        tv_toggle_man.setTextColor(ms);
        tv_toggle_man.setBackgroundResource(mb);
    }


    /**
     * 프로필 앨범 이미지 등록시 나오는 다이얼러그 3버튼
     */
    private void showDialog3Btns() {
        // Uses the platform AlertDialog with a message and two actions: the button labelled
        // confirm opens the album, and the neutral button restores the default image.
        AlertDialog.Builder alertbox3 = new AlertDialog.Builder(mContext);
        alertbox3.setMessage(getString(R.string.private_dialog_img_add_msg));

        // 확인 버튼 클릭시 앨범으로 이동
        alertbox3.setNegativeButton(getString(R.string.confirm), (dialog, which) -> {
            dialog.dismiss();
            goToAlbum();
        }) ;
        // 기본 이미지로 변경
        alertbox3.setNeutralButton(R.string.private_base_img,  (dialog, which) -> {
            dialog.dismiss();
            // Resetting clears all three image states together. Clearing tempFile means the next
            // save uploads nothing, a null mImage_url sends an empty image_url, and a false
            // isProfileImg makes a successful save store a null image.
            iv_img_profile.setImageResource(R.drawable.profile);
            isProfileImg = false;
            tempFile = null;
            mImage_url = null;
            setDoneBtnActiveTotal();
        });
        alertbox3.show();
    }


    /**
     * 각종 동작
     */
    private void onClickEvent() {


        // A second tap on the selected side returns to the default. A tap on the other side
        // switches directly, because setToggleViewState repaints both halves.
        tv_toggle_woman.setOnClickListener((View view)-> {
            //가장 마지막 선택값을 인지
            if (isFemaleChoiced) {
                mGenderType = AppConstants.USER_GENDER_DEFAULT;
            } else {
                mGenderType = AppConstants.USER_GENDER_FEMALE;
            }
            setToggleViewState(mGenderType);// 성별 변경에 따른 뷰 색상 변경
            setDoneBtnActiveTotal();
            //
            MyLog.log(TAG, "onClickEvent:tv_toggle_woman:mGenderType: "+mGenderType);
        });
        tv_toggle_man.setOnClickListener((View view ) -> {
            if (isMaleChoiced) {
                mGenderType = AppConstants.USER_GENDER_DEFAULT;
            } else {
                mGenderType = AppConstants.USER_GENDER_MALE;
            }
            setToggleViewState(mGenderType);// 성별 변경에 따른 뷰 색상 변경
            setDoneBtnActiveTotal();
            //
            MyLog.log(TAG, "onClickEvent:tv_toggle_man:mGenderType: "+mGenderType);
        });
        tv_btn_change_pw.setOnClickListener((View v) ->{
        //비밀번호 변경 다이얼러그
            showDialogChangePw();
        });
        // The click does anything only when isDoneBtnActive is true. The order is: snapshot the
        // text fields, validate the numbers, persist the disclosure choices, then upload or
        // update.
        rlEditDoneBtn.setOnClickListener((View v) -> {
            MyLog.log(TAG, "onClick:rlEditDoneBtn: "+"pass");
            if (isDoneBtnActive) {
                MyLog.log(TAG, "onClick:rlEditDoneBtn:isDoneBtnActive: "+isDoneBtnActive);
                // The text snapshots are taken before validation, so they are already set even
                // when a numeric field fails the check.
                mNicknamem = etName.getText().toString().trim();
                mTelephone = etTel.getText().toString().trim();
                mStatemsg = etStatusMsg.getText().toString().trim();
                mBirthday = etBirth.getText().toString().trim();
                MyLog.log(TAG, "onClick:rlEditDoneBtn:mHeight: "+mHeight);
                MyLog.log(TAG, "onClick:rlEditDoneBtn:mWeight: "+mWeight);
                MyLog.log(TAG, "onClick:rlEditDoneBtn:mBodyfat: "+mBodyfat);


                // The && chain stops at the first invalid field, so only that field's toast is
                // shown. Empty fields pass, because validEtNumType accepts an empty string.
                if (validEtNumType(etHeight.getText().toString().trim(), etHeight, true,
                        getString(R.string.private_fault_msg_height))
                && validEtNumType(etWeight.getText().toString().trim(), etWeight, true,
                        getString(R.string.private_fault_msg_weight))
                && validEtNumType(etBodyFat.getText().toString().trim(), etBodyFat, true,
                        getString(R.string.private_fault_msg_bodyfat))
                ) {
                    //빈 값 , 문자열 예외처리
                    try {
                        // Validation has passed, so only an empty field reaches the catch here; it
                        // is sent as an empty string.
                        mHeight = ""+BaseApplication.getRoundPoint1Num(Float.parseFloat(etHeight.getText().toString().trim()));
                    }catch (Exception e){
                        mHeight="";
                    }
                    try {
                        mWeight = ""+BaseApplication.getRoundPoint1Num(Float.parseFloat(etWeight.getText().toString().trim()));
                    }catch (Exception e){
                        mWeight="";
                    }
                    try {
                        mBodyfat = ""+BaseApplication.getRoundPoint1Num(Float.parseFloat(etBodyFat.getText().toString().trim()));
                    }catch (Exception e){
                        mBodyfat="";
                    }


                   //개인정보 정보공개 설정에 대한 내용 저장하기
                    SharedPreferenceHelper.setAgreePublicPrivateInfo(mContext, cb_agree_public_private_info.isChecked());
                    SharedPreferenceHelper.setAgreePublicNameInfo(mContext, cb_agree_public_name_info.isChecked());

                    //
                    if (tempFile == null) {
                        //이미지 변경 없음
                        updateProfileNew(AppConstants.API_UPDATE_PROFILE_TYPE_PROFILE,null);
                    } else {
                        //이미지 변경 존재: 현재 시간으로 만든 파일명으로 업로드

                        if(cb_agree_public_name_info.isChecked()){
                            //프로필 이미지 정보공개
                            String fileName = "p_"+(new Date().getTime())+".jpg";
                            // updateProfileNew is called from the upload callback, not here, so
                            // the request carries the uploaded name.
                            localImageUpload(tempFile, mUserId, fileName);// 이미지 업로드 작업
                        }else{
                            // 이미지 정보 공개 false 이기 때문에 업로드 없이 저장
                            updateProfileNew(AppConstants.API_UPDATE_PROFILE_TYPE_PROFILE,null);
                        }

                    }
                }

            }
        });

        rl_img_box.setOnClickListener((View view ) -> {
            //프로필 사진 변경
            // 앨범에서 변경 , 기본 이미지로 변경
            showDialog3Btns();
        });

        etBirth.setOnClickListener((View view) -> {
            // The birthday is chosen in BirthAddActivity rather than typed. onActivityResult picks
            // it up from preferences under this request code.
            startActivityForResult(new Intent(mContext, BirthAddActivity.class), REQ_BIRTH_ADD);
        });

        TextUtil.onClickEditTextRange(ll_height_box, etHeight);
        TextUtil.onClickEditTextRange(ll_weight_box, etWeight);
        TextUtil.onClickEditTextRange(ll_bodyfat_box, etBodyFat);


        tv_btn_withdrawal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reqWithdrawal runs only when the dialog reports a yes; a no, or dismissing the
                // dialog, does nothing.
                BaseApplication.showDialog(mContext, null,
                        getString(R.string.private_withdrawal_bofore_msg),
                        getString(R.string.label_yes),
                        getString(R.string.msg_no),
                        (dialog, action) -> {
                    if(action){
                        //yes
                        reqWithdrawal();
                    }
                });
            }
        });
    }


    /**
     * 회원탈퇴 신청
     */
   private void reqWithdrawal() {
        // Progress is shown before the call and dismissed in both callbacks. A null body or
        // success=false only dismisses it and shows no message.
        ProgressShow();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", mUserId);
        hashMap.put("apiuri", "/v2.0/withdrawal");
        MyLog.log(TAG, "reqWithdrawal:hashMap: "+hashMap);

            ApiClient.instance().reqWithdrawal(hashMap).enqueue(new Callback<ApiModel<Void>>() {
                @Override
                public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                    ProgressDissMiss();
                    if (response.body() != null && response.body().success) {
                        //탈퇴 성공
                        SharedPreferenceHelper.removeAll(mContext);
                        finishAllActivity();
                        Intent gotoIntent = new Intent(mContext, SignInActivity.class);
                        PrivateInfoActivity.this.startActivity(gotoIntent);
                    }
                }

                @Override
                public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                    ProgressDissMiss();
                }
            });

    }

    /**
     * Returns false for a null input. It returns true for an empty string or for any text
     * Double.parseDouble accepts, so "12.5" and "70" pass. Text such as "abc" shows msg when
     * isShowMsg is set and returns false.
     */
    private boolean validEtNumType(String editVal, EditText et, boolean isShowMsg, String msg) {

        if (editVal != null) {
            if (editVal.length() > 0) {
                //실수 인지 정수 인지 체크하는 경우..

                //1. 공통적으로 값이 있으니 일단 실수 여부 타입체크 try 구문 실수 여부 체크
                try {
                    // Double.parseDouble trims surrounding whitespace, and it accepts forms such
                    // as "1e3" as well as plain decimals.
                    Double.parseDouble(editVal);
                    MyLog.log(TAG, "validEtNumType: step1: "+ editVal);
                    return true;
                } catch (Exception e) {
                    //정수 여부 체크
                    try {
                        Integer.parseInt(editVal);
                        MyLog.log(TAG, "validEtNumType: step2: "+ editVal);
                        return true;
                    } catch (Exception e1) {
                        if (isShowMsg) {
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            et.requestFocus(editVal.length() - 1);
                            MyLog.log(TAG, "validEtNumType: step3: "+ editVal);
                        }
                        return false;
                    }
                }

            } else if (editVal.equals("\\.")) {
                //소숫점 끝나는 부분 처리
                if (isShowMsg) {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    et.requestFocus(editVal.length() - 1);
                    MyLog.log(TAG, "validEtNumType: step4: "+ editVal);
                }
                return false;
            } else {
                //빈 값은 허용
                MyLog.log(TAG, "validEtNumType: step5: "+ editVal);
                // An empty field is allowed, so the user can leave a measurement blank; it is sent
                // as an empty string.
                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * 비밀번호 변경 다이얼러그 ( 완료까지)
     */
    private void showDialogChangePw() {
        // The dialog has three cases. If any field is blank, it closes without a message. If the
        // two new entries differ, a toast is shown and the dialog stays open. If both the current
        // and the new password pass ValidCheckHelper, the update is sent and the dialog is
        // dismissed only after it succeeds.
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.dialog_change_pw_re, null);

        EditText etCurrentPW = v.findViewById(R.id.etCurrentPassword);
        EditText etNewPW = v.findViewById(R.id.etNewPassword);
        EditText etNewPWCheck = v.findViewById(R.id.etNewPasswordCheck);
        TextView tv_confirm = v.findViewById(R.id.tv_confirm);

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setView(v);
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        tv_confirm.setOnClickListener((View view ) -> {
            String currentPW = etCurrentPW.getText().toString().trim();
            String newPW = etNewPW.getText().toString().trim();
            String newPWCheck = etNewPWCheck.getText().toString().trim();
            // These fields are set before the checks, so they hold the latest attempt even when it
            // is rejected; they are read only when the update is actually sent.
            mPw = newPWCheck;
            mOldPw =currentPW;
            if (currentPW.length() == 0 || newPW.length() == 0 || newPWCheck.length() == 0) {
                //빈 값이 잇는 경우
                dialog.dismiss();
            } else if(!newPW.equals(newPWCheck)){
                Toast.makeText(mContext, getString(R.string.invalid_password_not_equal), Toast.LENGTH_SHORT).show();
            } else {
                //기존 비밀번호와 새로운 비밀번호 모두 정책에 부합하는 경우
                if(ValidCheckHelper.checkPassword(currentPW) && ValidCheckHelper.checkPassword(newPW)){
                    // The dialog is passed along so the success callback can dismiss it. This is
                    // the only call that passes a dialog with the password type.
                    updateProfileNew(AppConstants.API_UPDATE_PROFILE_TYPE_PW,  dialog);
                } else {
                    //문제 발생
                    Toast.makeText(mContext, getString(R.string.invalid_password), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }



    /**
     * The password type sends only the id and both passwords. The profile type sends every field,
     * with two groups blanked by the disclosure checkboxes.
     */
    private void updateProfileNew(int update_type , AlertDialog dialog ) {
        //update_type 1: 비밀번호 , 2: 나머지 회원 정보
        ProgressShow();
        HashMap<String, String> hashMap = new HashMap<>();

        if(update_type == AppConstants.API_UPDATE_PROFILE_TYPE_PW){
            //비밀번호 변경
            hashMap.put("user_id", mUserId);
            hashMap.put("password", mPw);
            hashMap.put("oldpassword", mOldPw);
        }else{
            //개인정보 전체 내용 변경
            hashMap.put("user_id", mUserId);

            //선택값에 따라서 이미지 , 닉네임 , 상태 메시지 정보값 변경
            if(cb_agree_public_name_info.isChecked()){
                hashMap.put("nickname", mNicknamem);
                hashMap.put("statemsg", mStatemsg);
                // A null mImage_url, from no upload or from a reset to the default image, is sent
                // as an empty image_url.
                if (mImage_url != null) {
                    hashMap.put("image_url", mImage_url );
                }else{
                    hashMap.put("image_url", "");
                }
            }else{
                hashMap.put("nickname", "");
                hashMap.put("statemsg", "");
                hashMap.put("image_url", "");
            }

            //선택값에 따라서 전화번호, 생일 ,성별, 체중,신장,체지방 변경
            if(cb_agree_public_private_info.isChecked() ){
                hashMap.put("telephone", mTelephone);
                hashMap.put("birthday", mBirthday);
                hashMap.put("height", mHeight);
                hashMap.put("height_unit", mHeight_unit);
                hashMap.put("weight", mWeight);
                hashMap.put("weight_unit", mWeight_unit);
                hashMap.put("bodyfat", mBodyfat);
                hashMap.put("gender", mGenderType + "");
            }else{
                //비공개: 모든 값을 빈 값으로, 날짜는 초기값
                hashMap.put("telephone", "");
                hashMap.put("birthday","0000-00-00");
                hashMap.put("height", "");
                hashMap.put("height_unit", "");
                hashMap.put("weight", "");
                hashMap.put("weight_unit", "");
                hashMap.put("bodyfat", "");
                hashMap.put("gender", "-1");
            }


        }
        // The endpoint path travels inside the request map, as it does for withdrawal.
        hashMap.put("apiuri", "/v2.0/user/profile/update");

        //비밀번호 변경 시에는 비밀번호가 로그에 남지 않도록 한다
        MyLog.log(TAG, "updateProfileNew:hashMap: "+(update_type == AppConstants.API_UPDATE_PROFILE_TYPE_PW ? "{user_id=" + mUserId + "}" : hashMap));
        ApiClient.instance().updateProfileNew(hashMap).enqueue(new Callback<ApiModel<Void>>() {
            @Override
            public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                ProgressDissMiss();
                // A null body only dismisses the progress. A success=false reply shows the
                // server's error text for password changes only; profile failures are silent.
                if (response.body() != null) {
                    if (response.body().success) {
                        //비밀번호 변경이랑 나머지 회원 정보 변경 성공
                        if(update_type == AppConstants.API_UPDATE_PROFILE_TYPE_PW){
                            Toast.makeText(mContext, R.string.profile_pw_edit_complete, Toast.LENGTH_SHORT).show();
                            // The stored password is replaced only after the server accepts the
                            // change.
                            SharedPreferenceHelper.setPassword(mContext, mPw);// 앱내 비밀번호도 업데이트
                            dialog.dismiss();//비밀번호 변경 업데이트
                        }else{
                            // 나머지 값 업데이트 UserManager 정보 업데이트 + ui sync 맞춰주기
                            try {
                                BaseApplication.showDialog(mContext, null,
                                        getString(R.string.edit_done),
                                        getString(R.string.confirm),
                                        null,
                                        null);

                                // The header name field takes the submitted nickname, since it is
                                // not bound to the edit field.
                                etName_profile.setText(mNicknamem);

                                UserManager userManager= UserManager.getInstance();
                                // The stored UserData is fetched, updated field by field, then
                                // written back through setUserData further below.
                                UserData userData= UserManager.getInstance().getUserData(mContext);
                                //ui 값 갱신
                                userData.setTelephone(mTelephone);
                                userData.setNickname(mNicknamem);
                                userData.setStatemsg(mStatemsg);

                                userData.setBirthday(mBirthday);
                                userData.setHeight(mHeight);
                                userData.setHeight_unit(mHeight_unit);
                                userData.setWeight(mWeight);
                                userData.setWeight_unit(mWeight_unit);
                                userData.setBodyfat(mBodyfat);
                                userData.setGender(""+mGenderType);

                                //체중 값과 단위를 함께 저장
                                SharedPreferenceHelper.setWeightVal(mContext, mWeight);
                                SharedPreferenceHelper.setWeightUnitUser(mContext, mWeight_unit);
                                //
                                SharedPreferenceHelper.setWeightUnit(mContext, mWeight_unit);

                                SharedPreferenceHelper.setBodyFat(mContext, mBodyfat);
                                // 업로드된 파일명은 URL 경로로 추가해줘야함
                                if ( mImage_url != null && mImage_url.length() > 0) {
                                    userData.setImage_url("https://cdn.example/profile/"+mImage_url);

                                } else {
                                    //이미지 유무 분기처리 해서 데이터값 저장하기
                                    if (tempFile != null) {
                                        userData.setImage_url(tempFile.getAbsolutePath());
                                    } else {
                                        if (!isProfileImg) {
                                            userData.setImage_url(null);
                                        }
                                    }

                                }

                                // The updated user is persisted first, then re-read so mUser and
                                // mUserId match what was stored.
                                userManager.setUserData(mContext, userData);
                                //app 동작 데이터 값 갱신
                                mUser  =UserManager.getInstance().getUserData(mContext);

                                // The fields show the saved strings directly, without the unit
                                // conversion onCreate applies.
                                etHeight.setText(mUser.getHeight());
                                etWeight.setText(mUser.getWeight());
                                etBodyFat.setText(mUser.getBodyfat());
                                mUserId = mUser.getUser_id();
                                MyLog.log(TAG, "updateProfileNew:Success:mUser: "+mUser.toString());
                            } catch (Exception e) {
                                // Any exception while refreshing is only logged; the server update
                                // has already succeeded.
                                MyLog.log(TAG, "updateProfileNew  error : "+e);
                            }
                        }
                    } else {
                        if (update_type == AppConstants.API_UPDATE_PROFILE_TYPE_PW) {
                            //비밀번호 변경 실패시 안내 메세지
                            Toast.makeText(mContext, response.body().error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                ProgressDissMiss();
                // A network failure is reported to the user only for password changes.
                if (update_type == AppConstants.API_UPDATE_PROFILE_TYPE_PW) {
                    Toast.makeText(mContext,t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * 갤러리나 카메라 앨범 경로 재설정 관련
     * @param requestCode
     * @param resultCode 결과 코드
     * @param data : 선택한 앨범의 이미지 정보
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled album or camera result shows a toast and returns before any image handling.
        // Other request codes fall through to the birthday check.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_FROM_ALBUM || requestCode == PICK_FROM_CAMERA) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(mContext, R.string.msg_cancel_done, Toast.LENGTH_SHORT).show();
                // Only the camera's empty temp file is deleted; after the album, tempFile is the user's own photo.
                if (requestCode == PICK_FROM_CAMERA && tempFile != null) {
                    if (tempFile.exists()) {
                        if (tempFile.delete()) {
                            MyLog.log(TAG, tempFile.getAbsolutePath()+(getString(R.string.msg_delete_done)));
                            tempFile = null;
                        }
                    }
                }
                return;
            }
        }

        if (requestCode == PICK_FROM_ALBUM) {
            // isProfileImg is set before the returned data is checked, so even an album result
            // without data marks an image as present.
            isProfileImg = true;
            setDoneBtnActiveTotal();//모든 정보가 입력 되었는지 체크
            //사진을 가져오고 저장
            if(data!=null){
                Uri mImageCaptureUri = data.getData();
                //여기서 리턴되는 이미지 uri 를 파라미터로 넣으면 사진의 실제 경로를 반환
                String realPath = getRealPathFromUri(mContext, mImageCaptureUri);
                if (realPath == null) {
                    // An item with no file path (cloud, photo picker) is copied to the cache first.
                    File copy = new File(getCacheDir(), "profile_pick.jpg");
                    try (InputStream in = getContentResolver().openInputStream(mImageCaptureUri);
                         java.io.OutputStream out = new java.io.FileOutputStream(copy)) {
                        byte[] buf = new byte[8192];
                        // Copies the stream in 8 KB chunks until read reports no more bytes.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        realPath = copy.getAbsolutePath();
                    } catch (Exception e) {
                        MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
                        // If the copy fails, the method returns without changing tempFile or the
                        // preview.
                        return;
                    }
                }
                tempFile = new File(realPath);
            }
            setImage();
        } else if (requestCode == PICK_FROM_CAMERA) {
            //사진을 가져오고 저장
            isProfileImg = true;
            setDoneBtnActiveTotal();//모든 정보가 입력 되었는지 체크
            // The camera wrote into the file takePhoto created and already stored in tempFile, so
            // it only needs to be shown.
            setImage();
        }

        if (requestCode == REQ_BIRTH_ADD) {
            // BirthAddActivity's result code is not checked. Whatever birthday is in preferences
            // now is shown, unless it is empty or the unset placeholder.
            String birthdayDate = SharedPreferenceHelper.getBirthDate(mContext);
            MyLog.log(TAG, "onActivityResult:REQ_BIRTH_ADD:Shared:date: "+birthdayDate);
            //리프래시 ui 화면 관련 처리 ui sync
            if (birthdayDate != null && birthdayDate.length() > 0) {
                if (!birthdayDate.equals("0000-00-00")) {
                    MyLog.log(TAG, "onActivityResult:REQ_BIRTH_ADD:date: "+birthdayDate);
                    etBirth.setText(birthdayDate);
                }
            }
        }
    }
    /**
     *  프로필 이미지 로컬 이미지 업로드
     * @param myImage
     * @param userId
     * @param blob_file_name
     */
    private void localImageUpload(File myImage, String userId, String blob_file_name){
        try {
            InputStream inputStream = new FileInputStream(myImage);
            int imagestreamLength = inputStream.available();
            //스레드 처리
            Handler handler = new Handler();
            Runnable runnable = () -> {
                try {
                    String resultPicture = BlobStorageHelper.UploadImage("profile", inputStream, imagestreamLength, userId, blob_file_name);
                    handler.post(() -> {
                        // isProfileImg is read when the upload finishes, so a reset to the default
                        // image during the upload drops the result.
                        if (isProfileImg) {
                            mImage_url = resultPicture;
                        } else {
                            mImage_url = "";
                        }
                        MyLog.log(TAG, "saveEventComment localImageUpload: "+resultPicture);
                        // 이미지 업로드까지 완료되면 나머지 정보 업데이트
                        updateProfileNew(AppConstants.API_UPDATE_PROFILE_TYPE_PROFILE,  null);
                    });
                }catch (Exception e) {
                    MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
                }
            };
            Thread mythread = new Thread(runnable);
            mythread.start();
        }catch(Exception e){
            MyLog.d("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 카메라에 의해 선택된 이미지 임시 경로
     * @return 리턴되는 값은 "tempFile" 시스템 처리
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // Builds names such as "ketoscanmini_143005_" plus a suffix that createTempFile adds and
        // ".jpg", inside a ketoscanmini folder under the public Pictures directory.
        String timeStamp = new SimpleDateFormat("HHmmss", Locale.KOREA).format(new Date());
        String imageFileName = "ketoscanmini_" + timeStamp + "_";
        String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ketoscanmini/";
        File dir = new File(storageDir);

        //폴더 생성
        if (!dir.exists()) {
            // mkdirs creates any missing parent folders; its result is not checked, so a failure
            // shows up as an IOException from createTempFile.
            dir.mkdirs();
        }
        return File.createTempFile(imageFileName, ".jpg", dir);
    }


    /**
     * 카메라에 의해 이미지 선택시 저장 관련
     */
    private void takePhoto() {
        // If the file cannot be created, a toast is shown and the activity finishes. Otherwise the
        // camera writes into tempFile through a FileProvider URI.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            tempFile = createImageFile();
        } catch (IOException e) {
            Toast.makeText(mContext, R.string.private_img_camera_alert_msg, Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();
        }
        if ( tempFile != null) {
            // The authority string must match a FileProvider declared for this package, or
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(mContext,
                    getPackageName() + ".provider",
                    tempFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, PICK_FROM_CAMERA);
        }
    }

    // 선택한 이미지 보여주기
    private void setImage() {
        // Reads tempFile directly, so it expects a file to have been set by the album or camera
        // result.
        MyLog.log(TAG, "setImage:tempFile.getAbsolutePath(): "+tempFile.getAbsolutePath());
        ImageUtil.showGlideProfileImg(iv_img_profile, tempFile.getAbsolutePath());
    }
    /**
     * 앨범에서 이미지 선택시 사진의 절대 경로를 리턴
     * @param context
     * @param contentUri : 이미지 uri 를 파라미터로 넣어주세요
     * @return 경로를 얻지 못하면 null
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        // Returns the DATA column of the first row. Any failure, such as a null cursor, a missing
        // column or an empty result, is caught and gives null. The cursor is closed in every case.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The result of moveToFirst is not checked; on an empty cursor, getString throws and
            // the method returns null.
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

    /**
     * 앨범에서 이미지 가져오기
     */
    private void goToAlbum() {
        // ACTION_PICK with the images content type lets the user pick one image. Its URI comes
        // back in onActivityResult under PICK_FROM_ALBUM.
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);

        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    /***
     * Ted 팀 - 권한 허용
     */
    private void tedPermission() {
        // Both callbacks are empty, so neither a grant nor a denial changes anything on this
        // screen.
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // 권한 요청 성공
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // 권한 요청 실패
            }
        };

        // The camera and external storage permissions are requested on every onCreate;
        // TedPermission shows a prompt only for permissions not yet granted.
        TedPermission.create()
                .setPermissionListener(permissionListener)
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * FindViewById 관련
     */
    private void setFindViews() {

        //
        rl_img_box = findViewById(R.id.rl_img_box);

        iv_img_profile = findViewById(R.id.iv_img_profile);

        iv_img_plus = findViewById(R.id.iv_img_plus);
        etName_profile = findViewById(R.id.etName_profile);

        // The email is shown in the view with id tv_id.
        tvEmail = findViewById(R.id.tv_id);

        etName = findViewById(R.id.etName);
        // The phone field is bound to the view with id etMobileNum.
        etTel = findViewById(R.id.etMobileNum);
        etStatusMsg = findViewById(R.id.etStatusMsg);
        etBirth = findViewById(R.id.etBirth);
        etHeight = findViewById(R.id.etHeight);
        etWeight = findViewById(R.id.etWeight);
        etBodyFat = findViewById(R.id.etBodyFat);

        rl_toggle_gender = findViewById(R.id.rl_toggle_gender);
        tv_toggle_woman = findViewById(R.id.tv_toggle_woman);
        tv_toggle_man = findViewById(R.id.tv_toggle_man);

        tv_btn_change_pw = findViewById(R.id.tv_btn_change_pw);
        tv_btn_withdrawal = findViewById(R.id.tv_btn_withdrawal);
        rlEditDoneBtn = findViewById(R.id.rlEditDoneBtn);

        ll_height_box = findViewById(R.id.ll_height_box);
        ll_weight_box = findViewById(R.id.ll_weight_box);
        ll_bodyfat_box = findViewById(R.id.ll_bodyfat_box);

        //단위 표시

        tv_height_unit = findViewById(R.id.tv_height_unit);
        tv_weight_unit = findViewById(R.id.tv_weight_unit);
        tv_bodyfat_unit = findViewById(R.id.tv_bodyfat_unit);
    }

    /**
     * All clicks are handled by the lambdas set in onClickEvent and initAgreeViews, so this
     * interface method does nothing.
     */
    @Override
    public void onClick(View v) {

    }
}
