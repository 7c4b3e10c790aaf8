/*
 * Shows a screen of tiles that each launch an outside app by package name, falling back to its
 * store page, plus a tile that opens a fixed video playlist address. The layout is chosen by the
 * isLayoutLite flag. The toolbar's back and action listeners both point to this activity, and any
 * toolbar click whose view carries an ActionType tag closes the screen.
 */
package pl.solrora.ysh2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.Toolbar;

public class IotActivity extends BaseActivity implements CustomToolbarActionListener {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must hold every id that setActions looks up.
        setContentView(isLayoutLite ? R.layout.activity_iot_lite : R.layout.activity_iot);
        setToolbar();
        setActions();
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.iot);
        // Registering this activity for both back and action clicks routes both kinds of toolbar
        // click into this class.
        toolbar.setBackListener(this);
        toolbar.setActionListener(this);
    }

    private void setActions() {
        // Each tile gets its own MyOnTouchListener instance alongside its click listener.
        findViewById(R.id.iot_ifttt_layout).setOnTouchListener(new MyOnTouchListener());
        findViewById(R.id.iot_ifttt_layout).setOnClickListener(view -> {
            startNewActivity(this, "com.ifttt.ifttt");
        });
        findViewById(R.id.iot_ga_layout).setOnTouchListener(new MyOnTouchListener());
        findViewById(R.id.iot_ga_layout).setOnClickListener(view -> {
            startNewActivity(this, "com.google.android.apps.googleassistant");
        });
        findViewById(R.id.iot_gh_layout).setOnTouchListener(new MyOnTouchListener());
        findViewById(R.id.iot_gh_layout).setOnClickListener(view -> {
            startNewActivity(this, "com.google.android.apps.chromecast.app");
        });
        findViewById(R.id.iot_aa_layout).setOnTouchListener(new MyOnTouchListener());
        findViewById(R.id.iot_aa_layout).setOnClickListener(view -> {
            startNewActivity(this, "com.amazon.dee.app");
        });
        // Built once here and reused by every click on the videos tile.
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://youtube.com/playlist?list=PLTDXmw4Kpfb8JyBSvhQZdVGnTRNjwEtmZ"));
        findViewById(R.id.iot_videos_layout).setOnTouchListener(new MyOnTouchListener());
        findViewById(R.id.iot_videos_layout).setOnClickListener(view -> {
            startActivity(videoIntent);
        });
    }

    // Launches the given app, or opens its store page when it is not installed
    private void startNewActivity(Context context, String packageName) {
        // Returns null when the package is not installed or has no launcher entry, which selects a
        // store details URI built from the same package name.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // Needed because startActivity is called on a plain Context, which may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app can open the store page; nothing is launched.
        }
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with a Toolbar.ActionType are forwarded; other clicks are ignored.
        if (v.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType type) {
        // Every action type closes the screen, whatever its value.
        finish();
    }
}
