/*
 * Gives touched views press feedback by putting a colour filter on one of their drawables on
 * ACTION_DOWN and clearing it on ACTION_UP or ACTION_CANCEL. The receiver picks the view's
 * background, an ImageButton's drawable or an ImageView's drawable, and the mode picks a
 * lightening or a multiplying filter. Optional press and release callbacks run after the filter
 * changes. onTouch returns false, so the view's own click handling still sees every event. The
 * static onPress applies the same filter with no instance and no callbacks.
 */
package pl.solrora.ysh2.base;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import pl.solrora.ysh2.device.OnButtonTouchListener;

public class MyOnTouchListener implements View.OnTouchListener {

    public OnButtonTouchListener pressListener;
    public OnButtonTouchListener releaseListener;

    public enum FilterReceiver {
        BACKGROUND,
        IMAGEBUTTON_DRAWABLE,
        IMAGEVIEW
    };

    public enum FilterMode {
        LIGHTEN,
        DARKEN
    };

    private FilterReceiver filterReceiver;
    private FilterMode filterMode;

    /**
     * Defaults to lightening the background, which is how the list adapters use it.
     */
    public MyOnTouchListener() {
        this.filterReceiver = FilterReceiver.BACKGROUND;
        this.filterMode = FilterMode.LIGHTEN;
    }

    public MyOnTouchListener(FilterReceiver fr, FilterMode fm) {
        this.filterReceiver = fr;
        this.filterMode = fm;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        // Only these three actions change the filter; moves, extra pointers and any other action
        // leave it as it is.
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onPress(v);
                break;

            case MotionEvent.ACTION_UP:
                onRelease(v);
                break;

            case MotionEvent.ACTION_CANCEL:
                onRelease(v);
                break;
        }

        // Returning false lets the view go on to process the event, so click and long-click
        // listeners still fire.
        return false;
    }

    /**
     * Nakłada filtr rozjaśnienia lub przyciemnienia na przycisk
     */
    public static void onPress(View v, FilterReceiver filterReceiver, FilterMode filterMode) {
        Drawable drawable = null;
        switch (filterReceiver) {
            case BACKGROUND:
                drawable = v.getBackground();
                break;
            case IMAGEBUTTON_DRAWABLE:
                // The casts require a view of the type matching the receiver; an
                // IMAGEBUTTON_DRAWABLE receiver on a plain view throws ClassCastException.
                drawable = ((ImageButton) v).getDrawable();
                break;
            case IMAGEVIEW:
                drawable = ((ImageView) v).getDrawable();
                break;
        }

        if(drawable != null) {
            // LIGHTEN blends in a translucent white with alpha 25 of 255 using lighten mode;
            // DARKEN multiplies the drawable by a fixed colour.
            if (filterMode == FilterMode.LIGHTEN)
                drawable.setColorFilter(Color.argb(25, 255, 255, 255), PorterDuff.Mode.LIGHTEN);
            else if (filterMode == FilterMode.DARKEN)
                drawable.setColorFilter(Color.parseColor("#8B9489"), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Nakłada filtr rozjaśnienia lub przyciemnienia na przycisk
     */
    private void onPress(View v) {

        Drawable drawable = null;
        switch (filterReceiver) {
            case BACKGROUND:
                drawable = v.getBackground();
                break;
            case IMAGEBUTTON_DRAWABLE:
                drawable = ((ImageButton) v).getDrawable();
                break;
            case IMAGEVIEW:
                drawable = ((ImageView) v).getDrawable();
                break;
        }

        // A view without the chosen drawable gets no filter, but the press callback below still
        // runs.
        if(drawable != null) {
            if (filterMode == FilterMode.LIGHTEN)
                drawable.setColorFilter(Color.argb(25, 255, 255, 255), PorterDuff.Mode.LIGHTEN);
            else if (filterMode == FilterMode.DARKEN)
                drawable.setColorFilter(Color.parseColor("#8B9489"), PorterDuff.Mode.MULTIPLY);
        }

        if(pressListener != null){
            pressListener.onPress(v);
        }
    }

    /**
     * Usuwa filtr nałożony przy naciśnięciu
     */
    private void onRelease(View v) {
        Drawable drawable = null;
        switch (filterReceiver) {
            case BACKGROUND:
                drawable = v.getBackground();
                break;
            case IMAGEBUTTON_DRAWABLE:
                drawable = ((ImageButton) v).getDrawable();
                break;
            case IMAGEVIEW:
                drawable = ((ImageView) v).getDrawable();
                break;
        }

        if(drawable != null) {
            // Clearing removes any colour filter on the drawable, not only the one set on press.
            drawable.clearColorFilter();
        }

        if(releaseListener != null){
            releaseListener.onRelease(v);
        }
    }
}
