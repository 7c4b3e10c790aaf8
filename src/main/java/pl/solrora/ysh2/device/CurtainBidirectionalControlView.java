/*
 * Shows a curtain as two halves whose horizontal offsets reflect a position from 0 (open) to 100
 * (closed), and lets the user pick a new position by dragging vertically over the preview. On
 * release, moveToPercent sends targetPosition through LAN, demo or the SDK, animates the halves
 * and arms the no-response timer. A favourite marker can be long-pressed and dragged to propose a
 * new favourite, which a dialog confirms; a plain tap moves to the favourite. The first onMeasure
 * captures the preview size and then calls updateDeviceView, which makes the view visible.
 * percentBeforeChange holds the last reported position and drives the dead zones, the timeout
 * length and the reset after a timeout.
 */
package pl.solrora.ysh2.device;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.UserMetrics;

public class CurtainBidirectionalControlView extends BidirectionalDeviceControlView {

    /**
     * Preview size captured in the first onMeasure; animateCurtains divides by deviceViewHeight,
     * so it must not run before measuring.
     */
    private int deviceViewWidth;
    private int deviceViewHeight;
    private Handler handler;
    /**
     * Height of the overlay's arrow image, subtracted so the overlay is shifted up by that amount
     * relative to the touch point.
     */
    private int controlOverlayOffsetY;
    /**
     * Last position reported through updateDeviceView, used as the reference for all position
     * comparisons.
     */
    private int percentBeforeChange;
    private View controlOverlay, leftCurtainPreviewOverlay, rightCurtainPreviewOverlay, leftCurtainPosIndicator, rightCurtainPosIndicator, favouriteControl, favouriteLine;
    /**
     * Cleared after the first measure and on any touch, so later layout passes do not reset the
     * view during or after interaction.
     */
    private boolean shouldMeasure = true;
    /**
     * favCtrlY is the marker's Y at touch down, restored if the new favourite is declined;
     * favCtrlDeltaY is the gap between the marker's centre and the raw finger Y.
     */
    private float favCtrlY, favCtrlDeltaY;
    private boolean isSettingFavCtrl = false;
    private int newFavPercent;
    /**
     * Used when no favourite is stored on the device.
     */
    private int favPercent = 50;
    private DeviceActivity activity;

    public CurtainBidirectionalControlView(DeviceActivity context, Device device) {
        super(context, device);
        handler = new Handler();
        activity = context;
        // The layout is attached to this view before setControlViews, which looks up its children.
        inflate(context, R.layout.curtain_bidirectional_control, this);
        setControlViews();
        this.setVisibility(INVISIBLE);
    }

    private void setControlViews() {
        controlOverlay = findViewById(R.id.device_precise_control_control_overlay);
        leftCurtainPreviewOverlay = findViewById(R.id.left_curtain_preview_overlay);
        rightCurtainPreviewOverlay = findViewById(R.id.right_curtain_preview_overlay);
        leftCurtainPosIndicator = findViewById(R.id.left_curtain_indicator);
        rightCurtainPosIndicator = findViewById(R.id.right_curtain_indicator);
        favouriteControl = findViewById(R.id.motor_control_favourite_imageview);
        favouriteLine = findViewById(R.id.motor_control_favourite_indicator_line);
        infoTextView = findViewById(R.id.info_textview);
        syncImageView = findViewById(R.id.sync_imageview);

        // A long press arms drag mode for the marker, with a 300 ms vibration as feedback.
        favouriteControl.setOnLongClickListener(view -> {
            isSettingFavCtrl = true;
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
            return false;
        });

        // Returning false for most events lets the view's own handling still see the gesture,
        // which the long-click listener depends on.
        favouriteControl.setOnTouchListener((view, event) -> {
            shouldMeasure = false;
            int percent;
            int ctrHalfHeight = view.getHeight() / 2;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    favCtrlY = view.getY();
                    favCtrlDeltaY = view.getY() + ctrHalfHeight - event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(isSettingFavCtrl) {
                        // Keeps the finger's offset from the marker's centre: if the centre was 10
                        // px below the finger at touch down, y stays 10 px below the raw finger
                        // position.
                        float y = event.getRawY() + favCtrlDeltaY;
                        // For example, with deviceViewHeight 800 and y 200, the new favourite is
                        // 25.
                        percent = (int)(100 * y / deviceViewHeight);
                        if(percent < 0 || percent > 100) {
                            // Out of range values are clamped to 0 or 100 and the marker stays
                            // where it was.
                            percent = (percent < 0) ? 0 : 100;
                        } else {
                            favouriteControl.setTranslationY(y - ctrHalfHeight);
                            favouriteLine.setTranslationY(y);
                        }
                    } else {
                        percent = 0;
                    }
                    newFavPercent = percent;
                    break;

                case MotionEvent.ACTION_UP:
                    if(isSettingFavCtrl) {
                        isSettingFavCtrl = false;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                askToSetNewFav();
                            }
                        };
                        // The confirmation dialog is posted 100 ms later instead of being shown
                        // inside touch dispatch, and the release is consumed.
                        handler.postDelayed(r, 100);
                        return true;
                    }
                    // A plain tap moves the curtain to the favourite only when it differs by at
                    // least 2, so with the current position at 49 a favourite of 50 does nothing,
                    // but 47 moves.
                    if(favPercent <= percentBeforeChange -2 || favPercent >= percentBeforeChange + 2) {
                        infoTextView.setVisibility(GONE);
                        syncImageView.setVisibility(VISIBLE);
                        moveToPercent(favPercent);
                    }
                    break;
            }
            return false;
        });

        findViewById(R.id.motor_precise_control_preview).setOnTouchListener((View v, MotionEvent event) -> {
            shouldMeasure = false;
            int newY;
            // The touch Y is clamped to the preview's height, so dragging outside the preview
            // gives 0 or 100 percent.
            if (event.getY() < 0) {
                newY = 0;
            } else if (event.getY() > v.getHeight()) {
                newY = v.getHeight();
            } else {
                newY = (int) event.getY();
            }

            controlOverlay.setTranslationY(newY - controlOverlayOffsetY);
            // For example, with a 400 px tall preview and newY 100, the target is 25 percent.
            int newPercent = 100 * newY / v.getHeight();

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Targets strictly within 2 of the current position are ignored: with the
                    // current position at 40, the values 39, 40 and 41 do nothing, and 42 updates
                    // the label and indicators.
                    if(newPercent > percentBeforeChange -2 && newPercent < percentBeforeChange + 2) break;
                    infoTextView.setText("- " + String.valueOf(newPercent) + "% -");
                    infoTextView.setVisibility(VISIBLE);
                    syncImageView.setVisibility(GONE);
                    leftCurtainPosIndicator.setTranslationX(calcTransX(newPercent, Side.LEFT) + deviceViewWidth);
                    rightCurtainPosIndicator.setTranslationX(calcTransX(newPercent, Side.RIGHT));
                    break;

                case MotionEvent.ACTION_UP:
                    if (newPercent > percentBeforeChange - 2 && newPercent < percentBeforeChange + 2) break;

                    // In LAN mode the label reads "LAN" instead of showing the sync indicator.
                    if (id2SDK.isLan(mDevice)) {
                        infoTextView.setText("LAN");
                        infoTextView.setVisibility(VISIBLE);
                        syncImageView.setVisibility(GONE);
                    } else {
                        infoTextView.setVisibility(GONE);
                        syncImageView.setVisibility(VISIBLE);
                    }
                    moveToPercent(newPercent);
                    break;
            }
            // The preview consumes the whole gesture so it keeps receiving the MOVE and UP events.
            return true;
        });
    }

    private void askToSetNewFav() {
        // The boolean result of the yes-or-no dialog decides whether the favourite is saved or the
        // marker returns to where it was at touch down.
        DialogHelper dh = new DialogHelper(activity, DialogHelper.DialogType.ATTENTION_YES_OR_NO, getResources().getString(R.string.favourite_position), getResources().getString(R.string.ask_to_set_new_fav_pos, newFavPercent));
        if(dh.showYesOrNoDialog()) {
            favPercent = newFavPercent;
            Helpers.setDeviceFavoritePercent(mDevice, newFavPercent);
        } else {
            favouriteControl.setY(favCtrlY);
            // The line is placed at the marker's vertical centre.
            favouriteLine.setY(favCtrlY + favouriteControl.getHeight() / 2);
        }
    }

    @Override
    public void setFavouriteControlVisibility(boolean visible) {
        favouriteLine.setVisibility(visible ? VISIBLE : GONE);
        favouriteControl.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Picks one path: LAN and demo send the command and animate right away, a device without limit
     * positions only shows an error, and otherwise the SDK call runs behind a loading dialog.
     */
    private void moveToPercent(int percent) {
        if(id2SDK.isLan(mDevice)) {
            id2SDK.deviceExecuteInLan(mDevice, "targetPosition", percent);
            id2SDK.deviceExecuteInLan(mDevice, "targetPosition", percent);
            animateToPercent(percent);
            infoTextView.setText("LAN");
        } else if(AdapterSDK.getInstance().isDemoMode()) {
            id2SDK.deviceExecuteDemo(mDevice, "targetPosition", percent);
            animateToPercent(percent);
        } else if(!Helpers.hasDeviceLimitPositionsSet(mDevice)) {
            DialogHelper dh = new DialogHelper(activity, DialogHelper.DialogType.ERROR_SIGLE, R.string.title_error, R.string.device_has_no_limits_set);
            dh.showNoResuleDialog();
        } else {
            activity.showLoadingDialog();
            // The request is handed to the activity, which tracks it; success counts a control use
            // and failure shows the error, and both close the loading dialog.
            activity.addObservable(
                id2SDK.deviceExecute(mDevice, "targetPosition", percent)
                    .success(b -> {
                        UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_DEVICE");
                        activity.closeLoadingDialog();
                    })
                    .error(e -> {
                        activity.closeLoadingDialog();
                        Helpers.displayError(activity, e);
                    }));

            // The device is marked as working and the animation starts without waiting for the
            // request to finish.
            DevicesSynchroniser.getInstance().setDeviceWorking(mDevice, percent);
            animateToPercent(percent);
        }
    }


    private void animateCurtains(int newPos) {
        controlOverlay.setTranslationY(newPos - controlOverlayOffsetY);
        // Converts pixels back to percent; for example, newPos 200 in an 800 px preview gives 25.
        int newPercent = 100 * newPos / deviceViewHeight;
        float transLX = calcTransX(newPercent, Side.LEFT);
        // The duration comes from the left half's travel and is used for both halves, so they move
        // together.
        int duration = getAnimationDuration(transLX);

        leftCurtainPreviewOverlay.animate()
                .translationX(transLX)
                .setDuration(duration);

        int transRX = calcTransX(newPercent, Side.RIGHT);
        rightCurtainPreviewOverlay.animate()
                .translationX(transRX)
                .setDuration(duration);
    }

    private void animateToPercent(int percent) {
        // Targets strictly within 3 of the current position skip both the animation and the
        // timeout; with the position at 50, a target of 52 does nothing.
        if(percent > percentBeforeChange - 3 && percent < percentBeforeChange + 3) return;
        // Converts percent to pixels; for example, 25 percent of an 800 px preview gives 200.
        animateCurtains(deviceViewHeight * percent / 100);
        startWaitForResponse(percent);
    }

    @Override
    public void animateFullOpen() {
        animateToPercent(0);
    }

    @Override
    public void animateFullClose() {
        animateToPercent(100);
    }


    @Override
    public void updateDeviceView(Device device, boolean updateRequestPara) {
        // The base call cancels any pending timeout and running animation first, so a fresh report
        // replaces what is in flight.
        super.updateDeviceView(device, updateRequestPara);

        this.setVisibility(View.VISIBLE);

        int currentPosition = Helpers.getDeviceMotorPercent(device);
        // The new reported position becomes the reference for later gestures and timeouts.
        percentBeforeChange = currentPosition;
        leftCurtainPreviewOverlay.setTranslationX(calcTransX(currentPosition, Side.LEFT));
        rightCurtainPreviewOverlay.setTranslationX(calcTransX(currentPosition, Side.RIGHT));
        leftCurtainPosIndicator.setTranslationX(calcTransX(currentPosition, Side.LEFT) + deviceViewWidth);
        rightCurtainPosIndicator.setTranslationX(calcTransX(currentPosition, Side.RIGHT));
        controlOverlay.setTranslationY(deviceViewHeight * currentPosition / 100 - controlOverlayOffsetY);
        // In LAN mode the label shows "LAN" instead of the percent.
        infoTextView.setText(id2SDK.isLan(device) ? "LAN" : currentPosition + "%");
        infoTextView.setVisibility(VISIBLE);
        syncImageView.setVisibility(GONE);
    }

    @Override
    public void cancelAnimation() {
        leftCurtainPreviewOverlay.animate().cancel();
        rightCurtainPreviewOverlay.animate().cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measure pass captures sizes; touches also clear shouldMeasure, so later
        // passes leave the view alone.
        if(!shouldMeasure) {
            return;
        }
        shouldMeasure = false;

        controlOverlayOffsetY = findViewById(R.id.control_overlay_arrow_up_imageview).getMeasuredHeight();

        deviceViewHeight = findViewById(R.id.motor_precise_control_preview).getMeasuredHeight();
        deviceViewWidth = findViewById(R.id.motor_precise_control_preview).getMeasuredWidth();

        // With the sizes known, the view is laid out from the device state and becomes visible.
        updateDeviceView(mDevice, false);
        setFavouriteControlViews();
    }

    private void setFavouriteControlViews() {
        int favPos = Helpers.getDeviceFavoritePercent(mDevice);
        // A stored value of 0 counts as unset and the current favPercent is used; any other stored
        // value replaces favPercent.
        if(favPos == 0) {
            favPos = favPercent;
        } else {
            favPercent = favPos;
        }
        // For example, a favourite of 50 in an 800 px preview places the line at 400 with the
        // marker centred on it.
        int offset = deviceViewHeight * favPos / 100;
        favouriteLine.setTranslationY(offset);
        favouriteControl.setTranslationY(offset - favouriteControl.getMeasuredHeight() / 2);
    }

    private int getAnimationDuration(float newTranslationX) {
        float distance = Math.abs(leftCurtainPreviewOverlay.getTranslationX() - newTranslationX);
        // A move across half the preview width takes 40000 × (w/2) / w / 2 = 10000 ms, and a move
        // across the full width takes 20000 ms.
        int duration = (int) (40000 * distance / deviceViewWidth / 2);
        return duration;
    }

    @Override
    public void startWaitForResponse(int newPercent) {
        // No timeout is armed in LAN mode.
        if(id2SDK.isLan(mDevice)) return;
        // The wait is 60 s plus 200 ms per percent moved; from 20 to 70 that gives 60000 + 50 ×
        // 200 = 70000 ms.
        int w8t = 60 * 1000 + Math.abs(newPercent - percentBeforeChange) * 200;
        super.startWaitForResponse(w8t);
    }

    @Override
    protected void deviceNotResponding() {
        // Reverts the label, curtains and overlay to the last reported position, then applies the
        // base visibility swap.
        int currentPosition = percentBeforeChange;
        infoTextView.setText(currentPosition + "%");
        infoTextView.setVisibility(VISIBLE);
        syncImageView.setVisibility(GONE);
        cancelAnimation();
        leftCurtainPreviewOverlay.setTranslationX(calcTransX(currentPosition, Side.LEFT));
        rightCurtainPreviewOverlay.setTranslationX(calcTransX(currentPosition, Side.RIGHT));
        controlOverlay.setTranslationY(deviceViewHeight * currentPosition / 100 - controlOverlayOffsetY);
        super.deviceNotResponding();
    }

    private enum Side {
        LEFT,
        RIGHT
    }

    private int calcTransX(int newPercent, Side sideToCalc) {
        // Positions are clamped to the range 5 to 98. With deviceViewWidth 400: at 50, LEFT is 200
        // × (−50) / 100 − 200 = −300 and RIGHT is 400 − 100 = 300; at 100, clamped to 98, LEFT is
        // −204 and RIGHT is 204.
        if(newPercent == 100) newPercent = 98;
        else if(newPercent < 5) newPercent = 5;
        if(sideToCalc == Side.LEFT) {
            return (deviceViewWidth / 2) * (newPercent - 100) / 100 - (deviceViewWidth / 2);
        }
        return deviceViewWidth - (deviceViewWidth / 2) * newPercent / 100;
    }

}
