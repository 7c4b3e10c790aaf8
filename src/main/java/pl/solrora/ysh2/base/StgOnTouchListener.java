/*
 * Gives press feedback by switching a view's plain colour background to a given colour on
 * ACTION_DOWN and restoring the saved colour on ACTION_UP or ACTION_CANCEL, then running the
 * optional press and release callbacks. The drawable and its original colour are kept in fields
 * between the two events, so one instance serves one pressed view at a time. onTouch returns
 * false, so click handling still happens.
 */
package pl.solrora.ysh2.base;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import pl.solrora.ysh2.device.OnButtonTouchListener;

public class StgOnTouchListener implements View.OnTouchListener {

    public OnButtonTouchListener pressListener;
    public OnButtonTouchListener releaseListener;

    private int newBgColor;
    private int orgBgColor;

    public StgOnTouchListener(int nbc) {
        this.newBgColor = nbc;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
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

        return false;
    }

    /**
     * Set on each press; it is null when the background is not a ColorDrawable, so release then
     * leaves the background alone.
     */
    private ColorDrawable drawable;

    /**
     * Zmienia kolor tła przycisku na nowy
     */
    private void onPress(View v) {

        drawable = v.getBackground() instanceof ColorDrawable ? (ColorDrawable) v.getBackground() : null;

        if(drawable instanceof ColorDrawable) {
            // Saved before the change so release can put the same colour back.
            orgBgColor = drawable.getColor();
            drawable.setColor(newBgColor);
        }

        if(pressListener != null){
            pressListener.onPress(v);
        }
    }

    /**
     * Przywraca pierwotny kolor tła przycisku
     */
    private void onRelease(View v) {
        if(drawable != null)
            drawable.setColor(orgBgColor);

        if(releaseListener != null){
            releaseListener.onRelease(v);
        }
    }
}
