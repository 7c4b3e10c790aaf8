/*
 * Registers a new account. findView masks both password fields, init caches Resources for dialog
 * texts, and addListener routes the sign-up button to doRegister. doRegister checks the email with
 * UserUtils.checkEmail first and the password pair with UserUtils.checkPassword second. It shows
 * an error dialog at the first failure and stops, so only input that passes both reaches
 * id3Sdk.registerUser. The calls in onCreate must stay in order: every dialog method reads
 * mResources, and the button can only fire after init has set it.
 */
package pl.solrora.ysh2.signInUp;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.UserUtils;

public class SignUpActivity extends BaseActivity {

    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPW;
    private Button btSignUp;
    /**
     * Set in init; the dialog methods read it. It must be set before any click can reach
     * doRegister.
     */
    private Resources mResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_sign_up_lite : R.layout.activity_sign_up);
        findView();
        init();
        addListener();

        setToolbar(R.string.create_account);
    }

    private void findView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPW = (EditText) findViewById(R.id.et_confirm_pw);
        btSignUp = (Button) findViewById(R.id.bt_signUp);

        // Both fields get the same default typeface and password masking, so they look and behave
        // alike.
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new android.text.method.PasswordTransformationMethod());

        etConfirmPW.setTypeface(Typeface.DEFAULT);
        etConfirmPW.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
    }

    private void init(){
        mResources = getResources();
    }

    private void addListener() {


        // The button's only action is a call to doRegister; this class does not implement
        // View.OnClickListener.
        btSignUp.setOnClickListener(view -> doRegister());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doRegister() {
        // The values are taken raw, with no trim or lowercase as sign-in does, so the checks and
        // the server see exactly what was typed.
        final String email = etEmail.getText().toString();
        final String password = etPassword.getText().toString();
        final String confirmPassword = etConfirmPW.getText().toString();

        // The email is checked before the passwords, so with both wrong only the email dialog
        // appears.
        if (!UserUtils.checkEmail(email)) {
            showEmailErrorDialog();
        } else if (!UserUtils.checkPassword(password, confirmPassword)) {
            showPasswordErrorDialog();
        } else {

            showLoadingDialog();
            // On success, showAttentionDialog shows the confirmation and finishes the activity.
            addObservable(id3Sdk.registerUser(email, password).success(b -> {
                closeLoadingDialog();
                showAttentionDialog();
            }).error(e -> {
                closeLoadingDialog();
                // The error code tested here shows the login_not_available dialog; any other code
                // shows the exception message as a long toast, and the form stays open for
                // correction.
                if (e.getCode().equals("20101")) {
                    new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE,
                            mResources.getString(R.string.create_account),
                            mResources.getString(R.string.login_not_available)
                    ).showNoResuleDialog();
                } else {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }));
        }
    }

    /**
     * Calls finish right after showing the dialog, which closes the registration screen after
     * success.
     */
    private void showAttentionDialog() {
        new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE,mResources.getString(R.string.create_account),
                mResources.getString(R.string.registration_successfull)).showNoResuleDialog();
        finish();
    }

    /** alert dialog */
    private void showEmailErrorDialog() {
        new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, mResources.getString(R.string.create_account),
                mResources.getString(R.string.content_address_error)).showNoResuleDialog();
    }

    /** alert dialog */
    private void showPasswordErrorDialog() {
        new DialogHelper(this, DialogHelper.DialogType.ERROR_SIGLE, mResources.getString(R.string.create_account),
                mResources.getString(R.string.enter_password_twice)).showNoResuleDialog();
    }
}
