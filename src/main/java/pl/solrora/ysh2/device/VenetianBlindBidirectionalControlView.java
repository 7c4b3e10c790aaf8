/*
 * Drives the on-screen controller for a venetian blind with two controls: a drag on a preview
 * image for the opening percent, and a drag on a vertical strip for the slat angle. Each release
 * goes through moveToPercentAndAngle, which sends a target map over LAN, in demo mode or through
 * the SDK with a loading dialog, and then animates the preview. updateDeviceView resets the
 * baseline percent and angle that every dead-zone check compares against. onMeasure must run once
 * before the geometry is valid, because all positions are scaled by the measured preview height. A
 * draggable favourite marker stores a preferred percent after a long press and a confirmation
 * dialog.
 */
package pl.solrora.ysh2.device;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.UserMetrics;

public class VenetianBlindBidirectionalControlView extends BidirectionalDeviceControlView {

    /**
     * Measured height of the preview in onMeasure; every percent-to-pixel conversion divides or
     * multiplies by it.
     */
    private int deviceViewHeight;                               // px
    /**
     * Height of the arrow image above the control overlay, subtracted so the arrow tip sits on the
     * touched position.
     */
    private int controlOverlayOffsetY;                          // px
    private int percentAtControl = 0;                           // 0
    /**
     * Last percent reported by the device; the drag, favourite and animation dead zones are
     * measured from it.
     */
    private int percentBeforeChange;
    private int angleAtControl = 90;                                // 90
    private int angleBeforeChange;
    /**
     * Fallback favourite percent, used while the device reports 0 as its stored favourite.
     */
    private int favPercent = 50;                                // 50%
    private int newFavPercent;
    /**
     * Y of the favourite control at touch-down, restored if the user declines the new favourite.
     */
    private float favCtrlY;
    /**
     * Offset from the finger to the favourite control's centre, so the control keeps its grip
     * point while dragged.
     */
    private float favCtrlDeltaY;

    private Handler handler = new Handler();

    private View percentLayout;
    private View angleLayout;
    private View controlOverlay;
    private View previewOverlay;
    private View favouriteControl;
    private View favouriteLine;
    private View angleControl;
    private LinearLayout slatsLayout;

    /**
     * Cleared by each touch handler and by the first onMeasure, so geometry is read once and never
     * re-read after the user has interacted.
     */
    private boolean shouldMeasure = true;
    private boolean isSettingFavCtrl = false;

    private SlideView currentSlideView = SlideView.PERCENT;

    private DeviceActivity activity;

    private enum SlideView {
        PERCENT,
        ANGLE
    }

    public VenetianBlindBidirectionalControlView(DeviceActivity context, Device device) {
        super(context, device);

        activity = context;

        inflate(context, R.layout.venetian_bidirectional_control, this);
        setControlViews();
    }

    private void setControlViews() {
        percentLayout = findViewById(R.id.motor_view_container);
        angleLayout = findViewById(R.id.angle_control_container);
        controlOverlay = findViewById(R.id.device_precise_control_control_overlay);
        previewOverlay = findViewById(R.id.device_precise_control_preview_overlay);
        favouriteControl = findViewById(R.id.motor_control_favourite_imageview);
        favouriteLine = findViewById(R.id.motor_control_favourite_indicator_line);
        angleControl = findViewById(R.id.angle_control_indicator);
        slatsLayout = (LinearLayout) findViewById(R.id.slats_layout);
        infoTextView = (TextView) findViewById(R.id.info_textview);
        syncImageView = findViewById(R.id.sync_imageview);

        ((ImageView)previewOverlay).setImageResource(R.drawable.venetian_background);


        /* fav control */
        favouriteControl.setOnLongClickListener(view -> {
            // Only after this long press does ACTION_MOVE reposition the marker; a plain tap
            // instead moves the blind to the favourite.
            isSettingFavCtrl = true;
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
            return false;
        });

        // Touch-down remembers the marker position, drag moves it only in setting mode, and
        // release either asks to save or drives the blind to the favourite.
        favouriteControl.setOnTouchListener((view, motionEvent) -> {

            shouldMeasure = false;
            int viewHeight = view.getHeight() / 2;
            int newPercent;
            float newTranslationY;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    favCtrlY = view.getY();
                    // With the centre at y=100 and the finger at raw y=120, the delta is -20, so
                    // the centre tracks the finger minus 20 px.
                    favCtrlDeltaY = view.getY() + viewHeight - motionEvent.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE:

                    newPercent = 0;

                    if (isSettingFavCtrl) {
                        newTranslationY = motionEvent.getRawY() + favCtrlDeltaY;
                        // newTranslationY is the control's new centre, so this is its position as a
                        // percent of the preview height. Outside 0..100 the value is clamped but
                        // the views stay where they are.
                        newPercent = (int) (newTranslationY * 100 / deviceViewHeight);
                        if (newPercent >= 0 && newPercent <= 100) {
                            favouriteControl.setTranslationY(newTranslationY - viewHeight);
                            favouriteLine.setTranslationY(newTranslationY);
                        } else {
                            if (newPercent < 0)
                                newPercent = 0;
                            else
                                newPercent = 100;
                        }
                    }
                    // Outside setting mode this stays 0, so newFavPercent only carries a
                    // meaningful value from a long-press drag.
                    newFavPercent = newPercent;

                    break;
                case MotionEvent.ACTION_UP:

                    if (this.isSettingFavCtrl) {
                        isSettingFavCtrl = false;
                        // The dialog is posted after 100 ms instead of being shown inside the
                        // touch callback.
                        handler.postDelayed(() -> askToSetNewFav(newFavPercent), 100);
                        return true;
                    } else {

                        // The blind moves only if the favourite is at least 2 percent from the
                        // current position, keeping the present slat angle.
                        if (favPercent <= percentBeforeChange - 2 || favPercent >= percentBeforeChange + 2) {
                            infoTextView.setVisibility(View.GONE);
                            syncImageView.setVisibility(View.VISIBLE);
                            moveToPercentAndAngle(favPercent, angleAtControl);
                        }
                    }

                default:
                    break;
            }

            return false;
        });


        findViewById(R.id.angle_control_bkg).setOnTouchListener((View view, MotionEvent motionEvent) -> {

            shouldMeasure = false;

            // Position as a percent of the strip height; the int cast applies to getY before the
            // multiplication.
            int angle = (int) motionEvent.getY() * 100 / view.getHeight();

            // The outer 15 percent at each end is stretched by 1.2 around 50 so the ends are
            // reachable: 90 becomes 98 and 95 becomes 104, which is clamped to 100.
            if (angle > 85) {
                angle = 50 + (int) ((angle - 50) * 1.2);
                if (angle > 100)
                    angle = 100;
            } else if (angle < 15) {
                angle = 50 - (int) ((50 - angle) * 1.2);
                if (angle < 0)
                    angle = 0;
            }

            // Scales the percent to degrees, so 98 becomes 176 and 50 becomes 90.
            angle = angle * 180 / 100;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:

                    // Changes of less than 5 degrees from the device's angle are ignored during a
                    // drag.
                    if (angle > angleBeforeChange - 5 && angle < angleBeforeChange + 5)
                        return true;

                    infoTextView.setText("< " + Helpers.angleTranslated(angle) + "° >");
                    infoTextView.setVisibility(View.VISIBLE);
                    syncImageView.setVisibility(View.GONE);

                    // The indicator rotates opposite to the angle, and the slats preview the value
                    // before anything is sent.
                    angleControl.setRotation(-angle);
                    setSlatsAngle(angle);

                    break;
                case MotionEvent.ACTION_UP:

                    // A release inside the dead zone sends nothing and shows the plain angle.
                    if (angle > angleBeforeChange - 5 && angle < angleBeforeChange + 5) {
                        infoTextView.setText(Helpers.angleTranslated(angle) + "°");
                        return true;
                    }

                    if (id2SDK.isLan(mDevice)) {
                        infoTextView.setText("LAN");
                        infoTextView.setVisibility(View.VISIBLE);
                        syncImageView.setVisibility(View.GONE);
                    } else {
                        infoTextView.setVisibility(View.GONE);
                        syncImageView.setVisibility(View.VISIBLE);
                    }

                    // Percent -1 makes moveToPercentAndAngle send only the angle.
                    moveToPercentAndAngle(-1, angle);
                    angleAtControl = angle;

                    break;
            }

            return true;
        });


        findViewById(R.id.motor_precise_control_preview).setOnTouchListener((view, motionEvent) -> {

            shouldMeasure = false;

            int newPosY;

            // The finger position is clamped to the preview so the percent stays within 0..100;
            // y=300 on a 400 px preview gives 75.
            if (motionEvent.getY() < 0) {
                newPosY = 0;
            } else if (motionEvent.getY() > view.getHeight()) {
                newPosY = view.getHeight();
            } else {
                newPosY = (int) motionEvent.getY();
            }

            controlOverlay.setTranslationY(newPosY - controlOverlayOffsetY);

            int percent = newPosY * 100 / view.getHeight();

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:

                    // Moves within 1 percent of the device position neither update the label nor,
                    // on release, send a command.
                    if (percent > percentBeforeChange - 2 && percent < percentBeforeChange + 2)
                        break;

                    infoTextView.setText("< " + String.valueOf(percent) + "% >");
                    infoTextView.setVisibility(View.VISIBLE);
                    syncImageView.setVisibility(View.GONE);

                    break;
                case MotionEvent.ACTION_UP:

                    if (percent > percentBeforeChange - 2 && percent < percentBeforeChange + 2)
                        break;

                    if (id2SDK.isLan(mDevice)) {
                        infoTextView.setText("LAN");
                        infoTextView.setVisibility(View.VISIBLE);
                        syncImageView.setVisibility(View.GONE);
                    } else {
                        infoTextView.setVisibility(View.GONE);
                        syncImageView.setVisibility(View.VISIBLE);
                    }

                    moveToPercentAndAngle(percent, angleAtControl);
                    percentAtControl = percent;

                    break;
            }
            return true;
        });



        // Toggles between the percent and angle panels: the visible one fades and shrinks for 300
        // ms, then is hidden and rescaled, and the other grows in from 0.8 scale.
        findViewById(R.id.margin_bottom).setOnClickListener(view -> {
            if (currentSlideView == SlideView.ANGLE) {
                currentSlideView = SlideView.PERCENT;

                ((ImageView) findViewById(R.id.subview_switch_imageview)).setImageResource(R.drawable.subview_switch_1);

                angleLayout.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(300);
                // The delay matches the 300 ms fade so the swap happens after the outgoing panel
                // is invisible.
                handler.postDelayed(() -> {
                    angleLayout.setVisibility(GONE);

                    angleLayout.setScaleX(1);
                    angleLayout.setScaleY(1);

                    percentLayout.setAlpha(0);
                    percentLayout.setScaleX(0.8f);
                    percentLayout.setScaleY(0.8f);
                    percentLayout.setVisibility(VISIBLE);

                    percentLayout.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300);

                }, 300);

            } else if (currentSlideView == SlideView.PERCENT) {

                currentSlideView = SlideView.ANGLE;

                ((ImageView) findViewById(R.id.subview_switch_imageview)).setImageResource(R.drawable.subview_switch_2);

                percentLayout.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(300);
                handler.postDelayed(() -> {
                    percentLayout.setVisibility(GONE);

                    percentLayout.setScaleX(1);
                    percentLayout.setScaleY(1);

                    angleLayout.setAlpha(0);
                    angleLayout.setScaleX(0.8f);
                    angleLayout.setScaleY(0.8f);
                    angleLayout.setVisibility(VISIBLE);

                    angleLayout.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300);

                }, 300);
            }
        });

    }

    /**
     * Applies the same rotation to every child of the slats layout.
     */
    private void setSlatsAngle(int angle) {
        int slatAngle = angleForSlatView(angle);
        for (int i = 0; i < slatsLayout.getChildCount(); i++) {
            slatsLayout.getChildAt(i).setRotation(slatAngle);
        }
    }

    private void askToSetNewFav(int newFavPercent) {

        DialogHelper dialogHelper = new DialogHelper(activity, DialogHelper.DialogType.ATTENTION_YES_OR_NO, getResources().getString(R.string.favourite_position), getResources().getString(R.string.ask_to_set_new_fav_pos, newFavPercent));

        // On yes the field takes the dragged value and it is persisted; on no the marker and line
        // go back to their touch-down position.
        if (dialogHelper.showYesOrNoDialog()) {
            favPercent = this.newFavPercent;
            Helpers.setDeviceFavoritePercent(mDevice, newFavPercent);
        } else {
            favouriteControl.setY(favCtrlY);
            // The line sits at the marker's vertical centre, matching the layout used by
            // setFavouriteControlViews.
            favouriteLine.setY(favCtrlY + favouriteControl.getHeight() / 2);
        }
    }

    @Override
    public void setFavouriteControlVisibility(boolean visible) {
        favouriteLine.setVisibility(visible ? VISIBLE : GONE);
        favouriteControl.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Percent 100 forces the angle to 180 and 0 forces it to 0, overriding the requested angle; -1
     * leaves the position out of the map.
     */
    private void moveToPercentAndAngle(int percent, int angle) {
        boolean percentToMove = true;

        if (percent == 100) {
            angle = 180;
            setSlatsAngle(angle);
        } else if (percent == 0) {
            angle = 0;
            setSlatsAngle(angle);
        } else if (percent == -1) {
            percentToMove = false;
        }

        HashMap<String, Integer> map = new HashMap<>();

        if (percentToMove)
            map.put("targetPosition", percent);

        map.put("targetAngle", angle);

        // Over LAN the command is sent and the preview animated without a loading dialog or limit
        // check.
        if (id2SDK.isLan(mDevice)) {

            id2SDK.deviceExecuteInLan(mDevice, map);
            id2SDK.deviceExecuteInLan(mDevice, map);
            if (percentToMove)
                animateToPercent(percent);
            infoTextView.setText("LAN");

        } else if (AdapterSDK.getInstance().isDemoMode()) {

            // Demo mode sends a single key chosen by the visible panel, not the whole map.
            if (currentSlideView == SlideView.PERCENT) {
                id2SDK.deviceExecuteDemo(mDevice, "targetPosition", percent);
                animateToPercent(percent);
            } else if (currentSlideView == SlideView.ANGLE) {
                id2SDK.deviceExecuteDemo(mDevice, "targetAngle", angle);
            }

        } else {
            // Without stored limit positions an error dialog is shown and no command is sent.
            if (!Helpers.hasDeviceLimitPositionsSet(mDevice)) {
                new DialogHelper(activity, DialogHelper.DialogType.ERROR_SIGLE, R.string.title_error, R.string.device_has_no_limits_set)
                        .showNoResuleDialog();
                return;
            }

            activity.showLoadingDialog();
            // The loading dialog is closed on both success and error; the animation below starts
            // without waiting for either.
            activity.addObservable(id2SDK.deviceExecute(mDevice, map).success(device -> {

                        UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_DEVICE");
                        activity.closeLoadingDialog();
                    })
                            .error(exception -> {
                                activity.closeLoadingDialog();
                                Helpers.displayError(activity, exception);
                            })
            );
            if (percentToMove) {
                // Marks the device as working toward the target before the reply arrives.
                DevicesSynchroniser.getInstance().setDeviceWorking(mDevice, percent);
                animateToPercent(percent);
            }
        }
    }

    private void animateToPositionY(int posY) {
        controlOverlay.setTranslationY(posY - controlOverlayOffsetY);

        // The preview offset is posY minus the full height, so 0 percent slides it up by a full
        // height and 100 percent leaves it at 0.
        previewOverlay.animate()
                .translationY(posY - deviceViewHeight)
                .setDuration(getAnimationDuration(posY - deviceViewHeight));
    }

    private void animateToPercent(int percent) {

        // Targets less than 3 percent from the device position neither animate nor start the
        // response wait; from 40, a target of 42 is skipped.
        if (percent > percentBeforeChange - 3 && percent < percentBeforeChange + 3) return;
        animateToPositionY(deviceViewHeight * percent / 100);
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
    public void updateDeviceView(Device newDevice, boolean pause) {
        super.updateDeviceView(newDevice, pause);

        // Sets both baselines from the device, so later dead-zone checks compare against the
        // reported state and not the last drag.
        int percent = Helpers.getDeviceMotorPercent(newDevice);
        percentBeforeChange = percent;
        percentAtControl = percent;
        // For 25 percent on a 400 px preview the preview sits at -300 and the control at 100 minus
        // the arrow height.
        previewOverlay.setTranslationY(deviceViewHeight * (percent - 100) / 100);
        controlOverlay.setTranslationY((deviceViewHeight * percent / 100) - controlOverlayOffsetY);

        int angle = Helpers.getDeviceMotorAngle(newDevice);

        angleBeforeChange = angle;
        angleAtControl = angle;

        angleControl.setRotation(-angle);

        setSlatsAngle(angle);

        infoTextView.setText(id2SDK.isLan(newDevice) ? "LAN" : percent + "% | " + Helpers.angleTranslated(angle) + "°");
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
    }

    @Override
    public void cancelAnimation() {
        // Only the preview animation is cancelled; the control overlay is set directly and has no
        // animation to stop.
        previewOverlay.animate().cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The geometry is read once; the handlers clear shouldMeasure, so later layout passes keep
        // the first values.
        if (!shouldMeasure) return;
        shouldMeasure = false;

        controlOverlayOffsetY = findViewById(R.id.control_overlay_arrow_up_imageview).getMeasuredHeight();
        deviceViewHeight = findViewById(R.id.motor_precise_control_preview).getMeasuredHeight();

        // Must follow the height reads, since updateDeviceView scales positions by
        // deviceViewHeight.
        updateDeviceView(mDevice, false);

        setFavouriteControlViews();
    }

    private void setFavouriteControlViews() {
        // A stored favourite of 0 counts as unset and falls back to the field, so a favourite of
        // exactly 0 percent is not kept.
        int favPercent = Helpers.getDeviceFavoritePercent(mDevice);
        if (favPercent == 0) {
            favPercent = this.favPercent;
        } else {
            this.favPercent = favPercent;
        }
        favouriteLine.setTranslationY(deviceViewHeight * favPercent / 100);
        favouriteControl.setTranslationY((deviceViewHeight * favPercent / 100) - favouriteControl.getMeasuredHeight() / 2);
    }

    private int getAnimationDuration(float newPosY) {
        float distance = Math.abs(previewOverlay.getTranslationY() - newPosY);
        // A full preview height takes 20000 ms, proportionally less for shorter moves; half the
        // height takes 10000.
        return (int) ((20000f * distance) / deviceViewHeight);
    }

    @Override
    public void startWaitForResponse(int percent) {
        if (id2SDK.isLan(mDevice)) return;

        // Passes 60000 plus 200 per percent of travel to the base method; 40 to 90 gives 70000.
        // Nothing is passed over LAN.
        super.startWaitForResponse((Math.abs((percent - percentBeforeChange)) * 200) + 60000);
    }

    @Override
    protected void deviceNotResponding() {
        // Puts the label and both overlays back at the last reported percent before the base class
        // handles the timeout.
        int percent = percentBeforeChange;
        infoTextView.setText(percent + "%");
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
        previewOverlay.animate().cancel();
        previewOverlay.setTranslationY(deviceViewHeight * (percent - 100) / 100);
        controlOverlay.setTranslationY(deviceViewHeight * percent / 100 - controlOverlayOffsetY);

        super.deviceNotResponding();
    }

    private int angleForSlatView(int angle) {
        // Converts the 0..180 blind angle to a slat rotation clamped to ±85: 90 gives 0, 0 gives
        // 85 and 180 gives -85.
        int slatAngle = 90 - angle;
        if (slatAngle > 85) {
            slatAngle = 85;
        } else if (slatAngle < -85) {
            slatAngle = -85;
        }

        return slatAngle;
    }
}
