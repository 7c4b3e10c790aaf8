/*
 * Shows the app's about screen: it picks the full or lite layout, builds a toolbar whose action
 * clicks close the screen, and makes each info row open another screen or a web page. The version
 * row shows the build's version name, and the contact row is hidden in demo mode. Each row's
 * intent is built once in setActions and reused on every click.
 */
package pl.solrora.ysh2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.Toolbar;

public class AboutActivity extends BaseActivity implements CustomToolbarActionListener {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isLayoutLite comes from BaseActivity; the layout must be set before setToolbar and
        // setActions, because both look up views inside it.
        setContentView(isLayoutLite ? R.layout.activity_about_lite : R.layout.activity_about);
        setToolbar();
        setActions();
    }

    protected void setToolbar() {
        // The same object is registered as both back and action listener, so onClick and
        // onCustomToolbarActionClick below decide what happens.
        toolbar = setToolbar(R.string.app_about);
        toolbar.setBackListener(this);
        toolbar.setActionListener(this);
    }

    private void setActions() {
        ((TextView) findViewById(R.id.app_ver_textview)).setHint(BuildConfig.VERSION_NAME);
        findViewById(R.id.contact_us_layout).setOnTouchListener(new MyOnTouchListener());
        final Intent intent = new Intent(this, HelpActivity.class);
        findViewById(R.id.contact_us_layout).setOnClickListener((v) -> startActivity(intent));
        // The click listener stays attached, but a row that is GONE cannot be tapped.
        if (AdapterSDK.getInstance().isDemoMode()) {
            findViewById(R.id.contact_us_layout).setVisibility(View.GONE);
        }

        findViewById(R.id.app_version_layout).setOnTouchListener(new MyOnTouchListener());
        final Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=pl.solrora.ysh2"));
        findViewById(R.id.app_version_layout).setOnClickListener((v) -> startActivity(intent1));

        findViewById(R.id.developer_layout).setOnTouchListener(new MyOnTouchListener());
        final Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example"));
        findViewById(R.id.developer_layout).setOnClickListener((v) -> startActivity(intent3));

        // The privacy and credits rows get only a click listener, without the touch listener the
        // rows above use.
        final Intent intent5 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/pub/YSH2-privacy-policy-pl-en.html"));
        findViewById(R.id.privacy_layout).setOnClickListener((v) -> startActivity(intent5));

        final Intent intent6 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flaticon.com/authors/freepik"));
        findViewById(R.id.credits_icons).setOnClickListener((v) -> startActivity(intent6));

    }

    @Override
    public void onClick(View v) {
        // Only views tagged with a Toolbar.ActionType are forwarded; clicks on any other view do
        // nothing.
        if (v.getTag() instanceof Toolbar.ActionType) onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {
        // Every action type closes the screen, since the action is never checked.
        finish();
    }
}
