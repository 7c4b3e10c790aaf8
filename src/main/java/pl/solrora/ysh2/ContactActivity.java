/*
 * Asks the user whether they want to report a problem. Yes opens the help screen and closes this
 * one. No hides the contact panel and shows a rating panel, whose buttons open the store listing
 * or just close the screen.
 */
package pl.solrora.ysh2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import pl.solrora.ysh2.base.BaseActivity;

public class ContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        findView();
        setActions();
        setToolbar(R.string.help_and_suggest);
    }

    private void setActions() {
        findViewById(R.id.to_report).setOnClickListener(view -> {
            startActivity(new Intent(ContactActivity.this, HelpActivity.class));
            finish();
        });
        findViewById(R.id.no_report).setOnClickListener(view -> {
            // Both panels are in the same layout, so "no" swaps their visibility instead of
            // opening a new screen.
            findViewById(R.id.contact_layout).setVisibility(View.GONE);
            findViewById(R.id.rate_layout).setVisibility(View.VISIBLE);
        });
        findViewById(R.id.to_rate).setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=pl.solrora.ysh2")));
            finish();
        });
        findViewById(R.id.leave).setOnClickListener(view -> {
            finish();
        });

    }

    private void findView() {

    }

}
