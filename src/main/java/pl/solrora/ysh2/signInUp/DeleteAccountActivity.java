/*
 * Deletes the current account after the user re-enters the password. findView formats the info
 * text with element 0 of the stored credentials. onClick compares the trimmed password with stored
 * element 1 and calls id3Sdk.deleteUserAccount only on a match. On success the activity shows a
 * confirmation and closes; on error it shows the error and stays open.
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

public class DeleteAccountActivity extends BaseActivity implements View.OnClickListener{

    private Button btNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_delete_account_lite : R.layout.activity_delete_account);
        findView();
        addListener();

        setToolbar(R.string.delete_account);
    }

    private void findView() {
        btNext = (Button) findViewById(R.id.bt_next);
        String[] userData = id3Sdk.getUserCredentials();
        final TextView infoTextview = (TextView) findViewById(R.id.delete_account_textview);

        // The account name shown comes from the same credentials array that onClick reads again
        // later.
        infoTextview.setText(getString(R.string.delete_account_info, userData[0]));
    }

    private void addListener() {
        btNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.bt_next) {
            String[] userData = id3Sdk.getUserCredentials();

            final EditText mEditText = (EditText) findViewById(R.id.password);
            final String password = mEditText.getText().toString().trim();
            // The comparison is exact and case-sensitive; a mismatch shows a dialog and returns,
            // so no request is sent.
            if (!password.equals(userData[1])) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.delete_account, R.string.incorrect_password).showNoResuleDialog();
                return;
            }

            showLoadingDialog();
            // The call passes stored element 0 as the account, the typed password, and a fixed
            // true as its third argument. It is registered with addObservable so its callbacks are
            // managed with the activity.
            addObservable(id3Sdk.deleteUserAccount(userData[0], password, true).success(b -> {
                closeLoadingDialog();
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.delete_account, R.string.account_deleted_info).showNoResuleDialog();
                finish();
            }).error(e -> {
                closeLoadingDialog();
                Helpers.displayError(DeleteAccountActivity.this, e);
            }));
        }
    }
}
