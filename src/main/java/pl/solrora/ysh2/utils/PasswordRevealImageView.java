/*
 * Turns an image view into a show/hide toggle for a password field. Each click flips a flag,
 * switches the linked EditText between masked and plain single-line display, and then puts the
 * cursor at the end of the text.
 */
package pl.solrora.ysh2.utils;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;

public class PasswordRevealImageView extends AppCompatImageView {

    private EditText target;
    /**
     * Starts false, so the first click reveals the characters.
     */
    private boolean showPwdChars = false;

    public PasswordRevealImageView(Context context) {
        super(context);
    }

    public PasswordRevealImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRevealListener(EditText target) {
        this.target = target;
        this.setOnClickListener(view -> {
            showPwdChars = !showPwdChars;
            target.setTransformationMethod(showPwdChars ? SingleLineTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            target.setSelection(target.getText().length());
        });
    }
}
