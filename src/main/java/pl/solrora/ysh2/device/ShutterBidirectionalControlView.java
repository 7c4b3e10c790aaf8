/*
 * Lets the user set the position of a roller shutter, venetian blind or rolled gate by dragging on
 * a preview frame, and shows that position as two overlays shifted by a percentage of the frame
 * height. The first measure pass reads the frame and arrow heights, then updateDeviceView places
 * the overlays from the device's motor percent and stores it as percentBeforeChange. That value is
 * the baseline: gestures within two percent of it are ignored, and it is restored if the device
 * stops responding. On release, moveToPercent sends "targetPosition" over LAN, in demo mode or
 * through the SDK, then animates the preview and starts a response timeout. A favourite marker,
 * armed by a long press, can be dragged to store a new favourite percent after a yes/no dialog,
 * and tapping it moves the device to that percent.
 */
package pl.solrora.ysh2.device;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.UserMetrics;

public class ShutterBidirectionalControlView extends BidirectionalDeviceControlView{

    private View controlOverlay, previewOverlay, favouriteControl, favouriteLine;
    /**
     * deviceViewHeight is the measured preview frame height and the scale for every
     * percent-to-pixel conversion; controlOverlayOffsetY is the up-arrow height, subtracted from
     * each control overlay translation.
     */
    private int deviceViewHeight, controlOverlayOffsetY;
    /**
     * Cleared after the first measurement and by any touch, so later measure passes do not reset
     * the overlays while the user is dragging.
     */
    private boolean shouldMeasure = true;
    private int percentBeforeChange;
    /**
     * favCtrlDeltaY is the gap between the finger's raw Y and the marker centre, taken on
     * ACTION_DOWN; favCtrlY is the marker's Y before the drag, put back if the user declines the
     * new favourite.
     */
    private float favCtrlDeltaY, favCtrlY;
    private boolean isSettingFavCtrl = false;
    private int newFavPercent;
    /**
     * Used when the device has no stored favourite, since a stored 0 is treated as unset in
     * setFavouriteControlViews.
     */
    private int favPercent = 50;
    private Handler handler = new Handler();
    private GeneralDeviceType deviceType;
    private DeviceActivity activity;

    private View.OnTouchListener otl = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);


    public ShutterBidirectionalControlView(DeviceActivity context, Device device) {
        super(context, device);
        activity = context;

        // Rolled gates get their own layout; both layouts must contain every id looked up in
        // setControlViews and onMeasure.
        deviceType = GeneralDeviceType.getForDevice(mDevice);
        if(deviceType == GeneralDeviceType.GATE_ROLLED)
            inflate(context, R.layout.gate_bidirectional_control, this);
        else
            inflate(context, R.layout.shutter_precise_control, this);

        setControlViews();
        // Stays hidden until the first updateDeviceView has placed the overlays.
        setVisibility(View.INVISIBLE);
    }

    private void setControlOverlayBackground() {
        // Types not listed keep resId 0, so the layout's own preview image is left in place.
        int resId = 0;
        switch (deviceType){
            case ROLLER_SHUTTER:
            case ROLLER_SHUTTER_35EV:
            case RADIO_RECEIVER:
            case GATE_ROLLED:
            case WIFI_ROLLER_MODULE:
                resId = R.drawable.shutter_outer_background;
                break;
            case EXTERNAL_VENETIAN_BLIND:
            case VENETIAN_BLIND_WITHOUT_ANGLE:
            case VENETIAN_BLIND:
                resId = R.drawable.venetian_background;
                break;
        }
        if(resId > 0)
            ((ImageView) previewOverlay).setImageResource(resId);
    }
    private void setJogControls(){
        if(deviceType == GeneralDeviceType.EXTERNAL_VENETIAN_BLIND ||
                deviceType == GeneralDeviceType.VENETIAN_BLIND ||
                deviceType == GeneralDeviceType.VENETIAN_BLIND_WITHOUT_ANGLE ||
                deviceType == GeneralDeviceType.WIFI_ROLLER_MODULE){
            //jog controls:
            findViewById(R.id.jog_movement_container).setVisibility(VISIBLE);

            findViewById(R.id.bt_jog_up).setOnTouchListener(otl);
            // Jog buttons send the raw operation codes 7 and 8 through the activity.
            findViewById(R.id.bt_jog_up).setOnClickListener(view -> activity.operateDevice(7));
            findViewById(R.id.bt_jog_down).setOnTouchListener(otl);
            findViewById(R.id.bt_jog_down).setOnClickListener(view -> activity.operateDevice(8));

        }
    }

    private void setControlViews(){
        controlOverlay = findViewById(R.id.device_precise_control_control_overlay);
        previewOverlay = findViewById(R.id.device_precise_control_preview_overlay);
        favouriteControl = findViewById(R.id.motor_control_favourite_imageview);
        favouriteLine = findViewById(R.id.motor_control_favourite_indicator_line);
        infoTextView = (TextView) findViewById(R.id.info_textview);
        syncImageView = findViewById(R.id.sync_imageview);

        setControlOverlayBackground();

        setJogControls();

        // A long press arms drag mode and vibrates for 300 ms; the following move and up events
        // are then handled by the touch listener below.
        favouriteControl.setOnLongClickListener(view -> {
            isSettingFavCtrl = true;
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
            return false;
        });
        favouriteControl.setOnTouchListener((view, event) -> {
            shouldMeasure = false;
            // Holds half the marker height, used to line the marker's centre up with the favourite
            // line.
            int favCtrlHeight = view.getHeight()/2;
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    favCtrlY = view.getY();
                    // Offset that keeps the marker centre under the finger as the raw Y changes.
                    favCtrlDeltaY = view.getY() + favCtrlHeight - event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    if(isSettingFavCtrl) {
                        isSettingFavCtrl = false;
                        // The confirm dialog is posted 100 ms later, outside the touch dispatch,
                        // and the up event is consumed.
                        handler.postDelayed(() -> askToSetNewFav(), 100);
                        return true;
                    }
                    // A plain tap near the current position does nothing: with a baseline of 50,
                    // favourites of 49 to 51 are ignored and 48 or 52 move the device.
                    if(favPercent > (percentBeforeChange-2) && favPercent < (percentBeforeChange+2)){
                        return false;
                    }
                    infoTextView.setVisibility(View.GONE);
                    syncImageView.setVisibility(View.VISIBLE);
                    moveToPercent(favPercent);
                    break;

                case MotionEvent.ACTION_MOVE:
                    int viewNewFavPercentage = 0;
                    if(isSettingFavCtrl) {
                        float newCtrlY = event.getRawY() + favCtrlDeltaY;
                        // New centre Y as a percent of the frame height; for example 150 px in a
                        // 300 px frame gives 50.
                        viewNewFavPercentage = (int) ((100*newCtrlY)/(deviceViewHeight));

                        // The marker only moves while the value is in 0..100; beyond that the
                        // stored value is clamped to 0 or 100 but the marker stays at its last
                        // in-range place.
                        if(viewNewFavPercentage >= 0 && viewNewFavPercentage <= 100) {
                            favouriteControl.setTranslationY(newCtrlY - favCtrlHeight);
                            favouriteLine.setTranslationY(newCtrlY);
                        }else if (viewNewFavPercentage >= 0) {
                            viewNewFavPercentage = 100;
                        }else {
                            viewNewFavPercentage = 0;
                        }
                    }
                    newFavPercent = viewNewFavPercentage;
                    break;
            }
            // Returning false hands each event on to the view's own touch handling, which is what
            // detects the long press.
            return false;
        });

        View controlFrame = findViewById(R.id.motor_precise_control_preview);
        // The finger's Y is clamped to the frame and the control overlay follows it on every
        // event; returning true keeps the whole gesture on this frame.
        controlFrame.setOnTouchListener((view, event) -> {
            shouldMeasure = false;
            int newEventY;
            if(event.getY() < 0){
                newEventY = 0;
            } else if (event.getY() > view.getHeight()){
                newEventY = view.getHeight();
            }else {
                newEventY = (int) event.getY();
            }

            controlOverlay.setTranslationY(newEventY - controlOverlayOffsetY);
            // For example Y = 120 in a 300 px frame gives 40.
            int newViewPercentage = (newEventY * 100) / view.getHeight();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Within the two-percent deadband the label is left unchanged; otherwise it
                    // previews the target percent.
                    if(newViewPercentage > (percentBeforeChange-2) && newViewPercentage < (percentBeforeChange+2)){
                        break;
                    }
                    infoTextView.setText("- " + String.valueOf(newViewPercentage) + "% -");
                    infoTextView.setVisibility(View.VISIBLE);
                    syncImageView.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_UP:
                    if(newViewPercentage > (percentBeforeChange-2) && newViewPercentage < (percentBeforeChange+2)){
                        break;
                    }
                    // Over LAN no response is awaited, so the LAN label is shown instead of the
                    // sync icon.
                    if(id2SDK.isLan(mDevice)) {
                        infoTextView.setText("LAN");
                        infoTextView.setVisibility(View.VISIBLE);
                        syncImageView.setVisibility(View.GONE);
                    }else {
                        infoTextView.setVisibility(View.GONE);
                        syncImageView.setVisibility(View.VISIBLE);
                    }
                    moveToPercent(newViewPercentage);
                    break;
            }
            return true;
        });

    }

    private void askToSetNewFav() {
        DialogHelper dialogHelper = new DialogHelper(activity, DialogHelper.DialogType.ATTENTION_YES_OR_NO,
                getResources().getString(R.string.favourite_position),
                getResources().getString(R.string.ask_to_set_new_fav_pos, newFavPercent));
        boolean isYes = dialogHelper.showYesOrNoDialog();
        if(!isYes){
            favouriteControl.setY(favCtrlY);
            favouriteLine.setY(favCtrlY + favouriteControl.getHeight() / 2);
            return;
        }
        favPercent = newFavPercent;
        Helpers.setDeviceFavoritePercent(mDevice, newFavPercent);
    }

    @Override
    public void setFavouriteControlVisibility(boolean visible) {
        favouriteLine.setVisibility(visible?View.VISIBLE:View.GONE);
        favouriteControl.setVisibility(visible?View.VISIBLE:View.GONE);

    }

    /**
     * Three paths: LAN and demo execute locally and animate at once; the cloud path sends the
     * command only when the device has limit positions set, and otherwise nothing is sent or
     * animated.
     */
    private void moveToPercent(int newViewPercentage) {
        if(id2SDK.isLan(mDevice)){
            id2SDK.deviceExecuteInLan(mDevice, "targetPosition", newViewPercentage);
            id2SDK.deviceExecuteInLan(mDevice, "targetPosition", newViewPercentage);
            animateToPercent(newViewPercentage);
            infoTextView.setText("LAN");
        }else if(AdapterSDK.getInstance().isDemoMode()){
            id2SDK.deviceExecuteDemo(mDevice, "targetPosition", newViewPercentage);
            animateToPercent(newViewPercentage);
        }else {
            if(Helpers.hasDeviceLimitPositionsSet(mDevice)) {
                activity.showLoadingDialog();
                // The loading dialog is closed by either callback; only a successful response is
                // counted in the user metrics.
                activity.addObservable(id2SDK.deviceExecute(mDevice, "targetPosition", newViewPercentage)
                        .success(response -> {
                            UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_DEVICE");
                            activity.closeLoadingDialog();
                        })
                        .error(error -> {
                            activity.closeLoadingDialog();
                            Helpers.displayError(activity, error);
                        })
                );
                // Radio adapters and 35EV devices are polled with DeviceInfoRequestLooper, given
                // the target percent; all others are marked as working in DevicesSynchroniser.
                if(!GeneralDeviceType.isRadioAdapter(mDevice) && !GeneralDeviceType.is35EV(mDevice)) {
                    DevicesSynchroniser.getInstance().setDeviceWorking(mDevice, newViewPercentage);
                } else
                    DeviceInfoRequestLooper.getInstance().start(mDevice, newViewPercentage);

                animateToPercent(newViewPercentage);
            }
        }
    }


    /**
     * The control overlay jumps to newY while the preview slides to newY - deviceViewHeight, which
     * is 0 at 100 % and minus the frame height at 0 %.
     */
    private void animateToPositionY(int newY) {
        controlOverlay.setTranslationY(newY - controlOverlayOffsetY);
        previewOverlay.animate().translationY(newY - deviceViewHeight)
                .setDuration(getAnimationDuration(newY - deviceViewHeight));
    }

    private void animateToPercent(int newPercent) {
        // The deadband here is three percent, wider than the touch check: with a baseline of 50, a
        // target of 52 neither animates nor starts the response timeout.
        if(newPercent > (percentBeforeChange-3) && newPercent < (percentBeforeChange+3)){
            return;
        }

        // For example 40 % of a 300 px frame gives 120 px.
        int viewNewPreviewTranslationY = (deviceViewHeight * newPercent) / 100;
        animateToPositionY(viewNewPreviewTranslationY);

        startWaitForResponse(newPercent);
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
    public void updateDeviceView(Device device, boolean animate){
        super.updateDeviceView(device, animate);
        setVisibility(View.VISIBLE);
        int newPercent = Helpers.getDeviceMotorPercent(device);
        // Becomes the baseline for the deadbands, the response timeout and the fallback in
        // deviceNotResponding.
        percentBeforeChange = newPercent;
        // Same mapping as animateToPositionY: 100 % leaves the preview at 0, 0 % shifts it up by
        // the whole frame height.
        previewOverlay.setTranslationY(deviceViewHeight * (newPercent - 100) / 100);
        controlOverlay.setTranslationY((deviceViewHeight * newPercent) / 100 - controlOverlayOffsetY);
        infoTextView.setText(id2SDK.isLan(device) ? "LAN" : (newPercent + "%"));
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);

    }


    @Override
    public void cancelAnimation() {
        previewOverlay.animate().cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first pass runs the setup; it needs the measured heights before any percent can
        // be turned into pixels.
        if(!shouldMeasure)
            return;
        shouldMeasure = false;
        controlOverlayOffsetY = findViewById(R.id.control_overlay_arrow_up_imageview).getMeasuredHeight();
        deviceViewHeight = findViewById(R.id.motor_precise_control_preview).getMeasuredHeight();
        updateDeviceView(mDevice, false);
        setFavouriteControlViews();
    }

    private void setFavouriteControlViews() {
        int favPercentage = Helpers.getDeviceFavoritePercent(mDevice);
        // A stored 0 counts as no favourite and falls back to favPercent (50 at first); any other
        // value becomes the new favPercent.
        if(favPercentage == 0) {
            favPercentage = favPercent;
        }else{
            favPercent = favPercentage;
        }
        favouriteLine.setTranslationY(deviceViewHeight * favPercentage / 100);
        // Half the marker's measured height is subtracted so its centre sits on the favourite
        // line.
        favouriteControl.setTranslationY((deviceViewHeight * favPercentage / 100) - favouriteControl.getMeasuredHeight()/2);
    }

    private int getAnimationDuration(float newViewTranslation){
        // 20000 ms per full frame height of travel: moving from -300 to -150 in a 300 px frame
        // takes 10000 ms.
        return (int)(20000* Math.abs(previewOverlay.getTranslationY() - newViewTranslation)/deviceViewHeight);
    }

    @Override
    public void startWaitForResponse(int newPercent){
        if(id2SDK.isLan(mDevice)) return;
        // 60 s plus 200 ms per percent moved, so a move from 0 to 100 waits 80000 ms; over LAN no
        // timeout is started.
        int time = (60000 + Math.abs(newPercent - percentBeforeChange) * 200);
        super.startWaitForResponse(time);
    }

    @Override
    protected void deviceNotResponding() {
        // Cancels the running animation and puts both overlays and the label back at the last
        // reported position before the base class handles the timeout.
        int prevPercent = percentBeforeChange;
        infoTextView.setText(prevPercent + "%");
        infoTextView.setVisibility(View.VISIBLE);
        syncImageView.setVisibility(View.GONE);
        previewOverlay.animate().cancel();
        float newPreviewTranslationY = deviceViewHeight * (prevPercent - 100) / 100;
        previewOverlay.setTranslationY(newPreviewTranslationY);
        controlOverlay.setTranslationY((deviceViewHeight * prevPercent) / 100 - controlOverlayOffsetY);
        super.deviceNotResponding();
    }


}
