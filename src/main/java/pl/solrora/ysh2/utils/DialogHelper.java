/*
 * Builds a modal dialog in one of three layouts (one button, yes/no, or text entry), chosen by
 * DialogType, and lets callers block until it closes. Each show method creates a Handler on the
 * calling thread, shows the dialog and runs a nested Looper.loop(). A button click or a back press
 * stores the answer in result and name, dismisses the dialog and posts a message whose handler
 * throws, which unwinds the nested loop so the show method can return that answer. Only the show
 * methods create the handler, so one of them must run before any end method.
 */
package pl.solrora.ysh2.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import pl.solrora.ysh2.R;

public class DialogHelper extends Dialog implements View.OnClickListener {
    /**
     * Text read from the entry field on either button of the ENTER_INFO dialog; showSetInfoDialog
     * returns it only when result is true.
     */
    private String name;
    /**
     * Answer stored by the end methods before the nested loop is unwound: true for OK, false for
     * cancel or back.
     */
    private boolean result;
    /**
     * ERROR_SIGLE and ATTENTION_SIGLE use the one-button layout. The two yes/no types share the
     * two-button layout and differ only in title colour. ENTER_INFO uses the text-entry layout.
     */
    public static enum DialogType {
        ERROR_SIGLE, ATTENTION_SIGLE, ATTENTION_YES_OR_NO, ENTER_INFO, WEIGHT_ATTENTION_YES_OR_NOT
    }
    /**
     * Title colours applied per type; COLOR_ERROR and COLOR_WARNING_DELETE hold the same value,
     * and the other three are black.
     */
    private static int COLOR_UPDATE_INFO =  Color.BLACK;
    private static int COLOR_ERROR =  0xFFE8412A;
    private static int COLOR_ATTENTION = Color.BLACK;
    private static int COLOR_NO_PASSWORD = Color.BLACK;
    private static int COLOR_WARNING_DELETE =  0xFFE8412A;

    private TextView tv_title, tv_content;
    /**
     * Assigned only by the one-button and yes/no layouts, and the one-button OK is stored in
     * bt_OK_return_yn; the ENTER_INFO layout keeps its buttons in locals, so both fields stay null
     * there.
     */
    private Button bt_cancel_yn, bt_OK_return_yn;

    private Handler handler;
    private Context mContext;

    /**
     * Assigned only for ENTER_INFO; every edit-text setter relies on it.
     */
    private EditText et_name;

    /**
     * Resource-id variant: resolves both strings and ends with a null hint.
     */
    public DialogHelper(Context context, DialogType dialogType, int titleId, int contentsId) {
        this(context, dialogType, context.getResources().getString(titleId),
                context.getResources().getString(contentsId));
    }

    public DialogHelper(Context context, DialogType dialogType, int titleId, int contentsId, int hintId) {
        this(context, dialogType, context.getResources().getString(titleId),
                context.getResources().getString(contentsId),context.getResources().getString(hintId));
    }

    public DialogHelper(Context context, DialogType dialogType, String title, String contents) {
        this(context, dialogType, title, contents,null);
    }

    /**
     * Every constructor ends here, and the whole layout is built now, so setters such as
     * setTitleText work before any show method.
     */
    public DialogHelper(Context context, DialogType dialogType, String title, String contents,String hint)
    {
        super(context);
        mContext = context;
        initDialog(dialogType, title, contents,hint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initDialog(DialogType dialogType, String title, String contents,String hint) {
        // Must run before the setContentView calls in the type-specific setup, because Android
        // rejects window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close the dialog, so it ends only through a path that also
        // releases a blocked show call.
        setCanceledOnTouchOutside(false);
        // The back key ends a blocking show call as cancel or no does.
        setOnCancelListener(dialog -> endDialogForYN(false));
        switch (dialogType) {
            case ERROR_SIGLE:
                setInfoDialog(dialogType,title, contents);
                break;
            case ATTENTION_SIGLE:
                setInfoDialog(dialogType,title, contents);
                break;
            case WEIGHT_ATTENTION_YES_OR_NOT:
            case ATTENTION_YES_OR_NO:
                setYesOrNoDialog(dialogType,title, contents);
                break;
            case ENTER_INFO:
                setEditTextDialog(title, contents,hint);
                break;
        }
        // A fully transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }


    private void setInfoDialog(DialogType type, String title, String contents) {
        setContentView(R.layout.dialog_checkout_info_one_button);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        bt_OK_return_yn = (Button) findViewById(R.id.bt_OK);
        // This dialog handles the click; onClick maps bt_OK to endDialogForYN(true).
        bt_OK_return_yn.setOnClickListener(this);

        tv_title.setText(title);
        tv_content.setText(contents);
        switch (type) {
            case ERROR_SIGLE:
                tv_title.setTextColor(COLOR_ERROR);
                break;
            case ATTENTION_SIGLE:
                tv_title.setTextColor(COLOR_ATTENTION);
                break;
        }
    }

    private void setYesOrNoDialog(DialogType dialogType, String title, String contents) {
        setContentView(R.layout.dialog_checkout_yes_or_not);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        bt_OK_return_yn = (Button) findViewById(R.id.bt_OK_return_yn);
        bt_cancel_yn = (Button) findViewById(R.id.bt_cancel_yn);
        bt_OK_return_yn.setOnClickListener(this);
        bt_cancel_yn.setOnClickListener(this);

        tv_title.setText(title);

        if(dialogType == DialogType.WEIGHT_ATTENTION_YES_OR_NOT)
        {
            tv_title.setTextColor(COLOR_WARNING_DELETE);
        }else{
            tv_title.setTextColor(COLOR_NO_PASSWORD);
        }

        tv_content.setText(contents);
    }

    /**
     * Relabels the buttons. On the one-button dialog only the OK text changes; on ENTER_INFO both
     * fields are null, so nothing happens.
     */
    public void setYesOrNoDialogButtons(String ok,String cel)
    {
        if(bt_OK_return_yn!=null) bt_OK_return_yn.setText(ok);
        if(bt_cancel_yn!=null) bt_cancel_yn.setText(cel);
    }

    private void setEditTextDialog(String title, String contents,String hint){
        setContentView(R.layout.dialog_set_info);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        et_name = (EditText) findViewById(R.id.et_name);
        Button bt_OK_return = (Button) findViewById(R.id.bt_OK_return);
        Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_OK_return.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);

        tv_title.setText(title);
        tv_title.setTextColor(COLOR_UPDATE_INFO);
        // A null or empty message hides the content view instead of leaving a blank line.
        if (contents != null && !contents.equals("")) {
            tv_content.setText(contents);
        }else{
            tv_content.setVisibility(View.GONE);
        }

        // A null hint keeps the layout's own hint.
        if(hint != null) et_name.setHint(hint);
    }

    public void showNoResuleDialog() {
        // Bound to the calling thread's looper; its only job is to throw when an end method posts
        // to it, which ends the nested loop.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                throw new RuntimeException();
            }
        };
        show();
        try {
            Looper.getMainLooper();
            // Blocks here, still dispatching events such as this dialog's clicks, until the
            // handler's exception escapes the loop; the catch absorbs it and the method returns.
            Looper.loop();
        } catch (RuntimeException e) {
            Log.d("showNoResuleDialog", e.toString());
        }
    }

    private void endDialogForSetValue(boolean isOk) {
        name = et_name.getText().toString();
        // OK with empty text shows a toast and leaves the dialog open and the loop running. For
        // example, OK on empty text stays put, OK on Kitchen returns Kitchen, and cancel returns
        // null.
        if(isOk && "".equals(name)){
            Toast.makeText(mContext, R.string.value_cannot_be_empty,
                    Toast.LENGTH_SHORT).show();
        }else{
            this.result = isOk;
            dismiss();
            // Posted after dismiss; the throw happens once control is back in the nested loop, not
            // inside this click handler.
            Message m = handler.obtainMessage();
            handler.sendMessage(m);
        }
    }

    public String showSetInfoDialog() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                throw new RuntimeException();
            }
        };
        show();
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Cancel and back both leave result false, so the typed text is dropped.
        if (!result) {
            return null;
        }
        return name;
    }

    /**
     * Public so a caller that replaced a button listener can end the dialog itself; it is also the
     * back-key cancel path for every dialog type.
     */
    public void endDialogForYN(boolean isOk) {
        this.result = isOk;
        dismiss();
        Message m = handler.obtainMessage();
        handler.sendMessage(m);
    }

    public boolean showYesOrNoDialog() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                throw new RuntimeException();
            }
        };
        show();
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // ENTER_INFO buttons go through the empty-text check, while yes/no and one-button ids end
        // directly.
        switch (view.getId()) {
            case R.id.bt_OK_return:

                endDialogForSetValue(true);
                break;
            case R.id.bt_cancel:

                endDialogForSetValue(false);
                break;
            case R.id.bt_OK_return_yn:
                endDialogForYN(true);
                break;
            case R.id.bt_cancel_yn:
                endDialogForYN(false);
                break;
            case R.id.bt_OK:
                endDialogForYN(true);
                break;
            default:
                break;
        }
    }

    public void setTextType(int inputType) {
        // Only valid for ENTER_INFO, the only type that assigns et_name.
        et_name.setInputType(inputType);
    }

    /**
     * Replaces this dialog as the OK listener, so the click no longer ends the dialog or sets
     * result; the new listener has to call endDialogForYN to release a blocked show call.
     */
    public void setOkBtnOnClickListener(View.OnClickListener listener) {
        bt_OK_return_yn.setOnClickListener(listener);
    }

    /**
     * Same contract as the OK setter; only the yes/no layout assigns this button.
     */
    public void setCancleBtnOnClickListener(View.OnClickListener listener) {
        bt_cancel_yn.setOnClickListener(listener);
    }

    public void setEditText(String text) {
        if (text != null) {
            et_name.setText(text);
            Editable etable = et_name.getText();
            // Moves the cursor after the inserted text, for example to 5 for Hello.
            Selection.setSelection(etable, etable.length());
        }
    }

    /**
     * Same as the String overload, with the text loaded from a string resource.
     */
    public void setEditText(int stringtext) {
        et_name.setText(mContext.getString(stringtext));
        Editable etable = et_name.getText();
        Selection.setSelection(etable, etable.length());
    }

    public void setContentText(String text) {
        // Null text is ignored and the current content is kept.
        if (text != null) {
            if (tv_content != null) {
                tv_content.setText(text);
            }
        }
    }

    public void setContentText(int stringText) {
        if (tv_content != null) {
            tv_content.setText(stringText);
        }
    }

    public void setTitleText(String text) {
        if (text != null) {
            if (tv_title != null) {
                tv_title.setText(text);
            }
        }
    }

    public void setTitleText(int stringTitle) {
        if (tv_title != null) {
            tv_title.setText(stringTitle);
        }
    }

}
