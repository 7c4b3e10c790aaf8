/*
 * Lets a signed-in user set a new password. findView shows element 0 of the stored SDK credentials
 * in the info text and wires the reveal toggle to the old-password field. On the Next button,
 * onClick runs two local checks in order: first the typed old password against stored element 1,
 * then the two new-password fields. Only input that passes both reaches id3Sdk.setNewUserPassword.
 * That call is registered through addObservable, and each of its callbacks closes the loading
 * dialog opened just before it.
 */
package pl.solrora.ysh2.signInUp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.PasswordRevealImageView;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText oldPasswordEditText;
    private Button btNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isLayoutLite picks one of two layouts; both must contain every id looked up in findView
        // and onClick, since a missing view makes that lookup return null and the first use of it
        // crashes.
        setContentView(isLayoutLite ? R.layout.activity_change_password_lite : R.layout.activity_change_password);
        findView();
        addListener();

        setToolbar(R.string.set_new_password);

    }

    private void findView() {
        oldPasswordEditText = (EditText) findViewById(R.id.old_password);

        PasswordRevealImageView revealImageView = (PasswordRevealImageView) findViewById(R.id.checkbox_show_pwd);
        // Only the old-password field gets the reveal toggle; the two new-password fields are
        // looked up later, in onClick.
        revealImageView.setOnRevealListener(oldPasswordEditText);

        btNext = (Button) findViewById(R.id.bt_next);
        String[] userData = id3Sdk.getUserCredentials();

        TextView infoTextview = (TextView) findViewById(R.id.set_new_password_textview);

        // The info string takes element 0 of the stored credentials as its format argument.
        infoTextview.setText(getString(R.string.new_password_info, userData[0]));
    }

    private void addListener() {
        btNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.bt_next) {
            String[] userData = id3Sdk.getUserCredentials();

            final String oldPassword = oldPasswordEditText.getText().toString().trim();
            // The trimmed input must match stored element 1 exactly, including case; a mismatch
            // shows the incorrect-password dialog and returns before any network call.
            if (!oldPassword.equals(userData[1])) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.set_new_password, R.string.incorrect_password).showNoResuleDialog();
                return;
            }


            final EditText newPassword_1 = (EditText) findViewById(R.id.new_password_1);
            final EditText newPassword_2 = (EditText) findViewById(R.id.new_password_2);

            final String password_1 = newPassword_1.getText().toString().trim();
            final String password_2 = newPassword_2.getText().toString().trim();

            // The new password must be at least 6 characters after trimming and equal to the
            // confirmation; for example "abc12" (5 characters), or "abcdef" against "abcdeg", both
            // show the enter-twice dialog.
            if (password_1.isEmpty() || password_1.length() < 6 || !password_1.equals(password_2)) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.set_new_password, R.string.enter_password_twice).showNoResuleDialog();
                return;
            }

            showLoadingDialog();
            // The new password is the first argument and the old one the second. On success the
            // activity shows a confirmation and finishes; on error it passes the exception to
            // Helpers.displayError and stays open for another try.
            addObservable(id3Sdk.setNewUserPassword(password_1, oldPassword).success(b -> {
                closeLoadingDialog();
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.set_new_password, R.string.new_password_is_set).showNoResuleDialog();
                finish();
            }).error(e -> {
                closeLoadingDialog();
                Helpers.displayError(ChangePasswordActivity.this, e);
            }));
        }
    }
}
