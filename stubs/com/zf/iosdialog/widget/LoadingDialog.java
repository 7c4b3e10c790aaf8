/*
 * Stand-in for the LoadingDialog of the com.zf iOS-style dialog library, which no registry here
 * serves: a plain dialog, built in code, with a spinner and its title; if it is still showing
 * TIME_OUT_MS after show(), it closes and tells its TimeOutListener.
 */
package com.zf.iosdialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
    private static final long TIME_OUT_MS = 30000;

    private final TimeOutListener timeOutListener;
    private final TextView titleView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
                if (timeOutListener != null) {
                    timeOutListener.timeOutConnectError();
                }
            }
        }
    };

    public LoadingDialog(Context context, TimeOutListener timeOutListener) {
        super(context);
        this.timeOutListener = timeOutListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        layout.addView(titleView);
        setContentView(layout);
    }

    /**
     * Shown under the spinner; an empty title hides the line.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Each show starts the timeout again.
     */
    @Override
    public void show() {
        super.show();
        handler.removeCallbacks(timeOut);
        handler.postDelayed(timeOut, TIME_OUT_MS);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(timeOut);
        super.dismiss();
    }
}
