/*
 * Lets the user ask for a password reset by email. A text watcher on the email field turns the
 * confirm button purple and sets isFindPwBtnActive while the trimmed input is non-empty, and turns
 * it grey otherwise. A click does nothing unless that flag is set. sendEmail checks the address
 * format, shows progress and calls UserManager.findPassword. The callback hides the progress, then
 * shows the server's error when success is false or the throwable's message on network failure; a
 * successful reply shows nothing here.
 */
package com.tornevex.ketoscanmini.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Helper.ValidCheckHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FindStatusData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FindPasswordActivity";
    EditText etEmail;

    boolean isFindIdBtnActive = false;
    /**
     * Written only by the text watcher and read in onClick, so sendEmail runs only after some
     * non-blank text has been typed.
     */
    boolean isFindPwBtnActive = false;
    RelativeLayout rlConfirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password_re);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        etEmail =  findViewById(R.id.etEmail);
        rlConfirmBtn =  findViewById(R.id.rlConfirmBtn);
        rlConfirmBtn.setOnClickListener(this);

        initTopNaviBasic(true,true,true, getString(R.string.find_pw));

        textChangedListenerPw();
    }

    private void setEtClickable(boolean _clickable, boolean _focusTouch, boolean _focusableInTouchMode) {
        etEmail.setClickable(_focusableInTouchMode);
        etEmail.setFocusableInTouchMode(_focusableInTouchMode);
    }


    private void textChangedListenerId() {

    }

    private void textChangedListenerPw() {
        textChangedListenerFindPw(etEmail);
    }


    private void textChangedListenerFindPw(EditText _editText) {
        _editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {

                // A result of 0 means the field has non-whitespace text; "   " trims to length 0,
                // so the button stays grey and inactive.
                if (checkEditTextFindPw() == 0) {
                    rlConfirmBtn.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
                    isFindPwBtnActive = true;
                    MyLog.log(TAG, "textChangedListenerFindPw:isFindPwBtnActive:checkEditTextFindPw() == 0: " + isFindPwBtnActive);
                } else {
                    rlConfirmBtn.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_5);
                    isFindPwBtnActive = false;
                    MyLog.log(TAG, "textChangedListenerFindPw:isFindPwBtnActive:checkEditTextFindPw() != 0: " + isFindPwBtnActive);
                }
            }
        });
    }

    /**
     * Returns 0 when the trimmed email text has at least one character and -1 otherwise; callers
     * compare only against 0.
     */
    private int checkEditTextFindPw() {

        if (etEmail.getText().toString().trim().length() > 0) {
            return 0;
        } else {
            return -1;
        }
    }

    void sendEmail() {
        // The untrimmed text is validated and sent, unlike the trimmed check that enabled the
        // button, so surrounding spaces reach ValidCheckHelper.checkEmail as typed.
        final String email = etEmail.getText().toString();
        MyLog.log(TAG, "sendEmail:email: " + email);
        if (!ValidCheckHelper.checkEmail(email)) {
            Toast.makeText(this, getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress is shown only after validation passes, so the early return never leaves a
        // spinner; both callbacks dismiss it.
        ProgressShow();
        UserManager.getInstance().findPassword(email, new Callback<ApiModel<FindStatusData>>() {
            @Override
            public void onResponse(Call<ApiModel<FindStatusData>> call, Response<ApiModel<FindStatusData>> response) {
                ProgressDissMiss();
                // Retrofit gives a null body for non-2xx HTTP replies, and such replies show no
                // message here.
                if (response.body() != null) {
                    if (response.body().success == false) {
                        Toast.makeText(FindPasswordActivity.this, response.body().error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<FindStatusData>> call, Throwable t) {
                ProgressDissMiss();
                Toast.makeText(FindPasswordActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlConfirmBtn:
                // Clicks made while the button is grey are ignored.
                if(isFindPwBtnActive)sendEmail();
                break;
        }
    }
}
