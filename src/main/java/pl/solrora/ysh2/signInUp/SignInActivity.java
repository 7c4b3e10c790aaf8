/*
 * Serves as the sign-in entry screen. onCreate reads stored credentials into email and password
 * before inflating the layout, because setViews uses them to prefill the form. addListener wires
 * four actions: sign in, sign up, forgot password and demo mode. The sign-in path (doServerLogin)
 * validates the fields, turns demo mode off, calls id3Sdk.userLogin and on success replaces this
 * screen with MainActivity. The demo path sets up the SDK in demo mode and opens MainActivity
 * directly.
 */
package pl.solrora.ysh2.signInUp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.id3.sdk.service.ApiException;

import pl.solrora.ysh2.MainActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.PasswordRevealImageView;
import pl.solrora.ysh2.utils.UserUtils;

public class SignInActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used only for prefilling: they keep stored values from onCreate, while doServerLogin reads
     * its own locals from the fields.
     */
    private String email;
    private String password;
    private EditText etEmail;
    private EditText etPassword;
    private Button btSignIn;
    private TextView tvSignUp;
    private TextView tvForgotPW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Element 0 is taken as the email and element 1 as the password; an empty element leaves
        // its field null, so setViews prefills nothing for it.
        String[] lastLoginData = id3Sdk.getUserCredentials();
        if (!TextUtils.isEmpty(lastLoginData[0])) {
            email = lastLoginData[0];
        }

        if (!TextUtils.isEmpty(lastLoginData[1])) {
            password = lastLoginData[1];
        }

        setContentView(isLayoutLite ? R.layout.activity_sign_in_lite : R.layout.activity_sign_in);
        setViews();
        addListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void addListener() {
        btSignIn.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        tvForgotPW.setOnClickListener(this);

        // After showing the demo dialog, the handler runs startActivity and finish even when the
        // SDK setup throws; the exception only produces a toast.
        findViewById(R.id.demo_mode_textview).setOnClickListener(view -> {
            new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.demo_mode, R.string.demo_mode_desc).showNoResuleDialog();
            //go to MainActivity in demo mode:
            try {
                // Context and listener are set before setDemoMode(true), in that order.
                id3Sdk.setContext(this);
                id3Sdk.setListener(this);
                id3Sdk.setDemoMode(true);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SignInActivity.this, "Demo start error!", Toast.LENGTH_LONG).show();
            }
            startActivity(new Intent(SignInActivity.this, MainActivity.class));
            finish();

        });
    }

    private void setViews() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);

        btSignIn = (Button) findViewById(R.id.bt_signIn);
        tvSignUp = (TextView) findViewById(R.id.tv_signUp);
        tvForgotPW = (TextView) findViewById(R.id.tv_forgotPW);

        etEmail.setText(email);
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new android.text.method.PasswordTransformationMethod());

        // The stored password is prefilled only when the SDK reports a logged-in user; otherwise
        // the field stays empty even if a password was stored.
        if (id3Sdk.isUserLogged()) {
            etPassword.setText(password);
        }

        PasswordRevealImageView revealImageView = (PasswordRevealImageView) findViewById(R.id.checkbox_show_pwd);
        revealImageView.setOnRevealListener(etPassword);
    }

    private void doServerLogin() {
        // The email is trimmed and lowercased, the password only trimmed; if either ends up empty,
        // the error dialog appears and no request is sent.
        final String email = etEmail.getText().toString().trim().toLowerCase();
        final String password = etPassword.getText().toString().trim();
        if (UserUtils.isEmptyOrNull(email) || UserUtils.isEmptyOrNull(password)) {
            new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, R.string.title_error, R.string.incorrect_credentials).showNoResuleDialog();
            return;
        }

        //turn off demo mode if active:
        try {
            // Demo mode is switched off before the real login; a failure here is only printed and
            // the login still proceeds.
            id3Sdk.setDemoMode(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //show loading dialog and try to login:
        showLoadingDialog();
        // On success, finishing after startActivity removes the sign-in screen, so Back from
        // MainActivity does not return here.
        addObservable(id3Sdk.userLogin(email, password).success(user -> {
            closeLoadingDialog();
            startActivity(new Intent(SignInActivity.this, MainActivity.class));
            finish();

        }).error((ApiException e1) -> {
            closeLoadingDialog();
            Helpers.displayError(SignInActivity.this, e1);
        }));
    }

    @Override
    public void onClick(View view) {
        // Sign up and forgot password open their screens without finishing this one, so Back comes
        // back to the sign-in form.
        switch (view.getId()) {
            case R.id.bt_signIn:
                doServerLogin();
                break;
            case R.id.tv_signUp:
                startActivity(new Intent(SignInActivity.this, SignUpActivity.class));
                break;
            case R.id.tv_forgotPW:
                startActivity(new Intent(SignInActivity.this, ForgotPWActivity.class));
                break;
        }
    }
}
