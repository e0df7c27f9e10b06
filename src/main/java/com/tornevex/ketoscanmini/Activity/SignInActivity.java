/*
 * Collects an email and password and sends them, with the device model and OS release, to
 * UserManager.signInNew, then acts on the answer. A tap on the sign-in button starts the call and
 * shows progress. The callback hides the progress on every outcome, then shows the server error,
 * returns a result, or opens the main screen.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Email sign-in. Started for a result by IntroActivity, it returns RESULT_OK on success; started
 * plainly (after withdrawal), it opens MainActivity itself.
 */
public class SignInActivity extends BaseActivity {

    private static final String TAG = "SignInActivity";
    /**
     * Both fields are read when the button is tapped, not cached, so signIn sends whatever is on
     * screen at that moment.
     */
    EditText etEmail;
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_re);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        // Prefills the email field with the value SharedPreferenceHelper returns for this context.
        etEmail.setText(SharedPreferenceHelper.getEmail(this));

        findViewById(R.id.rlSignInBtn).setOnClickListener(v -> signIn());
        // Both links open their screens for a result, with request codes taken from ActivityType.
        findViewById(R.id.tvSignUp).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SignUpActivity.class), ActivityType.SignUp.getValue()));
        findViewById(R.id.tvFindPw).setOnClickListener(v ->
                startActivityForResult(new Intent(this, FindPasswordActivity.class), ActivityType.FindPassword.getValue()));
    }

    void signIn() {
        ProgressShow();
        // The raw field text is passed without trimming or checks here; Build.MODEL and
        // Build.VERSION.RELEASE are the device model and Android release strings.
        UserManager.getInstance().signInNew(getApplicationContext(),
                etEmail.getText().toString(),
                etPassword.getText().toString(),
                ProviderType.Normal,
                Build.MODEL,
                Build.VERSION.RELEASE, new Callback<ApiModel<UserData>>() {
                    @Override
                    public void onResponse(Call<ApiModel<UserData>> call, Response<ApiModel<UserData>> response) {
                        ProgressDissMiss();
                        // A response with no body only hides the progress: no message is shown and
                        // the screen stays open.
                        if (response.body() == null) {
                            return;
                        }
                        if (!response.body().success) {
                            Toast.makeText(SignInActivity.this, response.body().error, Toast.LENGTH_SHORT).show();
                        } else if (getCallingActivity() != null) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Intent i = new Intent(SignInActivity.this, MainActivity.class);
                            i.putExtra("IS_LOGIN", true);
                            startActivity(i);
                            // finish removes sign-in from the back stack, so Back from
                            // MainActivity does not return here.
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiModel<UserData>> call, Throwable t) {
                        // Retrofit routes transport failures, such as no connection or an
                        // unreadable body, here rather than to onResponse.
                        ProgressDissMiss();
                        Toast.makeText(SignInActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
