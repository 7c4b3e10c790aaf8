/*
 * Loading dialog whose back press also finishes the host screen.
 */
package pl.solrora.ysh2.utils;

import android.app.Activity;
import android.content.Context;

import com.zf.iosdialog.widget.LoadingDialog;
import com.zf.iosdialog.widget.TimeOutListener;

public class LoadingOverlay extends LoadingDialog {
    Context mContext;

    public LoadingOverlay(Context context, TimeOutListener timeOutListener) {
        super(context,timeOutListener);
        mContext = context;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only an Activity context can be finished; with any other context, back just closes the
        // dialog.
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }
}
