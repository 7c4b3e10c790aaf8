/*
 * Sends a password-reset request for an email address. findView fills the email field from stored
 * credentials when element 0 is non-empty. onClick lowercases the text and validates it with
 * UserUtils.isEmail, so only valid addresses reach id3Sdk.resetUserPassword. A successful request
 * shows a check-your-email dialog and leaves the screen open.
 */
package pl.solrora.ysh2.signInUp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.UserUtils;

public class ForgotPWActivity extends BaseActivity implements View.OnClickListener{

    private EditText etEmail;
    private Button btNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_forgot_pw_lite : R.layout.activity_forgot_pw);
        findView();
        addListener();

        setToolbar(R.string.reset_password);
    }

    private void findView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        btNext = (Button) findViewById(R.id.bt_next);

        String[] data = id3Sdk.getUserCredentials();

        // With no stored email, the field keeps its layout default so the user types one.
        if (!TextUtils.isEmpty(data[0])){
            etEmail.setText(data[0]);
        }

    }

    private void addListener() {
        btNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.bt_next) {
            // The text is lowercased but not trimmed, so leading or trailing spaces reach
            // UserUtils.isEmail unchanged.
            final String email = etEmail.getText().toString().toLowerCase();
            if (null == email || !UserUtils.isEmail(email)) {
                Toast.makeText(this, getString(R.string.content_address_error), Toast.LENGTH_LONG).show();
                return;
            }

            showLoadingDialog();
            // The success callback does not finish the activity, so the user can send the request
            // again.
            addObservable(id3Sdk.resetUserPassword(email).success(b -> {
                closeLoadingDialog();
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getResources().getString(R.string.reset_password), getResources().getString(R.string.reset_password_check_email)).showNoResuleDialog();
            }).error(e -> {
                closeLoadingDialog();
                // The error code tested here gets its own dialog built from the
                // account_doesnt_exist string; any other code shows the exception message as a
                // long toast.
                if (e.getCode().equals("20104")) {
                    new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getResources().getString(R.string.title_error),
                            getString(R.string.account_doesnt_exist)).showNoResuleDialog();
                } else {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }));
        }
    }
}
