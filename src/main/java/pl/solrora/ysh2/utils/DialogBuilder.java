/*
 * Builds an AlertDialog without showing it, with a title, a message, an OK button that runs
 * onOkClick and a Cancel button whose empty listener leaves only the default dismiss; the caller
 * must call show().
 */
package pl.solrora.ysh2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import pl.solrora.ysh2.R;

public class DialogBuilder {
    public static AlertDialog build(Context c, String title, String msg, DialogInterface.OnClickListener onOkClick) {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(c);
        dialog_builder
                .setTitle(title)
                .setMessage(msg);
        dialog_builder.setPositiveButton(R.string.OK, onOkClick);
        dialog_builder.setNegativeButton(R.string.cancel, ((d, which) ->{}));
        return dialog_builder.create();
    }
}
