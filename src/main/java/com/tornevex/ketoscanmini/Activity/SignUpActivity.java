/*
 * Registration screen where the user enters an email and a password twice, with a server
 * duplicate-email check before sign-up. Text watchers recompute the state of both buttons after
 * each edit. They keep three shared flags: whether each button is usable, and whether the current
 * email passed the server check. Clicking the check button calls UserManager.emailCheckNew, which
 * sets the check flag on success, and any later email edit clears it again. Clicking the register
 * button runs local checks and then UserManager.signUpNew. A successful sign-up leads straight
 * into signInNew, and a successful sign-in opens the main screen and closes this one.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Helper.ValidCheckHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.Request.EmailCheckRequest;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = SignUpActivity.class.getSimpleName();

    Context mContext;

    RelativeLayout btnCheck;
    RelativeLayout btnRegister;

    EditText etEmail;
    EditText etPassword;
    EditText etPassword2;

    /**
     * isConfirmBtnActive is true while the email field holds a valid address, and it gates the
     * duplicate-check button. isConfirmBtnDone turns true only after the server reports the
     * address available, and every later edit of the email field clears it.
     */
    boolean isConfirmBtnActive = false;
    boolean isConfirmBtnDone = false;

    /**
     * Set by the watcher on all three fields when checkEditText returns 0; onClick ignores the
     * register button while it is false.
     */
    boolean isSignUpBtnActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stack trace of a fresh Exception starts at this method, so element 0 gives the
        // current source line; these calls log the class name and that line as progress markers
        // through onCreate.
        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");

        setContentView(R.layout.activity_sign_up_re);

        // ADJUST_PAN shifts the window to keep the focused field visible instead of resizing the
        // layout when the keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); // 키보드 커스텀

        mContext = this;

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etPassword2 = findViewById(R.id.etPasswordCheck);

        btnCheck = findViewById(R.id.rlOverlapCheck);
        btnRegister = findViewById(R.id.rlSignUp);

        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");

        btnCheck.setOnClickListener(this);
        btnRegister.setOnClickListener(this);

        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");

        initTopNaviBasic(true, true, true, getString(R.string.sign_up));

        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");

        // Append a colored "*" to each required field's hint
        String email = etEmail.getHint().toString();
        // The span runs from the old hint's length to the new length, so it colors only the
        // appended asterisk: for a hint "Email" (5 chars) the text "Email*" is colored over [5,6).
        Spannable emailHint = new SpannableString(email + "*");
        emailHint.setSpan(new ForegroundColorSpan((getResources().getColor(R.color.blue_purple_4b2dee))),
                email.length(),
                emailHint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etEmail.setHint(emailHint);

        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");

        String password = etPassword.getHint().toString();
        Spannable passwordHint  = new SpannableString(password + "*");
        passwordHint.setSpan(new ForegroundColorSpan((getResources().getColor(R.color.blue_purple_4b2dee))),
                password.length(),
                passwordHint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etPassword.setHint(passwordHint);

        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");

        String password2 = etPassword2.getHint().toString();
        Spannable passwordHint2 = new SpannableString(password2 + "*");
        passwordHint2.setSpan(new ForegroundColorSpan((getResources().getColor(R.color.blue_purple_4b2dee))),
                password2.length(),
                passwordHint2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        etPassword2.setHint(passwordHint2);

        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");

        // The email field ends up with two watchers, one from each call, and both run on every
        // email edit: one updates the register button, the other the duplicate-check button.
        textChangedListenerOthres();
        textChangedListenerOverlap();

        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");
    }

    private void textChangedListenerOthres() {
        textChangedListener(etEmail);
        textChangedListener(etPassword);
        textChangedListener(etPassword2);
    }

    /**
     * The watcher re-checks the whole form after any edit of this field, not just this field. The
     * register button therefore turns purple only when all three fields pass checkEditText, and
     * turns grey again as soon as one fails.
     */
    private void textChangedListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (checkEditText()==0)
                {
                    btnRegister.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
                    isSignUpBtnActive = true;
                }
                else
                {
                    btnRegister.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_5);
                    isSignUpBtnActive = false;
                }
            }
        });
    }

    //error 코드값 겸용
    private int checkEditText() {
        // Checks stop at the first failing field in the order email, password, confirmation. A
        // valid email with an empty password returns -2, even if the confirmation is also empty.
        // Values are compared after trim, so a field of spaces counts as empty. Only the email
        // gets a format check here; password rules are applied in signUp.
        int val = 0;
        String emailText = etEmail.getText().toString().trim();
        String passText = etPassword.getText().toString().trim();
        String passCheckText = etPassword2.getText().toString().trim();

        if(emailText.length() > 0 && ValidCheckHelper.checkEmail(emailText)) {
            if(passText.length() > 0) {
                if(passCheckText.length() > 0) {
                    val = 0;
                } else {
                    val = -3;
                }
            } else {
                val = -2;
            }
        } else {
            val = -1;
        }

        return val;
    }

    private void textChangedListenerOverlap() {
        textChangedListenerOverlap(etEmail);
    }

    private void textChangedListenerOverlap(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Watcher on the email field alone: it turns the duplicate-check button purple and
                // usable while checkEditTextOverlap returns 0, and grey otherwise.
                if (checkEditTextOverlap()==0)
                {
                    btnCheck.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
                    isConfirmBtnActive = true;
                }
                else
                {
                    btnCheck.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_5);
                    isConfirmBtnActive = false;
                }
                // Any edit to the email, even one that keeps it valid, voids an earlier successful
                // check, so signUp demands a new check for the address actually submitted.
                isConfirmBtnDone = false;
            }
        });
    }

    /**
     * Returns 0 when the trimmed email is non-empty and passes ValidCheckHelper.checkEmail,
     * otherwise -1.
     */
    private int checkEditTextOverlap()
    {
        int val = 0;
        String emailText = etEmail.getText().toString().trim();

        if(emailText.length() > 0 && ValidCheckHelper.checkEmail(emailText)) {
            val = 0;
        } else {
            val = -1;
        }

        return val;
    }

    /**
     * Asks the server whether the address is free. The request is built first, but it is sent only
     * if the untrimmed text passes the format check; otherwise a toast is shown and nothing is
     * sent.
     */
    void checkEmail() {
        String temail = etEmail.getText().toString();

        EmailCheckRequest req = new EmailCheckRequest();
        req.setEmail(temail);
        req.setProvider_type(ProviderType.Normal.getProviderString());
        req.setApiuri("/v2.0/checked/email");

        if (!ValidCheckHelper.checkEmail(temail)) {
            String msg = getResources().getString(R.string.invalid_email);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // Every callback path below calls ProgressDissMiss, so the progress shown here is closed
        // whether the call succeeds, is refused or fails.
        ProgressShow();

        UserManager.getInstance().emailCheckNew(req, new Callback<ApiModel<Void>>() {
            @Override
            public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                if (response.body()!=null) {
                    if (response.body().success) {
                        // Only this branch sets the flag that signUp requires; a refused address,
                        // a null body or a network failure leaves it false.
                        isConfirmBtnDone = true;
                        String msg = getResources().getString(R.string.email_check_true);
                        Toast.makeText(SignUpActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        String msg = getResources().getString(R.string.email_check_false);
                        Toast.makeText(SignUpActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                ProgressDissMiss();
            }

            @Override
            public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                ProgressDissMiss();
            }
        });
    }

    /**
     * Finishing this screen after starting the main screen keeps back navigation from returning to
     * the sign-up form.
     */
    void moveMainActivity(){
        Intent i = new Intent(SignUpActivity.this, MainActivity.class);
        i.putExtra("IS_LOGIN", true);
        startActivity(i);

        finish();
    }

    /**
     * Runs local checks in a fixed order and stops at the first failure with a one-button dialog.
     * The order is email format, both passwords equal, length of at least 6 (so "abc12" is
     * refused), ValidCheckHelper.checkPassword, then a completed duplicate check. Passwords are
     * compared as typed, untrimmed.
     */
    void signUp() {
        String check_email = etEmail.getText().toString();
        String check_pw = etPassword.getText().toString();
        String check_pw2 = etPassword2.getText().toString();

        if (!ValidCheckHelper.checkEmail(check_email)) {
            String msg = getResources().getString(R.string.invalid_email);
            BaseApplication.showDialog1Btn(mContext, msg, null);
            return;
        }

        if (!check_pw.equals(check_pw2)) {
            String msg = getResources().getString(R.string.invalid_password_not_equal);
            BaseApplication.showDialog1Btn(mContext, msg, null);
            return;
        }

        if (check_pw.length() < 6) {
            String msg = getResources().getString(R.string.sign_up_dialog_pw_length_msg);
            BaseApplication.showDialog1Btn(mContext, msg, null);
            return;
        }

        if (!ValidCheckHelper.checkPassword(check_pw)) {
            String msg = getResources().getString(R.string.invalid_password);
            BaseApplication.showDialog1Btn(mContext, msg, null);
            return;
        }

        if (!isConfirmBtnDone) {
            String msg = getString(R.string.sign_up_email_overlap_done_msg);
            BaseApplication.showDialog1Btn(mContext, msg, null);
            return;
        }

        ProgressShow();

        // Two chained calls: registration first, then sign-in with the same credentials plus the
        // device model and OS release. Progress stays shown across both and is dismissed in
        // whichever callback ends the chain.
        UserManager.getInstance().signUpNew(check_email, check_pw, ProviderType.Normal, new Callback<ApiModel<Void>>() {
            @Override
            public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                if (response.body()!=null) {
                    if (response.body().success) {
                        // Sign in right away with the new account
                        UserManager.getInstance().signInNew(getApplicationContext(),
                                check_email,
                                check_pw,
                                ProviderType.Normal,
                                Build.MODEL,
                                Build.VERSION.RELEASE, new Callback<ApiModel<UserData>>() {
                                    @Override
                                    public void onResponse(Call<ApiModel<UserData>> call, Response<ApiModel<UserData>> response) {
                                        ProgressDissMiss();

                                        if (response.body()!=null) {
                                            if (response.body().success) {
                                                moveMainActivity();
                                            } else {
                                                // A sign-in refusal shows the server's error text as
                                                // a toast and leaves the user on this screen.
                                                Toast.makeText(SignUpActivity.this, response.body().error, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ApiModel<UserData>> call, Throwable t) {
                                        ProgressDissMiss();
                                        Toast.makeText(SignUpActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        ProgressDissMiss();
                        Toast.makeText(SignUpActivity.this, response.body().error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A null body, as Retrofit gives for a non-2xx response, only closes the
                    // progress, with no message.
                    ProgressDissMiss();
                }
            }

            @Override
            public void onFailure(Call<ApiModel<Void>> call, Throwable error) {
                ProgressDissMiss();
                Toast.makeText(SignUpActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both buttons stay clickable; only the matching flag decides whether a click does
        // anything, so clicks on a grey button are ignored.
        if (v.getId() == R.id.rlOverlapCheck)
        {
            if(isConfirmBtnActive)
                checkEmail();
        }
        else if (v.getId() == R.id.rlSignUp)
        {
            if(isSignUpBtnActive)
                signUp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When a screen opened with the ProfileEdit request code returns RESULT_OK, that result is
        // passed on to this screen's caller and this screen closes.
        if (requestCode == ActivityType.ProfileEdit.getValue()) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
